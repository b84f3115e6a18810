/*
 * Callback that fills the owner's track info fields from a looked-up TrackInfo and from the item,
 * then opens dialog 2. The item always supplies the title and description, and info supplies
 * artist, album and year when it is present. Here refreshTrackInfoDialog runs only after the
 * fields and views are updated, which differs from the fallback runnable.
 */
package com.NorroTia.PianoSound;

final class Audio614922TrackInfoListener implements TrackInfoListener {

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Clears dialog 3 and the loading dialog before dialog 2 is shown.
        owner.removeDialog(3);
        owner.dismissLoadingDialog();
        owner.trackInfoTitle = item.title;
        // Null info leaves artist, album and year empty rather than showing the previous track's
        // values.
        if (info != null) {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // Shoutcast text is cleared whatever info holds, because TrackInfo supplies none here.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // The fields are set first so the views and dialog 2 show this item's values.
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.refreshTrackInfoDialog();
        owner.showDialog(2);
    }

    final Audio614922 owner;
    final AudioItem item;

    Audio614922TrackInfoListener(Audio614922 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
}
