package com.vallanor.violininstrumental;

import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The download cache: an entry per track uri (the key), oldest first, with the file it was saved
 * to in the cache directory on external storage. Its methods are synchronized, because the
 * activity's CacheSyncTask and the saver read and change it off the main thread.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDeleteResult(String key, String path, boolean deleted);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /** The app's own folder on external storage, where downloads go. */
    private static final String DIRECTORY = "Android/data/com.vallanor.violininstrumental/files/audio_cache";
    private static final String TEMP_SUFFIX = ".tmp";

    public volatile AudioCacheCallback.StatusListener statusListener;
    public volatile DeleteListener deleteListener;

    private final int maxSize;
    /** Entries in the order they were added: the first is the oldest. */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(int maxSize, DeleteListener deleteListener) {
        this.maxSize = maxSize;
        this.deleteListener = deleteListener;
    }

    /** True when the key has an entry, downloaded or not. */
    public synchronized boolean contains(String key) {
        return this.items.containsKey(key);
    }

    /** True when the key's file is downloaded. */
    public synchronized boolean isCached(String key) {
        CacheItem item = this.items.get(key);
        return item != null && item.flag;
    }

    /** A copy of the key's entry, or an empty one when there is none. */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = this.items.get(key);
        return item != null ? item.copy() : CacheItem.empty();
    }

    public synchronized CacheItem.CacheState getStatus(String key) {
        CacheItem item = this.items.get(key);
        return item != null ? item.status : CacheItem.CacheState.NONE;
    }

    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), DIRECTORY).getPath();
    }

    /** The directory joined with the entry's file name; empty when it has none. */
    public synchronized String getFilePath(String key) {
        CacheItem item = this.items.get(key);
        if (item == null || item.filename == null || item.filename.length() == 0) {
            return "";
        }
        return new File(getDirectory(), item.filename).getPath();
    }

    /** Where the download of the key's file is written before it takes its name. */
    public synchronized String getTempPath(String key) {
        String path = getFilePath(key);
        return path.length() > 0 ? path + TEMP_SUFFIX : "";
    }

    /** A name no other download has, keeping the extension of the uri's file. */
    public String newFileName(String key) {
        String name = key != null ? Uri.parse(key).getLastPathSegment() : null;
        int dot = name != null ? name.lastIndexOf('.') : -1;
        return UUID.randomUUID().toString() + (dot > 0 ? name.substring(dot) : "");
    }

    public synchronized void setFileName(String key, String filename) {
        CacheItem item = entry(key);
        if (item != null) {
            item.filename = filename;
        }
    }

    public synchronized void setDownloaded(String key, boolean downloaded) {
        CacheItem item = entry(key);
        if (item != null) {
            item.flag = downloaded;
        }
    }

    public synchronized void setPriority(String key, int priority) {
        CacheItem item = entry(key);
        if (item != null) {
            item.priority = priority;
        }
    }

    public synchronized void setStatus(String key, CacheItem.CacheState status) {
        CacheItem item = entry(key);
        if (item != null) {
            changeStatus(key, item, status);
        }
    }

    public synchronized void setStatusWithPriority(String key, int priority, CacheItem.CacheState status) {
        CacheItem item = entry(key);
        if (item != null) {
            item.priority = priority;
            changeStatus(key, item, status);
        }
    }

    /** Folds the other map's entries in; where both hold a key, the other's entry wins. */
    public void mergeFrom(AudioCacheMap other) {
        if (other == null || other == this) {
            return;
        }
        Map<String, CacheItem> entries = other.copyItems();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries.entrySet()) {
                this.items.put(entry.getKey(), entry.getValue());
            }
            trim(null);
        }
    }

    private synchronized Map<String, CacheItem> copyItems() {
        Map<String, CacheItem> copy = new LinkedHashMap<>();
        for (Map.Entry<String, CacheItem> entry : this.items.entrySet()) {
            copy.put(entry.getKey(), entry.getValue().copy());
        }
        return copy;
    }

    /** The key's entry, added as the newest when missing; null for no key. */
    private CacheItem entry(String key) {
        if (key == null || key.length() == 0) {
            return null;
        }
        CacheItem item = this.items.get(key);
        if (item == null) {
            item = new CacheItem();
            this.items.put(key, item);
            trim(key);
        }
        return item;
    }

    /** Tells the status listener of a status that changed. */
    private void changeStatus(String key, CacheItem item, CacheItem.CacheState status) {
        if (item.status == status) {
            return;
        }
        item.status = status;
        AudioCacheCallback.StatusListener listener = this.statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    /** Over maxSize, drops the oldest entries but keep, deleting their files and reporting it. */
    private void trim(String keep) {
        Iterator<Map.Entry<String, CacheItem>> iterator = this.items.entrySet().iterator();
        while (this.items.size() > this.maxSize && iterator.hasNext()) {
            Map.Entry<String, CacheItem> oldest = iterator.next();
            if (oldest.getKey().equals(keep)) {
                continue;
            }
            iterator.remove();
            String filename = oldest.getValue().filename;
            if (filename == null || filename.length() == 0) {
                continue;
            }
            File file = new File(getDirectory(), filename);
            if (file.exists()) {
                boolean deleted = file.delete();
                DeleteListener listener = this.deleteListener;
                if (listener != null) {
                    listener.onDeleteResult(oldest.getKey(), file.getPath(), deleted);
                }
            }
        }
    }

    /** Writes the entries to the file as JSON: {"items": [{key, filename, status, flag, priority}]}. */
    final void write(File file) throws IOException, JSONException {
        JSONArray array = new JSONArray();
        for (Map.Entry<String, CacheItem> entry : copyItems().entrySet()) {
            CacheItem item = entry.getValue();
            array.put(new JSONObject()
                    .put("key", entry.getKey())
                    .put("filename", item.filename != null ? item.filename : "")
                    .put("status", item.status.name())
                    .put("flag", item.flag)
                    .put("priority", item.priority));
        }
        OutputStream out = new FileOutputStream(file);
        try {
            out.write(new JSONObject().put("items", array).toString().getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }

    /** Reads a map that write saved. */
    static AudioCacheMap read(File file, int maxSize) throws IOException, JSONException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        InputStream in = new FileInputStream(file);
        try {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
        } finally {
            in.close();
        }
        JSONArray array = new JSONObject(bytes.toString("UTF-8")).getJSONArray("items");
        AudioCacheMap map = new AudioCacheMap(maxSize, null);
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            CacheItem item = new CacheItem();
            String filename = object.optString("filename");
            item.filename = filename.length() > 0 ? filename : null;
            item.status = CacheItem.CacheState.valueOf(object.getString("status"));
            item.flag = object.optBoolean("flag");
            item.priority = object.optInt("priority");
            map.items.put(object.getString("key"), item);
        }
        return map;
    }
}
