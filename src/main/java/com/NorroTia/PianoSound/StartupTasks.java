/*
 * Clears playlist-manager statuses that a dead process left mid-run, so a screen opened after a
 * restart never waits on them.
 */
package com.NorroTia.PianoSound;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Work the application runs at start, once AndromoApplication.getAppContext() is set. A playlist
 * manager keeps its last status in its preferences, but its work dies with the process: a status
 * still LOADING or EXPANDING at start belongs to work that will never finish, and a screen seeing
 * it would wait for a list that never comes. Such a status is set to the matching CANCELLED one.
 */
public class StartupTasks {
    /**
     * One preferences file per playlist manager; a manager missing from this list keeps whatever
     * status it last saved.
     */
    private static final String[] MANAGER_PREFERENCES = {
            "com.NorroTia.PianoSound.Audio614918.PlaylistManager",
            "com.NorroTia.PianoSound.Audio614921.PlaylistManager",
            "com.NorroTia.PianoSound.Audio614922.PlaylistManager"};

    static void run() {
        Context context = AndromoApplication.getAppContext();
        for (String name : MANAGER_PREFERENCES) {
            SharedPreferences preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
            // A file or key that does not exist yet reads as UNKNOWN, which matches neither
            // branch, so nothing is written.
            String status = preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            if (PlaylistStatus.LOADING.name().equals(status)) {
                // commit() writes synchronously, so the cancelled status is stored before run
                // returns and before any screen reads it; any other status, a finished one
                // included, is left alone.
                preferences.edit().putString("STATUS", PlaylistStatus.CANCELLED_LOADING.name()).commit();
            } else if (PlaylistStatus.EXPANDING.name().equals(status)) {
                preferences.edit().putString("STATUS", PlaylistStatus.CANCELLED_EXPANDING.name()).commit();
            }
        }
    }
}
