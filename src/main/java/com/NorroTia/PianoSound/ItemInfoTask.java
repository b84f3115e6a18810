/*
 * Fills a MediaMetadataRetriever from the first url on a worker thread, hands it to readTags and
 * always passes it to release afterwards. On the main thread, a TrackInfo result goes to the
 * listener, and a null result runs onFailure.
 */
package com.NorroTia.PianoSound;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote file by its url. The listener gets them on the main thread; when the
 * file cannot be read, onFailure runs instead.
 */
public class ItemInfoTask extends TrackInfoTask<String, TrackInfo> {
    private final TrackInfoListener listener;
    private final Runnable onFailure;

    public ItemInfoTask(TrackInfoListener listener, Runnable onFailure) {
        this.listener = listener;
        this.onFailure = onFailure;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The empty map adds no request headers. A RuntimeException thrown while setting the
            // source or reading the tags becomes a null result.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return readTags(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        } finally {
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        // A null result can come from the catch or from readTags itself, and either one runs
        // onFailure, so onFailure must not be null.
        if (info != null) {
            listener.onTrackInfo(info);
        } else {
            onFailure.run();
        }
    }
}
