/*
 * Unit checks of Playlist and AudioItem with no activity involved. They cover how next and
 * previous behave at the ends, how out-of-range indexes read, when playlists and items count as
 * the same, and that a saved file restores every field. build is shared with PlaylistManagerTest
 * to make small playlists whose titles and descriptions are the file names.
 */
package com.vallanor.violininstrumental;

import static org.junit.Assert.*;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the playlist jobs rest on: play order bounds, identity, uris and the saved file. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Each file becomes a FILE track titled and described by its own name; passing no files gives
     * an empty playlist.
     */
    static Playlist build(String id, String... files) {
        String[] types = new String[files.length];
        Arrays.fill(types, "FILE");
        return new Playlist.PlaylistBuilder(id, "n").addTracks(files, files, files, types).build();
    }

    @Test
    public void playOrderBoundsAndIndexes() {
        Playlist empty = build("e");
        // An empty playlist has no next or previous, so both return -1.
        assertEquals(-1, empty.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(-1, empty.previous());
        Playlist p = build("p", "a", "b", "c");
        assertEquals(-1, p.getCurrentIndex());
        assertNull(p.getCurrentItem());
        // With no current track, a completion starts at index 0.
        assertEquals(0, p.next(Playlist.AdvanceReason.COMPLETED));
        p.setCurrentIndex(2);
        assertEquals(-1, p.next(Playlist.AdvanceReason.COMPLETED)); // OFF: the list ends
        assertEquals(2, p.getCurrentIndex());
        assertTrue(p.isCurrentIndex(2));
        // Index 3 is past the end of three tracks, so it resets the current index to -1 instead of
        // keeping 2.
        p.setCurrentIndex(3);
        assertEquals(-1, p.getCurrentIndex());
        assertFalse(p.isCurrentIndex(-1));
        assertNull(p.getItem(-1));
        assertNull(p.getItem(3));
        assertNull(p.getTrackUri(3));
        assertEquals("c", p.getTrackUri(2));
        // The adapter also returns null for index 3.
        assertNull(new PlaylistAdapter(RuntimeEnvironment.getApplication(), null, null, p).getItem(3));
    }

    @Test
    public void sameness() {
        // Playlists match by id alone, so two with different tracks but the same id count as the
        // same.
        assertTrue(build("x", "a").isSame(build("x", "b")));
        assertFalse(build("x", "a").isSame(build("y", "a")));
        assertFalse(build("x", "a").isSame(null));
        AudioItem a = new AudioItem(" HTTP://host//dir//a.mp3/ ", "t", null, AudioItem.Type.FILE);
        AudioItem b = new AudioItem("http://host/dir/a.mp3", "other", null, AudioItem.Type.FILE);
        // Trims the spaces, collapses the doubled slashes after the scheme and drops the trailing
        // slash, while keeping HTTP in upper case.
        assertEquals("HTTP://host/dir/a.mp3", AudioItem.normalizeUri(a.uri));
        // a matches b even though their scheme case and titles differ. Two nulls match each other,
        // but a null does not match an item.
        assertTrue(AudioItem.isSame(a, b));
        assertFalse(AudioItem.isSame(a, new AudioItem("http://host/dir/b.mp3", "t", null, AudioItem.Type.FILE)));
        assertFalse(AudioItem.isSame(a, null));
        assertTrue(AudioItem.isSame(null, null));
    }

    @Test
    public void fileRoundTripAndFailures() throws IOException {
        Context c = RuntimeEnvironment.getApplication();
        Playlist.PlaylistBuilder b = new Playlist.PlaylistBuilder("id1", "name1");
        b.title = "t";
        b.folder = "f";
        b.type = "ty";
        b.version = 3;
        b.source = "s";
        b.flags = 5;
        b.className = "C";
        b.storageType = Playlist.PlaylistBuilder.StorageType.PACKAGED;
        b.loadMode = Playlist.PlaylistLoadMode.MANUAL;
        b.playlistMode = Playlist.PlaylistOrder.SHUFFLE;
        b.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // Every builder field has its own value, including a null description, so a field lost in
        // the round trip shows up in the comparison.
        Playlist p = b.addTracks(new String[] {"u1", "u2"}, new String[] {"t1", "t2"},
                new String[] {"d1", null}, new String[] {"ASSET", "LIVE_STREAM"}).build();
        p.items.get(0).album = "al";
        p.items.get(0).artist = "ar";
        p.items.get(0).details = "de";
        // The shuffle order and current index 1 are saved too and compared after the reload.
        p.shuffle();
        p.setCurrentIndex(1);
        long before = System.currentTimeMillis();
        new Playlist.PlaylistFile(p).save(c, "rt.json");

        Playlist.PlaylistFile f = new Playlist.PlaylistFile();
        f.load(c, "rt.json");
        assertEquals(Playlist.PlaylistFile.PlaylistFileState.DONE, f.state);
        // The timestamp is taken at save time, so it falls between before and this check.
        assertTrue(f.timestamp >= before && f.timestamp <= System.currentTimeMillis());
        Playlist q = new Playlist(f, c);
        assertEquals(Arrays.asList("id1", "name1", "t", "f", "ty", 3, "s", 5, "C", p.storageType, p.loadMode,
                p.playlistMode, p.repeatMode, p.items, p.shuffleOrder, 1),
                Arrays.asList(q.id, q.name, q.title, q.folder, q.type, q.version, q.source, q.flags, q.className,
                q.storageType, q.loadMode, q.playlistMode, q.repeatMode, q.items, q.shuffleOrder, q.getCurrentIndex()));

        try {
            new Playlist.PlaylistFile().load(c, "absent.json");
            fail();
        } catch (FileNotFoundException expected) {
        }
        try (OutputStream out = c.openFileOutput("bad.json", Context.MODE_PRIVATE)) {
            out.write("{\"items\": [".getBytes("UTF-8"));
        }
        Playlist.PlaylistFile bad = new Playlist.PlaylistFile();
        // A truncated JSON body must raise an IOException other than FileNotFoundException. That
        // subclass is caught first so the test fails on it, and the file's state must end as
        // FAILED.
        try {
            bad.load(c, "bad.json");
            fail();
        } catch (FileNotFoundException e) {
            fail();
        } catch (IOException expected) {
            assertEquals(Playlist.PlaylistFile.PlaylistFileState.FAILED, bad.state);
        }
    }
}
