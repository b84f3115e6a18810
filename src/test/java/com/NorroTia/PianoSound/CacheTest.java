/*
 * Drives the audio cache through the screens' context menus against a local HTTP server. Each test
 * starts with the static cache registry cleared, a reproducible 50000-byte file served over HTTP,
 * AudioService made bindable and the AudioCacheService instance the host created. A screen is
 * given a list of remote tracks through its playlist manager, and a menu entry is chosen by row
 * and group id. Tests then check what the cache service records, which files exist on disk, the
 * download notification, broadcasts and what the player opens; some hold back the downloader's
 * worker or background tasks to set the order in which work ends.
 */
package com.NorroTia.PianoSound;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ContextMenu;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    /**
     * Every cache file name a test registers; setUp and tearDown clear each, since the registry
     * outlives a test.
     */
    private static final String[] CACHE_FILES = {"audio_cache.dat", "other.dat",
            "Audio614921_cache.dat", "Audio614922_cache.dat"};

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Filled from a fixed seed, so the served file's bytes are the same in every run and can be
     * compared byte for byte.
     */
    private final byte[] audio = new byte[50000];
    private StubHttpServer server;
    private AppHost host;
    /**
     * The instance AppHost built in its constructor; service() returns that same one while it
     * lives.
     */
    private AudioCacheService cache;
    private String url;

    @Before
    public void setUp() throws Exception {
        // The registry is static: forget what earlier tests left in it.
        for (String name : CACHE_FILES) {
            // Registering null forgets the cache, so a later use reads the file instead of a map
            // an earlier test left.
            AudioCacheService.registerCache(name, null);
        }
        new Random(7).nextBytes(audio);
        Files.write(folder.newFile("lesson.wav").toPath(), audio);
        // Serves the temporary folder, so the URL below reaches lesson.wav.
        server = StubHttpServer.start(folder.getRoot());
        url = server.url("/lesson.wav");
        host = new AppHost();
        host.bindable(AudioService.class, "com.NorroTia.PianoSound.audio.action.START",
                "com.NorroTia.PianoSound.audio.action.PLAY");
        // The same instance the screens bind to, so its state is what they see.
        cache = host.service(AudioCacheService.class);
    }

    @After
    public void tearDown() {
        // Stopping the server and clearing the registry keeps one test's sockets and records out
        // of the next.
        server.stop();
        for (String name : CACHE_FILES) {
            AudioCacheService.registerCache(name, null);
        }
    }

    /** Opens the screen and gives it a list of remote tracks through its playlist manager. */
    private Activity open(Class<? extends Activity> screen, String... urls) {
        Activity activity = Robolectric.buildActivity(screen).setup().get();
        // The screen's start may start services; they run before the list is given.
        host.deliverStartedServices();
        String[] titles = new String[urls.length];
        String[] types = new String[urls.length];
        // Every track gets the title "Lesson" and type "remote", so every row is a download
        // candidate.
        Arrays.fill(titles, "Lesson");
        Arrays.fill(types, "remote");
        Playlist playlist = new Playlist.PlaylistBuilder(screen.getName(), "lessons")
                .addTracks(urls, titles, titles, types).build();
        String manager = screen.getSimpleName();
        if (screen == Audio614921.class) {
            // Only these two screens are opened here; each has its own static manager.
            Audio614921_PlaylistManager.setCurrentPlaylist(playlist);
        } else {
            Audio614922_PlaylistManager.setCurrentPlaylist(playlist);
        }
        // The broadcast the manager would send once a load finishes, so the screen shows the list
        // just set.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent(
                "com.NorroTia.PianoSound." + manager + ".PlaylistManager.broadcast.PLAYLIST_LOADED"));
        // Runs anything the shown list starts, such as the cache sync.
        host.deliverStartedServices();
        return activity;
    }

    /** The row's context menu entry of this group, or null. */
    private static MenuItem entry(Activity screen, int row, int group) {
        // A framework menu builder gives a real ContextMenu with group ids to search.
        ContextMenu menu = new ContextMenuBuilder(screen);
        ((PlaylistAdapter.ItemContextListener) screen).onCreateContextMenu(menu, row);
        for (int i = 0; i < menu.size(); i++) {
            // The first item of the group wins; null means the screen offered nothing of that
            // group for this row.
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    private static void select(Activity screen, int row, int group) {
        MenuItem item = entry(screen, row, group);
        assertNotNull("menu entry " + group, item);
        // onContextItemSelected must return true, so the screen handled the entry.
        assertTrue(screen.onContextItemSelected(item));
    }

    private void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Five seconds, for work that finishes on other threads.
        long end = System.nanoTime() + 5_000_000_000L;
        while (!condition.getAsBoolean() && System.nanoTime() < end) {
            Thread.sleep(5);
            // Each poll runs main-thread posts too, since results arrive there.
            host.idleMain();
        }
        // Checked once more, so a timeout fails the test instead of passing.
        assertTrue(condition.getAsBoolean());
    }

    private List<Intent> record(String... actions) {
        List<Intent> received = new ArrayList<>();
        // The DEFAULT category on the filter as in the other receivers here; the list fills as
        // broadcasts arrive.
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : actions) {
            filter.addAction(action);
        }
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }

    @Test
    public void downloadShowsProgressThenDeleteRemovesFile() throws Exception {
        // A page served where audio is expected, for the refusal at the end.
        server.setPage("/moved.wav", "<html>Moved</html>");
        String page = server.url("/moved.wav");
        Activity screen = open(Audio614922.class, url, page);
        NotificationManager notifications =
                (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification as it stands after the service handled each PROGRESS broadcast.
        List<Notification> shown = new ArrayList<>();
        IntentFilter progress = new IntentFilter("com.NorroTia.PianoSound.FileDownloader.broadcast.PROGRESS");
        progress.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                shown.add(shadowOf(notifications).getNotification(R.id.audio_download_notification));
            }
        }, progress);
        List<Intent> errors = record("com.NorroTia.PianoSound.AudioCache.broadcast.ERROR");
        // Group 19 removes a download; nothing cached yet, so it is not offered.
        assertNull(entry(screen, 0, 19));

        // Group 12 queues the download; delivery runs it through the downloader's worker.
        select(screen, 0, 12);
        host.deliverStartedServices();

        // The stored file sits directly in the cache directory and holds exactly the served bytes.
        File file = new File(cache.getFilePath(url));
        assertEquals(new File(cache.getCacheDirectory()), file.getParentFile());
        assertArrayEquals(audio, Files.readAllBytes(file.toPath()));
        assertTrue(cache.isCached(url));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getItem(url).status);
        Notification last = shown.get(shown.size() - 1);
        // The last update shows the whole file: 50000 of 50000 bytes.
        assertEquals(audio.length, last.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertEquals(audio.length, last.extras.getInt(Notification.EXTRA_PROGRESS));
        // Once cached, the row no longer offers a download.
        assertNull(entry(screen, 0, 12));

        select(screen, 0, 19);
        // The deletion finishes off the main thread, so it is polled.
        waitFor(() -> !cache.isCached(url));
        assertFalse(file.exists());
        // After deletion the record goes back to READY, not to removed.
        assertEquals(CacheItem.CacheState.READY, cache.getItem(url).status);

        // An HTML page where audio was expected is refused.
        select(screen, 1, 12);
        host.deliverStartedServices();
        // The failed download leaves an ERROR record and no file.
        assertEquals(CacheItem.CacheState.ERROR, cache.getItem(page).status);
        assertFalse(cache.isCached(page));
        assertFalse(new File(cache.getFilePath(page)).exists());
        String message = errors.get(errors.size() - 1).getStringExtra("com.NorroTia.PianoSound.extra.FILE");
        // The error broadcast carries the reason in the FILE extra, and it names the content type
        // that was refused.
        assertTrue(message, message.contains("text/html"));
    }

    @Test
    public void aDownloadOfAFileAlreadyThereLeavesTheForeground() {
        Activity screen = open(Audio614922.class, url);
        select(screen, 0, 12);
        host.deliverStartedServices();
        assertTrue(cache.isCached(url));

        // Queueing a file already cached still returns true, and the service leaves the foreground
        // since no download follows.
        assertTrue(cache.queueDownload(url));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void aDeletionEndingAfterTheServiceIsGoneIsRecordedInItsCache() {
        Activity screen = open(Audio614922.class, url);
        select(screen, 0, 12);
        host.deliverStartedServices();
        // The map held in the static registry, which outlives the service.
        AudioCacheMap records = AudioCacheService.getCache("audio_cache.dat");
        assertTrue(records.isCached(url));

        List<Runnable> held = new ArrayList<>();
        // Background tasks are held instead of run, so the deletion can finish only after the
        // service is destroyed.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        select(screen, 0, 19);
        host.destroy(AudioCacheService.class);
        for (Runnable task : held) {
            task.run();
        }
        // Runs the result the finished task posted to the main thread.
        host.idleMain();
        assertFalse(records.isCached(url));
        // The change lands in the registry's map even though its service is gone.
        assertEquals(CacheItem.CacheState.READY, records.getItem(url).status);
    }

    @Test
    public void bindingRunsTheSyncTask() throws Exception {
        // A record flagged cached whose file is gone loses its flag once the screen has bound
        // again with its list shown.
        String chords = "http://lessons.pianosound.example/chords.mp3";
        // A record flagged cached with a download path whose file was never written.
        AudioCacheMap saved = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        saved.setPath(chords, saved.getDownloadPath(chords));
        saved.setItemFlag(chords, true);
        // Registered before the screen opens, so the service uses this map instead of reading a
        // file.
        AudioCacheService.registerCache("audio_cache.dat", saved);
        ActivityController<Audio614922> controller = Robolectric.buildActivity(Audio614922.class).setup();
        host.deliverStartedServices();
        // Still flagged after the first start: the sync clears it only on the later rebind.
        assertTrue(cache.isCached(chords));
        // Stopping and starting the screen unbinds and binds again.
        controller.pause().stop().start();
        waitFor(() -> !cache.isCached(chords));
    }

    @Test
    public void downloadAndPlayPlaysTheDownloadedFile() throws Exception {
        List<DataSource> opened = new ArrayList<>();
        // Every data source the player opens is recorded, and each claims 3000 ms of media.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            opened.add(source);
            return new ShadowMediaPlayer.MediaInfo(3000, 0);
        });
        Activity screen = open(Audio614921.class, url);
        // Group 11 downloads the row and then plays it.
        select(screen, 0, 11);
        host.deliverStartedServices();

        assertTrue(cache.isCached(url));
        assertNotNull(entry(screen, 0, 19));
        Intent play = null;
        // The last PLAY intent delivered is the one the finished download sent.
        for (Intent intent : host.delivered) {
            if ("com.NorroTia.PianoSound.audio.action.PLAY".equals(intent.getAction())) {
                play = intent;
            }
        }
        assertNotNull(play);
        assertEquals(AudioService.class.getName(), play.getComponent().getClassName());
        assertEquals(0, play.getIntExtra("com.NorroTia.PianoSound.extra.TRACK_INDEX", -1));
        AudioService player = host.service(AudioService.class);
        assertTrue(player.isPlaying());
        // Playing but not streaming, so the track comes from the disk.
        assertFalse(player.isStreaming());
        // The player opened the cached file's path, not the URL.
        assertEquals(DataSource.toDataSource(cache.getFilePath(url)), opened.get(opened.size() - 1));
    }

    @Test
    public void cancelReachesADownloadTheDownloaderHolds() {
        Activity screen = open(Audio614922.class, url);
        FileDownloader downloader = host.service(FileDownloader.class);
        Looper worker = ReflectionHelpers.getField(downloader, "mServiceLooper");
        // With the worker paused, the download stays queued until the cancel has arrived.
        shadowOf(worker).pause();
        select(screen, 0, 12);
        assertEquals(CacheItem.CacheState.QUEUED, cache.getItem(url).status);
        // Group 13 cancels the queued download.
        select(screen, 0, 13);
        // Both intents reach the downloader while its worker is still busy.
        Intent download = shadowOf(host.app).getNextStartedService();
        Intent cancel = shadowOf(host.app).getNextStartedService();
        assertEquals("com.NorroTia.PianoSound.FileDownloader.action.CANCEL", cancel.getAction());
        // Both intents are handed over by hand before the worker runs, which
        // deliverStartedServices could not do since it idles the worker after each.
        downloader.onStartCommand(download, 0, 101);
        downloader.onStartCommand(cancel, 0, 102);
        shadowOf(worker).unPause();
        shadowOf(worker).idle();
        // Runs whatever the cancelled work started.
        host.deliverStartedServices();

        assertEquals(CacheItem.CacheState.CANCELLED, cache.getItem(url).status);
        assertFalse(new File(cache.getFilePath(url)).exists());
        // No request reached the server, so the cancel came before any transfer started.
        assertEquals(0, server.requestCount());
        // A later request for the same file is not caught by the old cancel.
        select(screen, 0, 12);
        host.deliverStartedServices();
        // A new download of the same URL completes.
        assertTrue(cache.isCached(url));
    }

    @Test
    public void recordsSurviveARestart() {
        // Choosing a cache file starts the service's load of it; delivery runs that.
        cache.setCurrent("audio_cache.dat");
        host.deliverStartedServices();
        cache.setItemSizeAndStatus(url, 1234, CacheItem.CacheState.DOWNLOADED);
        cache.setItemFlag(url, true);
        // SAVE_CACHE writes the current records to their file.
        host.app.startService(new Intent("com.NorroTia.PianoSound.AudioCache.action.SAVE_CACHE", null,
                host.app, AudioCacheService.class));
        host.deliverStartedServices();
        // Destroying and delivering runs whatever the destroy started.
        host.destroy(AudioCacheService.class);
        host.deliverStartedServices();
        // With the registry cleared, the new service can only learn the records from the file.
        AudioCacheService.registerCache("audio_cache.dat", null);

        AudioCacheService fresh = host.service(AudioCacheService.class);
        Intent load = new Intent("com.NorroTia.PianoSound.AudioCache.action.LOAD_CACHE", null,
                host.app, AudioCacheService.class);
        // FILENAME names the cache file to read back.
        load.putExtra("com.NorroTia.PianoSound.extra.FILENAME", "audio_cache.dat");
        host.app.startService(load);
        host.deliverStartedServices();
        fresh.setCurrent("audio_cache.dat");

        assertTrue(fresh.isCached(url));
        assertEquals(1234, fresh.getItem(url).size);
        // Size, status and flag all came back from the file.
        assertEquals(CacheItem.CacheState.DOWNLOADED, fresh.getItem(url).status);
    }

    @Test
    public void recordsSetBeforeTheFirstCacheFileAreKeptInIt() {
        // Set while no cache file is current.
        cache.setItemSizeAndStatus(url, 1234, CacheItem.CacheState.DOWNLOADED);
        cache.setCurrent("audio_cache.dat");
        host.deliverStartedServices();
        assertEquals(1234, cache.getItem(url).size);
        // The record survives the switch, both in the service and in the registered map.
        assertEquals(1234, AudioCacheService.getCache("audio_cache.dat").getItem(url).size);
    }

    @Test
    public void downloadForAnotherCacheIsRecordedThere() {
        cache.setCurrent("other.dat");
        host.deliverStartedServices();
        // Queued while other.dat is current, but the download runs only on the next delivery.
        assertTrue(cache.queueDownload(url));
        // The current cache changes before the download runs.
        cache.setCurrent("audio_cache.dat");
        List<Intent> downloaded = record("com.NorroTia.PianoSound.AudioCache.broadcast.DOWNLOADED");
        host.deliverStartedServices();

        // The finished download is not recorded in the cache now current.
        assertFalse(cache.isItemLoaded(url));
        // The DOWNLOADED broadcast names the source URL in FROM_URI.
        assertEquals(url, downloaded.get(0).getStringExtra("com.NorroTia.PianoSound.extra.FROM_URI"));
        // Read back from other.dat's file.
        AudioCacheService.registerCache("other.dat", null);
        cache.setCurrent("other.dat");
        host.deliverStartedServices();
        assertTrue(cache.isCached(url));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getItem(url).status);
        // other.dat's record points at a file that was really written.
        assertTrue(new File(cache.getFilePath(url)).exists());
    }
}
