package com.NorroTia.PianoSound;

import android.app.Application;

/**
 * Stand-in for the push service's Application base class, whose library is not to be had here.
 * It is a plain Application: it registers no device and receives no messages, so the app runs
 * without push notifications.
 */
public class AirBopApplication extends Application {
}
