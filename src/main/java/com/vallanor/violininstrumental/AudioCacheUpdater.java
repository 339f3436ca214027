package com.vallanor.violininstrumental;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the service's current one: the entry
 * KEY of the map AUDIO_CACHE_FILENAME (registered, else read from its file) gets the file at PATH
 * and its downloaded flag, and the map is saved. Runs in the foreground and answers SAVED or
 * ERROR with the request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT).
 */
public class AudioCacheUpdater extends IntentService {
    private static final String ACTION_SET_DOWNLOADED =
            "com.vallanor.violininstrumental.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String ACTION_SAVED =
            "com.vallanor.violininstrumental.AudioCacheUpdater.broadcast.SAVED";
    private static final String ACTION_ERROR =
            "com.vallanor.violininstrumental.AudioCacheUpdater.broadcast.ERROR";
    private static final String EXTRA_AUDIO_CACHE_FILENAME =
            "com.vallanor.violininstrumental.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = "com.vallanor.violininstrumental.extra.KEY";
    private static final String EXTRA_PATH = "com.vallanor.violininstrumental.extra.PATH";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        AudioCacheSaver.startSavingForeground(this, R.id.audio_cache_update_notification);
        final String cacheFile = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        final String key = intent.getStringExtra(EXTRA_KEY);
        final String path = intent.getStringExtra(EXTRA_PATH);
        String action = ACTION_ERROR;
        try {
            final File file = getFileStreamPath(cacheFile);
            AudioCacheMap map = AudioCacheService.getMap(cacheFile);
            if (map == null) {
                final int size = AudioCacheService.getDefaultCacheSize();
                map = file.exists() ? AudioCacheMap.read(file, size) : new AudioCacheMap(size, null);
            }
            map.setFileName(key, new File(path).getName());
            map.setDownloaded(key, true);
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            map.write(file);
            action = ACTION_SAVED;
        } catch (IOException | JSONException | IllegalArgumentException e) {
            action = ACTION_ERROR;
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(FileDownloader.reply(action, intent));
        stopForeground(true);
    }
}
