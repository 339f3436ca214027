package com.vallanor.violininstrumental;

import android.content.Context;

import java.io.IOException;
import java.util.List;

/**
 * SKELETON: signatures agreed for the first build; bodies to be written.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum PlaylistOrder { SEQUENTIAL, SHUFFLE }

    /** Why the player moves on: the user asked, or the track ended. */
    public enum AdvanceReason { MANUAL, COMPLETED }

    public enum PlaylistLoadMode { AUTOMATIC, MANUAL }

    public String id;
    public String name;
    public String title;
    public String folder;
    public String type;
    public int version;
    public String source;
    public int flags;
    public String className;
    public List<AudioItem> items;
    public List<Integer> shuffleOrder;
    public PlaylistOrder playlistMode = PlaylistOrder.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public PlaylistBuilder.StorageType storageType;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    public Playlist(PlaylistFile file, Context context) {
        throw new UnsupportedOperationException("TODO");
    }

    public int size() { throw new UnsupportedOperationException("TODO"); }

    public AudioItem getItem(int index) { throw new UnsupportedOperationException("TODO"); }

    public boolean isValidIndex(int index) { throw new UnsupportedOperationException("TODO"); }

    public int getCurrentIndex() { throw new UnsupportedOperationException("TODO"); }

    public void setCurrentIndex(int index) { throw new UnsupportedOperationException("TODO"); }

    public boolean isCurrentIndex(int index) { throw new UnsupportedOperationException("TODO"); }

    public AudioItem getCurrentItem() { throw new UnsupportedOperationException("TODO"); }

    public String getTrackUri(int index) { throw new UnsupportedOperationException("TODO"); }

    public boolean isSame(Playlist other) { throw new UnsupportedOperationException("TODO"); }

    public void shuffle() { throw new UnsupportedOperationException("TODO"); }

    /** Moves to the next track by the play order and repeat mode; returns the new index, -1 at the end. */
    public int next(AdvanceReason reason) { throw new UnsupportedOperationException("TODO"); }

    /** Moves to the previous track by the play order; returns the new index. */
    public int previous() { throw new UnsupportedOperationException("TODO"); }

    public static boolean isExpandable(Context context) { throw new UnsupportedOperationException("TODO"); }

    public static class PlaylistBuilder {
        public enum StorageType { PACKAGED, PENDING, RUNNING, FINISHED, CANCELLED }

        public String id;
        public String name;
        public String title;
        public String folder;
        public String type;
        public int version;
        public String source;
        public int flags;
        public String className;
        public StorageType storageType;
        public PlaylistLoadMode loadMode;
        public PlaylistOrder playlistMode;
        public RepeatMode repeatMode;
        public volatile StorageType state = StorageType.PENDING;

        public PlaylistBuilder(Context context) { throw new UnsupportedOperationException("TODO"); }

        public PlaylistBuilder(String id, String name) { throw new UnsupportedOperationException("TODO"); }

        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            throw new UnsupportedOperationException("TODO");
        }

        public Playlist build() { throw new UnsupportedOperationException("TODO"); }

        public void cancel() { throw new UnsupportedOperationException("TODO"); }

        public boolean isCancelled() { throw new UnsupportedOperationException("TODO"); }
    }

    public static class PlaylistFile {
        public enum PlaylistFileState { STARTING, IN_PROGRESS, DONE, CANCELLED, FAILED }

        public volatile PlaylistFileState state = PlaylistFileState.STARTING;
        public long timestamp;

        public PlaylistFile() { }

        public PlaylistFile(Playlist playlist) { throw new UnsupportedOperationException("TODO"); }

        /** Reads the file; FileNotFoundException when there is none. */
        public void load(Context context, String filename) throws IOException { throw new UnsupportedOperationException("TODO"); }

        public void save(Context context, String filename) throws IOException { throw new UnsupportedOperationException("TODO"); }

        public boolean isCancelled() { throw new UnsupportedOperationException("TODO"); }
    }
}
