/*
 * Callback through which a finished tag lookup hands its TrackInfo to a screen.
 */
package com.NorroTia.PianoSound;

/**
 * Receives a file's tags on the main thread once AssetInfoTask or ItemInfoTask has read them.
 */
public interface TrackInfoListener {
    void onTrackInfo(TrackInfo trackInfo);
}
