/*
 * Removes dialog 3 from the owner and shows a toast with the unable-to-get-track-info message.
 */
package com.NorroTia.PianoSound;

import android.widget.Toast;

final class Audio614921UnableToGetInfoRunnable implements Runnable {
    final Audio614921 owner;

    Audio614921UnableToGetInfoRunnable(Audio614921 owner) {
        this.owner = owner;
    }


    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
    }
}
