package com.NorroTia.PianoSound;

// SKELETON: to be written (issue 6)
public class TrackInfo {
    String artist = "";
    String album = "";
    String year = "";
    String genre = "";
}
