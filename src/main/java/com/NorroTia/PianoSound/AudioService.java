package com.NorroTia.PianoSound;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

// SKELETON: to be written (issue 5)
public class AudioService extends Service {
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    int startIndex;
    private Playlist playlist;

    static void onPlaylistLoaded(Playlist playlist) { }
    static void onPlaylistExpanded(Playlist playlist) { }

    public String getPlayAction() { return "com.NorroTia.PianoSound.audio.action.PLAY"; }
    public String getPauseAction() { return "com.NorroTia.PianoSound.audio.action.PAUSE"; }
    public String getStopAction() { return "com.NorroTia.PianoSound.audio.action.STOP"; }
    public String getPrevAction() { return "com.NorroTia.PianoSound.audio.action.PREV"; }
    public String getNextAction() { return "com.NorroTia.PianoSound.audio.action.NEXT"; }
    public boolean hasTrack() { return false; }
    public String getCurrentTitle() { return ""; }
    public AudioItem getCurrentItem() { return null; }
    public Playlist getPlaylist() { return playlist; }
    public void setPlaylist(Playlist playlist) { this.playlist = playlist; }
    public void setAutoplay(boolean autoplay) { }
    public void seekTo(int position) { }
    public Playlist.PlaylistRepeatMode getRepeatMode() { return Playlist.PlaylistRepeatMode.OFF; }
    public void setRepeatMode(Playlist.PlaylistRepeatMode mode) { }
    public Playlist.PlaylistShuffleMode getShuffleMode() { return Playlist.PlaylistShuffleMode.SEQUENTIAL; }
    public PlaybackState getPlaybackState() { return PlaybackState.Stopped; }
    public boolean isPlaying() { return false; }
    public boolean isPaused() { return false; }
    public boolean isStreaming() { return false; }
    public boolean isPreparing() { return false; }
    public int getPosition() { return -1; }
    public int getDuration() { return -1; }

    @Override
    public IBinder onBind(Intent intent) { return new ServiceBinder<>(this); }
}
