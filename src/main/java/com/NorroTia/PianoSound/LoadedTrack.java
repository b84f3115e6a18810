package com.NorroTia.PianoSound;

// SKELETON: to be written (issue 6)
public class LoadedTrack {
    private static final LoadedTrack EMPTY = new LoadedTrack();
    int status;
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    int bitrate;
    String stationName = "";
    public static LoadedTrack empty() { return EMPTY; }
    public String getStationName() { return stationName; }
}
