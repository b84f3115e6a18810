package com.NorroTia.PianoSound;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.NorroTia.PianoSound.CacheCallback.CacheStatusListener;
import com.NorroTia.PianoSound.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheCallback {

    static int getDefaultCacheSize() {
        // The first argument passed to every AudioCacheMap constructed in this class.
        return 1024;
    }

    private static Map<String, AudioCacheMap> cacheRegistry;

    /**
     * Register the given cache so that it can be accessed by name.
     * Passing a null cache removes the name from the registry.
     */
    public static void registerCache(String fileName, AudioCacheMap cache) {
        // Null or empty names are ignored, since ConcurrentHashMap rejects null keys. A null cache
        // removes the entry. The registry is static, so entries outlive this service instance.
        if ((fileName != null) && (fileName.length() > 0)) {
            if (cacheRegistry == null) {
                // create the map
                cacheRegistry = new ConcurrentHashMap<>();
            }
            if (cacheRegistry != null) {
                if (cache != null) {
                    cacheRegistry.put(fileName, cache);
                } else {
                    cacheRegistry.remove(fileName);
                }
            }
        }
    }

    /**
     * Fetch a cache from the registry, or null if not found.
     * @param fileName the file name for the cache.
     * @return The cache, or null if it is not in the registry.
     */
    public static AudioCacheMap getCache(String fileName) {
        AudioCacheMap result = null;
        if ((fileName != null) && (fileName.length() > 0)) {
            if (cacheRegistry != null) {
                result = cacheRegistry.get(fileName);
            }
        }
        return result;
    }

    /**
     * Mark the given file as not found, so that future attempts to load it are skipped.
     */
    private static void markNotFound(Context context, String fileName) {
        if ((fileName != null) && (fileName.length() > 0)) {
            // One preferences file, named after this class, holds a "notfound_" entry per file
            // name. Nothing in this class clears these entries.
            SharedPreferences settings = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor settingsEditor = settings.edit();
                if (settingsEditor != null) {
                    // mark the file as not found
                    settingsEditor.putBoolean("notfound_" + fileName, true);
                    // apply() writes in the background, but the in-memory value is visible to
                    // isNotFound() at once.
                    settingsEditor.apply();
                }
            }
        }
    }

    /**
     * Has the specified file been previously marked as not found?
     * @param fileName of the file to check
     * @return true  if a file has been marked as not found
     */
    private static boolean isNotFound(Context context, String fileName) {
        boolean result = false;
        if ((fileName != null) && (fileName.length() > 0)) {
            SharedPreferences settings = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), MODE_PRIVATE);
            if (settings != null) {
                // Unmarked names and null or empty names read as false.
                result = settings.getBoolean("notfound_" + fileName, false);
            }
        }
        return result;
    }

    private String currentFileName;
    private String queuedFileName;
    private long lastSaveTime;
    private long lastChangeTime;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    private int activeDownloads;
    private Set<String> pendingDownloads;

    private String savingFileName;
    private AudioCacheSaverReceiver saverReceiver;

    private String loadingFileName;
    private AudioCacheLoaderReceiver loaderReceiver;

    private FileDownloaderReceiver downloaderReceiver;

    private AudioCacheUpdaterReceiver updaterReceiver;

    // this listener receives the results of file deletions done by the cache
    private AudioCacheMap.CacheMapListener cacheMapListener = new AudioCacheMap.CacheMapListener() {
        @Override
        public void onFileDeleteResult(String item, String filePath, boolean success) {
            // Turns the cache's file deletion results into DELETED or ERROR broadcasts.
            if (success) {
                broadcastDeleted(item, filePath);
            } else {
                broadcastErrorMessage(item, getString(R.string.unable_to_delete_file, filePath));
            }
        }
    };
    /**
     * Replaced in onCreate only if it was null or the EMPTY instance.
     */
    private AudioCacheMap currentCache = new AudioCacheMap(getDefaultCacheSize(), cacheMapListener);

    private CacheStatusListener cacheCallback; // external callback, if set
    // this listener is passed down to the caches, so they can broadcast status changes
    // for downloads
    private CacheStatusListener statusCallback = new CacheStatusListener() {
        @Override
        public void onStatusChanged(String item, CacheState state) {
            // Every item status change counts as a change, which is what makes
            // hasChangedSinceSave() true. Example: a status change at 2000 after a save at 1500
            // makes it true.
            lastChangeTime = System.currentTimeMillis();
            // forward to listeners
            AudioCacheService.this.broadcastStatusChange(item, state);
            // external callback
            if (cacheCallback != null) {
                cacheCallback.onStatusChanged(item, state);
            }
        }
    };

    private void showForegroundNotification(Notification notification) {
        // Raised once for every download() call that gets past the pending check. Lowered by the
        // DOWNLOADED, CANCELLED and ERROR handlers, or at once by a download() call that starts no
        // download; each clamps it at zero and leaves the foreground state when it reaches zero.
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    // local broadcast manager
    LocalBroadcastManager broadcastManager;

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist from Oreo on. The id "audio_cache" must match the one used
        // in getNotificationBuilder(). Creating an existing channel again does not add a second
        // one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { // Android Oreo
            // create a channel on the notification manager
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // start with an empty cache until we load one from a file
        if ((currentCache == null) || (currentCache == AudioCacheMap.EMPTY)) {
            currentCache = new AudioCacheMap(getDefaultCacheSize(), cacheMapListener);
        }
        // The field initializer attaches only the map listener, so status changes are hooked up
        // here.
        currentCache.cacheStatusListener = statusCallback;

        if (downloaderReceiver == null) {
            // set up the broadcast receiver
            IntentFilter receiverFilter = new IntentFilter("com.NorroTia.PianoSound.FileDownloader.broadcast.DOWNLOADED");
            receiverFilter.addAction("com.NorroTia.PianoSound.FileDownloader.broadcast.DOWNLOADING");
            receiverFilter.addAction("com.NorroTia.PianoSound.FileDownloader.broadcast.PROGRESS");
            receiverFilter.addAction("com.NorroTia.PianoSound.FileDownloader.broadcast.CANCELLED");
            receiverFilter.addAction("com.NorroTia.PianoSound.FileDownloader.broadcast.ERROR");
            receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                // register the receiver
                broadcastManager.registerReceiver(downloaderReceiver, receiverFilter);
            }
        }

        if (saverReceiver == null) {
            // set up the broadcast receiver
            IntentFilter receiverFilter = new IntentFilter("com.NorroTia.PianoSound.AudioCacheSaver.broadcast.SAVED");
            receiverFilter.addAction("com.NorroTia.PianoSound.AudioCacheSaver.broadcast.CANCELLED");
            receiverFilter.addAction("com.NorroTia.PianoSound.AudioCacheSaver.broadcast.ERROR");
            receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                // register the receiver
                broadcastManager.registerReceiver(saverReceiver, receiverFilter);
                // Empty rather than null, so startSaver's comparison and the saver receiver's name
                // checks match no real file.
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            // set up the broadcast receiver
            IntentFilter receiverFilter = new IntentFilter("com.NorroTia.PianoSound.AudioCacheLoader.broadcast.LOADED");
            receiverFilter.addAction("com.NorroTia.PianoSound.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            receiverFilter.addAction("com.NorroTia.PianoSound.AudioCacheLoader.broadcast.CANCELLED");
            receiverFilter.addAction("com.NorroTia.PianoSound.AudioCacheLoader.broadcast.ERROR");
            receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                // register the receiver
                broadcastManager.registerReceiver(loaderReceiver, receiverFilter);
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null) {
            // set up the broadcast receiver
            IntentFilter receiverFilter = new IntentFilter("com.NorroTia.PianoSound.AudioCacheUpdater.broadcast.SAVED");
            receiverFilter.addAction("com.NorroTia.PianoSound.AudioCacheUpdater.broadcast.CANCELLED");
            receiverFilter.addAction("com.NorroTia.PianoSound.AudioCacheUpdater.broadcast.ERROR");
            receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                // register the receiver
                broadcastManager.registerReceiver(updaterReceiver, receiverFilter);
            }
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Specify the desired return behavior of the system if it needs to reconstruct the service
        // after killing it.
        int result = START_NOT_STICKY;
        // With START_NOT_STICKY the system does not restart the service with a null intent, so the
        // intent is used directly. A missing action still throws here.
        String action = intent.getAction();
        if (action.equals("com.NorroTia.PianoSound.AudioCache.action.START")) {
            // nothing to do here
        } else if (action.equals("com.NorroTia.PianoSound.AudioCache.action.SAVE_CACHE")) {
            String cacheFile = intent.getStringExtra("com.NorroTia.PianoSound.extra.FILENAME");
            // An empty or missing file name falls back to currentFileName. If both are empty,
            // startSaver ignores the request.
            if (((cacheFile == null) || (cacheFile.length() == 0)) &&
                    ((currentFileName != null) && (currentFileName.length() > 0))) {
                cacheFile = currentFileName;
            }
            // ONLY_IF_CHANGED saves only when hasChangedSinceSave() is true. Without it the save
            // is unconditional.
            boolean onlyIfChanged = intent.getBooleanExtra("com.NorroTia.PianoSound.extra.ONLY_IF_CHANGED", false);
            // decide whether to save
            boolean shouldSave = true;
            if (onlyIfChanged) {
                shouldSave = hasChangedSinceSave();
            }
            // save the cache if it's changed or unconditional save requested
            if (shouldSave) {
                saveCache(cacheFile);
            }
        } else if (action.equals("com.NorroTia.PianoSound.AudioCache.action.LOAD_CACHE")) {
            // load a cache from the specified file name into memory
            String cacheFile = intent.getStringExtra("com.NorroTia.PianoSound.extra.FILENAME");
            if (((cacheFile == null) || (cacheFile.length() == 0)) &&
                    ((currentFileName != null) && (currentFileName.length() > 0))) {
                cacheFile = currentFileName;
            }
            loadFile(cacheFile);
        } else if (action.equals("com.NorroTia.PianoSound.AudioCache.action.SET_ITEM")) {
            // nothing to do here
        } else if (action.equals("com.NorroTia.PianoSound.AudioCache.action.DOWNLOAD")) {
            // download requested
            String fromUri = intent.getStringExtra("com.NorroTia.PianoSound.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.NorroTia.PianoSound.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra("com.NorroTia.PianoSound.extra.AUTOPLAY", false);
            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.NorroTia.PianoSound.extra.AUTOPLAY_INTENT");
            download(fromUri, overwrite, autoPlay, autoPlayIntent);
        } else if (action.equals("com.NorroTia.PianoSound.AudioCache.action.DELETE")) {
            // delete the cached item
            String fromUri = intent.getStringExtra("com.NorroTia.PianoSound.extra.FROM_URI");
            deleteCached(fromUri);
        }

        return result;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind for later binds.
        return true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A new binder is created for each bind.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first so no broadcast handler can run after currentCache is
        // set to null below, since the handlers dereference it.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // clean up
        saveIfChanged();
        // saveIfChanged() has already run above while currentCache was still set, because
        // startSaver ignores a null cache. The listeners are detached from it and from every
        // registered cache, because the caches stay reachable through the static registry after
        // this service is gone.
        if (currentCache != null) {
            currentCache.cacheStatusListener = null;
            currentCache.cacheMapListener = null;
        }
        if (cacheRegistry != null) {
            for (AudioCacheMap cache : cacheRegistry.values()) {
                cache.cacheStatusListener = null;
                cache.cacheMapListener = null;
            }
        }
        currentCache = null;

        super.onDestroy();
    }

    /**
     * A second request for the name already being saved is dropped until the saver reports SAVED,
     * CANCELLED or ERROR, which clear savingFileName. Empty names and a null cache are ignored.
     */
    private void startSaver(String fileName, AudioCacheMap cache) {
        // if not already saving this file
        if ((fileName != null) && (fileName.length() > 0) &&
                (cache != null) && (! fileName.equals(savingFileName))) {
            // The cache is registered under fileName before the saver starts, so the saver can
            // look it up by the name it receives.
            Intent intent = new Intent(this, AudioCacheSaver.class);
            // make the cache accessible by file name
            registerCache(fileName, cache);
            intent.putExtra("com.NorroTia.PianoSound.extra.FILENAME", fileName);
            savingFileName = fileName;
            ContextCompat.startForegroundService(this, intent);
        }
    }

    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.NorroTia.PianoSound.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.NorroTia.PianoSound.extra.FILENAME");
                // Results for a name other than the one being saved are ignored. lastSaveTime only
                // advances on a matching SAVED.
                if ((fileName != null) && fileName.equals(savingFileName)) {
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(fileName);
                    // savingFileName is cleared on success, cancel and error alike, so a later
                    // save of the same name is not refused by startSaver.
                    savingFileName = "";
                    // if a load was queued
                    if ((queuedFileName != null) && (queuedFileName.length() > 0)) {
                        // queued load to happen after the save
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("com.NorroTia.PianoSound.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.NorroTia.PianoSound.extra.FILENAME");
                if ((fileName != null) && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    // if a load was queued
                    if ((queuedFileName != null) && (queuedFileName.length() > 0)) {
                        // queued load to happen after the save
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("com.NorroTia.PianoSound.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.NorroTia.PianoSound.extra.FILENAME");
                if ((fileName != null) && fileName.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    // if a load was queued
                    if ((queuedFileName != null) && (queuedFileName.length() > 0)) {
                        // queued load to happen after the save
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }

    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.NorroTia.PianoSound.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.NorroTia.PianoSound.extra.FILENAME");
                if ((fileName != null) && (fileName.length() > 0)) {
                    // handle item file name case
                    boolean mergeAndDelete = intent.getBooleanExtra("com.NorroTia.PianoSound.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        // get the cache that was being fetched
                        boolean deleteAndMark = false;
                        if ((fileName.length() > 0) && (! fileName.equals(currentFileName))) {
                            AudioCacheMap itemCache = AudioCacheService.getCache(fileName);
                            if (itemCache != null) {
                                // handle cache listener changes
                                itemCache.cacheMapListener = cacheMapListener;
                                // The item cache takes this service's listeners, so its deletions
                                // and status changes are broadcast from here from now on. If it
                                // differs from currentCache, the current items are merged into it
                                // and it becomes the current cache.
                                itemCache.cacheStatusListener = statusCallback;
                                // if we have not merged in another cache yet
                                if ((itemCache != currentCache) && (currentCache != null)) {
                                    // merge the current items into whatever came from the item file's cache
                                    itemCache.merge(currentCache);
                                }
                                // set the chosen cache as the current one
                                currentCache = itemCache;
                                // put the merged cache into the registry
                                AudioCacheService.registerCache(currentFileName, currentCache);
                                // delete the no-longer-needed file, and mark as not found
                                deleteAndMark = true;
                            }
                        }
                        // Set only when the item cache was found in the registry under a name
                        // other than currentFileName. The merged cache is then registered under
                        // currentFileName, and the item file's own registry entry, stored file and
                        // retry are all removed.
                        if (deleteAndMark) {
                            // delete the cache from storage
                            File cacheFile = getFileStreamPath(fileName);
                            String filePath = cacheFile.getAbsolutePath();
                            if (cacheFile.exists()) {
                                FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.FileDeleteListener() {
                                    @Override
                                    public void onResult(boolean success) {
                                        // ignore result
                                    }
                                });
                                deleteTask.execute(filePath);
                            }
                            // mark as not found
                            markNotFound(AudioCacheService.this, fileName);
                            // make sure it has no entry in the registry
                            if (cacheRegistry != null) {
                                // Removed after the merged cache was registered under
                                // currentFileName. The two names always differ here, so this never
                                // drops the current cache's entry.
                                cacheRegistry.remove(fileName);
                            }
                            // Marks the merged result as unsaved, so the next saveIfChanged() or
                            // ONLY_IF_CHANGED save writes it out.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    } else {
                        // only act on our current file name
                        if (fileName.equals(currentFileName)) {
                            // switch to the cache that was being fetched
                            switchCache(fileName, true);
                            // if extra activity was queued
                            if (fileName.equals(queuedFileName)) {
                                // don't queue the load
                                queuedFileName = "";
                            }
                            // Only a load for currentFileName is applied; results for earlier
                            // names are dropped. switchCache(fileName, true) above merges whatever
                            // was set on the interim cache during the load into the loaded one.
                            // lastChangeTime is then bumped so that merged state gets saved.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                            loadingFileName = "";
                        }
                    }
                }
            } else if ("com.NorroTia.PianoSound.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.NorroTia.PianoSound.extra.FILENAME");
                if ((fileName != null) && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            } else if ("com.NorroTia.PianoSound.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                // nothing found, so we'll just stay in empty mode
                String fileName = intent.getStringExtra("com.NorroTia.PianoSound.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.NorroTia.PianoSound.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    // In the merge-and-delete case a missing file is recorded, so later
                    // mergeAndDelete() calls for this name return without starting the loader.
                    markNotFound(AudioCacheService.this, fileName);
                } else {
                    if ((fileName != null) && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            } else if ("com.NorroTia.PianoSound.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.NorroTia.PianoSound.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.NorroTia.PianoSound.extra.MERGE_AND_DELETE", false);
                // Merge-and-delete errors are ignored and not marked as not found, so a later
                // mergeAndDelete() call for the same name tries again.
                if (! mergeAndDelete) {
                    if ((fileName != null) && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Load the specified cache file into memory.
     * @param cacheFile name of the cache file.
     */
    void loadFile(String cacheFile) {
        // A repeat request for the name already loading is dropped. loadingFileName is cleared by
        // the loader's LOADED (current file only), CANCELLED, FILE_NOT_FOUND and ERROR results.
        if ((cacheFile != null) && (cacheFile.length() > 0) && (! cacheFile.equals(loadingFileName))) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.NorroTia.PianoSound.extra.FILENAME", cacheFile);
            loadingFileName = cacheFile;
            startService(intent);
            // if we just loaded the queuedFileName
            if (cacheFile.equals(queuedFileName)) {
                // don't queue an already-finished load
                queuedFileName = "";
            }
        }
    }

    /**
     * Set the size of the specified item.
     * @param item name of the item.
     * @param itemSize size of the item
     */
    public void setItemSize(String item, int itemSize) {
        if (currentCache != null) {
            currentCache.setItemSize(item, itemSize);
        }
    }

    /**
     * Set the size and status of the given item.
     * @param item item name
     * @param itemSize size of the item
     * @param status new status
     */
    public void setItemSizeAndStatus(String item, int itemSize, CacheState status) {
        if (currentCache != null) {
            currentCache.setItemSizeAndStatus(item, itemSize, status);
        }
    }

    /**
     * Set the status of the given item.
     * @param item item name
     * @param status new status
     */
    public void setItemStatus(String item, CacheState status) {
        if (currentCache != null) {
            currentCache.setItemStatus(item, status);
        }
    }

    /**
     * Set the cached flag for the specified item.
     * @param item name of the item.
     * @param isLocal true if the item's file is stored locally
     */
    public void setItemFlag(String item, boolean isLocal) {
        if (currentCache != null) {
            currentCache.setItemFlag(item, isLocal);
        }
    }

    boolean isPending(String item) {
        // pendingDownloads is null when nothing is pending.
        return ((pendingDownloads != null) && (item != null) && pendingDownloads.contains(item));
    }

    private void addPendingDownload(String item) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(item);
    }

    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.NorroTia.PianoSound.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.NorroTia.PianoSound.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    // path parameter for the finished download
                    String path = intent.getStringExtra("com.NorroTia.PianoSound.extra.PATH");
                    // do any autoplay first
                    boolean autoPlay = intent.getBooleanExtra("com.NorroTia.PianoSound.extra.AUTOPLAY", false);
                    // Autoplay is sent before the pending bookkeeping. A cancelled PendingIntent
                    // is skipped silently.
                    if (autoPlay) {
                        PendingIntent autoPlayIntent = intent.getParcelableExtra("com.NorroTia.PianoSound.extra.AUTOPLAY_INTENT");
                        if (autoPlayIntent != null) {
                            try {
                                autoPlayIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                // The set is dropped when empty. isPending and addPendingDownload
                                // handle the null.
                                pendingDownloads = null;
                            }
                        }
                        // Downloaded is broadcast for every non-empty key. Only pending keys lower
                        // the foreground count.
                        broadcastDownloaded(key, path);
                        // adjust foreground status
                        activeDownloads--;
                        // Clamped because the count can already be zero. Reaching zero saves
                        // unsaved changes and removes the notification.
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            // done with foreground
                            stopForeground(true);
                        }
                    } else {
                        // handle the downloaded broadcast
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.NorroTia.PianoSound.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // try to handle it as one of ours
                String key = intent.getStringExtra("com.NorroTia.PianoSound.extra.KEY");
                if ((key != null) && (key.length() > 0) && isPending(key)) {
                    // remove from pending downloads
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    // adjust foreground status
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        // done with foreground
                        stopForeground(true);
                    }
                }
            } else if ("com.NorroTia.PianoSound.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // try to handle it as one of ours
                String key = intent.getStringExtra("com.NorroTia.PianoSound.extra.KEY");
                if ((key != null) && (key.length() > 0) && isPending(key)) {
                    // remove from pending downloads
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    // adjust foreground status
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        // done with foreground
                        stopForeground(true);
                    }
                }
            }
        }
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            // Built once and reused, so progress updates replace the same notification instead of
            // alerting again.
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String cacheFileName = intent.getStringExtra("com.NorroTia.PianoSound.extra.AUDIO_CACHE_FILENAME");
            // if it is dealing with our current file name
            boolean forCurrentCache = ((cacheFileName != null) && cacheFileName.equals(currentFileName));
            if ("com.NorroTia.PianoSound.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fileKey = intent.getStringExtra("com.NorroTia.PianoSound.extra.FROM_URI");
                // ignore keys that are not for this cache
                if ((fileKey != null) && (fileKey.length() > 0) && (forCurrentCache || currentCache.isItemLoaded(fileKey))) {
                    // path parameter for the download
                    String destPath = intent.getStringExtra("com.NorroTia.PianoSound.extra.TO_PATH");
                    // A DOWNLOADING report also marks the key pending, so its later result lowers
                    // the foreground count.
                    currentCache.setItemStatus(fileKey, CacheState.DOWNLOADING);
                    addPendingDownload(fileKey);
                    // forward it to other listeners
                    broadcastDownloading(fileKey, destPath);
                }
            }
            if ("com.NorroTia.PianoSound.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                // if the key is for this cache, or it has been pre-added to this cache
                String fileKey = intent.getStringExtra("com.NorroTia.PianoSound.extra.FROM_URI");
                if ((fileKey != null) && (fileKey.length() > 0)) {
                    // The local flag is set before the status, so status listeners see the item as
                    // stored locally.
                    if (forCurrentCache || currentCache.isItemLoaded(fileKey)) {
                        String destPath = intent.getStringExtra("com.NorroTia.PianoSound.extra.TO_PATH");
                        currentCache.setItemFlag(fileKey, true);
                        currentCache.setItemStatus(fileKey, CacheState.DOWNLOADED);
                        // do any autoplay first
                        boolean autoPlay = intent.getBooleanExtra("com.NorroTia.PianoSound.extra.AUTOPLAY", false);
                        if (autoPlay) {
                            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.NorroTia.PianoSound.extra.AUTOPLAY_INTENT");
                            if (autoPlayIntent != null) {
                                try {
                                    autoPlayIntent.send();
                                } catch (PendingIntent.CanceledException ignored) {
                                }
                            }
                        }

                        // Evaluated before the key is removed from pendingDownloads below, because
                        // isPending(fileKey) is false once the key is gone and the foreground
                        // count would then never be lowered for a download of another cache's
                        // item.
                        boolean adjustForeground = (forCurrentCache || isPending(fileKey));
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fileKey);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(fileKey, destPath);
                        if (adjustForeground) {
                            // adjust foreground status
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                // done with foreground
                                stopForeground(true);
                            }
                        }

                    }
                    // Downloads tagged with another cache file name are also handed to
                    // AudioCacheUpdater, even when the key was handled above because it is loaded
                    // in the current cache. All three values must be non-empty for this to happen.
                    if (! forCurrentCache) {
                        // handle it through an updater with the downloaded status
                        String key = intent.getStringExtra("com.NorroTia.PianoSound.extra.FROM_URI");
                        String path = intent.getStringExtra("com.NorroTia.PianoSound.extra.TO_PATH");
                        if ((cacheFileName != null) && !cacheFileName.isEmpty() &&
                                (key != null) && !key.isEmpty() &&
                                (path != null) && !path.isEmpty()) {
                            // send to the AudioCacheUpdater, copying over any additional data
                            Intent updateIntent = new Intent("com.NorroTia.PianoSound.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // All extras of the DOWNLOADED broadcast are copied first and the
                                // three keys below are then set explicitly. The updater's later
                                // SAVED broadcast is handled by AudioCacheUpdaterReceiver.
                                updateIntent.putExtras(intent.getExtras());
                            }
                            updateIntent.putExtra("com.NorroTia.PianoSound.extra.AUDIO_CACHE_FILENAME", cacheFileName);
                            updateIntent.putExtra("com.NorroTia.PianoSound.extra.KEY", key);
                            updateIntent.putExtra("com.NorroTia.PianoSound.extra.PATH", path);
                            // schedule the downloaded status update
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            } else if ("com.NorroTia.PianoSound.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // stay in foreground, updating the notification
                String fileKey = intent.getStringExtra("com.NorroTia.PianoSound.extra.FROM_URI");
                if ((fileKey != null) && (fileKey.length() > 0) && (forCurrentCache || currentCache.isItemLoaded(fileKey))) {
                    // Both counts default to 0 when the extras are missing. They are narrowed to
                    // int for setProgress below.
                    long bytesRead = intent.getLongExtra("com.NorroTia.PianoSound.extra.PROGRESS_BYTES", 0);
                    long totalSize = intent.getLongExtra("com.NorroTia.PianoSound.extra.TOTAL_BYTES", 0);
                    String fileName = intent.getStringExtra("com.NorroTia.PianoSound.extra.TO_PATH");
                    if (fileName == null) {
                        fileName = "";
                    }
                    if (fileName != null) {
                        // Keeps only the last path segment for the notification text. Example:
                        // "music/set/a.mp3" becomes "a.mp3". A backslash is used only when the
                        // path has no '/'.
                        int index = fileName.lastIndexOf('/');
                        if (index < 0) {
                            index = fileName.lastIndexOf('\\');
                        }
                        if (index >= 0) {
                            fileName = fileName.substring(index + 1);
                        }
                    }
                    // keep updating the notification
                    Notification notification = getNotificationBuilder()
                            .setContentText(fileName)
                            .setProgress((int) totalSize, (int) bytesRead, false)
                            .build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.NorroTia.PianoSound.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // forward cancelled
                String fileKey = intent.getStringExtra("com.NorroTia.PianoSound.extra.FROM_URI");
                if ((fileKey != null) && (fileKey.length() > 0) && (forCurrentCache || currentCache.isItemLoaded(fileKey))) {
                    // Status is recorded for any accepted key. Only keys of the current cache file
                    // or pending keys lower the count.
                    currentCache.setItemStatus(fileKey, CacheState.CANCELLED);
                    if (forCurrentCache || isPending(fileKey)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fileKey);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        // adjust foreground status
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            // done with foreground
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.NorroTia.PianoSound.FileDownloader.broadcast.ERROR".equals(action)) {
                // forward error
                String fileKey = intent.getStringExtra("com.NorroTia.PianoSound.extra.FROM_URI");
                if ((fileKey != null) && (fileKey.length() > 0) && (forCurrentCache || currentCache.isItemLoaded(fileKey))) {
                    // sync caches with error status
                    currentCache.setItemStatus(fileKey, CacheState.ERROR);
                    // get full error message, if any
                    String errorData = intent.getStringExtra("com.NorroTia.PianoSound.extra.ERROR_MESSAGE");
                    if (errorData != null && (errorData.length() > 0)) {
                        // the error message is sent in the file extra
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.NorroTia.PianoSound.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // When a message is present it is sent in the FILE extra, not
                        // ERROR_MESSAGE as broadcastErrorMessage does.
                        errorIntent.putExtra("com.NorroTia.PianoSound.extra.FILE", errorData);
                        // send out local broadcast
                        broadcastManager.sendBroadcast(errorIntent);
                    } else {
                        // handle the error broadcast
                        broadcastError();
                    }
                    // Same bookkeeping as the cancel path: drop the pending key and leave the
                    // foreground state at zero.
                    if (forCurrentCache || isPending(fileKey)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fileKey);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        // adjust foreground status
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            // done with foreground
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Set the current cache file name. If it is different from the previous one,
     * switch to the associated cache if it is in the cache registry, else load the
     * file. Saves any previous cache, if needed
     * @param newFileName new cache file name
     */
    public void setCurrent(String newFileName) {
        // newFileName must not be null. An empty name is ignored.
        if (newFileName.length() > 0) {
            // if we have a map assigned
            if (currentCache != null) {
                // nothing to do if the file name is unchanged
                if (newFileName.equals(currentFileName)) {
                    // The same name again is a no-op: no save and no reload.
                    return;
                }
                // with no previous file name, merge the current cache into the new one
                if ((currentFileName == null) || (currentFileName.length() <= 0)) {
                    // With no previous file name there is nothing to save. The items gathered so
                    // far are merged into the cache for the new name.
                    switchCache(newFileName, true);
                    return;
                }
                // save current cache
                saveCurrent();
            }
            // Switch to the cache with the given name. We first search in the cache registry,
            // schedule loading the cache from a file if it is not found.
            switchCache(newFileName, false);
        }
    }

    /**
     * Switch to a new current cache file name, either by choosing a referenced
     * cache or loading from disk.
     * @param newFileName  file name for the new cache
     * @param mergePrevious true if an existing cache needs to have its contents merged
     */
    private void switchCache(String newFileName, boolean mergePrevious) {
        AudioCacheMap newCache = getCache(newFileName);
        // if cache is not in the registry
        if (newCache == null) {
            // use an empty cache, holding the previous items when they are to be merged
            AudioCacheMap previousCache = currentCache;
            currentCache = new AudioCacheMap(getDefaultCacheSize(), cacheMapListener);
            if (mergePrevious) {
                currentCache.merge(previousCache);
            }
            // On a registry miss, a fresh cache is registered under the name at once so later
            // lookups find it, and the file is loaded in the background. The LOADED handler then
            // merges this interim cache into the loaded one.
            currentCache.cacheStatusListener = statusCallback;
            // make the cache accessible by file name
            registerCache(newFileName, currentCache);
            // schedule the load of the new file
            loadFile(newFileName);
        } else {
            // A registry hit is used directly, without reading the file again.
            newCache.cacheMapListener = cacheMapListener;
            newCache.cacheStatusListener = statusCallback;
            // if we want to merge existing to the new one
            if (mergePrevious && (currentCache != null) && (newCache != currentCache)) {
                // merge into the current cache
                newCache.merge(currentCache);
            }
            currentCache = newCache;
        }
        // Set in both branches, after loadFile(). The loader's LOADED result is compared against
        // this name.
        currentFileName = newFileName;
    }

    /**
     * Save the given cache using the cache saver.
     * @param fileName cache file to be saved
     */
    private void saveCache(String fileName) {
        // schedule to save the cache
        startSaver(fileName, currentCache);
    }

    /**
     * registerCache ignores an empty currentFileName, and startSaver then also does nothing.
     */
    private void saveCurrent() {
        // make sure we are in the registry
        registerCache(currentFileName, currentCache);
        // save the merged cache
        saveCache(currentFileName);
    }

    private boolean hasChangedSinceSave() {
        // Both times start at 0, so this is false until something changes. Example: changed at
        // 1000 and saved at 1500 gives false. A change in the same millisecond as the save counts
        // as saved.
        return (lastChangeTime > lastSaveTime);
    }

    private void saveIfChanged() {
        if (hasChangedSinceSave()) {
            System.currentTimeMillis();
            saveCache(currentFileName);
        }
    }

    void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.NorroTia.PianoSound.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.NorroTia.PianoSound.extra.FILENAME", fileName);
        // send out local broadcast
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.NorroTia.PianoSound.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.NorroTia.PianoSound.extra.FILENAME", fileName);
        // send out local broadcast
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.NorroTia.PianoSound.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Generic errors carry an empty FILE extra and no ERROR_MESSAGE.
        intent.putExtra("com.NorroTia.PianoSound.extra.FILE", "");
        // send out local broadcast
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastErrorMessage(String file, String message) {
        Intent intent = new Intent();
        intent.setAction("com.NorroTia.PianoSound.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.NorroTia.PianoSound.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.NorroTia.PianoSound.extra.FILE", file);
        // send out local broadcast
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.NorroTia.PianoSound.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.NorroTia.PianoSound.extra.FILENAME", fileName);
        // send out local broadcast
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastStatusChange(String file, CacheState status) {
        Intent intent = new Intent();
        intent.setAction("com.NorroTia.PianoSound.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // status must not be null, since name() is called on it.
        intent.putExtra("com.NorroTia.PianoSound.extra.STATUS", status.name());
        intent.putExtra("com.NorroTia.PianoSound.extra.FILE", file);
        // send out local broadcast
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastDeleted(String fromUri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.NorroTia.PianoSound.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.NorroTia.PianoSound.extra.FROM_URI", fromUri);
        intent.putExtra("com.NorroTia.PianoSound.extra.TO_PATH", path);
        // send out local broadcast
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastDownloaded(String fileKey, String destPath) {
        Intent intent = new Intent();
        intent.setAction("com.NorroTia.PianoSound.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.NorroTia.PianoSound.extra.FROM_URI", fileKey);
        intent.putExtra("com.NorroTia.PianoSound.extra.TO_PATH", destPath);
        // send out local broadcast
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloading(String fileKey, String destPath) {
        Intent intent = new Intent();
        intent.setAction("com.NorroTia.PianoSound.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.NorroTia.PianoSound.extra.FROM_URI", fileKey);
        intent.putExtra("com.NorroTia.PianoSound.extra.TO_PATH", destPath);
        // send out local broadcast
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent when download() finds the file already on disk and no download is started.
     */
    private void broadcastAlreadyInCache(String fileKey, String destPath) {
        Intent intent = new Intent();
        intent.setAction("com.NorroTia.PianoSound.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.NorroTia.PianoSound.extra.FROM_URI", fileKey);
        intent.putExtra("com.NorroTia.PianoSound.extra.TO_PATH", destPath);
        // send out local broadcast
        broadcastManager.sendBroadcast(intent);
    }

    public AudioCacheService() {
        // Empty rather than null, so the length and equals checks on these names never meet null.
        currentFileName = "";
        queuedFileName = "";
    }

    /**
     * Fetch the item from the current cache and return it.
     * @param item key for the item to be fetched
     * @return the item, or an empty item if there is no current cache.
     */
    public CacheItem getItem(String item) {
        CacheItem result;
        if (currentCache != null) {
            result = currentCache.getItem(item);
        } else {
            // Without a current cache, an empty item is returned instead of null.
            result = CacheItem.empty();
        }
        return result;
    }

    /**
     * Asks the current cache whether the item is loaded.
     * @param item the name of the item
     * @return false if there is no current cache
     */
    public boolean isItemLoaded(String item) {
        boolean result = false;
        if (currentCache != null) {
            result = currentCache.isItemLoaded(item);
        }
        return result;
    }

    /**
     * Returns true if the file is cached.
     * @param item the name of the item
     * @return true if the item is cached
     */
    public boolean isCached(String item) {
        boolean result = false;
        if (currentCache != null) {
            result = currentCache.isCached(item);
        }
        return result;
    }

    /**
     * Return the file path for the item.
     * @param item the name of the item
     * @return full path for the item's audio cache file, or empty string if there is no current cache
     */
    public String getFilePath(String item) {
        String result = "";
        if (currentCache != null) {
            result = currentCache.getFilePath(item);
        }
        return result;
    }

    /**
     * Return the file name for the item.
     * @param item the name of the item
     * @return file name for the item, or empty string if there is no current cache
     */
    public String getFileName(String item) {
        String result = "";
        if (currentCache != null) {
            result = currentCache.getFileName(item);
        }
        return result;
    }

    public boolean queueDownload(String fileKey) {
        // Same as download() with no overwrite and no autoplay.
        return download(fileKey, false, false, null);
    }

    /**
     * Download the item to the local path.
     * @param fileKey Source for the item.
     * @param overwrite true if existing downloaded file should be overwritten
     * @return true if the item is already pending, already downloaded, or has been queued
     */
    public boolean download(String fileKey, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent) {
        // if we are already downloading the file
        if (isPending(fileKey)) {
            // return true, indicates already queued
            return true;
        }

        // adjust foreground status
        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();
        // Reached only when fileKey is not already pending. An already pending key returns true
        // without touching the notification or the count.
        showForegroundNotification(notification);

        boolean result = false;
        // if we have a cache and non-empty from path
        if ((currentCache != null) && (fileKey != null) && (fileKey.length() > 0)) {
            // if no overwrite and the file has already been downloaded
            if (!overwrite && currentCache.isCached(fileKey)) {
                // The cached flag alone is not enough. If the file is missing on disk, the item is
                // downloaded again.
                String destPath = currentCache.getFilePath(fileKey);
                File destFile = new File(destPath);
                // file exists
                if (destFile.exists()) {
                    // already downloaded
                    result = true;
                    currentCache.setItemStatus(fileKey, CacheState.READY);
                    // let broadcast receivers know we already have the file
                    broadcastAlreadyInCache(fileKey, destPath);
                }
            }
            if (! result) {
                // if there is a network connected
                if (NetworkUtil.isNetworkAvailable()) {
                    // Without a network the result stays false and the item status is left as it
                    // was.
                    currentCache.setItemStatus(fileKey, CacheState.QUEUED);
                    // make sure that the destination directory for the download is created
                    File destDir = new File(currentCache.getDirectory());
                    destDir.mkdirs();
                    // get destination path before download
                    String destPath = currentCache.getDownloadPath(fileKey);
                    // The path is stored before the downloader is started, so the TO_PATH extra
                    // read back from the cache below is the new download path.
                    currentCache.setPath(fileKey, destPath);
                    Intent intent = new Intent(this, FileDownloader.class);
                    // source for the audio file
                    intent.putExtra("com.NorroTia.PianoSound.extra.FROM_URI", fileKey);
                    // destination for the audio file
                    intent.putExtra("com.NorroTia.PianoSound.extra.TO_PATH", currentCache.getFilePath(fileKey));
                    intent.putExtra("com.NorroTia.PianoSound.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra("com.NorroTia.PianoSound.extra.AUTOPLAY", autoPlay);
                    intent.putExtra("com.NorroTia.PianoSound.extra.AUDIO_CACHE_FILENAME", currentFileName);
                    intent.putExtra("com.NorroTia.PianoSound.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoPlayIntent != null) {
                        intent.putExtra("com.NorroTia.PianoSound.extra.AUTOPLAY_INTENT", autoPlayIntent);
                    }
                    // The downloader is always told not to overwrite. The overwrite argument only
                    // decides whether an already cached file is kept and reported as
                    // ALREADY_IN_CACHE.
                    intent.putExtra("com.NorroTia.PianoSound.extra.OVERWRITE", false);
                    // list of unacceptable mime types
                    ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                    unacceptableMimeTypes.add("text/html");
                    intent.putStringArrayListExtra("com.NorroTia.PianoSound.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                    // start the download service
                    startService(intent);
                    // remember it is in progress
                    addPendingDownload(fileKey);
                    result = true;
                }
            }
        }
        // A file already on disk, or no network, starts no download whose result would lower
        // the count again.
        if (! isPending(fileKey)) {
            activeDownloads--;
            if (activeDownloads <= 0) {
                activeDownloads = 0;
                saveIfChanged();
                // done with foreground
                stopForeground(true);
            }
        }
        return result;
    }

    /**
     * Schedule loading the cache stored in itemFileName, to be merged into the
     * current cache with the file deleted afterwards.
     * @param itemFileName name of the cache file to merge
     */
    public void mergeAndDelete(final String itemFileName) {
        // itemFileName must not be null. Names marked as not found and the current file name are
        // skipped. The result arrives as a loader broadcast with MERGE_AND_DELETE set.
        if (itemFileName.length() > 0) {
            // if not previously not found
            if (! isNotFound(this, itemFileName)) {
                // if different from our own
                if (!itemFileName.equals(currentFileName)) {
                    // schedule to merge or load item cache
                    Intent intent = new Intent(this, AudioCacheLoader.class);
                    intent.putExtra("com.NorroTia.PianoSound.extra.FILENAME", itemFileName);
                    intent.putExtra("com.NorroTia.PianoSound.extra.MERGE_AND_DELETE", true);
                    startService(intent);
                }
            }
        }
    }

    /**
     * Delete the cached version of the from URI.
     * @param fromUri source for the download
     * @returns true if the item was found in the cache
     */
    public boolean deleteCached(String fromUri) {
        // Returns false without a network, even if the item is cached.
        boolean result = false;
        // if we have a cache map and non-empty from URI
        if ((currentCache != null) && (fromUri != null) && (fromUri.length() > 0)) {
            // if there is a network connected
            if (NetworkUtil.isNetworkAvailable()) {
                if (currentCache.isCached(fromUri)) {
                    String cachePath = currentCache.getFilePath(fromUri);
                    // file path is non-empty
                    if ((cachePath != null) && (cachePath.length() > 0)) {
                        File cacheFile = new File(cachePath);
                        // file exists
                        if (cacheFile.exists()) {
                            // delete the cache file
                            final String key = fromUri;
                            final String path = cachePath;
                            final AudioCacheMap cache = currentCache;
                            // Runs when the deletion finishes and updates the cache the item was
                            // deleted from, even if another cache is current by then.
                            FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.FileDeleteListener() {
                                @Override
                                public void onResult(boolean success) {
                                    if (success) {
                                        // leave unmarked, set to ready
                                        cache.setItemFlag(key, false);
                                        cache.setItemStatus(key, CacheState.READY);
                                        broadcastDeleted(key, path);
                                    } else {
                                        broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            });
                            deleteTask.execute(cachePath);
                        } else {
                            // leave unmarked, set to ready
                            currentCache.setItemFlag(fromUri, false);
                            currentCache.setItemStatus(fromUri, CacheState.READY);
                        }
                    }
                    // True once the item is cached, even when its path is empty or the file
                    // deletion is still running. A file already missing on disk is reset to
                    // not-local and READY without a DELETED broadcast.
                    result = true;
                }
            }
        }
        return result;
    }


    /**
     * Cancel a download, using the FileDownloader's cancel intent
     * @param fileKey source of the download to cancel
     */
    public void cancelDownload(String fileKey) {
        // if we have a cache and non-empty from path
        if ((currentCache != null) && (fileKey != null) && (fileKey.length() > 0)) {

            CacheState status = currentCache.getItemStatus(fileKey);
            // Only QUEUED and DOWNLOADING items are cancelled. The outcome comes back as the
            // downloader's CANCELLED broadcast.
            if ((status == CacheState.QUEUED) || (status == CacheState.DOWNLOADING)) {
                Intent intent = new Intent("com.NorroTia.PianoSound.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.NorroTia.PianoSound.extra.FROM_URI", fileKey);
                intent.putExtra("com.NorroTia.PianoSound.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.NorroTia.PianoSound.extra.AUDIO_CACHE_FILENAME", currentFileName);
                // send the cancel request to the service
                startService(intent);
            }
        }
    }

    /**
     * Returns the file directory where cached files are stored.
     * @return directory where cached files are stored
     */
    public String getCacheDirectory() {
        if (currentCache != null) {
            return currentCache.getDirectory();
        } else {
            // Empty string when there is no current cache, e.g. after onDestroy.
            return "";
        }
    }

}
