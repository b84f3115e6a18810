/*
 * Declares only a nested listener that is told an item's name and its new CacheItem state.
 */
package com.NorroTia.PianoSound;

/**
 * What a cache holder (AudioCacheService) offers; its listener hears of item status changes.
 */
public interface CacheCallback {
    interface CacheStatusListener {
        void onStatusChanged(String item, CacheItem.CacheState state);
    }
}
