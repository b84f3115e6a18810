/*
 * Robolectric tests drive the two playlist screens, Audio614921 and Audio614922, through launch,
 * row taps and long-presses, recreation with a managed dialog open, and the toolbar options menu.
 * Every test gets its screen from open, which first tells the shared AppHost whether AudioService
 * can be bound, then runs the activity lifecycle and hands over the services the screen started
 * while launching. The helpers row, rows and toolbarTitle read the R.id.recycler list and the
 * R.id.toolbar view, so the assertions compare what is drawn rather than fields inside the screen.
 */
package com.NorroTia.PianoSound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.util.ArrayList;
import java.util.List;

/** The playlist screens open, come back after recreation, and reach Settings. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /**
     * JUnit builds a new test instance for each test method, so whatever open declares about
     * AudioService here lasts only for that one test.
     */
    private final AppHost host = new AppHost();

    /**
     * Opens a screen with its playlist delivered. Unless withPlayer, bindService finds no
     * AudioService, so the controls stay as the screen draws them before any playback.
     */
    private <T extends Activity> ActivityController<T> open(Class<T> screen, boolean withPlayer) {
        // With a player, AudioService is made bindable for the START and PLAY actions, so the
        // screen's later PLAY intents can be read from the started-service queue.
        if (withPlayer) {
            host.bindable(AudioService.class, "com.NorroTia.PianoSound.audio.action.START",
                    "com.NorroTia.PianoSound.audio.action.PLAY");
        } else {
            // declareComponentUnbindable makes bindService to AudioService fail, so the screen
            // never gets a player connection.
            shadowOf(host.app).declareComponentUnbindable(new ComponentName(host.app, AudioService.class));
        }
        // setup runs create, start, postCreate, resume and visible, so the list, the controls and
        // the toolbar menu exist before any assertion.
        ActivityController<T> controller = Robolectric.buildActivity(screen).setup();
        // This runs after setup so that every intent the screen started during its lifecycle is
        // already queued when the services are delivered.
        host.deliverStartedServices();
        return controller;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static View row(Activity screen, int position) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // findViewHolderForAdapterPosition returns null for a row that has not been laid out, so
        // position must be one of the rows drawn on screen.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static int rows(Activity screen) {
        return ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount();
    }

    private static String toolbarTitle(Activity screen) {
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle().toString();
    }

    @Test
    public void screensOpenWithTitleRowsAndControls() {
        // Each case holds the screen class, its title string resource, the expected row count, and
        // the first row's title and description.
        Object[][] cases = {
            { Audio614921.class, R.string.Audio614921_activity_title, 3, "Prelude in C", "A short prelude on middle C." },
            { Audio614922.class, R.string.Audio614922_activity_title, 4, "Scales", "Warm up with the A scale." },
        };
        for (Object[] c : cases) {
            // The cast is unchecked because the case array holds plain Objects, while open needs a
            // concrete Class<T>.
            @SuppressWarnings("unchecked")
            Activity screen = open((Class<Activity>) c[0], false).get();
            assertEquals(screen.getString((Integer) c[1]), toolbarTitle(screen));
            // c[2] is a boxed Integer and rows returns an int that is boxed too, so for example
            // Integer 3 is compared with Integer 3.
            assertEquals(c[2], rows(screen));
            View first = row(screen, 0);
            assertEquals(c[3], text(first, R.id.title));
            assertEquals(c[4], text(first, R.id.description));
            // Track 0 is the list's current track: its row alone is marked.
            assertEquals(ContextCompat.getColor(screen, R.color.current_row),
                    ((ColorDrawable) first.getBackground()).getColor());
            assertNull(row(screen, 1).getBackground());

            // These values come from the unbound state that open(..., false) sets up: nothing has
            // played, so the title falls back to no_track and the timer reads 0:00.
            assertEquals(screen.getString(R.string.no_track), text(screen.getWindow().getDecorView(), R.id.track_title));
            assertEquals("0:00", text(screen.getWindow().getDecorView(), R.id.time_current));
            assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
            assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
            assertEquals(View.VISIBLE, screen.findViewById(R.id.indicator_shuffle).getVisibility());
            assertEquals(View.VISIBLE, screen.findViewById(R.id.indicator_repeat).getVisibility());
        }
    }

    @Test
    public void rowTapPlaysItsTrackAndLongPressOpensItsContextMenu() {
        // This screen is opened with a player, so a tap on a row reaches AudioService as a PLAY
        // intent.
        Audio614921 screen = open(Audio614921.class, true).get();
        // The queue is drained so that the next getNextStartedService returns only the intent
        // caused by the tap.
        while (shadowOf(host.app).getNextStartedService() != null) {
            // the fresh launch's own intents
        }
        // performClick returns true only when a click listener ran, so this also checks that the
        // row is clickable.
        assertTrue(row(screen, 1).performClick());
        Intent play = shadowOf(host.app).getNextStartedService();
        assertEquals("com.NorroTia.PianoSound.audio.action.PLAY", play.getAction());
        // The default of -1 makes a missing extra fail the check instead of silently matching a
        // real index.
        assertEquals(1, play.getIntExtra("com.NorroTia.PianoSound.extra.TRACK_INDEX", -1));

        // A long press on row 2 must open an AlertDialog titled with that row's track.
        assertTrue(row(screen, 2).performLongClick());
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Nocturne in G", shadowOf(menu).getTitle().toString());
        ListAdapter entries = menu.getListView().getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < entries.getCount(); i++) {
            titles.add(entries.getItem(i).toString());
        }
        // Track info must be the first entry, while share only has to appear somewhere in the
        // list.
        assertEquals(screen.getString(R.string.audio_context_menu_track_info), titles.get(0));
        assertTrue(titles.contains(screen.getString(R.string.audio_context_menu_share)));
    }

    /** The framework's own showDialog, which keeps the dialog for recreation (Robolectric's shadow does not). */
    @ForType(Activity.class)
    interface ManagedDialogs {
        @Direct
        boolean showDialog(int id, Bundle args);
    }

    @Test
    public void recreationKeepsTitleListAndTrackInfoDialog() {
        for (Class<? extends Activity> type : List.of(Audio614921.class, Audio614922.class)) {
            ActivityController<? extends Activity> controller = open(type, false);
            Activity before = controller.get();
            // The title and the flag are set before dialog 2 is shown; after recreation the
            // rebuilt dialog must show the same title.
            if (before instanceof Audio614921) {
                ((Audio614921) before).trackInfoTitle = "Prelude in C";
                ((Audio614921) before).showingTrackInfo = true;
            } else {
                ((Audio614922) before).trackInfoTitle = "Prelude in C";
                ((Audio614922) before).showingTrackInfo = true;
            }
            reflector(ManagedDialogs.class, before).showDialog(2, null);
            Dialog shown = ShadowDialog.getLatestDialog();
            // The row count is taken before recreation so it can be compared with the new
            // instance.
            int count = rows(before);

            // recreate saves the instance state, destroys the activity and builds a new instance
            // from the saved bundle.
            controller.recreate();
            // The new instance starts its services again, and delivering them gives it its
            // playlist.
            host.deliverStartedServices();
            Activity screen = controller.get();
            // Reference inequality proves that a new Activity object was built, not the old one
            // resumed.
            assertTrue(screen != before);
            assertEquals(screen.getTitle().toString(), toolbarTitle(screen));
            assertEquals(count, rows(screen));
            Dialog dialog = ShadowDialog.getLatestDialog();
            // The dialog must be a different object that was rebuilt from saved state and is
            // already showing, with no call from the test.
            assertTrue(dialog != shown && dialog.isShowing());
            assertEquals("Prelude in C", text(dialog.getWindow().getDecorView(), R.id.title_text));
        }
    }

    @Test
    public void optionsMenuTicksStoredModesOffersRefreshForExpandableListAndOpensSettings() {
        // The modes are stored before any screen opens, so each screen reads them while it builds
        // its menu; commit writes them at once.
        host.app.getSharedPreferences("com.NorroTia.PianoSound.AudioActivity", 0).edit()
                .putString("PLAYLIST_MODE", "SHUFFLE").putString("REPEAT_MODE", "ONE_TRACK").commit();
        for (Class<? extends Activity> type : List.of(Audio614921.class, Audio614922.class)) {
            Activity screen = open(type, false).get();
            Menu menu = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
            for (int id : new int[] { R.id.share, R.id.stop, R.id.goto_current_track, R.id.settings }) {
                assertNotNull(menu.findItem(id));
            }
            assertTrue(menu.findItem(R.id.shuffle_mode).getSubMenu().findItem(R.id.shuffle_mode_on).isChecked());
            assertTrue(menu.findItem(R.id.repeat_mode).getSubMenu().findItem(R.id.repeat_mode_single).isChecked());
            // Only Audio614922 offers refresh; for Audio614921 the item must be absent.
            assertEquals(type == Audio614922.class, menu.findItem(R.id.refresh) != null);
        }

        Audio614921 screen = open(Audio614921.class, false).get();
        View list = screen.findViewById(R.id.recycler);
        Menu menu = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
        // performIdentifierAction returns true only when the settings item was handled.
        assertTrue(menu.performIdentifierAction(R.id.settings, 0));
        // The fragment commit runs on the main thread later, so queued work is run before the
        // fragment is looked up.
        host.idleMain();
        PreferenceFragmentCompat settings = (PreferenceFragmentCompat) screen.getSupportFragmentManager()
                .findFragmentById(android.R.id.content);
        assertNotNull(settings.findPreference("notifications_enabled"));
        // isShown checks the view and all its ancestors, so this holds whether the list itself or
        // one of its parents was hidden.
        assertFalse(list.isShown());
        // Back must pop the settings fragment and leave the screen open, so after idling the
        // content slot is empty and the list shows again.
        screen.onBackPressed();
        host.idleMain();
        assertNull(screen.getSupportFragmentManager().findFragmentById(android.R.id.content));
        assertTrue(list.isShown());
    }
}
