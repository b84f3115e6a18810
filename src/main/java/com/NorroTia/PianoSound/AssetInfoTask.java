/*
 * Background task that hands an asset's file descriptor to MediaMetadataRetriever and turns its
 * tags into a TrackInfo through readTags; onPostExecute then routes the result to the listener or
 * to onFailure.
 */
package com.NorroTia.PianoSound;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset file. The listener gets them on the main thread; when the file
 * cannot be read, onFailure runs instead.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {
    private final TrackInfoListener listener;
    private final Runnable onFailure;

    public AssetInfoTask(TrackInfoListener listener, Runnable onFailure) {
        this.listener = listener;
        this.onFailure = onFailure;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files) {
        // Only the first descriptor is read.
        AssetFileDescriptor file = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length bound the asset inside the packed file the descriptor points
            // into.
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            // A null result is what sends onPostExecute to onFailure.
            return null;
        } finally {
            // Runs on success and failure alike, so the task owns and closes the descriptor it is
            // given.
            release(retriever);
            try {
                file.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        if (info != null) {
            listener.onTrackInfo(info);
        } else {
            onFailure.run();
        }
    }
}
