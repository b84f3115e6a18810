/*
 * Fills the owner's track-info fields from the AudioItem's title and description alone, blanking
 * artist, album, year and shoutcast, then sets showingTrackInfo and shows dialog 2 after removing
 * dialog 3 and the loading dialog. The dialog is refreshed before the fields change.
 */
package com.NorroTia.PianoSound;

final class Audio614921ShowTrackInfoRunnable implements Runnable {
    final AudioItem item;
    final Audio614921 owner;

    Audio614921ShowTrackInfoRunnable(Audio614921 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }


    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.dismissLoadingDialog();
        this.owner.refreshTrackInfoDialog();
        this.owner.trackInfoTitle = item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = item.description;
        this.owner.updateTrackInfoViews();
        this.owner.showingTrackInfo=true;
        this.owner.showDialog(2);
    }
}
