/*
 * A mutable record of one item's cache state, which starts as NONE with no file name and size 0,
 * plus a copy constructor and a single shared empty instance.
 */
package com.NorroTia.PianoSound;

/**
 * One record of an {@link AudioCacheMap}: what the cache knows about one source URI. The map hands
 * out copies, so a record read on another thread does not change under its reader.
 */
public class CacheItem {
    public enum CacheState { NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, PAUSED, STOPPED }

    /**
     * One instance serves every empty() call, and its fields can be written, so code holding it
     * must not change them.
     */
    private static final CacheItem EMPTY = new CacheItem();

    /** True when the item's file is stored locally, in the cache folder. */
    boolean flagged;
    CacheState status = CacheState.NONE;
    /** Name of the item's file in the cache folder; empty when it has none. */
    String fileName = "";
    int size;

    CacheItem() {
    }

    /**
     * Every field is a primitive, an enum or a String, so the copy shares no changeable state with
     * the original.
     */
    CacheItem(CacheItem other) {
        flagged = other.flagged;
        status = other.status;
        fileName = other.fileName;
        size = other.size;
    }

    /**
     * The shared record that stands for an item the cache does not hold.
     */
    static CacheItem empty() {
        return EMPTY;
    }
}
