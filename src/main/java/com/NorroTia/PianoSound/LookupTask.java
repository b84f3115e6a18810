package com.NorroTia.PianoSound;

// SKELETON: to be written (issue 6)
public class LookupTask extends TrackInfoTask<String, LoadedTrack> {
    public interface TrackLoadListener {
        void onTrackLoaded(LoadedTrack track);
        void onLoadFailed(String url, int code);
    }
    public LookupTask(TrackInfoCallbacks callbacks) { }
    @Override
    protected LoadedTrack doInBackground(String... urls) { return null; }
}
