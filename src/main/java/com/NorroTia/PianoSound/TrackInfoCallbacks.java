package com.NorroTia.PianoSound;

// SKELETON: to be written (issue 6)
public interface TrackInfoCallbacks {
    void processTrackInfo(String url, LoadedTrack track);
}
