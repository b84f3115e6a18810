package com.NorroTia.PianoSound;

import android.content.Context;

// SKELETON: to be written (issue 5)
public class PodcastPreferences {
    static PlayerType getPlayerType(Context context) { return PlayerType.STREAM; }
}
