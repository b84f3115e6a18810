package com.NorroTia.PianoSound;

// SKELETON: to be written (issue 8)
public interface CacheCallback {
    interface CacheStatusListener {
        void onStatusChanged(String item, CacheItem.CacheState state);
    }
}
