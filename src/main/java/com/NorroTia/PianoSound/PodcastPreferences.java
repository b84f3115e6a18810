/*
 * Reads the chosen PlayerType from the default shared preferences under the PLAYER_TYPE key.
 */
package com.NorroTia.PianoSound;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The user's playback settings, kept in the default shared preferences.
 */
public class PodcastPreferences {
    static final String PLAYER_TYPE = "PLAYER_TYPE";

    /**
     * The stored player type's name, STREAM when none is stored.
     */
    static PlayerType getPlayerType(Context context) {
        // valueOf throws IllegalArgumentException if the stored text names no PlayerType.
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PLAYER_TYPE, PlayerType.STREAM.name()));
    }
}
