package com.vallanor.violininstrumental;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Writes the cache map AudioCacheService registered under a file name to that file in the app's
 * private files, in the foreground, and answers SAVED or ERROR with the request's FILENAME.
 */
public class AudioCacheSaver extends IntentService {
    private static final String EXTRA_FILENAME = "com.vallanor.violininstrumental.extra.FILENAME";
    private static final String ACTION_SAVED =
            "com.vallanor.violininstrumental.AudioCacheSaver.broadcast.SAVED";
    private static final String ACTION_ERROR =
            "com.vallanor.violininstrumental.AudioCacheSaver.broadcast.ERROR";
    /** AudioCacheService's channel. */
    private static final String NOTIFICATION_CHANNEL_ID = "audio_cache";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        startSavingForeground(this, R.id.audio_cache_save_notification);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        final AudioCacheMap map = AudioCacheService.getMap(filename);
        String action = ACTION_ERROR;
        if (map != null) {
            try {
                map.write(getFileStreamPath(filename));
                action = ACTION_SAVED;
            } catch (IOException | JSONException e) {
                action = ACTION_ERROR;
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(FileDownloader.reply(action, intent));
        stopForeground(true);
    }

    /** A service started with startForegroundService must enter the foreground: it shows it saves. */
    static void startSavingForeground(Service service, int notificationId) {
        service.startForeground(notificationId,
                new NotificationCompat.Builder(service, NOTIFICATION_CHANNEL_ID)
                        .setContentTitle(service.getString(R.string.audio_cache_saving))
                        .setSmallIcon(android.R.drawable.stat_notify_sync)
                        .build());
    }
}
