package com.vallanor.violininstrumental;

/**
 * How the player gets remote tracks: streamed as they play, or downloaded first.
 */
public enum PlaybackMode {
    STREAM,
    DOWNLOAD
}
