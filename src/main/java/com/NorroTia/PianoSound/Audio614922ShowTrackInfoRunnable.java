/*
 * Runnable that shows the track info dialog from the item alone, with no looked-up tags. It closes
 * dialog 3 and the loading dialog and writes every track info field on the owner. Only then are
 * the views updated and dialog 2 opened.
 */
package com.NorroTia.PianoSound;

final class Audio614922ShowTrackInfoRunnable
    implements Runnable {

    @Override
    public final void run() {
        // Fallback that opens dialog 2 with only the item's title and description. Artist, album
        // and year are cleared so the previous track's values do not show.
        owner.removeDialog(3);
        owner.dismissLoadingDialog();
        owner.refreshTrackInfoDialog();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        // Shoutcast text is cleared on this path as well, so nothing from an earlier stream stays
        // in dialog 2.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    final Audio614922 owner;
    final AudioItem item;

    Audio614922ShowTrackInfoRunnable(Audio614922 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
}
