package com.vallanor.violininstrumental;

/**
 * The tags read from a track.
 */
final class TrackInfo {
    String artist;
    String album;
    String year;
}
