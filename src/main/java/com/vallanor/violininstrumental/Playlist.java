package com.vallanor.violininstrumental;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of tracks with its current track, play order (sequential or shuffled) and repeat mode.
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

    /** How the builder was told to load it; kept so that the saved file holds it. */
    PlaylistLoadMode loadMode;

    /** The index in items of the current track, -1 when there is none. */
    private int currentIndex = -1;

    private Playlist() {
        this.items = new ArrayList<>();
    }

    /** The playlist a PlaylistFile has loaded. */
    public Playlist(PlaylistFile file, Context context) {
        Playlist p = file.playlist;
        this.id = p.id;
        this.name = p.name;
        this.title = p.title;
        this.folder = p.folder;
        this.type = p.type;
        this.version = p.version;
        this.source = p.source;
        this.flags = p.flags;
        this.className = p.className;
        this.items = p.items;
        this.shuffleOrder = p.shuffleOrder;
        this.playlistMode = p.playlistMode;
        this.repeatMode = p.repeatMode;
        this.storageType = p.storageType;
        this.loadMode = p.loadMode;
        this.currentIndex = p.currentIndex;
    }

    public int size() {
        return this.items == null ? 0 : this.items.size();
    }

    /** The item at index, or null for an invalid index. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? this.items.get(index) : null;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    /** The current track's index, -1 when there is none. */
    public int getCurrentIndex() {
        return this.currentIndex;
    }

    /** Makes index the current track; an invalid index leaves no current track (-1). */
    public void setCurrentIndex(int index) {
        this.currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        return this.currentIndex != -1 && this.currentIndex == index;
    }

    /** The current track, or null when there is none. */
    public AudioItem getCurrentItem() {
        return getItem(this.currentIndex);
    }

    /** The uri of the track at index, or null for an invalid index. */
    public String getTrackUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /** The same playlist is the one with the same id, whatever its tracks. */
    public boolean isSame(Playlist other) {
        return other != null && ObjectUtils.equal(this.id, other.id);
    }

    /** Makes a new random play order of all the tracks for SHUFFLE mode. */
    public void shuffle() {
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < size(); i++) {
            order.add(i);
        }
        Collections.shuffle(order);
        this.shuffleOrder = order;
    }

    /**
     * The track indexes in play order: the shuffle order in SHUFFLE mode (a new one when there is
     * none for these tracks), else the tracks as listed.
     */
    private List<Integer> playOrder() {
        if (this.playlistMode == PlaylistOrder.SHUFFLE) {
            if (this.shuffleOrder == null || this.shuffleOrder.size() != size()) {
                shuffle();
            }
            return this.shuffleOrder;
        }
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < size(); i++) {
            order.add(i);
        }
        return order;
    }

    /**
     * Moves to the next track by the play order and repeat mode; returns the new index, -1 at the end.
     * A finished track repeats with ONE_TRACK; past the last track the list wraps with ALL_TRACKS
     * or when the user asked, else ends (-1) with the index left as it was. With no current track
     * it moves to the first in play order.
     */
    public int next(AdvanceReason reason) {
        if (size() == 0) {
            return -1;
        }
        List<Integer> order = playOrder();
        int position = order.indexOf(this.currentIndex);
        if (position == -1) {
            this.currentIndex = order.get(0);
        } else if (reason == AdvanceReason.COMPLETED && this.repeatMode == RepeatMode.ONE_TRACK) {
            return this.currentIndex;
        } else if (position + 1 < order.size()) {
            this.currentIndex = order.get(position + 1);
        } else if (reason == AdvanceReason.MANUAL || this.repeatMode == RepeatMode.ALL_TRACKS) {
            this.currentIndex = order.get(0);
        } else {
            return -1;
        }
        return this.currentIndex;
    }

    /**
     * Moves to the previous track by the play order, from the first (or from no current track) to
     * the last; returns the new index, -1 when the list is empty.
     */
    public int previous() {
        if (size() == 0) {
            return -1;
        }
        List<Integer> order = playOrder();
        int position = order.indexOf(this.currentIndex);
        this.currentIndex = order.get(position <= 0 ? order.size() - 1 : position - 1);
        return this.currentIndex;
    }

    /** True when the packaged playlist is kept up to date by the playlist manager (expanded and saved). */
    public static boolean isExpandable(Context context) {
        return context.getResources().getBoolean(R.bool.Audio625674_playlist_expandable);
    }

    /** Makes a playlist from parallel arrays of track files, titles, descriptions and types. */
    public static class PlaylistBuilder {
        /** Where the tracks are kept (PACKAGED), and the builder's own progress as its state. */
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

        private final List<AudioItem> items = new ArrayList<>();

        /** A builder for a screen's playlist; the caller sets its id and modes. */
        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /** Adds one track per file; types are AudioItem.Type names. Stops when cancelled. */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            if (isCancelled()) {
                return this;
            }
            this.state = StorageType.RUNNING;
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                this.items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.Type.valueOf(types[i])));
            }
            return this;
        }

        /** The playlist of the tracks added so far, or null when cancelled. */
        public Playlist build() {
            if (isCancelled()) {
                return null;
            }
            Playlist p = new Playlist();
            p.id = this.id;
            p.name = this.name;
            p.title = this.title;
            p.folder = this.folder;
            p.type = this.type;
            p.version = this.version;
            p.source = this.source;
            p.flags = this.flags;
            p.className = this.className;
            p.storageType = this.storageType;
            p.loadMode = this.loadMode;
            p.items.addAll(this.items);
            if (this.playlistMode != null) {
                p.playlistMode = this.playlistMode;
            }
            if (this.repeatMode != null) {
                p.repeatMode = this.repeatMode;
            }
            if (!isCancelled()) {
                this.state = StorageType.FINISHED;
            }
            return p;
        }

        public void cancel() {
            this.state = StorageType.CANCELLED;
        }

        public boolean isCancelled() {
            return this.state == StorageType.CANCELLED;
        }
    }

    /**
     * A playlist saved as JSON in the app's private files, with the time it was saved. Garbled
     * content ends the load with FAILED and an IOException, which the manager reports as
     * ERROR_LOADING.
     */
    public static class PlaylistFile {
        public enum PlaylistFileState { STARTING, IN_PROGRESS, DONE, CANCELLED, FAILED }

        public volatile PlaylistFileState state = PlaylistFileState.STARTING;
        /** When the file was saved, in System.currentTimeMillis() time. */
        public long timestamp;

        /** The playlist to save, or the one loaded. */
        private Playlist playlist;

        public PlaylistFile() { }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Reads the file; FileNotFoundException when there is none. Stops when cancelled. */
        public void load(Context context, String filename) throws IOException {
            if (isCancelled()) {
                return;
            }
            this.state = PlaylistFileState.IN_PROGRESS;
            String text;
            try (InputStream in = context.openFileInput(filename)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1 && !isCancelled()) {
                    bytes.write(buffer, 0, n);
                }
                text = bytes.toString("UTF-8");
            } catch (IOException e) {
                this.state = PlaylistFileState.FAILED;
                throw e;
            }
            if (isCancelled()) {
                return;
            }
            try {
                JSONObject json = new JSONObject(text);
                this.playlist = fromJson(json);
                this.timestamp = json.getLong("timestamp");
            } catch (JSONException | IllegalArgumentException e) {
                this.state = PlaylistFileState.FAILED;
                throw new IOException("not a playlist: " + filename, e);
            }
            if (!isCancelled()) {
                this.state = PlaylistFileState.DONE;
            }
        }

        /** Writes the playlist with the current time as its timestamp. */
        public void save(Context context, String filename) throws IOException {
            this.state = PlaylistFileState.IN_PROGRESS;
            byte[] data;
            try {
                this.timestamp = System.currentTimeMillis();
                JSONObject json = toJson(this.playlist);
                json.put("timestamp", this.timestamp);
                data = json.toString().getBytes("UTF-8");
            } catch (JSONException e) {
                this.state = PlaylistFileState.FAILED;
                throw new IOException("cannot write playlist: " + filename, e);
            }
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                out.write(data);
            } catch (IOException e) {
                this.state = PlaylistFileState.FAILED;
                throw e;
            }
            this.state = PlaylistFileState.DONE;
        }

        public boolean isCancelled() {
            return this.state == PlaylistFileState.CANCELLED;
        }

        private static JSONObject toJson(Playlist p) throws JSONException {
            JSONObject json = new JSONObject();
            json.put("id", p.id);
            json.put("name", p.name);
            json.put("title", p.title);
            json.put("folder", p.folder);
            json.put("type", p.type);
            json.put("version", p.version);
            json.put("source", p.source);
            json.put("flags", p.flags);
            json.put("className", p.className);
            json.put("storageType", p.storageType != null ? p.storageType.name() : null);
            json.put("loadMode", p.loadMode != null ? p.loadMode.name() : null);
            json.put("playlistMode", p.playlistMode.name());
            json.put("repeatMode", p.repeatMode.name());
            json.put("currentIndex", p.currentIndex);
            JSONArray items = new JSONArray();
            for (int i = 0; i < p.size(); i++) {
                AudioItem item = p.items.get(i);
                JSONObject o = new JSONObject();
                o.put("uri", item.uri);
                o.put("title", item.title);
                o.put("description", item.description);
                o.put("album", item.album);
                o.put("artist", item.artist);
                o.put("details", item.details);
                o.put("type", item.type.name());
                items.put(o);
            }
            json.put("items", items);
            if (p.shuffleOrder != null) {
                json.put("shuffleOrder", new JSONArray(p.shuffleOrder));
            }
            return json;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist p = new Playlist();
            p.id = text(json, "id");
            p.name = text(json, "name");
            p.title = text(json, "title");
            p.folder = text(json, "folder");
            p.type = text(json, "type");
            p.version = json.optInt("version");
            p.source = text(json, "source");
            p.flags = json.optInt("flags");
            p.className = text(json, "className");
            String storageType = text(json, "storageType");
            p.storageType = storageType != null ? PlaylistBuilder.StorageType.valueOf(storageType) : null;
            String loadMode = text(json, "loadMode");
            p.loadMode = loadMode != null ? PlaylistLoadMode.valueOf(loadMode) : null;
            p.playlistMode = PlaylistOrder.valueOf(json.getString("playlistMode"));
            p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            JSONArray items = json.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                JSONObject o = items.getJSONObject(i);
                AudioItem item = new AudioItem(text(o, "uri"), text(o, "title"), text(o, "description"),
                        AudioItem.Type.valueOf(o.getString("type")));
                item.album = text(o, "album");
                item.artist = text(o, "artist");
                item.details = text(o, "details");
                p.items.add(item);
            }
            JSONArray order = json.optJSONArray("shuffleOrder");
            if (order != null) {
                p.shuffleOrder = new ArrayList<>();
                for (int i = 0; i < order.length(); i++) {
                    p.shuffleOrder.add(order.getInt(i));
                }
            }
            p.setCurrentIndex(json.optInt("currentIndex", -1));
            return p;
        }

        /** The string under key, or null when it was saved as null (left out). */
        private static String text(JSONObject json, String key) throws JSONException {
            return json.isNull(key) ? null : json.getString(key);
        }
    }
}
