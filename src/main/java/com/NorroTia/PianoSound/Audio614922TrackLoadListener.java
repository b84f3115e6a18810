/*
 * Listener handed to a LookupTask for one item. A loaded track goes on to the owner's
 * showTrackInfo together with that item. A failure only records the url on the owner, and only for
 * two specific error codes.
 */
package com.NorroTia.PianoSound;

final class Audio614922TrackLoadListener implements LookupTask.TrackLoadListener {

    /**
     * Hands the loaded track and its item to the owner for display.
     */
    @Override
    public final void onTrackLoaded(LoadedTrack track) {
        owner.showTrackInfo(item, track);
    }

    @Override
    public final void onLoadFailed(String url, int code) {
        // Only these two failure codes keep the stream url in lastBadHtml; other codes are
        // ignored.
        if (code == LookupTask.ERROR_NOT_STATUS_PAGE || code == LookupTask.ERROR_UNREACHABLE) {
            // A later failure with either code overwrites the value stored here.
            owner.lastBadHtml = url;
        }
    }

    final Audio614922 owner;
    final AudioItem item;

    Audio614922TrackLoadListener(Audio614922 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
}
