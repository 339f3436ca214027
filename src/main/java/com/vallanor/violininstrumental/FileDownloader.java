package com.vallanor.violininstrumental;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH through a temporary file, one request after the other, and tells
 * AudioCacheService how it goes (DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED, ERROR), each
 * broadcast echoing the request's extras. A CANCEL stops that uri's download, running or queued.
 */
public class FileDownloader extends IntentService {
    private static final String ACTION_CANCEL = "com.vallanor.violininstrumental.FileDownloader.action.CANCEL";
    private static final String ACTION_DOWNLOADING =
            "com.vallanor.violininstrumental.FileDownloader.broadcast.DOWNLOADING";
    private static final String ACTION_PROGRESS =
            "com.vallanor.violininstrumental.FileDownloader.broadcast.PROGRESS";
    private static final String ACTION_DOWNLOADED =
            "com.vallanor.violininstrumental.FileDownloader.broadcast.DOWNLOADED";
    private static final String ACTION_CANCELLED =
            "com.vallanor.violininstrumental.FileDownloader.broadcast.CANCELLED";
    private static final String ACTION_ERROR =
            "com.vallanor.violininstrumental.FileDownloader.broadcast.ERROR";
    private static final String EXTRA_FROM_URI = "com.vallanor.violininstrumental.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.vallanor.violininstrumental.extra.TO_PATH";
    private static final String EXTRA_TIMESTAMP = "com.vallanor.violininstrumental.extra.TIMESTAMP";
    private static final String EXTRA_ACCEPT_HEADER = "com.vallanor.violininstrumental.extra.ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES =
            "com.vallanor.violininstrumental.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_PROGRESS_BYTES = "com.vallanor.violininstrumental.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.vallanor.violininstrumental.extra.TOTAL_BYTES";
    private static final String EXTRA_ERROR_MESSAGE = "com.vallanor.violininstrumental.extra.ERROR_MESSAGE";
    private static final String TEMP_SUFFIX = ".tmp";
    private static final int TIMEOUT_MILLIS = 30000;
    /** Progress goes out at most this often, and once more at the end. */
    private static final long PROGRESS_INTERVAL_MILLIS = 250;

    /**
     * The time of the last CANCEL for each uri, written on the main thread and read by the worker:
     * it cancels that uri's downloads requested no later. A download that takes it removes it.
     */
    private final Map<String, Long> cancels = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel is marked here on the main thread, so that it takes effect during the running
        // download instead of waiting in the queue behind it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            final String uri = intent.getStringExtra(EXTRA_FROM_URI);
            if (uri != null) {
                this.cancels.put(uri, intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()));
            }
        }
        // The cancel still goes to the queue: see onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String fromUri = intent != null ? intent.getStringExtra(EXTRA_FROM_URI) : null;
        if (fromUri == null || fromUri.length() == 0) {
            return;
        }
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // The downloads queued before it have run. A cancel none of them took was for a
            // download that had not started here, which ends cancelled all the same.
            if (this.cancels.remove(fromUri) != null) {
                broadcast(reply(ACTION_CANCELLED, intent));
            }
            return;
        }
        download(intent, fromUri);
    }

    private void download(Intent request, String fromUri) {
        final long timestamp = request.getLongExtra(EXTRA_TIMESTAMP, 0);
        final String toPath = request.getStringExtra(EXTRA_TO_PATH);
        if (isCancelled(fromUri, timestamp)) {
            broadcast(reply(ACTION_CANCELLED, request));
            return;
        }
        broadcast(reply(ACTION_DOWNLOADING, request));
        final File temp = new File(toPath + TEMP_SUFFIX);
        String error = null;
        boolean done = false;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            final String accept = request.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            final int code = connection.getResponseCode();
            final String type = connection.getContentType();
            if (code / 100 != 2) {
                error = getString(R.string.download_error_http, code);
            } else if (isUnacceptable(type, request.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES))) {
                error = getString(R.string.download_error_type, type);
            } else {
                done = copy(connection, temp, request, fromUri, timestamp);
                if (done) {
                    // The finished download takes its name, replacing any file of that name.
                    final File file = new File(toPath);
                    file.delete();
                    if (!temp.renameTo(file)) {
                        error = getString(R.string.download_error, toPath);
                    }
                }
            }
        } catch (IOException e) {
            error = getString(R.string.download_error, e.getMessage() != null ? e.getMessage() : e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        if (error != null) {
            temp.delete();
            broadcast(reply(ACTION_ERROR, request).putExtra(EXTRA_ERROR_MESSAGE, error));
        } else if (!done) {
            temp.delete();
            broadcast(reply(ACTION_CANCELLED, request));
        } else {
            broadcast(reply(ACTION_DOWNLOADED, request));
        }
    }

    /** Copies the body to the file; false when a cancel came first. */
    private boolean copy(HttpURLConnection connection, File to, Intent request, String fromUri, long timestamp)
            throws IOException {
        final long total = connection.getContentLength();
        long progress = 0;
        long lastProgressTime = 0;
        final InputStream in = connection.getInputStream();
        final OutputStream out = new FileOutputStream(to);
        try {
            final byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) >= 0; ) {
                if (isCancelled(fromUri, timestamp)) {
                    return false;
                }
                out.write(buffer, 0, n);
                progress += n;
                final long now = System.currentTimeMillis();
                if (now - lastProgressTime >= PROGRESS_INTERVAL_MILLIS) {
                    lastProgressTime = now;
                    broadcastProgress(request, progress, total);
                }
            }
        } finally {
            out.close();
            in.close();
        }
        broadcastProgress(request, progress, total);
        return !isCancelled(fromUri, timestamp);
    }

    /** True, taking the mark, when a CANCEL for the uri came at or after the request. */
    private boolean isCancelled(String fromUri, long timestamp) {
        final Long cancelTime = this.cancels.get(fromUri);
        if (cancelTime != null && cancelTime >= timestamp) {
            this.cancels.remove(fromUri);
            return true;
        }
        return false;
    }

    /** Compares the content type's mime part, without its parameters, ignoring case. */
    private static boolean isUnacceptable(String contentType, List<String> unacceptable) {
        if (contentType == null || unacceptable == null) {
            return false;
        }
        final String mime = contentType.split(";")[0].trim();
        for (String type : unacceptable) {
            if (mime.equalsIgnoreCase(type)) {
                return true;
            }
        }
        return false;
    }

    private void broadcastProgress(Intent request, long progress, long total) {
        broadcast(reply(ACTION_PROGRESS, request)
                .putExtra(EXTRA_PROGRESS_BYTES, progress)
                .putExtra(EXTRA_TOTAL_BYTES, total));
    }

    /** A broadcast with the request's extras, so that FROM_URI, TO_PATH, AUTOPLAY and the rest go back. */
    static Intent reply(String action, Intent request) {
        final Intent reply = new Intent(action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtras(request);
        return reply;
    }

    private void broadcast(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
