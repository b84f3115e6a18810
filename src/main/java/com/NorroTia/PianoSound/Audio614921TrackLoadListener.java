package com.NorroTia.PianoSound;

/**
 * Passes lookup callbacks for one fixed item to the owning activity.
 */
final class Audio614921TrackLoadListener implements LookupTask.TrackLoadListener {
    final AudioItem item;
    final Audio614921 owner;

    Audio614921TrackLoadListener(Audio614921 owner, AudioItem item) {
        this.owner=owner;
        this.item=item;
    }

    @Override
    public final void onTrackLoaded(LoadedTrack track) {
        this.owner.showTrackInfoDialog(this.item, track);
    }

    @Override
    public final void onLoadFailed(String html, int status) {
        // Only statuses -3 and -1 store the page on the owner. Other results leave lastHtml
        // unchanged.
        if(status==-3 || status==-1) this.owner.lastHtml=html;

    }
}
