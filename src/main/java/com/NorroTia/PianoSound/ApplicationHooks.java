package com.NorroTia.PianoSound;

import android.app.Application;

// SKELETON: to be written (issue 9)
public class ApplicationHooks {
    static void install(Application application) { }
}
