package com.vallanor.violininstrumental;

/**
 * SKELETON: signatures agreed for the first build; bodies to be written.
 */
public class PlaylistResult {
    public int status;
    public int currentListeners;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;

    public String getSongTitle() { throw new UnsupportedOperationException("TODO"); }

    public static PlaylistResult empty() { throw new UnsupportedOperationException("TODO"); }
}
