/*
 * Writes the settings screen's defaults into the default shared preferences at application start.
 */
package com.NorroTia.PianoSound;

import android.app.Application;
import android.support.v7.preference.PreferenceManager;

/**
 * Sets up what the application's parts read before any screen opens: the default values of the
 * settings screen (R.xml.one_signal_preferences), stored once so that a setting the user never
 * opened still reads as its default.
 */
public class ApplicationInitializer {
    static void init(Application application) {
        // With readAgain false, the defaults are applied once and existing values are not
        // overwritten.
        PreferenceManager.setDefaultValues(application, R.xml.one_signal_preferences, false);
    }
}
