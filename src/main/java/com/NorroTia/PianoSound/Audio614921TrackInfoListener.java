/*
 * Receives looked-up TrackInfo for an AudioItem and fills the owner's track-info fields, taking
 * title and description from the item and artist, album and year from the info, then shows dialog
 * 2 after removing dialog 3 and the loading dialog.
 */
package com.NorroTia.PianoSound;

final class Audio614921TrackInfoListener implements TrackInfoListener {
    final AudioItem item;
    final Audio614921 owner;

    Audio614921TrackInfoListener(Audio614921 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.owner.removeDialog(3);
        this.owner.dismissLoadingDialog();
        this.owner.trackInfoTitle = item.title;
        // A null info blanks the three fields rather than leaving values from an earlier track on
        // the owner.
        if(info!=null){
            this.owner.trackInfoArtist = info.artist;
            this.owner.trackInfoAlbum = info.album;
            this.owner.trackInfoYear = info.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }

        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = item.description;
        this.owner.updateTrackInfoViews();
        this.owner.showingTrackInfo=true;
        this.owner.refreshTrackInfoDialog();
        this.owner.showDialog(2);
    }
}
