package com.NorroTia.PianoSound;

/**
 * Work the application runs at start, after its resources and context are set. The app has no
 * such work of its own (its screens load their playlists themselves), so this does nothing.
 */
public class StartupTasks {
    static void run() {
    }
}
