/*
 * Robolectric tests that drive the two audio screens and AudioService together, checking the
 * service's state alongside what the views, notification and saved preferences show. setUp gives
 * ShadowMediaPlayer a fixed duration for every local asset and for the remote track, so the player
 * reports lengths and completes tracks without decoding any audio. Every helper that acts on a
 * screen then calls host.deliverStartedServices, so the service intents that the action sent are
 * handled before the test asserts. Playback time moves only when the main looper is idled, so
 * elapse is the one way a test reaches track ends and timed view updates.
 */
package com.NorroTia.PianoSound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.support.v7.view.menu.MenuBuilder;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * Prefix for the service's action names: setUp appends START and PLAY, and the last test
     * builds a PLAY intent from it.
     */
    private static final String ACTION = "com.NorroTia.PianoSound.audio.action.";
    /**
     * Remote track of the second screen, registered in setUp at 61000 ms, which the screen shows
     * as 1:01; sharing it appends this address to the text.
     */
    private static final String CHORDS = "http://lessons.pianosound.example/chords.mp3";
    private AppHost host;
    private AudioService service;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        // Keeps the service instance so tests can query its state, position and playlist directly
        // rather than through the screens.
        service = host.bindable(AudioService.class, ACTION + "START", ACTION + "PLAY");
        String[] assets = {"Audio614921/prelude.wav", "Audio614921/etude.wav", "Audio614921/nocturne.wav",
                "Audio614922/scales.wav", "Audio614922/arpeggio.wav", "Audio614922/cadence.wav"};
        // Milliseconds matched to assets by index; the screens format them as m:ss, e.g. 65000
        // gives 1:05, 125000 gives 2:05, 7000 gives 0:07 and 4000 gives 0:04.
        int[] durations = {65000, 125000, 7000, 3000, 4000, 5000};
        for (int i = 0; i < assets.length; i++) {
            // The data source must be built from a descriptor of the same asset the player later
            // opens, or ShadowMediaPlayer finds no media info for it; try-with-resources closes
            // each descriptor once registered.
            try (AssetFileDescriptor afd = host.app.getAssets().openFd(assets[i])) {
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(afd), new ShadowMediaPlayer.MediaInfo(durations[i], 0));
            }
        }
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(CHORDS), new ShadowMediaPlayer.MediaInfo(61000, 0));
    }

    /**
     * setup() takes the activity through create, start and resume; delivering afterwards lets the
     * screen's startup intents reach the service, which starts playing the first track.
     */
    private <T extends Activity> T open(Class<T> screen) {
        T activity = Robolectric.buildActivity(screen).setup().get();
        host.deliverStartedServices();
        return activity;
    }

    private void tap(Activity a, int id) {
        a.findViewById(id).performClick();
        host.deliverStartedServices();
    }

    /**
     * Calls the screen's row-click callback directly, as a tap on that row would; the cast
     * requires the screen to implement the listener.
     */
    private void play(Activity a, int row) {
        ((PlaylistAdapter.ItemClickListener) a).onItemClick(row);
        host.deliverStartedServices();
    }

    /**
     * Idling the main looper for the given time moves the fake player's position forward and runs
     * completions and the screens' timed updates that fall due within it.
     */
    private void elapse(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        host.deliverStartedServices();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static boolean shows(Activity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void assertPlaying(Activity a, String title, String total) {
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals(title, text(a, R.id.track_title));
        assertEquals(total, text(a, R.id.time_total));
        assertTrue(shows(a, R.id.pause) && !shows(a, R.id.play));
    }

    /**
     * A new menu is built on every call so that onPrepareOptionsMenu sets the checked items from
     * the current modes rather than from an earlier menu.
     */
    private static Menu menu(Activity a) {
        Menu menu = new MenuBuilder(a);
        a.onCreateOptionsMenu(menu);
        a.onPrepareOptionsMenu(menu);
        return menu;
    }

    /**
     * Consumes the next started activity, so each share must be read exactly once and in the order
     * the shares were made.
     */
    private String sharedText() {
        Intent sent = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    /**
     * Repeat and playlist modes are stored in this preferences file; a key that was never written
     * reads as null.
     */
    private String mode(String key) {
        return host.app.getSharedPreferences("com.NorroTia.PianoSound.AudioActivity", 0).getString(key, null);
    }

    @Test
    public void transportControlsDriveTheServiceAndTheScreen() {
        Audio614921 a = open(Audio614921.class);
        // A fresh launch plays the first track once the service connects.
        assertPlaying(a, "Prelude in C", "1:05");
        SeekBar seekBar = a.findViewById(R.id.seekbar);
        assertEquals(65000, seekBar.getMax());
        // The foreground notification must reopen the playing screen and flag that it was opened
        // from the notification.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Audio614921.class.getName(), opens.getComponent().getClassName());
        assertTrue(opens.getBooleanExtra("fromNotification", false));

        play(a, 1);
        assertPlaying(a, "Etude in E", "2:05");
        elapse(3000);
        assertEquals("0:03", text(a, R.id.time_current));

        tap(a, R.id.pause);
        assertTrue(shows(a, R.id.play) && !shows(a, R.id.pause));
        // While paused the current time blinks: its visibility changes within 500 ms, and resuming
        // makes it visible again.
        View time = a.findViewById(R.id.time_current);
        int first = time.getVisibility();
        elapse(500);
        assertTrue(first != time.getVisibility());

        tap(a, R.id.play);
        assertPlaying(a, "Etude in E", "2:05");
        assertEquals(View.VISIBLE, time.getVisibility());
        assertTrue(service.getPosition() >= 3000);

        // Simulates a user drag to 90000 ms; idleMain runs the posted seek, after which the label
        // reads 1:30 and the service position has moved there.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 90000, true);
        host.idleMain();
        assertEquals("1:30", text(a, R.id.time_current));
        assertTrue(service.getPosition() >= 90000);

        tap(a, R.id.next);
        assertPlaying(a, "Nocturne in G", "0:07");
        tap(a, R.id.prev);
        assertPlaying(a, "Etude in E", "2:05");

        a.onOptionsItemSelected(menu(a).findItem(R.id.share));
        assertEquals("Listening to Etude in E", sharedText());

        // Stop from the menu sends an intent to the service, so it must be delivered before the
        // stopped state, the 0:00 label and the play button can be checked.
        a.onOptionsItemSelected(menu(a).findItem(R.id.stop));
        host.deliverStartedServices();
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        assertEquals("0:00", text(a, R.id.time_current));
        assertTrue(shows(a, R.id.play) && !shows(a, R.id.pause));
    }

    @Test
    public void repeatAndShuffleDecideWhatPlaysAfterATrack() {
        Audio614921 a = open(Audio614921.class);
        // With ONE_TRACK, reaching the end of the 65000 ms prelude starts the same track again.
        a.onOptionsItemSelected(menu(a).findItem(R.id.repeat_mode_single));
        assertEquals("ONE_TRACK", mode("REPEAT_MODE"));
        elapse(65000);
        assertPlaying(a, "Prelude in C", "1:05");

        // Tapping the repeat indicator moves ONE_TRACK to ALL_TRACKS here and ALL_TRACKS to OFF
        // later, and the options menu's checked item follows.
        tap(a, R.id.indicator_repeat);
        assertEquals("ALL_TRACKS", mode("REPEAT_MODE"));
        assertTrue(menu(a).findItem(R.id.repeat_mode_all).isChecked());
        // Row 2 is the last track (7000 ms); with ALL_TRACKS, its end wraps back to the first
        // track.
        play(a, 2);
        elapse(7000);
        assertPlaying(a, "Prelude in C", "1:05");

        tap(a, R.id.indicator_shuffle);
        assertEquals("SHUFFLE", mode("PLAYLIST_MODE"));
        assertTrue(menu(a).findItem(R.id.shuffle_mode_on).isChecked());
        Playlist list = service.getPlaylist();
        // Taken after shuffling: the item one past the current index in the new order must be what
        // plays once the 65000 ms prelude ends.
        AudioItem following = list.getItem((list.getCurrentIndex() + 1) % list.size());
        elapse(65000);
        assertEquals(following, service.getCurrentItem());
        a.onOptionsItemSelected(menu(a).findItem(R.id.shuffle_mode_off));
        assertEquals("SEQUENTIAL", mode("PLAYLIST_MODE"));
        assertTrue(menu(a).findItem(R.id.shuffle_mode_off).isChecked());

        tap(a, R.id.indicator_repeat);
        assertEquals("OFF", mode("REPEAT_MODE"));
        // 125000 ms is the longest duration registered, so whichever track sits last after the
        // shuffle has ended; with repeat OFF nothing follows and the service stops.
        play(a, list.size() - 1);
        elapse(125000);
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        assertTrue(shows(a, R.id.play));
    }

    @Test
    public void secondScreenPlaysRemoteTracksAndSharesRows() {
        open(Audio614921.class);
        Audio614922 a = open(Audio614922.class);
        // The service still plays the other screen's list: next only moves this screen's cursor.
        tap(a, R.id.next);
        assertEquals("Prelude in C", service.getCurrentTitle());
        // The second screen shows no title until one of its own rows is played.
        assertEquals("No track selected", text(a, R.id.track_title));

        play(a, 1);
        // Row 1 is the remote track; playing it moves the notification's target to the second
        // screen.
        assertPlaying(a, "Chords", "1:01");
        Intent opens = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals(Audio614922.class.getName(), opens.getComponent().getClassName());

        a.onOptionsItemSelected(menu(a).findItem(R.id.share));
        // A remote track is shared with its address appended, while the context-menu share of a
        // local row below gives the title alone.
        assertEquals("Listening to Chords " + CHORDS, sharedText());
        a.onContextItemSelected(new MenuBuilder(a).add(4, 2, 0, "Share"));
        assertEquals("Listening to Arpeggio Practice", sharedText());

        // Next now acts on the service, because the second screen's list is playing.
        tap(a, R.id.next);
        assertPlaying(a, "Arpeggio Practice", "0:04");
        tap(a, R.id.pause);
        assertTrue(shows(a, R.id.play));
        tap(a, R.id.play);
        assertPlaying(a, "Arpeggio Practice", "0:04");
    }

    @Test
    public void playOfAListTheServiceDoesNotHoldWaitsForItsLoad() {
        open(Audio614922.class); // expands its list and saves it to its file
        open(Audio614921.class);
        assertEquals("Prelude in C", service.getCurrentTitle());
        // As after a restart of the app's process, no manager has handed the list to the service.
        ((Map<?, ?>) ReflectionHelpers.getStaticField(AudioService.class, "playlists")).clear();
        // The PLAY intent names track index 3 of a list the service no longer holds, and carries a
        // PendingIntent that starts the manager's load of the saved file; the service must wait
        // for that load before it can play Closing Cadence.
        Intent play = new Intent(ACTION + "PLAY", null, host.app, AudioService.class);
        play.putExtra("com.NorroTia.PianoSound.extra.TRACK_INDEX", 3);
        play.putExtra("com.NorroTia.PianoSound.extra.PLAYLIST_ID", Audio614922.class.getName());
        play.putExtra("com.NorroTia.PianoSound.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(host.app, 7,
                Audio614922_PlaylistManager.createLoadIntent(host.app, "Audio614922_playlist.json"),
                PendingIntent.FLAG_IMMUTABLE));
        host.app.startService(play);
        host.deliverStartedServices();
        assertEquals(Audio614922.class.getName(), service.getPlaylist().id);
        assertEquals("Closing Cadence", service.getCurrentTitle());
        assertNotNull(shadowOf(service).getLastForegroundNotification());
    }
}
