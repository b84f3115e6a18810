package com.NorroTia.PianoSound;

import android.app.Application;

// SKELETON: stand-in to be written (issue 9)
public class AirBopApplication extends Application {
}
