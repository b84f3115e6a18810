/*
 * IntentService that writes a registered cache map to disk on its worker thread, one intent at a
 * time, and reports each outcome by local broadcast. It keeps no map of its own. Instead it looks
 * the map up by file name when the intent is handled, so it saves whatever state the map holds at
 * that moment. While it runs it stays in the foreground under the shared work notification, which
 * the updater uses as well.
 */
package com.NorroTia.PianoSound;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache registered under FILENAME (AudioCacheService.registerCache) to the file of that
 * name in app private storage, and broadcasts SAVED, CANCELLED (nothing registered under the name)
 * or ERROR with the FILENAME extra. The service starts it as a foreground service.
 */
public class AudioCacheSaver extends IntentService {
    /**
     * Package-private, and the same key string the loader uses, so one FILENAME value names both
     * the registered cache and its file.
     */
    static final String EXTRA_FILENAME = "com.NorroTia.PianoSound.extra.FILENAME";

    public AudioCacheSaver() { super("AudioCacheSaver"); }

    /**
     * The notification the saver and the updater show while they run in the foreground.
     */
    static Notification workNotification(Context context) {
        // Both services build this same notification, each under its own id.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.status_saving_downloads))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs for every start before super queues the intent, so the service is already in the
        // foreground when onHandleIntent runs.
        startForeground(R.id.audio_cache_save_notification, workNotification(this));
        return super.onStartCommand(intent, flags, startId);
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
            AudioCacheMap cache = AudioCacheService.getCache(fileName);
            // With nothing registered under the name there is nothing to write, and no file is
            // touched.
            if (cache == null) {
                result = "CANCELLED";
            } else {
                try {
                    // The registry key doubles as the file name in app private storage.
                    cache.save(getFileStreamPath(fileName));
                    result = "SAVED";
                } catch (IOException e) {
                    result = "ERROR";
                }
            }
        }
        Intent broadcast = new Intent("com.NorroTia.PianoSound.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
