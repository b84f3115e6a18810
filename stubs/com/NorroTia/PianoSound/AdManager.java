package com.NorroTia.PianoSound;

import android.app.Activity;
import android.widget.LinearLayout;

// SKELETON: stand-in to be written (issue 4)
public class AdManager {
    public static void loadBanner(Activity activity, LinearLayout container) { }
    public static void resume() { }
}
