package com.NorroTia.PianoSound;

import android.os.AsyncTask;

// SKELETON: to be written (issue 8)
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface FileDeleteListener { void onResult(boolean success); }
    public FileDeleteTask(FileDeleteListener listener) { }
    @Override
    protected Boolean doInBackground(String... paths) { return false; }
}
