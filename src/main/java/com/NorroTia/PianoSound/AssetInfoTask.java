package com.NorroTia.PianoSound;

import android.content.res.AssetFileDescriptor;

// SKELETON: to be written (issue 6)
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, LoadedTrack> {
    public AssetInfoTask(TrackInfoCallbacks callbacks) { }
    @Override
    protected LoadedTrack doInBackground(AssetFileDescriptor... files) { return null; }
}
