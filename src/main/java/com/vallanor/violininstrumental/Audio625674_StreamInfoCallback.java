/*
 * Routes a metadata fetch for one AudioItem back to Audio625674: results go to onTrackInfoLoaded.
 */
package com.vallanor.violininstrumental;

final class Audio625674_StreamInfoCallback implements MetadataFetchTask.PlaylistCallback {
    final Audio625674 audio;
    final AudioItem item;

    Audio625674_StreamInfoCallback(Audio625674 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(final PlaylistResult result) {
        audio.onTrackInfoLoaded(item, result);
    }

    @Override
    public final void onError(final String html, final int statusCode) {
        // On error, the returned HTML is kept only for these two status codes; every other error
        // is ignored.
        if (statusCode == -3 || statusCode == -1) {
            audio.lastBadHtml = html;
        }
    }
}
