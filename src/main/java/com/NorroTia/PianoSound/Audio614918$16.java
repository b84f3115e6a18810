package com.NorroTia.PianoSound;

/**
 * Hands the loaded track for the captured item back to Audio614918.
 */
final class Audio614918$16 implements LookupTask.TrackLoadListener {
    final Audio614918 audio;
    final AudioItem item;

    Audio614918$16(final Audio614918 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackLoaded(final LoadedTrack loadedTrack) {
        this.audio.showTrackInfo(this.item, loadedTrack);
    }

    @Override
    public final void onLoadFailed(final String message, final int code) {
        // Only codes -3 and -1 keep the message. Any other error code is dropped silently.
        if (code == -3 || code == -1) {
            this.audio.lastErrorMessage = message;
        }
    }
}
