/*
 * IntentService that loads one cache file on its worker thread for each start intent and reports
 * the outcome by local broadcast. Intents are handled one at a time, in the order they arrive. The
 * volatile cancelled flag carries onDestroy from the main thread to the worker, so a load that
 * finishes after destroy is dropped rather than registered. Every non-null intent ends in exactly
 * one broadcast.
 */
package com.NorroTia.PianoSound;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads the cache file named by FILENAME from app private storage and registers the map under that
 * name (AudioCacheService.registerCache). Broadcasts LOADED, FILE_NOT_FOUND, CANCELLED (the service
 * was destroyed during the load) or ERROR with FILENAME and MERGE_AND_DELETE passed through.
 */
public class AudioCacheLoader extends IntentService {
    private static final String EXTRA_FILENAME = "com.NorroTia.PianoSound.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.NorroTia.PianoSound.extra.MERGE_AND_DELETE";

    private volatile boolean cancelled;

    public AudioCacheLoader() { super("AudioCacheLoader"); }

    @Override
    public void onDestroy() {
        // Set before super.onDestroy so that a load still running on the worker sees it when
        // AudioCacheMap.load returns.
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        String result;
        if (fileName == null || fileName.length() == 0) {
            result = "ERROR";
        } else {
            File file = getFileStreamPath(fileName);
            if (!file.exists()) {
                result = "FILE_NOT_FOUND";
            } else {
                try {
                    AudioCacheMap cache = AudioCacheMap.load(file);
                    // Checked only after the read completes. The load itself is never interrupted;
                    // its result is simply not registered.
                    if (cancelled) {
                        result = "CANCELLED";
                    } else {
                        AudioCacheService.registerCache(fileName, cache);
                        result = "LOADED";
                    }
                } catch (IOException e) {
                    result = "ERROR";
                }
            }
        }
        // The result word ends the action; for example, a successful load sends
        // "com.NorroTia.PianoSound.AudioCacheLoader.broadcast.LOADED". A missing file name still
        // broadcasts, with a null FILENAME.
        Intent broadcast = new Intent("com.NorroTia.PianoSound.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, fileName);
        // Echoed back unchanged, and false when the start intent lacked it. This service does
        // nothing else with it.
        broadcast.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
