package com.NorroTia.PianoSound;

// SKELETON: to be written (issue 8)
public class CacheItem {
    public enum CacheState { NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, PAUSED, STOPPED }
    private static final CacheItem EMPTY = new CacheItem();
    boolean flagged;
    CacheState status = CacheState.NONE;
    String fileName = "";
    static CacheItem empty() { return EMPTY; }
}
