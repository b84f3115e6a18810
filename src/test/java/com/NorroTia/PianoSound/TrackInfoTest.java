/*
 * Parameterized Robolectric tests open each of three screens with a five-track playlist and check
 * the track-info dialog reached from a row's context menu. openScreenWithPlaylist starts a stub
 * HTTP server with a live stream status and a plain page, builds the playlist, hands it to that
 * screen's playlist manager and broadcasts PLAYLIST_LOADED. The playlist holds two streams, the
 * screen's own asset, a missing local file and a remote file. Each test calls trackInfo to pick
 * the menu entry, settle to wait for the screen's infoTask and run what it posted, and shown to
 * read the visible dialog text one line per view. The server is stopped after every test.
 */
package com.NorroTia.PianoSound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Track info from a row's context menu, on each of the three screens.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * Each row gives the screen class name, an asset in that screen's folder and the tag line that
     * screen shows; {0} labels the run with the screen.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        // The asset is one of the screen's own; 614918 shows a file's genre where the others
        // show its year.
        return Arrays.asList(new Object[][] {
            {"Audio614921", "prelude.wav", "1835"},
            {"Audio614922", "scales.wav", "1835"},
            {"Audio614918", "radio_intro.wav", "Romantic"},
        });
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final String screen;
    private final String asset;
    /**
     * The value is matched as a whole line in localAssetShowsItsTags.
     */
    private final String shownTag;
    /**
     * A new server is started for every test, so requestCount counts only that test's requests.
     */
    private StubHttpServer server;
    private Activity activity;
    private String remote;

    public TrackInfoTest(String screen, String asset, String shownTag) {
        this.screen = screen;
        this.asset = asset;
        this.shownTag = shownTag;
    }

    @Before
    public void openScreenWithPlaylist() throws Exception {
        server = StubHttpServer.start(folder.getRoot());
        // The values 12, 9, 40, 100 and 128 come back in liveStreamShowsItsStatus as current
        // listeners, peak, maximum and bitrate.
        server.setStreamStatus("/live",
            new StubHttpServer.StreamStatus(12, 1, 40, 100, 9, 128, "Chopin, Nocturne Op. 9"));
        // This page has no stream status, and badPageShowsTheItemAndIsNotAskedAgain expects the
        // dialog to fall back to the item with a single request.
        server.setPage("/bad/7.html", "<html><body>It works!</body></html>");
        remote = server.url("/lesson.mp3");

        AppHost host = new AppHost();
        host.bindable(AudioService.class, "com.NorroTia.PianoSound.audio.action.START",
            "com.NorroTia.PianoSound.audio.action.PLAY");
        // setup runs before the playlist exists; the list reaches the screen through the broadcast
        // below.
        activity = Robolectric.buildActivity(
            Class.forName("com.NorroTia.PianoSound." + screen).asSubclass(Activity.class)).setup().get();

        // The screen gets its list as from its playlist manager: published, then PLAYLIST_LOADED.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(activity).addTracks(
            new String[] {server.url("/live"), server.url("/bad"), asset, "missing.wav", remote},
            new String[] {"Piano Radio Live", "Old Radio", "Intro", "Lost Clip", "Lesson"},
            new String[] {"Solo piano.", "A retired stream.", "", "", ""},
            new String[] {"stream", "stream", "local", "local", "remote"});
        // The playlist id is set to the screen's full class name.
        builder.id = "com.NorroTia.PianoSound." + screen;
        Playlist list = builder.build();
        String prefix;
        // Audio614918's manager uses setLoadedPlaylist and getPrefix, where the other two use
        // setCurrentPlaylist and getActionPrefix.
        if (screen.equals("Audio614921")) {
            Audio614921_PlaylistManager.setCurrentPlaylist(list);
            prefix = Audio614921_PlaylistManager.getActionPrefix();
        } else if (screen.equals("Audio614922")) {
            Audio614922_PlaylistManager.setCurrentPlaylist(list);
            prefix = Audio614922_PlaylistManager.getActionPrefix();
        } else {
            Audio614918_PlaylistManager.setLoadedPlaylist(list);
            prefix = Audio614918_PlaylistManager.getPrefix();
        }
        // CATEGORY_DEFAULT is added so that a receiver whose filter lists it still matches.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(
            new Intent(prefix + "broadcast.PLAYLIST_LOADED").addCategory(Intent.CATEGORY_DEFAULT));
        // The main looper is idled so the receiver's work is finished before any test begins.
        idle();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void liveStreamShowsItsStatus() throws Exception {
        trackInfo(0);
        // The progress dialog must be showing while the lookup is still running.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        settle();
        // (Robolectric's removeDialog forgets the dialog without dismissing it.)
        assertNull(shadowOf(activity).getDialogById(3));
        String text = shown();
        // The text starts with the track title, then a blank line, then the stream's current song.
        assertTrue(text, text.startsWith("Piano Radio Live\n\nChopin, Nocturne Op. 9\n"));
        for (String line : new String[] {
            activity.getString(R.string.metadata_status_online),
            activity.getString(R.string.metadata_current_listeners, 12, 9),
            activity.getString(R.string.metadata_peak_listeners, 40),
            activity.getString(R.string.metadata_max_listeners, 100),
            activity.getString(R.string.metadata_bitrate, 128)}) {
            // Each line is matched together with its newline, so a prefix of a longer line does
            // not count.
            assertTrue(text, text.contains(line + "\n"));
        }
    }

    @Test
    public void badPageShowsTheItemAndIsNotAskedAgain() throws Exception {
        trackInfo(1);
        settle();
        String text = shown();
        assertTrue(text, text.startsWith("Old Radio\n") && text.contains("A retired stream.\n"));
        // Without the stream heading line, the page was not shown as a stream status.
        assertFalse(text, text.contains(activity.getString(R.string.shoutcast_heading) + "\n"));
        // The lookup reached the server exactly once.
        assertEquals(1, server.requestCount());

        ShadowDialog.getLatestDialog().dismiss();
        // Asking again still opens the dialog, but the count stays at 1, so the earlier result is
        // reused.
        trackInfo(1);
        settle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(1, server.requestCount());
    }

    @Test
    public void localAssetShowsItsTags() throws Exception {
        // The retriever's shadow knows a file descriptor by its offset here, so the test can name
        // the asset the screen opens.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // The data source is built from the same descriptor offset and length the screen will use,
        // so the tags added below are found under that key.
        AssetFileDescriptor afd = activity.getAssets().openFd(screen + "/" + asset);
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(),
            afd.getLength());
        afd.close();
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Clara Schumann");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Soirees musicales");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1835");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_GENRE, "Romantic");

        trackInfo(2);
        settle();
        String text = shown();
        assertTrue(text, text.startsWith("Intro\n") && text.contains("Clara Schumann\n")
            && text.contains("Soirees musicales\n") && text.contains(shownTag + "\n"));
    }

    @Test
    public void failuresShowTheItemOrTheToast() throws Exception {
        // An asset that cannot be opened: the item's own title.
        trackInfo(3);
        settle();
        assertTrue(shown().startsWith("Lost Clip\n"));

        // A file whose tags cannot be read: the toast, and no dialog left open.
        ShadowMediaMetadataRetriever.addException(
            DataSource.toDataSource(remote, new HashMap<String, String>()),
            new IllegalArgumentException("not audio"));
        // The remote track's key is its URL with an empty header map, which matches the exception
        // added above.
        trackInfo(4);
        Dialog progress = ShadowDialog.getLatestDialog();
        settle();
        assertEquals(activity.getString(R.string.unable_to_get_track_info),
            ShadowToast.getTextOfLatestToast());
        // No info dialog came after the progress dialog, and dialog 3 is no longer tracked by the
        // activity.
        assertSame(progress, ShadowDialog.getLatestDialog());
        assertNull(shadowOf(activity).getDialogById(3));
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheLookup() {
        List<Runnable> held = new ArrayList<>();
        // The executor's runnables are held, so the lookup runs only when the test chooses.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        trackInfo(0);
        Dialog progress = ShadowDialog.getLatestDialog();
        // Cancelling the dialog must clear the screen's infoTask, which the check after idling
        // confirms.
        progress.cancel();
        idle();
        assertNull(ReflectionHelpers.getField(activity, "infoTask"));

        // Running the held lookups after the cancel must send no request and open no new dialog.
        for (Runnable lookup : held) {
            lookup.run();
        }
        idle();
        assertEquals(0, server.requestCount());
        assertSame(progress, ShadowDialog.getLatestDialog());
    }

    /** Long-press on a row, then its Track info entry. */
    private void trackInfo(int index) {
        // RowMenu supplies the ContextMenu type the row listener needs and ignores every header
        // call.
        RowMenu menu = new RowMenu(activity);
        ((PlaylistAdapter.ItemContextListener) activity).onCreateContextMenu(menu, index);
        // The entry is found by its title, so its position in the menu does not matter.
        activity.onContextItemSelected(
            menu.findMenuItem(activity.getString(R.string.audio_context_menu_track_info)));
    }

    /** Waits for the running lookup, then runs what it handed to the main thread. */
    private void settle() throws Exception {
        AsyncTask<?, ?, ?> task = ReflectionHelpers.getField(activity, "infoTask");
        if (task != null) {
            // The wait is capped at ten seconds; get also rethrows a failure inside the lookup as
            // an ExecutionException.
            task.get(10, TimeUnit.SECONDS);
        }
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The visible text of the open track-info dialog, one view a line. */
    private static String shown() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Checking that the dialog is showing here makes every text check fail once the dialog has
        // been dismissed.
        assertTrue(dialog.isShowing());
        StringBuilder text = new StringBuilder();
        collect(dialog.findViewById(R.id.scrollview), text);
        return text.toString();
    }

    private static void collect(View view, StringBuilder text) {
        // Hidden or gone views are skipped together with their children, so only what the user can
        // see is collected.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Subclasses of TextView such as Button also count as text lines.
        if (view instanceof TextView) {
            text.append(((TextView) view).getText()).append('\n');
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }

    /**
     * RoboMenu has no header support, so these overrides accept header calls, keep nothing and
     * return this so calls can chain.
     */
    private static final class RowMenu extends RoboMenu implements ContextMenu {
        RowMenu(Context context) {
            super(context);
        }

        @Override
        public ContextMenu setHeaderTitle(int titleRes) {
            return this;
        }

        @Override
        public ContextMenu setHeaderTitle(CharSequence title) {
            return this;
        }

        @Override
        public ContextMenu setHeaderIcon(int iconRes) {
            return this;
        }

        @Override
        public ContextMenu setHeaderIcon(Drawable icon) {
            return this;
        }

        @Override
        public ContextMenu setHeaderView(View view) {
            return this;
        }

        @Override
        public void clearHeader() {
        }
    }
}
