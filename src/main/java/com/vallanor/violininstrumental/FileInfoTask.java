package com.vallanor.violininstrumental;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;
import java.util.Locale;

/**
 * Reads the tags of a track that is a file path or an http(s) address.
 */
class FileInfoTask extends TrackInfoTask<String, String[]> {
    private final TrackInfoListener listener;

    FileInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    /** A track that cannot be read gives no tags, so the activity shows the playlist's title. */
    @Override
    protected String[] doInBackground(String... uris) {
        String uri = uris[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // A network address is read with headers (none), a path as a local file.
            String lower = uri.toLowerCase(Locale.US);
            if (lower.startsWith("http://") || lower.startsWith("https://")) {
                retriever.setDataSource(uri, new HashMap<String, String>());
            } else {
                retriever.setDataSource(uri);
            }
            return readTags(retriever);
        } catch (RuntimeException e) {
            return new String[4];
        } finally {
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(String[] tags) {
        this.listener.onInfoLoaded(tags[0], tags[1], tags[2], tags[3]);
    }
}
