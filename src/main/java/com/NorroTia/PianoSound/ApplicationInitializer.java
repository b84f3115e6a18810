package com.NorroTia.PianoSound;

import android.app.Application;

/**
 * Sets up services the application uses before the rate prompt is configured. The only such
 * service, push messaging, is not to be had here (see AirBopApplication), so this does nothing.
 */
public class ApplicationInitializer {
    static void init(Application application) {
    }
}
