package com.NorroTia.PianoSound;

// SKELETON: to be written (issue 6)
public interface TrackInfoListener {
    void onTrackInfo(TrackInfo trackInfo);
}
