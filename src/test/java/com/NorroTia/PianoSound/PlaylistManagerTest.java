/*
 * Tests that run the playlist managers through started intents and read their results from local
 * broadcasts that setUp collects in order. The helpers build each request with a manager's action
 * prefix, the list file name and, for EXPAND, the resource ids of the track arrays; template()
 * gives an unexpanded list entry that EXPAND turns into tracks. Saved results are checked through
 * the manager's static playlist, its readStatus and the file it writes. Two tests open the real
 * screen and drive its Refresh entry, and the last two exercise Playlist's cursor, shuffle and
 * comparison rules on their own.
 */
package com.NorroTia.PianoSound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.ContextWrapper;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.PopupMenu;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The playlist managers' LOAD, SAVE, EXPAND and CANCEL intents, as the screens send them, and the
 * playlist rules the screens rely on.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Followed by "action." to name requests and by "broadcast." to name results; EXTRA holds the
     * extra names, which every manager shares.
     */
    private static final String PREFIX = "com.NorroTia.PianoSound.Audio614922.PlaylistManager.";
    private static final String EXTRA = "com.NorroTia.PianoSound.PlaylistManager.extra.";
    private static final String FILE = "Audio614922_playlist.json";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private AppHost host;
    /**
     * Each result is appended in the order it was sent and the list is never cleared, so tests
     * index from its start or read its last entry.
     */
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp() {
        host = new AppHost();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + name);
        }
        // An intent matches only if the filter lists every category it carries, so broadcasts sent
        // with the default category would otherwise be missed.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    private Intent intent(String action) {
        Intent intent = new Intent(PREFIX + "action." + action, null, host.app, Audio614922_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILENAME", FILE);
        return intent;
    }

    private void run(Intent intent) {
        host.app.startService(intent);
        host.deliverStartedServices();
    }

    private String lastBroadcast() {
        String action = broadcasts.get(broadcasts.size() - 1).getAction();
        // Keeps the part after the last dot, e.g. an action ending in ".broadcast.PLAYLIST_SAVED"
        // gives PLAYLIST_SAVED.
        return action.substring(action.lastIndexOf('.') + 1);
    }

    private String lastStatus() {
        return broadcasts.get(broadcasts.size() - 1).getStringExtra(EXTRA + "STATUS");
    }

    /**
     * Uses the second screen's four resource arrays, which expand the template below.
     */
    private Intent expandIntent() {
        Intent expand = intent("EXPAND");
        expand.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio614922_track_files);
        expand.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio614922_track_titles);
        expand.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio614922_track_descriptions);
        expand.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio614922_track_types);
        return expand;
    }

    /** The EXPAND intent that the screen sends to its own manager, with its own arrays. */
    private Intent expandIntent(String screen) throws ClassNotFoundException {
        String name = "com.NorroTia.PianoSound." + screen;
        Intent expand = new Intent(name + ".PlaylistManager.action.EXPAND", null, host.app,
                Class.forName(name + "_PlaylistManager"));
        Resources res = host.app.getResources();
        for (String array : new String[] {"FILES", "TITLES", "DESCRIPTIONS", "TRACK_TYPES"}) {
            // Resource names end in "types" for TRACK_TYPES and in the lowercased word otherwise,
            // e.g. TITLES in Audio614921 gives Audio614921_track_titles.
            String suffix = array.equals("TRACK_TYPES") ? "types" : array.toLowerCase();
            expand.putExtra(EXTRA + array + "_RES_ID",
                    res.getIdentifier(screen + "_track_" + suffix, "array", host.app.getPackageName()));
        }
        return expand;
    }

    /**
     * A single list entry for the second screen, keyed to its asset list; it holds no tracks (size
     * 0) until EXPAND replaces it.
     */
    private static Playlist template() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(AndromoApplication.getAppContext());
        builder.key = "Audio614922/playlist_2";
        builder.id = Audio614922.class.getName();
        return builder.build();
    }

    /**
     * The service must be bindable before the screen is built; delivery then runs the manager and
     * service intents the screen sends on startup.
     */
    private Audio614922 openScreen() {
        host.bindable(AudioService.class, "com.NorroTia.PianoSound.audio.action.START",
                "com.NorroTia.PianoSound.audio.action.PLAY");
        Audio614922 screen = Robolectric.buildActivity(Audio614922.class).setup().get();
        host.deliverStartedServices();
        return screen;
    }

    /** The options menu's Refresh entry, as the screen creates it. */
    private static MenuItem refreshEntry(Audio614922 screen) {
        // The PopupMenu only supplies an empty Menu for the screen to fill; the Refresh item's
        // action view is what the tests read as the spinner.
        Menu menu = new PopupMenu(screen, screen.findViewById(R.id.recycler)).getMenu();
        screen.onCreateOptionsMenu(menu);
        return menu.findItem(R.id.refresh);
    }

    @Test
    public void expandReplacesTheListEntryWithItsTracksAndSavesWhenAsked() {
        Audio614922_PlaylistManager.setCurrentPlaylist(template());
        Intent expand = expandIntent();
        // With this extra the manager saves once the expansion is done, so two broadcasts arrive:
        // expanded, then saved.
        expand.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        run(expand);

        Playlist expanded = Audio614922_PlaylistManager.getCurrentPlaylist();
        assertEquals(4, expanded.size());
        assertEquals("Scales", expanded.getItem(0).title);
        assertEquals("http://lessons.pianosound.example/chords.mp3", expanded.getUri(1));
        assertEquals("Arpeggio Practice", expanded.getItem(2).title);
        // Remote tracks keep their full address, while local tracks keep only the file name and
        // the list records their folder.
        assertEquals("cadence.wav", expanded.getUri(3));
        assertEquals("Audio614922", expanded.folder);
        // Adding 10 skips "broadcast.", which is ten characters long, leaving only the result's
        // name.
        assertEquals("PLAYLIST_EXPANDED", broadcasts.get(0).getAction().substring(PREFIX.length() + 10));
        assertEquals("PLAYLIST_SAVED", lastBroadcast());
        assertEquals(PlaylistStatus.SAVED, Audio614922_PlaylistManager.readStatus(host.app));
        assertTrue(new File(host.app.getFilesDir(), FILE).isFile());
    }

    @Test
    public void aPlayForAnExpandedListPlaysTheExpandedTracks() throws Exception {
        // The service is created directly and fed PLAY intents through onStartCommand, with start
        // ids 1, 2 and 3 taken from how many lists have been played.
        AudioService player = host.service(AudioService.class);
        // The three managers keep their lists in two kinds of slot, current or loaded; PLAY must
        // take the very object the manager holds after expanding, which assertSame checks for
        // each.
        Audio614921_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder(Audio614921.class.getName(), "").build());
        Audio614922_PlaylistManager.setCurrentPlaylist(template());
        Audio614918_PlaylistManager.setLoadedPlaylist(new Playlist.PlaylistBuilder(Audio614918.class.getName(), "").build());
        List<Playlist> played = new ArrayList<>();
        for (String screen : new String[] {"Audio614921", "Audio614922", "Audio614918"}) {
            run(expandIntent(screen));
            Intent play = new Intent(player.getPlayAction(), null, host.app, AudioService.class);
            play.putExtra("com.NorroTia.PianoSound.extra.PLAYLIST_ID", "com.NorroTia.PianoSound." + screen);
            play.putExtra("com.NorroTia.PianoSound.extra.TRACK_INDEX", 1);
            player.onStartCommand(play, 0, played.size() + 1);
            // Lets the work the PLAY posted finish before the service's playlist is read.
            host.idleMain();
            played.add(player.getPlaylist());
        }
        assertSame(Audio614921_PlaylistManager.getCurrentPlaylist(), played.get(0));
        assertSame(Audio614922_PlaylistManager.getCurrentPlaylist(), played.get(1));
        assertSame(Audio614918_PlaylistManager.getLoadedPlaylist(), played.get(2));
        assertEquals(played.get(2).getItem(1).title, player.getCurrentItem().title);
    }

    @Test
    public void expandWithoutAPlaylistIsAnError() {
        // With no list to expand, the manager sends ERROR with the ERROR_EXPANDING status.
        Audio614922_PlaylistManager.setCurrentPlaylist(null);
        run(expandIntent());
        assertEquals("ERROR", lastBroadcast());
        assertEquals("ERROR_EXPANDING", lastStatus());
    }

    @Test
    public void savedPlaylistLoadsBackWithItsTracksModesAndIndex() {
        Audio614922_PlaylistManager.setCurrentPlaylist(template());
        run(expandIntent());
        Playlist saved = Audio614922_PlaylistManager.getCurrentPlaylist();
        // Index, shuffle mode and repeat mode are changed before saving so the load can show that
        // all three are stored.
        saved.setCurrentIndex(2);
        saved.shuffleMode = Playlist.PlaylistShuffleMode.SHUFFLE;
        saved.repeatMode = Playlist.PlaylistRepeatMode.ALL_TRACKS;
        run(intent("SAVE"));
        assertEquals("PLAYLIST_SAVED", lastBroadcast());

        Audio614922_PlaylistManager.setCurrentPlaylist(null);
        run(intent("LOAD"));
        assertEquals("PLAYLIST_LOADED", lastBroadcast());
        // A file that has just been saved loads with the FRESH status and the same tracks,
        // including row 3's description.
        assertEquals(PlaylistStatus.FRESH, Audio614922_PlaylistManager.readStatus(host.app));
        Playlist loaded = Audio614922_PlaylistManager.getCurrentPlaylist();
        assertTrue(loaded.matches(saved));
        assertEquals("Lessons that the refresh fetches.", loaded.getItem(3).description);
        assertEquals(2, loaded.getCurrentIndex());
        assertEquals(Playlist.PlaylistShuffleMode.SHUFFLE, loaded.shuffleMode);
        assertEquals(Playlist.PlaylistRepeatMode.ALL_TRACKS, loaded.repeatMode);
    }

    @Test
    public void loadRejectsOldMissingAndBrokenFiles() throws Exception {
        // No file exists yet, so LOAD reports NOT_FOUND.
        run(intent("LOAD"));
        assertEquals("PLAYLIST_NOT_LOADED", lastBroadcast());
        assertEquals("NOT_FOUND", lastStatus());

        Audio614922_PlaylistManager.setCurrentPlaylist(template());
        run(intent("SAVE"));
        File file = new File(host.app.getFilesDir(), FILE);
        JSONObject saved = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        // Moves the saved timestamp back by 2 × 86400000 ms, two days, which the plain LOAD intent
        // reports as STALE.
        saved.put("timestamp", saved.getLong("timestamp") - 2 * 86400000L);
        Files.write(file.toPath(), saved.toString().getBytes("UTF-8"));
        run(intent("LOAD"));
        assertEquals("STALE", lastStatus());
        // A maximum age of 0, as in createLoadIntent, accepts any age.
        run(Audio614922_PlaylistManager.createLoadIntent(host.app, FILE));
        assertEquals("PLAYLIST_LOADED", lastBroadcast());

        // The file is overwritten with text that is not valid JSON, which LOAD reports as
        // ERROR_LOADING.
        FileOutputStream out = host.app.openFileOutput(FILE, Context.MODE_PRIVATE);
        out.write("{not json".getBytes("UTF-8"));
        out.close();
        run(intent("LOAD"));
        assertEquals("PLAYLIST_NOT_LOADED", lastBroadcast());
        assertEquals("ERROR_LOADING", lastStatus());
    }

    @Test
    public void cancelEndsARunningLoadOrExpansion() {
        Audio614922_PlaylistManager manager = host.service(Audio614922_PlaylistManager.class);
        // CANCEL reaches the same manager instance before any work is running, and the test
        // expects the later LOAD and EXPAND both to end cancelled.
        manager.onStartCommand(intent("CANCEL"), 0, 1);
        Audio614922_PlaylistManager.setCurrentPlaylist(template());
        run(intent("LOAD"));
        assertEquals("CANCELLED_LOADING", lastStatus());
        run(expandIntent());
        // Index 1 is the expansion's result, since the LOAD sent the first broadcast.
        assertEquals("CANCELLED_EXPANDING", broadcasts.get(1).getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void refreshFromTheMenuExpandsWithTheSpinnerAndReplacesTheList() {
        Audio614922 screen = openScreen();
        RecyclerView rows = screen.findViewById(R.id.recycler);
        assertEquals(4, rows.getAdapter().getItemCount());

        MenuItem refresh = refreshEntry(screen);
        // The saved file is removed so that its return shows the refresh saved the list again.
        new File(host.app.getFilesDir(), FILE).delete();
        screen.onOptionsItemSelected(refresh);
        // The spinner stays in place until the manager's intents are delivered and cleared once
        // the expansion has finished.
        assertNotNull(refresh.getActionView());

        host.deliverStartedServices();
        assertNull(refresh.getActionView());
        assertEquals(4, rows.getAdapter().getItemCount());
        assertTrue(new File(host.app.getFilesDir(), FILE).isFile());
    }

    @Test
    public void refreshWhoseListFileIsGoneKeepsTheListAndItsFile() throws Exception {
        // A two-entry M3U list served from the temporary folder by the stub server, so expanding
        // one list entry needs a network read.
        File m3u = folder.newFile("lessons.m3u");
        Files.write(m3u.toPath(), "#EXTINF:1,Lesson Two\ntwo.wav\n#EXTINF:1,Lesson Three\nthree.wav\n"
                .getBytes("UTF-8"));
        final StubHttpServer server = StubHttpServer.start(folder.getRoot());
        // The manager reads a list entry that names this server's M3U in place of the asset.
        Audio614922_PlaylistManager manager = host.service(Audio614922_PlaylistManager.class);
        final Resources real = manager.getResources();
        // Only this array changes: its entry at index 2 names the server's M3U in place of the
        // asset, and every other lookup goes to the real resources.
        final Resources arrays = new Resources(real.getAssets(), real.getDisplayMetrics(), real.getConfiguration()) {
            @Override
            public String[] getStringArray(int id) {
                String[] items = real.getStringArray(id);
                if (id == R.array.Audio614922_track_files) {
                    items[2] = server.url("/lessons.m3u");
                }
                return items;
            }
        };
        // Replacing the manager's base context makes its getResources return the patched arrays;
        // only this manager instance sees them.
        ReflectionHelpers.setField(manager, "mBase", new ContextWrapper(manager.getBaseContext()) {
            @Override
            public Resources getResources() {
                return arrays;
            }
        });
        Audio614922 screen = openScreen();
        RecyclerView rows = screen.findViewById(R.id.recycler);
        assertEquals(4, rows.getAdapter().getItemCount());
        File file = new File(host.app.getFilesDir(), FILE);
        // Saved bytes of the first expansion, compared after the failed refresh.
        byte[] saved = Files.readAllBytes(file.toPath());

        // With the M3U gone the server cannot supply it, so the refresh ends with ERROR_EXPANDING,
        // yet the rows, row 3's title and the file bytes stay as they were.
        m3u.delete();
        MenuItem refresh = refreshEntry(screen);
        screen.onOptionsItemSelected(refresh);
        host.deliverStartedServices();
        server.stop();
        assertNull(refresh.getActionView());
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio614922_PlaylistManager.readStatus(host.app));
        assertEquals(4, rows.getAdapter().getItemCount());
        assertEquals("Lesson Three", ((AudioItem) ((PlaylistAdapter) rows.getAdapter()).getItem(3)).title);
        assertTrue(java.util.Arrays.equals(saved, Files.readAllBytes(file.toPath())));
    }

    @Test
    public void cursorMovesFollowTheRepeatMode() {
        Playlist list = template();
        assertEquals(0, list.size());
        // An empty list has nowhere to move, so advance returns false.
        assertFalse(list.advance(Playlist.PlaylistAdvance.MANUAL));

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(Audio614921.class.getName(), "");
        Playlist tracks = builder.addTracks(new String[] {"a.wav", "b.wav", "c.wav"}, new String[] {"A", "B", "C"},
                new String[0], new String[] {"local", "local", "local"}).build();
        assertEquals(0, tracks.getCurrentIndex());
        // At index 0, previous has nothing before it, and at the last index a manual advance has
        // nothing after it; both return false under the list's starting repeat mode.
        assertFalse(tracks.previous());
        tracks.setCurrentIndex(2);
        assertFalse(tracks.advance(Playlist.PlaylistAdvance.MANUAL));
        tracks.repeatMode = Playlist.PlaylistRepeatMode.ONE_TRACK;
        // ONE_TRACK keeps index 2 on an automatic advance, while ALL_TRACKS wraps a manual advance
        // from 2 to 0 and previous from 0 back to 2.
        assertTrue(tracks.advance(Playlist.PlaylistAdvance.AUTOMATIC));
        assertEquals(2, tracks.getCurrentIndex());
        tracks.repeatMode = Playlist.PlaylistRepeatMode.ALL_TRACKS;
        assertTrue(tracks.advance(Playlist.PlaylistAdvance.MANUAL));
        assertEquals(0, tracks.getCurrentIndex());
        assertTrue(tracks.previous());
        assertEquals(2, tracks.getCurrentIndex());
        assertFalse(tracks.isValidIndex(3));
        // indexOf matches by file name, so b.wav gives 1; the empty item is in no list and gives
        // -1.
        assertEquals(1, tracks.indexOf("b.wav"));
        assertEquals(-1, tracks.indexOf(AudioItem.empty()));
    }

    @Test
    public void shuffleKeepsTheCurrentTrackAndTheSamenessChecks() {
        // Twenty tracks make it very unlikely that a shuffle leaves the order unchanged, which the
        // isSameOrderAs check depends on.
        String[] files = new String[20];
        String[] types = new String[20];
        for (int i = 0; i < files.length; i++) {
            files[i] = "t" + i + ".wav";
            types[i] = "local";
        }
        Playlist first = new Playlist.PlaylistBuilder(Audio614921.class.getName(), "")
                .addTracks(files, new String[0], new String[0], types).build();
        Playlist second = new Playlist.PlaylistBuilder(Audio614921.class.getName(), "")
                .addTracks(files, new String[0], new String[0], types).build();
        assertTrue(first.matches(second));
        first.setCurrentIndex(5);
        AudioItem current = first.getCurrentItem();
        // Shuffle keeps the current item current; isSameAs ignores order, so it still holds, while
        // isSameOrderAs and matches now fail, and the empty template is never the same list.
        first.shuffle();
        assertTrue(AudioItem.isSameTrack(current, first.getCurrentItem()));
        assertTrue(first.isSameAs(second));
        assertFalse(first.isSameOrderAs(second));
        assertFalse(first.matches(second));
        assertFalse(first.isSameAs(template()));
    }
}
