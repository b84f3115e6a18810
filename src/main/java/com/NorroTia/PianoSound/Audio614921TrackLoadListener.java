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
    public final void onLoadFailed(String url, int code) {
        // Only these two codes store the stream url on the owner. Other results leave
        // lastBadHtml unchanged.
        if(code==LookupTask.ERROR_NOT_STATUS_PAGE || code==LookupTask.ERROR_UNREACHABLE) this.owner.lastBadHtml=url;

    }
}
