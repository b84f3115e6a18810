/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * reports each outcome by local broadcast, and persists a status to SharedPreferences that the
 * static is* helpers read. A load places the stored playlist in the static loadedPlaylist unless
 * it is too old. Expand and save act on that field, so they need a prior load or a call to
 * setLoadedPlaylist. Expansion rebuilds the playlist from four string-array resources and may
 * chain a save. Cancel requests are caught in onStartCommand on the main thread, which flags the
 * running loader or expander that onHandleIntent checks afterwards.
 */
package com.NorroTia.PianoSound;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio614918_PlaylistManager extends IntentService {
    /**
     * Built from getPrefix() during class initialization, which works because that static method
     * returns a literal and reads no other static field.
     */
    private static final String ACTION_LOAD = getPrefix() + "action.LOAD";
    private static final String ACTION_SAVE = getPrefix() + "action.SAVE";
    private static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";
    private static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";
    private static final String BROADCAST_PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = getPrefix() + "broadcast.ERROR";
    private static final String EXTRA_FILENAME = "com.NorroTia.PianoSound.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_STATUS = "com.NorroTia.PianoSound.PlaylistManager.extra.STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.NorroTia.PianoSound.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.NorroTia.PianoSound.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.NorroTia.PianoSound.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.NorroTia.PianoSound.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.NorroTia.PianoSound.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.NorroTia.PianoSound.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = "com.NorroTia.PianoSound.PlaylistManager.extra.PLAYLIST_ID";
    private static final String SHARED_PREFS = "com.NorroTia.PianoSound.Audio614918.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";
    /**
     * Used only when a load intent lacks the max-age extra; createLoadIntent always sets that
     * extra, so its intents never fall back to this one-day value.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECONDS = DateUtils.DAY_IN_MILLIS;
    /**
     * Shared by every instance and by callers through the static accessors, so it outlives this
     * service; onHandleIntent replaces it after each successful load or expansion.
     */
    private static Playlist loadedPlaylist = null;
    /**
     * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
     * nothing clears it, so it stays set for the rest of this instance.
     */
    private volatile boolean cancelled;
    /**
     * Kept in fields rather than locals so onStartCommand and onDestroy, running on the main
     * thread, can cancel the work in flight.
     */
    private volatile Playlist.PlaylistBuilder playlistExpander;
    private volatile Playlist.PlaylistStorage playlistLoader;
    private LocalBroadcastManager broadcastManager;
    /**
     * In-memory copy of the last value given to setStatus; broadcasts read it for their status
     * extra and onDestroy checks it for SAVING.
     */
    private volatile PlaylistStatus status;

    public Audio614918_PlaylistManager() {
        super("Audio614918_PlaylistManager");
        // Set only in memory here; nothing is persisted until the first setStatus call.
        this.status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Builds an explicit load intent for this service with a max age of 0, so loads started this
     * way never end as STALE.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio614918_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the playlist, or null for a stale, missing, failed or cancelled load, setting a
     * matching status in each case except cancellation, which leaves LOADING in place. The local
     * loadedPlaylist shadows the static field, so this method never updates the shared playlist;
     * onHandleIntent does that after its cancel check.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        // Assigned to the field before reading so that a cancel arriving during the read reaches
        // this storage object.
        this.playlistLoader = new Playlist.PlaylistStorage();
        Playlist.PlaylistStorage loader = this.playlistLoader;
        Playlist loadedPlaylist = null;
        if (loader != null) {
            PlaylistStatus errorStatus;
            try {
                long currentTimeMillis = System.currentTimeMillis();
                this.playlistLoader.load(this, filename);
                if (!this.playlistLoader.isCancelled() && !this.playlistLoader.hasFailed()) {
                    // The clock was read before the load, so age counts from when the load began.
                    // Example: a copy saved 90,000,000 ms earlier, checked against a one-day limit
                    // of 86,400,000, is over the limit and ends as STALE; a saved timestamp in the
                    // future gives a negative age and is stale as well.
                    long age = currentTimeMillis - this.playlistLoader.timestamp;
                    // A non-positive maximum age accepts a saved playlist of any age
                    if (maxAgeMilliseconds > 0L && (age < 0L || age > maxAgeMilliseconds)) {
                        this.setStatus(PlaylistStatus.STALE);
                        return loadedPlaylist;
                    }
                    loadedPlaylist = this.playlistLoader.getPlaylist(this);
                    this.setStatus(PlaylistStatus.FRESH);
                    // AudioService hears of the playlist here, before onHandleIntent stores it
                    // statically and broadcasts it.
                    AudioService.onPlaylistLoaded(loadedPlaylist);
                } else if (this.playlistLoader.hasFailed()) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return loadedPlaylist;
            } catch (FileNotFoundException e) {
                errorStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
            }
            this.setStatus(errorStatus);
        }
        return loadedPlaylist;
    }

    /**
     * Reads the persisted status, so it answers from any component even when the service is not
     * running, and gives UNKNOWN when nothing was ever saved. The stored string has to be a
     * PlaylistStatus name, as saveStatus writes, because valueOf throws on anything else.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS")) {
            status = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    public static String getPrefix() {
        return "com.NorroTia.PianoSound.Audio614918.PlaylistManager.";
    }

    /**
     * Lets other code supply the playlist that later expand and save intents act on, replacing any
     * loaded one.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING and an
     * error broadcast; only a completed store sets SAVED and sends the saved broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            // Set before the store begins, because onDestroy skips cancelling the storage field
            // while the status is SAVING.
            setStatus(PlaylistStatus.SAVING);
            this.playlistLoader = new Playlist.PlaylistStorage(playlist);
            if(playlistLoader==null)return;
            try {
                this.playlistLoader.store(this, filename);
                setStatus(PlaylistStatus.SAVED);
                this.broadcastPlaylistSaved(filename);
                return;
            } catch(IOException e){
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(filename, null);
    }

    /**
     * Keeps memory and preferences in step; callers set the status before broadcasting because the
     * error and not-loaded broadcasts carry the in-memory value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        this.saveStatus(PREF_STATUS, status);
    }

    /**
     * These checks read the last persisted status rather than asking the service itself.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Local broadcasts stay inside this app's process, and broadcastManager has to have been set
     * by onCreate first.
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * The file name matches SHARED_PREFS, so getStatus reads what is written here; commit writes
     * synchronously, so the new status is visible as soon as setStatus returns.
     */
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences preferences = this.getSharedPreferences("com.NorroTia.PianoSound.Audio614918.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor!=null) editor.putString(key, status.name()).commit();
        }
    }

    /**
     * Callers set the failure status first because it is sent as the status extra; filename and
     * playlist id go in only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }
    @Override
    public void onCreate() {
        super.onCreate();
        // Created here, before any intent reaches onHandleIntent, which every broadcast path
        // relies on.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    @Override
    public void onDestroy() {
        // A load is marked cancelled by setting its storage state directly, but not while the
        // status is SAVING, when the same field holds the storage doing the write; a pending or
        // running expansion is cancelled through cancel().
        if(status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())){
            playlistLoader.state= Playlist.PlaylistStorage.StorageState.CANCELLED;
        }
        if(playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())){
            playlistExpander.cancel();
        }
        super.onDestroy();
    }
    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist;
        Playlist expandedPlaylist;
        if(intent!=null){
            String intentAction = intent.getAction();
        if (ACTION_LOAD.equals(intentAction)) {
            // Persisted before the read so isLoadingOrExpanding reports true while it runs.
            this.setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,DEFAULT_MAX_AGE_MILLISECONDS);
            if (filename == null || "".equals(filename)) {
                this.setStatus(PlaylistStatus.ERROR_LOADING);
                this.broadcastError(filename, null);
                return;
            }
            playlist = this.loadPlaylist(filename, maxAgeMilliseconds);
            // Checked before either result broadcast, so a cancelled load sends only an error with
            // CANCELLED_LOADING; a cancelled expander left from an earlier expand in this instance
            // also counts.
            if (this.cancelled || this.playlistLoader != null && this.playlistLoader.isCancelled() || this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                this.broadcastError(filename, null);
                return;
            }
            // The status extra tells receivers why nothing was loaded, such as STALE, NOT_FOUND or
            // ERROR_LOADING.
            if (playlist == null) {
                Intent loadedIntent = new Intent();
                loadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                loadedIntent.putExtra(EXTRA_STATUS, this.status.name());
                loadedIntent.putExtra(EXTRA_FILENAME, filename);
                this.broadcastManager.sendBroadcast(loadedIntent);
                return;
            }
            if (playlist != null) {
                Intent loadedIntent = new Intent();
                loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Stored statically before the broadcast so a receiver calling getLoadedPlaylist
                // gets this playlist.
                loadedPlaylist = playlist;
                loadedIntent.putExtra(EXTRA_FILENAME, filename);
                loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                this.broadcastManager.sendBroadcast(loadedIntent);
                return;
            }
        } else {
            if (ACTION_EXPAND.equals(intentAction)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                // Expansion works only on the shared loaded playlist; without one it ends in
                // ERROR_EXPANDING with neither filename nor id in the error.
                playlist = getLoadedPlaylist();
                if (playlist != null) {
                    String playlistId = playlist.id;
                    expandedPlaylist = null;
                    // Each resource id defaults to 0, and getStringArray throws
                    // Resources.NotFoundException for an id that does not exist, so an expand
                    // intent has to supply all four.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty check, so with the flag set a save is still
                    // attempted and ends in ERROR_SAVING; an empty filename skips the save.
                    boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (this.cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlist.id);
                        expandedPlaylist = null;
                        return;
                    } else if (playlist != null) {
                        Resources resources = this.getResources();
                        // The builder starts from the loaded playlist's id and title only, so it
                        // takes no tracks from that playlist; the other metadata is copied across
                        // below.
                        if (resources != null && (this.playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.title)) != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            this.playlistExpander.description = playlist.description;
                            this.playlistExpander.category = playlist.category;
                            this.playlistExpander.author = playlist.author;
                            this.playlistExpander.imageName = playlist.imageName;
                            expandedPlaylist = this.playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                    // Checked after the build, since a cancel from the main thread can land while
                    // addTracks or build is running.
                    if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistId);
                        return;
                    }
                    if (expandedPlaylist != null) {
                        // The static playlist is replaced before the broadcast, and a requested
                        // save follows it, moving the status from EXPANDED to SAVING and then to
                        // SAVED or ERROR_SAVING.
                        this.setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            loadedPlaylist = expandedPlaylist;
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            this.broadcastManager.sendBroadcast(expandedIntent);
                        }
                        if (save) {
                            this.savePlaylist(expandedPlaylist, filename);
                            return;
                        }
                    } else {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, playlistId);
                        return;
                    }
                } else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                    return;
                }
            } else if (ACTION_SAVE.equals(intentAction)) {
                // Saves whatever getLoadedPlaylist holds; with nothing loaded, savePlaylist ends
                // in ERROR_SAVING.
                this.setStatus(PlaylistStatus.SAVING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                this.savePlaylist(getLoadedPlaylist(), filename);
            }
        }
        }
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent!=null){
            if(ACTION_CANCEL.equals(intent.getAction())){
                this.cancelled=true;
                if(playlistLoader != null) playlistLoader.state=Playlist.PlaylistStorage.StorageState.CANCELLED;
                if(playlistExpander != null) playlistExpander.cancel();
                this.stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
