package com.vallanor.violininstrumental;

/**
 * What the download cache tells those who watch it.
 */
public interface AudioCacheCallback {
    /** Told each time an entry of the cache changes its state. */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheState state);
    }
}
