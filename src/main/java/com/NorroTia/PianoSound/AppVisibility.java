package com.NorroTia.PianoSound;

import android.content.Context;

// SKELETON: to be written (issue 9)
public class AppVisibility {
    static void onForeground() { }
    static void onBackground(Context context) { }
}
