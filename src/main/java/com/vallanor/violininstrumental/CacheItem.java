package com.vallanor.violininstrumental;

/**
 * One entry of the download cache: the file a remote track was saved to, and its state.
 */
public class CacheItem {
    public enum CacheState { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

    /** The file's name inside the cache directory (no path), or null before a download. */
    public String filename;
    public CacheState status = CacheState.NONE;
    /** True while the file is downloaded. */
    public boolean flag;
    public int priority;

    /** What callers get for a key the cache does not hold. */
    public static CacheItem empty() {
        return new CacheItem();
    }

    /** A copy, so that a reader on another thread does not see later changes half made. */
    final CacheItem copy() {
        CacheItem item = new CacheItem();
        item.filename = this.filename;
        item.status = this.status;
        item.flag = this.flag;
        item.priority = this.priority;
        return item;
    }
}
