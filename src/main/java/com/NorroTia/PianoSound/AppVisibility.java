/*
 * Holds one flag that is set when the app comes to the foreground and cleared when it goes to the
 * background.
 */
package com.NorroTia.PianoSound;

import android.content.Context;

/**
 * Whether the app is visible, that is whether one of its activities is started. The application
 * reports each change through AndromoApplication.dispatchForeground.
 */
public class AppVisibility {
    /**
     * volatile, so a read on any thread sees the last write.
     */
    private static volatile boolean visible;

    static void onForeground() {
        visible = true;
    }

    /**
     * @param context the application context the caller passes; nothing here needs it.
     */
    static void onBackground(Context context) {
        visible = false;
    }

    public static boolean isVisible() {
        return visible;
    }
}
