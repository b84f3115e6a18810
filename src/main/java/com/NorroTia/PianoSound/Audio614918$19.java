package com.NorroTia.PianoSound;

import android.widget.Toast;

final class Audio614918$19 implements Runnable {
    final Audio614918 audio;

    Audio614918$19(final Audio614918 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        // Dismisses dialog 3 first, then reports the failure with a long toast.
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
