package com.NorroTia.PianoSound;

import android.widget.Toast;

// Referenced classes of package com.NorroTia.PianoSound:
//            Audio614922

final class Audio614922$19
    implements Runnable {

    @Override
    public final void run() {
        // Clears dialog 3 and shows a long toast when track info could not be fetched.
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio614922 owner;

    Audio614922$19(Audio614922 audio614922) {
        owner = audio614922;
    }
}
