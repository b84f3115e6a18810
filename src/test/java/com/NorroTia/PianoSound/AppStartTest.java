/*
 * Checks what happens when the application starts: the rate library's install date and launch
 * count, stored setting defaults, the rate prompt once it is due, the reset of a load that died
 * with its process, and the app-wide visibility flag across screen starts and stops. Each test
 * builds its own AppHost, and those that open screens make AudioService bindable first.
 */
package com.NorroTia.PianoSound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import hotchemi.android.rate.AppRate;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void firstLaunchStoresInstallDateAndEachLaunchCounts() {
        // Robolectric has already run onCreate for this application; the clear below makes this
        // test's explicit onCreate the first launch counted.
        AndromoApplication app = (AndromoApplication) new AppHost().app;
        SharedPreferences prefs = app.getSharedPreferences("android_rate_pref_file", 0);
        // The rate library keeps the first Application it is given; each test has a new one.
        ReflectionHelpers.setStaticField(AppRate.class, "singleton", null);
        prefs.edit().clear().commit();
        app.onCreate();
        long installDate = prefs.getLong("android_rate_install_date", 0);
        // The install date is the time of the first counted launch, so it must fall within a
        // minute of now.
        assertTrue(Math.abs(System.currentTimeMillis() - installDate) < 60_000);
        assertEquals(1, prefs.getInt("android_rate_launch_times", 0));

        app.onCreate();
        app.onCreate();
        // Every onCreate counts one launch, while the install date set by the first stays as it
        // was.
        assertEquals(3, prefs.getInt("android_rate_launch_times", 0));
        assertEquals(installDate, prefs.getLong("android_rate_install_date", 0));
    }

    @Test
    public void startStoresSettingDefaultsAndAScreenOffersTheRatePromptOnceItIsDue() {
        AppHost host = new AppHost();
        host.bindable(AudioService.class, "com.NorroTia.PianoSound.audio.action.START",
                "com.NorroTia.PianoSound.audio.action.PLAY");
        // The settings default is present before any screen opens, so the start stored it.
        assertTrue(android.support.v7.preference.PreferenceManager.getDefaultSharedPreferences(host.app)
                .getBoolean("notifications_enabled", false));
        Robolectric.buildActivity(Audio614921.class).setup();
        // Installed just now, the prompt is not yet due and the first screen shows none.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // Installed two days ago: past the one day the prompt waits for.
        ReflectionHelpers.setStaticField(AppRate.class, "singleton", null);
        host.app.getSharedPreferences("android_rate_pref_file", 0).edit()
                .putLong("android_rate_install_date", System.currentTimeMillis() - 2 * 86400000L).commit();
        // With the singleton cleared, this onCreate hands the rate library the backdated install
        // date.
        host.app.onCreate();
        // A different screen opens after the restart; it is the one whose start offers the prompt.
        Robolectric.buildActivity(Audio614922.class).setup();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(prompt.isShowing());
        // The dialog shown is the rate prompt, checked by its message.
        assertEquals(host.app.getString(R.string.rate_popup_text), shadowOf(prompt).getMessage());
    }

    @Test
    public void aLoadThatDiedWithTheProcessDoesNotKeepTheScreenWaiting() {
        AppHost host = new AppHost();
        host.bindable(AudioService.class, "com.NorroTia.PianoSound.audio.action.START",
                "com.NorroTia.PianoSound.audio.action.PLAY");
        // A LOADING status is stored as a process killed mid-load would leave it.
        host.app.getSharedPreferences("com.NorroTia.PianoSound.Audio614922.PlaylistManager", 0).edit()
                .putString("STATUS", PlaylistStatus.LOADING.name()).commit();
        // A second onCreate plays the start of a new process, which must find and cancel that
        // status.
        host.app.onCreate();
        Audio614922 screen = Robolectric.buildActivity(Audio614922.class).setup().get();
        host.deliverStartedServices();
        // Four rows shown means the screen built its list rather than waiting on the stale load.
        assertEquals(4, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
    }

    @Test
    public void visibleWhileAnyScreenIsStarted() {
        AppHost host = new AppHost();
        host.bindable(AudioService.class, "com.NorroTia.PianoSound.audio.action.START",
                "com.NorroTia.PianoSound.audio.action.PLAY");
        ActivityController<Audio614921> first = Robolectric.buildActivity(Audio614921.class).setup();
        // One started screen is enough for the application to count as visible.
        assertTrue(AppVisibility.isVisible());
        // The second screen starts before the first stops, as when one opens the other.
        ActivityController<Audio614922> second = Robolectric.buildActivity(Audio614922.class).setup();
        first.pause().stop();
        // The second screen is still started, so stopping the first keeps the application visible.
        assertTrue(AppVisibility.isVisible());
        second.pause().stop();
        // Visibility ends only once no screen is started.
        assertFalse(AppVisibility.isVisible());
        second.start();
        assertTrue(AppVisibility.isVisible());
    }
}
