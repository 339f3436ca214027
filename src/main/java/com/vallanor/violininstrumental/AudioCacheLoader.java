package com.vallanor.violininstrumental;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * Reads a cache map from its file in the app's private files and registers it with
 * AudioCacheService under that file's name, then tells the service: LOADED, FILE_NOT_FOUND or
 * ERROR, echoing the request's extras (FILENAME, MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService {
    private static final String EXTRA_FILENAME = "com.vallanor.violininstrumental.extra.FILENAME";
    private static final String ACTION_LOADED =
            "com.vallanor.violininstrumental.AudioCacheLoader.broadcast.LOADED";
    private static final String ACTION_FILE_NOT_FOUND =
            "com.vallanor.violininstrumental.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    private static final String ACTION_ERROR =
            "com.vallanor.violininstrumental.AudioCacheLoader.broadcast.ERROR";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        final File file = filename != null && filename.length() > 0 ? getFileStreamPath(filename) : null;
        String action = ACTION_FILE_NOT_FOUND;
        if (file != null && file.exists()) {
            try {
                // Registered before LOADED goes out: the service's receiver takes it from there.
                AudioCacheService.putMap(filename,
                        AudioCacheMap.read(file, AudioCacheService.getDefaultCacheSize()));
                action = ACTION_LOADED;
            } catch (IOException | JSONException | IllegalArgumentException e) {
                // unreadable, or a status this app does not know
                action = ACTION_ERROR;
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(FileDownloader.reply(action, intent));
    }
}
