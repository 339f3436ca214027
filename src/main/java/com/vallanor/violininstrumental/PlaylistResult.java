package com.vallanor.violininstrumental;

/**
 * A Shoutcast stream's status, listener counts, bitrate and song title, as its /7.html lists them.
 */
public class PlaylistResult {
    /** The one result that stands for no metadata; callers compare with it by ==. */
    private static final PlaylistResult EMPTY = new PlaylistResult("");

    /** Nonzero while the stream is online. */
    public int status;
    public int currentListeners;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    /** In kbit/s. */
    public int bitrate;
    private final String songTitle;

    PlaylistResult(String songTitle) {
        this.songTitle = songTitle;
    }

    /** The song now playing, "" when the server names none. */
    public String getSongTitle() {
        return this.songTitle;
    }

    public static PlaylistResult empty() {
        return EMPTY;
    }
}
