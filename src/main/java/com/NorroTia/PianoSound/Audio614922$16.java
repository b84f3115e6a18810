package com.NorroTia.PianoSound;

// Referenced classes of package com.NorroTia.PianoSound:
//            Audio614922, AudioItem, LoadedTrack, LookupTask

final class Audio614922$16 implements LookupTask.TrackLoadListener {

    /**
     * Hands the loaded track and its item to the owner for display.
     */
    @Override
    public final void onTrackLoaded(LoadedTrack loadedtrack) {
        owner.showTrackInfo(item, loadedtrack);
    }

    @Override
    public final void onLoadFailed(String s, int i) {
        // Only failure codes -3 and -1 keep the failing text in lastBadHtml; other codes are
        // ignored.
        if (i == -3 || i == -1) {
            owner.lastBadHtml = s;
        }
    }

    final Audio614922 owner;
    final AudioItem item;

    Audio614922$16(Audio614922 audio614922, AudioItem audioitem) {
        owner = audio614922;
        item = audioitem;
    }
}
