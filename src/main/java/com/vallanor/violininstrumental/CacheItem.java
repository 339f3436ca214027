package com.vallanor.violininstrumental;

/**
 * SKELETON: signatures agreed for the first build; bodies to be written.
 */
public class CacheItem {
    public enum CacheState { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

    public String filename;
    public CacheState status = CacheState.NONE;
    public boolean flag;
    public int priority;

    public static CacheItem empty() { throw new UnsupportedOperationException("TODO"); }
}
