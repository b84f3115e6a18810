/*
 * Base for tag-reading background tasks, with helpers its subclasses share: readTags fills a
 * TrackInfo from an already opened retriever, and release frees that retriever without letting a
 * failure escape. Subclasses choose their own parameter and result types.
 */
package com.NorroTia.PianoSound;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * A track-info lookup that the screens keep in infoTask while the progress dialog is up, so
 * cancelling the dialog (or leaving the screen) can cancel it. A cancelled task reports nothing.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    /**
     * The file's own tags, each "" when the file has none.
     */
    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        info.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
        info.genre = tag(retriever, MediaMetadataRetriever.METADATA_KEY_GENRE);
        return info;
    }

    static void release(MediaMetadataRetriever retriever) {
        // A failed release is only logged, so the caller still delivers the tags it read.
        try {
            retriever.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        // extractMetadata gives null for a tag the file lacks, which becomes ""; a found value
        // loses surrounding whitespace.
        return value != null ? value.trim() : "";
    }
}
