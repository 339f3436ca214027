/*
 * Runs on IntentService's worker thread, one intent at a time. onHandleIntent reads the track, its
 * asset folder and the sound type from extras, then calls setSound. setSound copies the audio into
 * the public folder for that type, registers it in the media store and makes it the default sound.
 * The result goes out as one of two local broadcasts, and an IOException counts as failure.
 */
package com.vallanor.violininstrumental;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track to public storage and makes it the default ringtone, notification or alarm sound.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Prefixing with the class name keeps these extra and action names from clashing with other
     * intents.
     */
    private static final String PREFIX = "com.vallanor.violininstrumental.SetRingtoneService.";
    static final String AUDIO_ITEM_EXTRA = PREFIX + "AUDIO_ITEM";
    static final String AUDIO_FOLDER_EXTRA = PREFIX + "AUDIO_FOLDER";
    static final String RINGTONE_TYPE_EXTRA = PREFIX + "RINGTONE_TYPE";
    static final String RINGTONE_SET_BROADCAST = PREFIX + "RINGTONE_SET";
    static final String ERROR_BROADCAST = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    /** RINGTONE_TYPE is RingtoneManager's TYPE_RINGTONE (1), TYPE_NOTIFICATION (2) or TYPE_ALARM (4). */
    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(AUDIO_ITEM_EXTRA);
        String folder = intent.getStringExtra(AUDIO_FOLDER_EXTRA);
        // A missing type extra means ringtone.
        int type = intent.getIntExtra(RINGTONE_TYPE_EXTRA, RingtoneManager.TYPE_RINGTONE);
        boolean set;
        try {
            set = setSound(item, folder, type);
        } catch (IOException e) {
            set = false;
        }
        Intent broadcast = new Intent(set ? RINGTONE_SET_BROADCAST : ERROR_BROADCAST);
        // LocalBroadcastManager only matches a filter that lists every category of the intent, so
        // receivers must declare CATEGORY_DEFAULT.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * Copies the audio to the type's public folder, registers it in the media store and makes it the
     * default sound of that type. From Android Q the media store makes the file and gives the stream.
     */
    private boolean setSound(AudioItem item, String folder, int type) throws IOException {
        String directory;
        // Types other than notification (2) or alarm (4) go to the ringtones folder; for example,
        // 1 gives DIRECTORY_RINGTONES.
        if (type == RingtoneManager.TYPE_NOTIFICATION) {
            directory = Environment.DIRECTORY_NOTIFICATIONS;
        } else if (type == RingtoneManager.TYPE_ALARM) {
            directory = Environment.DIRECTORY_ALARMS;
        } else {
            directory = Environment.DIRECTORY_RINGTONES;
        }
        // The file keeps the last segment of the track's uri, so "music/a.mp3" becomes "a.mp3".
        String name = Uri.parse(item.uri).getLastPathSegment();
        InputStream in;
        // An asset's path is relative to the folder extra; when the folder is null or empty, the
        // uri itself is the asset path.
        if (item.isAsset()) {
            in = getAssets().open(folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri);
        } else if (item.isRemote()) {
            in = new URL(item.uri).openConnection().getInputStream();
        } else {
            in = new FileInputStream(item.uri);
        }
        Uri uri;
        try {
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // For types 1, 2 and 4, exactly one of these three flags is true, matching the type.
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.Media.IS_MUSIC, false);
            // From Q, the media store makes the file from DISPLAY_NAME and RELATIVE_PATH. If
            // insert gives null, nothing is copied and the method returns false.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (uri != null) {
                    copy(in, getContentResolver().openOutputStream(uri));
                }
            } else {
                // Before Q, the file is written straight to public storage, and its absolute path
                // goes in the DATA column of the inserted row.
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                dir.mkdirs();
                File file = new File(dir, name);
                copy(in, new FileOutputStream(file));
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
            }
        } finally {
            // The input is closed here on every path, while copy closes the output.
            in.close();
        }
        if (uri == null) {
            return false;
        }
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        // Success means the system now reports this same uri as the default for that type.
        return uri.equals(RingtoneManager.getActualDefaultRingtoneUri(this, type));
    }

    /** Copies in to out and closes out. */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            // read returns -1 at end of stream; each pass writes only the count actually read.
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            // The output is closed even when a read or write throws.
            out.close();
        }
    }
}
