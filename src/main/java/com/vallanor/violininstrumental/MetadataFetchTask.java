package com.vallanor.violininstrumental;

/**
 * SKELETON: signatures agreed for the first build; bodies to be written.
 */
public class MetadataFetchTask extends TrackInfoTask<String, PlaylistResult> {

    public interface Listener {
        void onMetadataLoaded(PlaylistResult result);

        void onMetadataFailed();
    }

    public interface PlaylistCallback {
        void onResult(PlaylistResult result);

        void onError(String html, int statusCode);
    }

    public MetadataFetchTask(Listener listener) {
    }

    @Override
    protected PlaylistResult doInBackground(String... uris) { throw new UnsupportedOperationException("TODO"); }
}
