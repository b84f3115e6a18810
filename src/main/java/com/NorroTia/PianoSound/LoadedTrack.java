/*
 * Holds the seven values parsed from one status line. LookupTask builds it and falls back to the
 * shared empty instance when a page cannot be read or parsed.
 */
package com.NorroTia.PianoSound;

/**
 * What a stream's SHOUTCAST status page (7.html) reports. The shared empty() instance, compared by
 * identity, stands for "no metadata".
 */
public class LoadedTrack {
    private static final LoadedTrack EMPTY = new LoadedTrack(0, 0, 0, 0, 0, 0, "");
    int status;
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    int bitrate;
    String stationName;

    /**
     * The parameters follow the page's order rather than the field declarations, so current
     * listeners comes first and status second. A null name is stored as "", so getStationName
     * never returns null.
     */
    LoadedTrack(int currentListeners, int status, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String stationName) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.stationName = stationName != null ? stationName : "";
    }

    public static LoadedTrack empty() {
        return EMPTY;
    }

    /**
     * The title the stream is playing now, as its status page gives it.
     */
    public String getStationName() {
        return stationName;
    }
}
