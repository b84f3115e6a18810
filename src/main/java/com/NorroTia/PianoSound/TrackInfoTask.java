package com.NorroTia.PianoSound;

import android.os.AsyncTask;

// SKELETON: to be written (issue 6)
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
