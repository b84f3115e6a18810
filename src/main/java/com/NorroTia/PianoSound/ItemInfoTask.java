package com.NorroTia.PianoSound;

// SKELETON: to be written (issue 6)
public class ItemInfoTask extends TrackInfoTask<String, LoadedTrack> {
    public ItemInfoTask(TrackInfoCallbacks callbacks) { }
    @Override
    protected LoadedTrack doInBackground(String... urls) { return null; }
}
