package com.NorroTia.PianoSound;

import android.app.Application;

/**
 * The last step of the application's start. The activity callbacks that report foreground and
 * background changes are already registered by AndromoApplication.onCreate, and the app has no
 * other hooks, so this does nothing.
 */
public class ApplicationHooks {
    static void install(Application application) {
    }
}
