package com.NorroTia.PianoSound;

import android.app.IntentService;
import android.content.Intent;

// SKELETON: to be written (issue 8)
public class FileDownloader extends IntentService {
    public FileDownloader() { super("FileDownloader"); }
    @Override
    protected void onHandleIntent(Intent intent) { }
}
