package com.vallanor.violininstrumental;

/**
 * Receives the tags a tag reader found; any of them may be null.
 */
interface TrackInfoListener {
    void onInfoLoaded(String title, String album, String artist, String year);
}
