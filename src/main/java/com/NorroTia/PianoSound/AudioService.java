/*
 * Playback follows a small state machine. startTrack sets Preparing and calls prepareAsync,
 * onPrepared moves to Playing, pause and play toggle Paused, and stop, fail or the end of the list
 * returns to Stopped. setState is the single place that mirrors the state into the playlist, moves
 * the service in and out of the foreground and broadcasts it. A static registry shared with the
 * playlist managers lets a PLAY name a playlist the service does not yet hold. The PLAY is then
 * kept pending until register delivers that playlist on the main thread.
 */
package com.NorroTia.PianoSound;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Plays the items of one playlist with a MediaPlayer: an asset from the playlist's folder, or a
 * remote file or live stream by its address. The screens bind to it and send it the PLAY, PAUSE,
 * STOP, PREV and NEXT actions; it answers with local broadcasts and shows a notification while
 * playing. At the end of a track the playlist's repeat and shuffle modes pick the next one.
 */
public class AudioService extends Service {
    /**
     * Player methods such as start, pause, seekTo and getCurrentPosition are called only in
     * Playing or Paused, where a prepared player exists.
     */
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    private static final String ACTION_PREFIX = "com.NorroTia.PianoSound.audio.action.";
    private static final String BROADCAST_PREFIX = "com.NorroTia.PianoSound.broadcast.";
    private static final String EXTRA_PREFIX = "com.NorroTia.PianoSound.extra.";
    private static final String CHANNEL_ID = "audio_playback";
    /**
     * Used by startForeground, so it is also the notification that stopForeground removes.
     */
    private static final int NOTIFICATION_ID = 1;

    /** The playlists the playlist managers have loaded or expanded, by id. */
    private static final Map<String, Playlist> playlists = new HashMap<>();
    /**
     * Set in onCreate and cleared in onDestroy. The registration runnables read it on the main
     * thread and do nothing when no service runs.
     */
    private static AudioService instance;

    /** The track to play once the playlist that a PLAY asked for arrives (see autoplay). */
    int startIndex;
    /**
     * Together with pendingPlaylistId it records a PLAY that is waiting for its playlist; both are
     * cleared when the playlist arrives.
     */
    private boolean autoplay;
    private String pendingPlaylistId;
    private Playlist playlist;
    private AudioItem currentItem;
    private MediaPlayer player;
    /** The current track plays from the network, not from an asset or a downloaded copy. */
    private boolean streaming;
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * Only stored and echoed as its ordinal in STATE_CHANGED; playback works the same way for
     * every value.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Used only when no playlist is set; otherwise the playlist's own mode applies.
     */
    private Playlist.PlaylistRepeatMode repeatMode = Playlist.PlaylistRepeatMode.OFF;
    private LocalBroadcastManager broadcastManager;

    static void onPlaylistLoaded(Playlist playlist) {
        register(playlist);
    }

    /**
     * The expanded list replaces the copy registered for its id, so a later PLAY for it plays the
     * new tracks.
     */
    static void onPlaylistExpanded(Playlist playlist) {
        register(playlist);
    }

    /**
     * Called on the managers' worker threads. The running service hears of it on the main thread.
     */
    private static void register(final Playlist playlist) {
        if (playlist == null) {
            return;
        }
        // Locked because managers register from worker threads while the main thread reads the map
        // in onPlay.
        synchronized (playlists) {
            playlists.put(playlist.id, playlist);
        }
        // Posted to the main looper so onPlaylistRegistered changes the service's fields on the
        // same thread as its other callbacks. instance is read when the runnable runs, not when it
        // is posted.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (instance != null) {
                    instance.onPlaylistRegistered(playlist);
                }
            }
        });
    }

    private static Playlist registeredPlaylist(String id) {
        synchronized (playlists) {
            return playlists.get(id);
        }
    }

    private void onPlaylistRegistered(Playlist loaded) {
        // Only a PLAY still waiting for this id starts playback; any other registration just fills
        // the registry. The flags are cleared first, so a second registration of the same id does
        // not restart the track.
        if (autoplay && loaded.id.equals(pendingPlaylistId)) {
            autoplay = false;
            pendingPlaylistId = null;
            playlist = loaded;
            play(startIndex);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Notification channels exist from Android O onward; below it NotificationCompat ignores
        // the channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (action == null) {
            // Every path returns START_NOT_STICKY, so the system does not recreate the service
            // after killing it. A null intent or action does nothing.
            return START_NOT_STICKY;
        }
        if (intent.hasExtra(EXTRA_PREFIX + "PLAYER_TYPE")) {
            // The extra holds a PlayerType ordinal, the same form setState broadcasts.
            playerType = PlayerType.values()[intent.getIntExtra(EXTRA_PREFIX + "PLAYER_TYPE", 0)];
        }
        if (action.equals(getPlayAction())) {
            onPlay(intent);
        } else if (action.equals(getPauseAction())) {
            pause();
        } else if (action.equals(getStopAction())) {
            stop();
        } else if (action.equals(getPrevAction())) {
            // PREV and NEXT start a track only when the playlist reports that its cursor moved.
            if (playlist != null && playlist.previous()) {
                startTrack();
            }
        } else if (action.equals(getNextAction())) {
            // MANUAL marks a user skip here, while onCompletion passes AUTOMATIC; the playlist
            // chooses the next index for each.
            if (playlist != null && playlist.advance(Playlist.PlaylistAdvance.MANUAL)) {
                startTrack();
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * A PLAY naming a playlist the service does not hold (the download-and-play intent) plays it
     * from the managers' registry, or asks for it with its load intent and plays once it arrives.
     */
    private void onPlay(Intent intent) {
        // Defaults to -1 when absent, which play reads as the playlist's current track.
        int index = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", -1);
        String id = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID");
        // A PLAY with no id, or with the id already held, plays from the current playlist.
        if (id != null && (playlist == null || !id.equals(playlist.id))) {
            Playlist registered = registeredPlaylist(id);
            if (registered == null) {
                startIndex = index;
                autoplay = true;
                pendingPlaylistId = id;
                // Without a load intent the PLAY stays pending until a manager registers the id by
                // itself.
                PendingIntent load = intent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT");
                if (load != null) {
                    try {
                        load.send();
                    } catch (PendingIntent.CanceledException e) {
                        // A cancelled load intent drops the autoplay, so a later registration of
                        // that id does not start playback.
                        autoplay = false;
                    }
                }
                // Returns without touching the player, so any current track keeps playing until
                // the playlist arrives.
                return;
            }
            playlist = registered;
        }
        play(index);
    }

    /**
     * Plays the track at index (the current one when negative); a pause on that same track is
     * resumed instead.
     */
    private void play(int index) {
        if (playlist == null) {
            return;
        }
        if (index < 0) {
            index = playlist.getCurrentIndex();
        }
        // Resuming calls start on the paused player and keeps its position. It requires both the
        // same index and the same track, since the list may now hold another track at that index.
        if (state == PlaybackState.Paused && index == playlist.getCurrentIndex()
                && AudioItem.isSameTrack(currentItem, playlist.getItem(index))) {
            player.start();
            setState(PlaybackState.Playing);
            return;
        }
        // An index the playlist refuses leaves playback as it is.
        if (playlist.isSelectable(index)) {
            playlist.setCurrentIndex(index);
            startTrack();
        }
    }

    private void startTrack() {
        // The old player is released first so its callbacks can no longer act on the new track.
        releasePlayer();
        currentItem = playlist.getCurrentItem();
        if (currentItem == null) {
            // With no current item, playback and the service both end.
            stop();
            return;
        }
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // mp == player skips a callback from a player that has already been replaced. The
                // state check skips one that arrives after a stop or failure has moved the state
                // on.
                if (mp == player && state == PlaybackState.Preparing) {
                    mp.start();
                    setState(PlaybackState.Playing);
                }
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // AUTOMATIC lets the playlist apply repeat and shuffle. When it has no next track,
                // playback stops and the service ends.
                if (playlist != null && playlist.advance(Playlist.PlaylistAdvance.AUTOMATIC)) {
                    startTrack();
                } else {
                    stop();
                }
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                fail();
                // Returning true tells MediaPlayer the error is handled, so it does not also call
                // onCompletion.
                return true;
            }
        });
        // The state is set before the data source, so receivers of the title and TRACK_CHANGED
        // broadcasts already see Preparing.
        setState(PlaybackState.Preparing);
        broadcast("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT", getCurrentTitle());
        broadcast("TRACK_CHANGED", null, null);
        try {
            streaming = false;
            if (currentItem.isAsset()) {
                // For example, folder "songs" and url "intro.mp3" open the asset
                // "songs/intro.mp3"; an empty folder uses the url alone.
                String path = playlist.folder.length() > 0 ? playlist.folder + "/" + currentItem.url : currentItem.url;
                AssetFileDescriptor afd = getAssets().openFd(path);
                // setDataSource(AssetFileDescriptor) exists from API 24. Older versions pass the
                // descriptor with its offset and length, because the asset lies inside a larger
                // file.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    player.setDataSource(afd);
                } else {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                }
                afd.close();
            } else {
                // A remote file that the screens' current cache ("audio_cache.dat") holds plays
                // from its download.
                AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
                // With no registered cache, or an item not flagged local, the track plays from its
                // url; otherwise it plays from the downloaded file. Live streams take this branch
                // too.
                streaming = cache == null || !cache.isCached(currentItem.url);
                player.setDataSource(streaming ? currentItem.url : cache.getFilePath(currentItem.url));
            }
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail();
        }
    }

    private void fail() {
        String title = getCurrentTitle();
        stop();
        // The ERROR broadcast follows the STATE_CHANGED to Stopped that stop sends.
        broadcast("ERROR", "ERROR_MESSAGE", getString(R.string.error_unable_to_play, title));
    }

    private void pause() {
        // Works only from Playing; a pause during Preparing does nothing, and the track still
        // starts once it is prepared.
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
        // A screen still bound to the service keeps it alive after stopSelf.
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // Mirrors the state into the playlist so anyone holding the playlist can read it
            // without the service.
            playlist.playbackState = newState;
        }
        if (newState == PlaybackState.Playing) {
            // Playing enters the foreground with a fresh notification showing the current title.
            // Paused leaves the foreground but keeps the notification, Stopped removes it, and
            // Preparing leaves it as it was.
            startForeground(NOTIFICATION_ID, buildNotification());
        } else if (newState != PlaybackState.Preparing) {
            stopForeground(newState == PlaybackState.Stopped);
        }
        Intent intent = new Intent(BROADCAST_PREFIX + "STATE_CHANGED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // STATE carries the enum name, and PLAYER_TYPE carries the ordinal that onStartCommand
        // reads back.
        intent.putExtra(EXTRA_PREFIX + "STATE", newState.name());
        intent.putExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType.ordinal());
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Opens the screen that owns the playlist: its id is that screen's class name.
     */
    private Notification buildNotification() {
        Intent open = new Intent().setClassName(this, playlist.id)
                .putExtra("fromNotification", true)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // FLAG_IMMUTABLE is added only from API 23, where it exists, and SINGLE_TOP reuses the
        // screen when it is already on top.
        PendingIntent content = PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT
                | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0));
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_play_arrow_black_24dp)
                .setContentTitle(getCurrentTitle())
                .setContentText(playlist.title.length() > 0 ? playlist.title : getString(R.string.app_name))
                .setContentIntent(content)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }

    private void broadcast(String name, String extra, String value) {
        Intent intent = new Intent(BROADCAST_PREFIX + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (extra != null) {
            intent.putExtra(EXTRA_PREFIX + extra, value);
        }
        broadcastManager.sendBroadcast(intent);
    }

    public String getPlayAction() { return ACTION_PREFIX + "PLAY"; }
    public String getPauseAction() { return ACTION_PREFIX + "PAUSE"; }
    public String getStopAction() { return ACTION_PREFIX + "STOP"; }
    public String getPrevAction() { return ACTION_PREFIX + "PREV"; }
    public String getNextAction() { return ACTION_PREFIX + "NEXT"; }

    /**
     * A track is being prepared, played or paused.
     */
    public boolean hasTrack() {
        return state != PlaybackState.Stopped && currentItem != null;
    }

    public String getCurrentTitle() {
        if (currentItem == null) {
            return getString(R.string.no_track);
        }
        // Falls back to the url when the title is empty.
        return currentItem.title.length() > 0 ? currentItem.title : currentItem.url;
    }

    /**
     * The track last started, which stays while the playlist's cursor moves elsewhere.
     */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /**
     * False cancels a pending play of a playlist still being loaded: the screen has handed over its
     * own list.
     */
    public void setAutoplay(boolean autoplay) {
        this.autoplay = autoplay;
    }

    public void seekTo(int position) {
        // Only a prepared player can seek; in any other state the call is ignored and nothing is
        // broadcast.
        if (state == PlaybackState.Playing || state == PlaybackState.Paused) {
            player.seekTo(position);
            Intent intent = new Intent(BROADCAST_PREFIX + "POSITION_CHANGED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_PREFIX + "SEEK_POSITION", position);
            broadcastManager.sendBroadcast(intent);
        }
    }

    public Playlist.PlaylistRepeatMode getRepeatMode() {
        // The playlist's mode takes precedence; the service's own copy is used only when no
        // playlist is set.
        return playlist != null ? playlist.repeatMode : repeatMode;
    }

    public void setRepeatMode(Playlist.PlaylistRepeatMode mode) {
        // Also stored on the service, so getRepeatMode still answers when no playlist is set.
        repeatMode = mode;
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.PlaylistShuffleMode getShuffleMode() {
        // SEQUENTIAL when no playlist is set.
        return playlist != null ? playlist.shuffleMode : Playlist.PlaylistShuffleMode.SEQUENTIAL;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    /**
     * Playing from the network: a live stream, or a remote file that the audio cache does not
     * hold.
     */
    public boolean isStreaming() {
        // A network track that is paused or still preparing reports false.
        return isPlaying() && streaming;
    }

    public boolean isPreparing() {
        return state == PlaybackState.Preparing;
    }

    /**
     * @return the position in milliseconds, -1 when no track is prepared.
     */
    public int getPosition() {
        return state == PlaybackState.Playing || state == PlaybackState.Paused ? player.getCurrentPosition() : -1;
    }

    /**
     * @return the duration in milliseconds, -1 when unknown.
     */
    public int getDuration() {
        return state == PlaybackState.Playing || state == PlaybackState.Paused ? player.getDuration() : -1;
    }
}
