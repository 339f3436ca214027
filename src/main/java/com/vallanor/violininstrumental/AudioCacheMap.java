package com.vallanor.violininstrumental;

/**
 * SKELETON: signatures agreed for the first build; bodies to be written.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDeleteResult(String key, String path, boolean deleted);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public AudioCacheCallback.StatusListener statusListener;
    public DeleteListener deleteListener;

    public AudioCacheMap(int maxSize, DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    public boolean contains(String key) { throw new UnsupportedOperationException("TODO"); }

    public boolean isCached(String key) { throw new UnsupportedOperationException("TODO"); }

    public CacheItem getItem(String key) { throw new UnsupportedOperationException("TODO"); }

    public CacheItem.CacheState getStatus(String key) { throw new UnsupportedOperationException("TODO"); }

    public String getDirectory() { throw new UnsupportedOperationException("TODO"); }

    public String getFilePath(String key) { throw new UnsupportedOperationException("TODO"); }

    public String getTempPath(String key) { throw new UnsupportedOperationException("TODO"); }

    public String newFileName(String key) { throw new UnsupportedOperationException("TODO"); }

    public void setFileName(String key, String filename) { throw new UnsupportedOperationException("TODO"); }

    public void setDownloaded(String key, boolean downloaded) { throw new UnsupportedOperationException("TODO"); }

    public void setPriority(String key, int priority) { throw new UnsupportedOperationException("TODO"); }

    public void setStatus(String key, CacheItem.CacheState status) { throw new UnsupportedOperationException("TODO"); }

    public void setStatusWithPriority(String key, int priority, CacheItem.CacheState status) { throw new UnsupportedOperationException("TODO"); }

    public void mergeFrom(AudioCacheMap other) { throw new UnsupportedOperationException("TODO"); }
}
