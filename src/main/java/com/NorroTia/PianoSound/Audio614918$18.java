package com.NorroTia.PianoSound;

final class Audio614918$18 implements Runnable {
    final Audio614918 audio;
    final AudioItem item;

    Audio614918$18(final Audio614918 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Shows the info dialog with only the item's title and url. Every other info field is
        // cleared so nothing stale is left.
        this.audio.removeDialog(3);
        this.audio.dismissLoadingDialog();
        this.audio.refreshTrackInfoDialog();
        this.audio.infoTitle = this.item.title;
        this.audio.infoArtist = "";
        this.audio.infoAlbum = "";
        this.audio.infoGenre = "";
        this.audio.infoDescription = "";
        this.audio.infoUrl = this.item.url;
        this.audio.updateTrackInfoViews();
        this.audio.infoDialogPending = true;
        this.audio.showDialog(2);
    }
}
