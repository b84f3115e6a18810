package com.NorroTia.PianoSound;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad banner: no ads service exists here, so the banner's container stays empty
 * and hidden.
 */
public class AdManager {
    public static void loadBanner(Activity activity, LinearLayout container) {
        if (container != null) {
            container.removeAllViews();
            container.setVisibility(View.GONE);
        }
    }

    public static void resume() {
        // no banner to resume
    }
}
