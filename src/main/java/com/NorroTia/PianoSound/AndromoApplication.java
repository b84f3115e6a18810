/*
 * Sets up process-wide state when the app starts. attachBaseContext turns on multidex, then
 * onCreate counts started activities to tell when the app as a whole enters or leaves the
 * foreground, and passes each change through foregroundListener to AppVisibility. It also keeps
 * the application Resources and Context in static fields, runs the startup helpers, and configures
 * the AppRate rating prompt.
 */
package com.NorroTia.PianoSound;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;

import hotchemi.android.rate.AppRate;

public class AndromoApplication extends AirBopApplication {
  private static Resources resources;
  private static Context appContext;
  public static ForegroundListener foregroundListener;

  /**
   * Only the 0 to 1 and 1 to 0 transitions are reported. Switching between two activities moves
   * the count from 1 to 2 and back to 1, so nothing fires.
   */
  public int activeActivityCount = 0;

  /**
   * Returns null until onCreate has assigned appContext.
   */
  public static Context getAppContext() {
    return appContext;
  }

  static void dispatchForeground(boolean isForeground) {
    if (isForeground) {
      AppVisibility.onForeground();
    } else {
      // appContext is assigned later in onCreate, but stop callbacks come only after an activity
      // has started, and by then it is set.
      AppVisibility.onBackground(appContext);
    }
  }

  @Override
  protected void attachBaseContext(Context context) {
    super.attachBaseContext(context);
    // Must run here, before onCreate, so classes in secondary dex files can load during onCreate.
    android.support.multidex.MultiDex.install(this);
  }

  @Override
  public void onCreate() {
    super.onCreate();

    // Foreground and background changes reach AppVisibility through dispatchForeground.
    foregroundListener = new ForegroundListener() {
      @Override
      public void onForegroundChanged(boolean isForeground) {
        dispatchForeground(isForeground);
      }
    };

    // Monitor activities changes to know foreground events
    registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
      @Override
      public final void onActivityCreated(Activity activity, Bundle bundle) {
      }

      @Override
      public final void onActivityDestroyed(Activity activity) {
      }

      @Override
      public final void onActivityPaused(Activity activity) {
      }

      @Override
      public final void onActivityResumed(Activity activity) {
      }

      @Override
      public final void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
      }

      @Override
      public final void onActivityStarted(Activity activity) {
        activeActivityCount++;
        if (activeActivityCount == 1 && foregroundListener != null) {
          foregroundListener.onForegroundChanged(true);
        }
      }

      @Override
      public final void onActivityStopped(Activity activity) {
        activeActivityCount--;
        if (activeActivityCount == 0 && foregroundListener != null) {
          foregroundListener.onForegroundChanged(false);
        }
      }
    });

    resources = getResources();
    appContext = getApplicationContext();
    StartupTasks.run();
    ApplicationInitializer.init(this);
    AppRate appRate = AppRate.with(this);
    // Rate prompt settings
    appRate.setInstallDays(1);
    appRate.setLaunchTimes(0);
    appRate.setRemindInterval(1);
    appRate.setMessage(R.string.rate_popup_text);
    // Stores the install date on first launch and counts this launch
    appRate.monitor();
    ApplicationHooks.install(this);
  }

  public interface ForegroundListener {
    void onForegroundChanged(boolean isForeground);
  }
}
