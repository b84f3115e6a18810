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

/**
 * Runs LOAD, EXPAND and SAVE one at a time on the IntentService worker thread and reports each
 * outcome by local broadcast. CANCEL is acted on in onStartCommand instead, so it can reach a job
 * that is already running. The last status is also kept in shared preferences, so other components
 * can read it through readStatus.
 */
public class Audio614922_PlaylistManager extends IntentService {
    private static final String ACTION_LOAD = "com.NorroTia.PianoSound.Audio614922.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.NorroTia.PianoSound.Audio614922.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.NorroTia.PianoSound.Audio614922.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.NorroTia.PianoSound.Audio614922.PlaylistManager.action.CANCEL";

    private static final String EXTRA_FILENAME = "com.NorroTia.PianoSound.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.NorroTia.PianoSound.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.NorroTia.PianoSound.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.NorroTia.PianoSound.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.NorroTia.PianoSound.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.NorroTia.PianoSound.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.NorroTia.PianoSound.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.NorroTia.PianoSound.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.NorroTia.PianoSound.PlaylistManager.extra.STATUS";

    private static final String BROADCAST_ERROR = "com.NorroTia.PianoSound.Audio614922.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.NorroTia.PianoSound.Audio614922.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.NorroTia.PianoSound.Audio614922.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.NorroTia.PianoSound.Audio614922.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.NorroTia.PianoSound.Audio614922.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * These fields are volatile because the worker thread writes them while onStartCommand and
     * onDestroy read or change them on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistStorage playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    private LocalBroadcastManager broadcastManager;

    private static Playlist currentPlaylist;

    public Audio614922_PlaylistManager() {
        super("Audio614922_PlaylistManager");
    }

    /**
     * Creates an intent to load a playlist from a file with the playlist manager. If the specified filename
     * corresponds to a valid file, this causes the playlist loaded from that file to become the current playlist
     * (i.e. the one returned by the {@link #getCurrentPlaylist()}) method.
     *
     * @param context  the context in which to create the intent.
     * @param filename the name of the file where the playlist should be loaded from.
     * @return the load intent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio614922_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A maximum age of zero turns off the staleness check, so a file loaded through this
        // intent is never rejected as stale. A LOAD intent without this extra falls back to one
        // day (86,400,000 ms) in onHandleIntent.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Loads a playlist from the specified file. If an error occurs, or the playlist is stale, the status is set
     * accordingly and null is returned.
     *
     * @param filename      the name of the file that contains the playlist data
     * @param maxAgePreLoad the number of milliseconds after which the playlist in the file is considered to be stale;
     *                      zero or less disables the check.
     * @return the playlist loaded from the specified file, or null if no file exists with the specified name, or there
     * is a problem with the playlist data saved to the file.
     */
    private Playlist loadPlaylist(String filename, long maxAgePreLoad) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistStorage();
        if (playlistLoader != null) {
            try {
                // The clock is read before loading, so the time spent reading the file does not
                // count toward the playlist's age.
                long nowMillis = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                // When the load is cancelled, the status is left as the caller set it; a failure
                // without an exception is ERROR_LOADING. Null is returned in both cases.
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    long ageMillis = nowMillis - playlistLoader.timestamp;
                    // With the check on, a negative age (saved time later than now) counts as
                    // stale. Example: with a limit of 86,400,000 ms, a file saved 90,000,000 ms
                    // ago is STALE.
                    if (maxAgePreLoad <= 0L || (ageMillis >= 0L && ageMillis <= maxAgePreLoad)) {
                        playlist = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // Only a playlist accepted as fresh has its tracks precached.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fileNotFoundException) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioException) {
                ioException.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Returns the status of the playlist manager, as set the last time the last operation was invoked.
     *
     * @param context the context used to access the status stored in the shared preferences of the manager.
     * @return the last status, as read from the shared preferences.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // This preferences name and the "STATUS" key must match the ones used in saveStatus, or
        // readers will see UNKNOWN.
        SharedPreferences sharedPrefs = context.getSharedPreferences("com.NorroTia.PianoSound.Audio614922.PlaylistManager",
                Context.MODE_PRIVATE);
        if (sharedPrefs != null && sharedPrefs.contains("STATUS")) {
            // If the stored text names no PlaylistStatus constant, valueOf throws
            // IllegalArgumentException.
            status = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Returns the prefix for Intent actions handled by the PlaylistManager.
     *
     * @return the prefix for Intent actions handled by this PlaylistManager.
     */
    public static String getActionPrefix() {
        // This prefix matches the ACTION_ and BROADCAST_ strings. It does not match the EXTRA_
        // keys, which lack the "Audio614922." segment.
        return "com.NorroTia.PianoSound.Audio614922.PlaylistManager.";
    }

    /**
     * Sets the current playlist in the manager. This method does not attempt to write the playlist to a file.
     *
     * @param playlist the current playlist.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Attempts to save the specified playlist on disk, with the specified file name. If the playlist is null, or
     * the file name is null or empty, the error status is set and an error is broadcast.
     *
     * @param playlist the playlist to save on disk.
     * @param filename the name of the file where the playlist should be saved.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean success = true;
        // A null or empty file name is reported as ERROR_SAVING. In that case the error broadcast
        // leaves out the file name when it is null.
        if (playlist == null || filename == null || "".equals(filename)) {
            success = false;
        } else {
            // ACTION_SAVE has already set SAVING, but the expand path reaches this point directly
            // and needs it set here.
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistStorage(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.store(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException ioException) {
                    ioException.printStackTrace();
                    success = false;
                }
            }
        }

        if (!success) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Updates the status of the most recent operation performed by the playlist manager. This stores the
     * status in the shared preferences.
     *
     * @param newStatus the new status.
     */
    private void setStatus(PlaylistStatus newStatus) {
        // The in-memory field is set before broadcastError is called because that method reports
        // the current field value.
        status = newStatus;
        saveStatus("STATUS", status);
    }

    /**
     * Broadcast a message with information about a playlist that was just successfully saved.
     *
     * @param filename the name of the file where the playlist was saved.
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Saves the specified status information, to the shared preferences. The status can subsequently be queried
     * with {@link #readStatus(ContextWrapper)}.
     *
     * @param key   identifies the information.
     * @param value the information to store.
     */
    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences sharedPrefs = getSharedPreferences("com.NorroTia.PianoSound.Audio614922.PlaylistManager",
                Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so a readStatus call made right after this one sees
                // the new value.
                editor.commit();
            }
        }
    }

    /**
     * Broadcast a message containing information about an error in the playlist manager.
     *
     * @param filename   the name of the file involved in the operation that caused the error (if any).
     * @param playlistId the id of the playlist involved in the operation that caused the error (if any).
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Callers must call setStatus before this method, because the broadcast reports whatever
        // status is current.
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Returns the current playlist being used in the application.
     *
     * @return the current playlist, or null if no playlist is available.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Determines whether the playlist manager is expanding a new playlist.
     *
     * @param context the context to use to read the most recent status from the playlist manager.
     * @return true if the playlist manager is currently expanding a playlist.
     */
    static boolean isExpanding(ContextWrapper context) {
        // This reflects the last stored status, not whether a job is actually running.
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Determines whether the playlist manager is currently loading or expanding a playlist.
     *
     * @param context the context to use to read the most recent status from the playlist manager.
     * @return true if the playlist manager is currently loading or expanding a playlist.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Determines whether the playlist manager is currently saving, or expanding a playlist.
     *
     * @param context the context to use to read the most recent status from the playlist manager.
     * @return true if the playlist manager is currently saving, or expanding a playlist.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish. Only loads and expansions are marked cancelled
        // when the service is destroyed.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
                playlistLoader.state = Playlist.PlaylistStorage.StorageState.CANCELLED;
            }
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String playlistId;
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default applies only when the extra is absent. An explicit zero
                // disables the age check.
                long maxAgePreload = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                Playlist playlist = null;
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxAgePreload);
                    // Cancellation is checked after the load returns, and any of the three sources
                    // is enough to discard a loaded playlist.
                    if (cancelled
                            || (playlistLoader != null && playlistLoader.isCancelled())
                            || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The current playlist is replaced only after a successful,
                            // uncancelled load. It is static, so it outlives this service
                            // instance.
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    } else {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion starts from the current playlist, so a load or setCurrentPlaylist must
                // come first. Without one, the result is ERROR_EXPANDING with no playlist id.
                Playlist inPlaylist = currentPlaylist;
                Playlist outPlaylist = null;
                if (inPlaylist != null) {
                    playlistId = inPlaylist.id;
                    // All four array ids must be supplied. Zero names no resource, and
                    // getStringArray then throws Resources.NotFoundException.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionssResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty file name means the expanded playlist is not saved.
                    boolean saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // This uses the field set by a CANCEL intent. In that case no expander is
                    // built for this request.
                    if (cancelled) {
                        outPlaylist = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, inPlaylist.id);
                        return;
                    } else if (inPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            playlistExpander = new Playlist.PlaylistBuilder(inPlaylist.id, inPlaylist.name);
                            if (playlistExpander != null) {
                                String[] tracksFiles = resources.getStringArray(filesResId);
                                String[] tracksTitles = resources.getStringArray(titlesResId);
                                String[] tracksDescriptions = resources.getStringArray(descriptionssResId);
                                String[] tracksTypes = resources.getStringArray(trackTypesResId);
                                Playlist.PlaylistBuilder builder = playlistExpander;
                                builder.description = inPlaylist.description;
                                builder.author = inPlaylist.author;
                                builder.category = inPlaylist.category;
                                builder.imageName = inPlaylist.imageName;
                                outPlaylist = builder.addTracks(tracksFiles, tracksTitles, tracksDescriptions, tracksTypes).build();
                            }
                        }
                    }

                    // This local variable shadows the field. From here on, only the expander's own
                    // cancelled state decides the outcome.
                    boolean cancelled = false;
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        cancelled = true;
                    }

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (outPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);

                            AudioService.onPlaylistExpanded(outPlaylist);

                            // Replace the current playlist with the expanded one.
                            if (outPlaylist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // The expanded playlist becomes current before any save, so it
                                // stays current even if the save fails.
                                currentPlaylist = outPlaylist;
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, outPlaylist.id);
                                broadcastManager.sendBroadcast(broadcast);
                            }

                            // With saving requested, the stored status moves from EXPANDED to
                            // SAVING and then to SAVED or ERROR_SAVING.
                            if (saveAfterExpanding) {
                                savePlaylist(outPlaylist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing current playlist or file name ends as ERROR_SAVING inside
                // savePlaylist.
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Nothing to do here: the cancel action is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // The flag stays set for the rest of this instance, and stopSelf then ends the
                // service.
                cancelled = true;

                // Cancel playlist loading/expansion.
                if (playlistLoader != null) {
                    // The state is set directly on the loader so that a load already running on
                    // the worker thread sees the cancellation.
                    playlistLoader.state = Playlist.PlaylistStorage.StorageState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                this.stopSelf();
            }
        }
        // The cancel intent is still queued through super, and onHandleIntent ignores it when its
        // turn comes.
        return super.onStartCommand(intent, flags, startId);
    }
}
