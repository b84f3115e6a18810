/*
 * Four tag strings that start empty, so whoever reads them never meets null.
 */
package com.NorroTia.PianoSound;

/**
 * A file's own tags as read by AssetInfoTask or ItemInfoTask; a missing tag is "".
 */
public class TrackInfo {
    String artist = "";
    String album = "";
    String year = "";
    String genre = "";
}
