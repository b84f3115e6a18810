/*
 * Runnable for the failure path of a track info lookup. It leaves the owner's track info fields
 * and dialog 2 untouched and only reports the failure.
 */
package com.NorroTia.PianoSound;

import android.widget.Toast;

final class Audio614922UnableToGetInfoRunnable
    implements Runnable {

    @Override
    public final void run() {
        // Clears dialog 3 and shows a long toast when track info could not be fetched.
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio614922 owner;

    Audio614922UnableToGetInfoRunnable(Audio614922 owner) {
        this.owner = owner;
    }
}
