/*
 * IntentService that records a finished download in a cache map, saves the map and reports the
 * result by local broadcast. It prefers the map registered under the file name, so the live map
 * sees the change and its status listener is told. Otherwise it reads the saved file or starts an
 * empty map; that map is written out but registered nowhere. The autoplay extras pass through
 * unchanged to the broadcast. Intents with any other action are dropped with no broadcast at all.
 */
package com.NorroTia.PianoSound;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED: marks KEY as downloaded to PATH in the cache named by AUDIO_CACHE_FILENAME (the
 * registered map when there is one, else the one read from its file, else a new one) and saves
 * that cache to its file. Broadcasts SAVED (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT), CANCELLED when
 * the downloaded file is gone, or ERROR. The service starts it as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String EXTRA_FILENAME = "com.NorroTia.PianoSound.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = "com.NorroTia.PianoSound.extra.KEY";
    private static final String EXTRA_PATH = "com.NorroTia.PianoSound.extra.PATH";
    private static final String EXTRA_AUTOPLAY = "com.NorroTia.PianoSound.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = "com.NorroTia.PianoSound.extra.AUTOPLAY_INTENT";

    public AudioCacheUpdater() { super("AudioCacheUpdater"); }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_update_notification, AudioCacheSaver.workNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || !"com.NorroTia.PianoSound.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);
        String result;
        // A missing or empty name, key or path gives ERROR before the file system is touched.
        if (fileName == null || fileName.isEmpty() || key == null || key.isEmpty() || path == null || path.isEmpty()) {
            result = "ERROR";
        } else if (!new File(path).exists()) {
            result = "CANCELLED";
        } else {
            try {
                File file = getFileStreamPath(fileName);
                AudioCacheMap cache = AudioCacheService.getCache(fileName);
                if (cache == null) {
                    cache = file.exists() ? AudioCacheMap.load(file)
                            : new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                }
                // Path and flag are set before the status, so a listener told DOWNLOADED already
                // finds isCached true and getFilePath pointing at the file.
                cache.setPath(key, path);
                cache.setItemFlag(key, true);
                cache.setItemStatus(key, CacheItem.CacheState.DOWNLOADED);
                // The map is saved to the file it was looked up by, whichever source it came from.
                // If saving throws, the result is ERROR, yet a registered map keeps the change in
                // memory.
                cache.save(file);
                result = "SAVED";
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        Intent broadcast = new Intent("com.NorroTia.PianoSound.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, fileName);
        broadcast.putExtra(EXTRA_KEY, key);
        broadcast.putExtra(EXTRA_PATH, path);
        broadcast.putExtra(EXTRA_AUTOPLAY, intent.getBooleanExtra(EXTRA_AUTOPLAY, false));
        // Passed on only when the start intent carried one.
        PendingIntent autoPlayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
        if (autoPlayIntent != null) {
            broadcast.putExtra(EXTRA_AUTOPLAY_INTENT, autoPlayIntent);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
