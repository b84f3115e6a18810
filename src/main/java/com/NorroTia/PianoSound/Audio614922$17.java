package com.NorroTia.PianoSound;

// Referenced classes of package com.NorroTia.PianoSound:
//            Audio614922, AudioItem, TrackInfo, TrackInfoListener

final class Audio614922$17 implements TrackInfoListener {

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        // Clears dialog 3 and the loading dialog before dialog 2 is shown.
        owner.removeDialog(3);
        owner.dismissLoadingDialog();
        owner.trackInfoTitle = item.title;
        // Null info leaves artist, album and year empty rather than showing the previous track's
        // values.
        if (trackinfo != null) {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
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

    Audio614922$17(Audio614922 audio614922, AudioItem audioitem) {
        owner = audio614922;
        item = audioitem;
    }
}
