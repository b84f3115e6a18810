package com.NorroTia.PianoSound;

// SKELETON: to be written (issue 8)
public class AudioCacheMap {
    public interface CacheMapListener {
        void onFileDeleteResult(String item, String filePath, boolean success);
    }
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);
    CacheCallback.CacheStatusListener cacheStatusListener;
    CacheMapListener cacheMapListener;
    AudioCacheMap(int capacity, CacheMapListener listener) { this.cacheMapListener = listener; }
    void setItemSize(String item, int size) { }
    void setItemSizeAndStatus(String item, int size, CacheItem.CacheState status) { }
    void setItemStatus(String item, CacheItem.CacheState status) { }
    void setItemFlag(String item, boolean isLocal) { }
    boolean isItemLoaded(String item) { return false; }
    CacheItem getItem(String item) { return CacheItem.empty(); }
    CacheItem.CacheState getItemStatus(String item) { return CacheItem.CacheState.NONE; }
    boolean isCached(String item) { return false; }
    String getFilePath(String item) { return ""; }
    String getFileName(String item) { return ""; }
    String getDirectory() { return ""; }
    String getDownloadPath(String item) { return ""; }
    void setPath(String item, String path) { }
    void merge(AudioCacheMap other) { }
}
