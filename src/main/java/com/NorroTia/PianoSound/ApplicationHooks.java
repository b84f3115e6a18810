/*
 * Registers application-wide activity callbacks in which only creation does anything: every newly
 * created screen asks the rate library whether to offer its prompt.
 */
package com.NorroTia.PianoSound;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import hotchemi.android.rate.AppRate;

/**
 * The last step of the application's start, once the rate prompt is configured: each screen the
 * user opens anew offers that prompt when the rate library's conditions (days since install,
 * launches, remind interval) are met.
 */
public class ApplicationHooks {
    static void install(Application application) {
        // Registered on the application, so it covers every activity of the app, including those
        // opened later.
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                // savedInstanceState is null only on a fresh creation, so recreating a screen
                // after rotation or process restore does not count as another chance to prompt.
                if (savedInstanceState == null) {
                    AppRate.showRateDialogIfMeetsConditions(activity);
                }
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }
}
