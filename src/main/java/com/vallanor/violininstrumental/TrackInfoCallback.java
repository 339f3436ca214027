package com.vallanor.violininstrumental;

/**
 * Receives a track's info, or null when there is none.
 */
interface TrackInfoCallback {
    void onInfo(TrackInfo info);
}
