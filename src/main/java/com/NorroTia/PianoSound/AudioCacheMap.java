/*
 * Thread-shared record store for the audio cache. Every setter takes the map's lock, finds or
 * creates the record through record(), changes it, and releases the lock. Only setItemStatus then
 * notifies the status listener, and it does so outside the lock. Readers return copies or plain
 * values so nothing leaves the lock by reference. save and load turn the map into a JSON file and
 * back, and merge combines a loaded map with the one in use.
 */
package com.NorroTia.PianoSound;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The cache's records, keyed by source URI: size, status, local flag and the name of the item's
 * file in the cache folder. Status changes are told to cacheStatusListener. The map is read and
 * changed on the main thread and on the saver's, loader's and updater's worker threads, so every
 * access holds its lock; listeners are called outside it.
 */
public class AudioCacheMap {
    public interface CacheMapListener {
        void onFileDeleteResult(String item, String filePath, boolean success);
    }

    /**
     * Shared map with no records and no listener. Capacity 0 only sizes the HashMap's first table.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /** The folder, in the app's private files, that holds the downloaded files. */
    private static final String DIRECTORY_NAME = "audio_cache";

    volatile CacheCallback.CacheStatusListener cacheStatusListener;
    // Handed over by the holder with the map; this map deletes no files itself.
    volatile CacheMapListener cacheMapListener;
    /**
     * Keyed by source URI and touched only while holding this map's monitor. The one exception is
     * load, which fills a map that no other thread can reach yet.
     */
    private final Map<String, CacheItem> items;

    AudioCacheMap(int capacity, CacheMapListener listener) {
        this.items = new HashMap<>(capacity);
        this.cacheMapListener = listener;
    }

    /**
     * The record for the item, created when missing; null for a null or empty key.
     */
    private CacheItem record(String item) {
        if (item == null || item.length() == 0) {
            return null;
        }
        CacheItem record = items.get(item);
        if (record == null) {
            record = new CacheItem();
            items.put(item, record);
        }
        return record;
    }

    void setItemSize(String item, int size) {
        synchronized (this) {
            CacheItem record = record(item);
            if (record != null) {
                record.size = size;
            }
        }
    }

    /**
     * Size and status are set under two separate holds of the lock, and only the status step can
     * notify the listener.
     */
    void setItemSizeAndStatus(String item, int size, CacheItem.CacheState status) {
        setItemSize(item, size);
        setItemStatus(item, status);
    }

    void setItemStatus(String item, CacheItem.CacheState status) {
        boolean changed = false;
        synchronized (this) {
            CacheItem record = record(item);
            // A null status, or the status already stored, changes nothing and sends no
            // notification. For example, setting DOWNLOADED twice notifies only once.
            if (record != null && status != null && record.status != status) {
                record.status = status;
                changed = true;
            }
        }
        // The volatile field is read once, so the null check and the call use the same listener.
        // The call runs after the lock is released, which lets a listener call back into this map.
        CacheCallback.CacheStatusListener listener = cacheStatusListener;
        if (changed && listener != null) {
            listener.onStatusChanged(item, status);
        }
    }

    void setItemFlag(String item, boolean isLocal) {
        synchronized (this) {
            CacheItem record = record(item);
            if (record != null) {
                record.flagged = isLocal;
            }
        }
    }

    /**
     * True for any key with a record, whatever its status or flag. Because setters create records,
     * a key that was only sized also counts as loaded.
     */
    synchronized boolean isItemLoaded(String item) {
        return item != null && items.containsKey(item);
    }

    /**
     * A copy of the item's record, or CacheItem.empty() when the map holds none.
     */
    synchronized CacheItem getItem(String item) {
        CacheItem record = item != null ? items.get(item) : null;
        // The copy lets callers read or change the record without the lock and without touching
        // the map.
        return record != null ? new CacheItem(record) : CacheItem.empty();
    }

    synchronized CacheItem.CacheState getItemStatus(String item) {
        CacheItem record = item != null ? items.get(item) : null;
        // A missing or null key also reports NONE, so callers cannot tell an absent record from
        // one stored as NONE.
        return record != null ? record.status : CacheItem.CacheState.NONE;
    }

    synchronized boolean isCached(String item) {
        CacheItem record = item != null ? items.get(item) : null;
        // Only the local flag decides here: a record with DOWNLOADED status but no flag counts as
        // not cached.
        return record != null && record.flagged;
    }

    /**
     * Full path of the item's file in the cache folder, or "" when it has none. An argument that
     * is no key of the map but a bare file name (a record's fileName, as the screens pass) gives
     * that file's path in the cache folder.
     */
    synchronized String getFilePath(String item) {
        CacheItem record = item != null ? items.get(item) : null;
        String name;
        if (record != null) {
            name = record.fileName;
        } else if (item != null && item.indexOf('/') < 0) {
            name = item;
        } else {
            name = "";
        }
        // A record whose file name is empty also gives "", rather than the folder's own path.
        return name.length() > 0 ? new File(getDirectory(), name).getPath() : "";
    }

    synchronized String getFileName(String item) {
        CacheItem record = item != null ? items.get(item) : null;
        return record != null ? record.fileName : "";
    }

    /**
     * Not synchronized, since it reads no map state; it returns "" before the application context
     * exists.
     */
    String getDirectory() {
        Context context = AndromoApplication.getAppContext();
        return context != null ? new File(context.getFilesDir(), DIRECTORY_NAME).getPath() : "";
    }

    /**
     * A path in the cache folder for the key: the hash of the whole key, then the last segment of
     * its path with unsafe characters replaced, e.g. "5f3a2c1_chords.mp3".
     */
    String getDownloadPath(String item) {
        String key = item != null ? item : "";
        String segment = key;
        int end = segment.length();
        // Cuts at whichever of '?' and '#' comes first, so neither a query nor a fragment reaches
        // the file name.
        for (char stop : new char[] {'?', '#'}) {
            int index = segment.indexOf(stop);
            if (index >= 0 && index < end) {
                end = index;
            }
        }
        segment = segment.substring(0, end);
        segment = segment.substring(segment.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        // Keeps the last 64 characters, so a long name keeps its extension.
        if (segment.length() > 64) {
            segment = segment.substring(segment.length() - 64);
        }
        // The hash covers the whole key, query included, so two keys that share a last segment
        // still get different names. A key with no segment left, such as one ending in '/', uses
        // "audio".
        String name = Integer.toHexString(key.hashCode()) + "_" + (segment.length() > 0 ? segment : "audio");
        return new File(getDirectory(), name).getPath();
    }

    /**
     * Records the item's file; the record keeps the file's name in the cache folder.
     */
    void setPath(String item, String path) {
        synchronized (this) {
            CacheItem record = record(item);
            if (record != null) {
                // Only the bare name is kept, so getFilePath always rebuilds the path inside the
                // current cache folder. A null or empty path clears the name.
                record.fileName = (path != null && path.length() > 0) ? new File(path).getName() : "";
            }
        }
    }

    /**
     * Takes in the other map's records: those this map lacks, and those on which something was
     * set there (a status other than NONE, or the local flag). Both callers pass the newer state
     * as other: the cache in use merged into one just loaded from a file.
     */
    void merge(AudioCacheMap other) {
        if (other == null || other == this) {
            return;
        }
        // The copies are taken under other's lock and applied under this map's lock. The two locks
        // are never held together, so two maps merging into each other cannot deadlock.
        Map<String, CacheItem> records = new HashMap<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                records.put(entry.getKey(), new CacheItem(entry.getValue()));
            }
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : records.entrySet()) {
                CacheItem theirs = entry.getValue();
                // A record of other's that is still NONE and unflagged does not displace this
                // map's record, even if its size or file name differs. A record that is DOWNLOADED
                // or flagged in other replaces this map's record whole.
                if (!items.containsKey(entry.getKey()) || theirs.status != CacheItem.CacheState.NONE || theirs.flagged) {
                    items.put(entry.getKey(), theirs);
                }
            }
        }
    }

    /**
     * Writes the records as JSON to the file, through a temporary file renamed into place.
     */
    void save(File file) throws IOException {
        byte[] data;
        try {
            // The file holds {"items": {key: {"size", "status" (the enum name), "local",
            // "file"}}}, which is the form load reads back.
            JSONObject records = new JSONObject();
            // The lock is held only while the JSON is built; encoding and disk writes happen after
            // it is released.
            synchronized (this) {
                for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                    CacheItem record = entry.getValue();
                    JSONObject json = new JSONObject();
                    json.put("size", record.size);
                    json.put("status", record.status.name());
                    json.put("local", record.flagged);
                    json.put("file", record.fileName);
                    records.put(entry.getKey(), json);
                }
            }
            data = new JSONObject().put("items", records).toString().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            throw new IOException(e);
        }
        // The temporary file goes in the target's own folder so the rename stays within one file
        // system. A partly written file therefore only ever exists under the temporary name.
        File temp = File.createTempFile(file.getName(), ".tmp", file.getParentFile());
        OutputStream out = new FileOutputStream(temp);
        try {
            out.write(data);
        } finally {
            out.close();
        }
        // If the rename fails, the temporary file is removed and the caller gets an IOException.
        if (!temp.renameTo(file)) {
            temp.delete();
            throw new IOException("Unable to write " + file);
        }
    }

    /**
     * Reads a map written by save.
     */
    static AudioCacheMap load(File file) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        InputStream in = new FileInputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int count;
            // Reads until the stream ends, so the whole file is held in memory before parsing.
            while ((count = in.read(buffer)) > 0) {
                bytes.write(buffer, 0, count);
            }
        } finally {
            in.close();
        }
        // The loaded map carries no CacheMapListener and no status listener; a holder has to set
        // them.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        try {
            JSONObject records = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8)).getJSONObject("items");
            for (Iterator<String> keys = records.keys(); keys.hasNext(); ) {
                String key = keys.next();
                JSONObject json = records.getJSONObject(key);
                CacheItem record = new CacheItem();
                record.size = json.optInt("size");
                // A missing status reads as NONE. An unknown name throws IllegalArgumentException,
                // which becomes an IOException below, so one bad record fails the whole load.
                record.status = CacheItem.CacheState.valueOf(json.optString("status", "NONE"));
                record.flagged = json.optBoolean("local");
                record.fileName = json.optString("file", "");
                map.items.put(key, record);
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("Bad cache file " + file, e);
        }
        return map;
    }
}
