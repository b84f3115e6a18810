/*
 * Names the playback modes, which PodcastPreferences stores by name.
 */
package com.NorroTia.PianoSound;

/**
 * How AudioService plays a track. STREAM plays it from its source as it arrives.
 */
public enum PlayerType {
    STREAM
}
