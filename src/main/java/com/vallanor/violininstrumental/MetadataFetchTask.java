package com.vallanor.violininstrumental;

import android.net.Uri;
import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a Shoutcast stream's /7.html and reads its listener counts, bitrate and song title.
 */
public class MetadataFetchTask extends TrackInfoTask<String, PlaylistResult> {
    /** Shoutcast v1 servers serve /7.html only to a browser; any other agent gets the stream. */
    private static final String USER_AGENT = "Mozilla/5.0 (Linux; Android) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0 Mobile Safari/537.36";

    public interface Listener {
        void onMetadataLoaded(PlaylistResult result);

        void onMetadataFailed();
    }

    public interface PlaylistCallback {
        void onResult(PlaylistResult result);

        void onError(String html, int statusCode);
    }

    private final Listener listener;

    public MetadataFetchTask(Listener listener) {
        this.listener = listener;
    }

    /** The stream's result, or null when the page cannot be fetched or read. */
    @Override
    protected PlaylistResult doInBackground(String... uris) {
        HttpURLConnection connection = null;
        try {
            // The page lives at the root of the stream's server: scheme://host:port/7.html.
            Uri uri = Uri.parse(uris[0]);
            URL url = new URL(uri.getScheme(), uri.getHost(), uri.getPort(), "/7.html");
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestProperty("User-Agent", USER_AGENT);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            ByteArrayOutputStream html = new ByteArrayOutputStream();
            InputStream in = connection.getInputStream();
            try {
                byte[] buffer = new byte[4096];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    html.write(buffer, 0, count);
                }
            } finally {
                in.close();
            }
            return parse(html.toString("UTF-8"));
        } catch (IOException e) {
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Reads the page's text, for example "12,1,40,100,9,128,Artist - Song, Part 1": current
     * listeners, status, peak, max, unique, bitrate, then the song title, which may hold commas.
     * Null for fewer fields or a count that is not a number.
     */
    static PlaylistResult parse(String html) {
        String[] fields = Html.fromHtml(html).toString().trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        try {
            PlaylistResult result = new PlaylistResult(fields[6].trim());
            result.currentListeners = Integer.parseInt(fields[0].trim());
            result.status = Integer.parseInt(fields[1].trim());
            result.peakListeners = Integer.parseInt(fields[2].trim());
            result.maxListeners = Integer.parseInt(fields[3].trim());
            result.uniqueListeners = Integer.parseInt(fields[4].trim());
            result.bitrate = Integer.parseInt(fields[5].trim());
            return result;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Runs on the main thread, and only when the task was not cancelled. */
    @Override
    protected void onPostExecute(PlaylistResult result) {
        if (result != null) {
            this.listener.onMetadataLoaded(result);
        } else {
            this.listener.onMetadataFailed();
        }
    }
}
