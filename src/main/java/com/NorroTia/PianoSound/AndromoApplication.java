package com.NorroTia.PianoSound;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;

import java.util.Date;

/**
 * Application subclass that counts started activities so the foreground listener fires once per
 * foreground or background transition, not once per activity.
 */
public class AndromoApplication extends AirBopApplication {
  private static Resources resources;
  private static Context appContext;
  public static ForegroundListener foregroundListener;

  /**
   * Number of activities started but not yet stopped; 0 means no activity is visible. Only the
   * lifecycle callbacks below change it.
   */
  public int activeActivityCount = 0;

  public static Context getAppContext() {
    return appContext;
  }

  static void dispatchForeground(boolean isForeground) {
    if (isForeground) {
      AppVisibility.onForeground();
    } else {
      AppVisibility.onBackground(appContext);
    }
  }

  @Override
  protected void attachBaseContext(Context context) {
    super.attachBaseContext(context);
    // MultiDex.install has to run here, before onCreate, so classes in secondary dex files can be
    // loaded.
    android.support.multidex.MultiDex.install(this);
  }

  @Override
  public void onCreate() {
    super.onCreate();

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
        // Fires only on the 0 to 1 step. When one activity opens another, the new one starts
        // before the old one stops, so the count never reaches 0 and no background event is sent.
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

    // These statics are set before the startup calls below; getAppContext returns null until then.
    resources = getResources();
    appContext = getApplicationContext();
    StartupTasks.run();
    ApplicationInitializer.init(this);
    a.a.a.a_2 appRate = a.a.a.a_2.a(this);
    // Rate prompt settings
    appRate.c = 1;
    appRate.d = 0;
    appRate.e_3 = 1;
    appRate.b_3.g_3 = R.string.rate_popup_text;
    // Store the install date on first launch
    if (appRate.a_5.getSharedPreferences("android_rate_pref_file", 0).getLong("android_rate_install_date", 0L) == 0L) {
      SharedPreferences.Editor installEditor = a.a.a.e.a(appRate.a_5);
      installEditor.putLong("android_rate_install_date", new Date().getTime());
      installEditor.apply();
    }
    // Count this launch
    Context rateContext = appRate.a_5;
    // Reads the stored launch count and writes it back plus one. apply() saves asynchronously.
    int launchTimes = a.a.a.e.c(appRate.a_5) + 1;
    SharedPreferences.Editor launchEditor = a.a.a.e.a(rateContext);
    launchEditor.putInt("android_rate_launch_times", launchTimes);
    launchEditor.apply();
    ApplicationHooks.install(this);
  }

  public interface ForegroundListener {
    void onForegroundChanged(boolean isForeground);
  }
}
