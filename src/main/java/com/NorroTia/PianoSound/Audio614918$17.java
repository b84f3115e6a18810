package com.NorroTia.PianoSound;

final class Audio614918$17 implements TrackInfoListener {
    final Audio614918 audio;
    final AudioItem item;

    Audio614918$17(final Audio614918 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown, so both are never open together.
        this.audio.removeDialog(3);
        this.audio.dismissLoadingDialog();
        this.audio.infoTitle = this.item.title;
        // A null trackInfo blanks artist, album and genre, so values from an earlier item are not
        // shown.
        if (trackInfo != null) {
            this.audio.infoArtist = trackInfo.artist;
            this.audio.infoAlbum = trackInfo.album;
            this.audio.infoGenre = trackInfo.genre;
        }
        else {
            this.audio.infoArtist = "";
            this.audio.infoAlbum = "";
            this.audio.infoGenre = "";
        }
        this.audio.infoDescription = "";
        this.audio.infoUrl = this.item.url;
        this.audio.updateTrackInfoViews();
        // The pending flag is set before showDialog(2) is called.
        this.audio.infoDialogPending = true;
        this.audio.refreshTrackInfoDialog();
        this.audio.showDialog(2);
    }
}
