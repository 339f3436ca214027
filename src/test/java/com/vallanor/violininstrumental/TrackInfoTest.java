/*
 * Checks the track info dialog that the screen opens from the first row's long-press menu. It
 * covers tags read from a packaged file, listener statistics fetched from a live stream's server,
 * the fallbacks when neither can be read, cancelling a fetch, and the parser of the server's
 * statistics page. serve starts a local HttpServer whose /7.html handler counts hits, records the
 * User-Agent and waits on gate before answering, so a test can hold a request open. launch saves a
 * one-track playlist and starts the screen; trackInfo selects the entry and runs pending work
 * before returning the latest dialog.
 */
package com.vallanor.violininstrumental;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.res.AssetFileDescriptor;
import android.view.View;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * Seven comma fields whose last is the title; the title keeps its own comma and its &amp;
     * becomes "&" in the dialog.
     */
    private static final String PAGE = "<html><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>"
            + "12,1,40,100,9,128,Artist &amp; Co - Song, Part 1</body></html>";
    private HttpServer server;
    private final AtomicInteger hits = new AtomicInteger();
    /**
     * Set on the server's thread and read by the test thread, hence volatile.
     */
    private volatile String agent;
    /**
     * A zero count lets requests answer at once; cancellingProgressCancelsFetch replaces it to
     * hold the reply.
     */
    private volatile CountDownLatch gate = new CountDownLatch(0);

    @After
    public void stopServer() {
        // Null in tests that never call serve.
        if (server != null) {
            server.stop(0);
        }
    }

    /** Serves PAGE as /7.html with that status; returns the stream's uri on the same server. */
    private String serve(int status) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", ex -> {
            hits.incrementAndGet();
            agent = ex.getRequestHeaders().getFirst("User-Agent");
            try {
                // Blocks the server thread until the test counts the gate down, keeping the fetch
                // in flight.
                gate.await();
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            byte[] body = PAGE.getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(status, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        // The stream uri is /stream, while the stats are served from /7.html on the same host, so
        // hits counts only the stats requests.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
    }

    /** Launches the screen on a saved playlist of one track "Radio X". */
    private static Audio625674 launch(String uri, String type) throws IOException {
        Playlist p = new Playlist.PlaylistBuilder("Audio625674/playlist_0", "name").addTracks(new String[]{uri},
                new String[]{"Radio X"}, new String[]{"About it"}, new String[]{type}).build();
        new Playlist.PlaylistFile(p).save(RuntimeEnvironment.getApplication(), "Audio625674_playlist.json");
        return AndroidHost.launch().get();
    }

    /** Long-presses the first row and picks "Track info" (the menu's first entry). */
    private static void select(Audio625674 a) {
        a.recyclerView.getChildAt(0).performLongClick();
        // Item 0 of the long-press list dialog is "Track info".
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
    }

    private static Dialog trackInfo(Audio625674 a) {
        select(a);
        AndroidHost.run();
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    private static boolean shown(Dialog d, int id) {
        return d.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void packagedTrackTagsFillDialog() throws Exception {
        // The asset's descriptor is known to the retriever's stand-in by its offset in the apk.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor fd = RuntimeEnvironment.getApplication().getAssets().openFd("violin_d.wav");
        // Closed once its start offset is known, since only that offset is needed to register the
        // tags.
        DataSource tags = DataSource.toDataSource("asset@" + fd.getStartOffset());
        fd.close();
        // An empty title tag leaves the playlist's title "Radio X" in the dialog.
        ShadowMediaMetadataRetriever.addMetadata(tags, METADATA_KEY_TITLE, "");
        ShadowMediaMetadataRetriever.addMetadata(tags, METADATA_KEY_ALBUM, "Strings");
        ShadowMediaMetadataRetriever.addMetadata(tags, METADATA_KEY_ARTIST, "Vallanor");
        Dialog d = trackInfo(launch("violin_d.wav", "ASSET"));
        assertEquals("Radio X|Vallanor|Strings|About it", text(d, R.id.title_text) + "|" + text(d, R.id.artist_text)
                + "|" + text(d, R.id.album_text) + "|" + text(d, R.id.description_text));
        // No year tag hides both year views, and a file shows no stream statistics.
        assertFalse(shown(d, R.id.year_heading) || shown(d, R.id.year_text) || shown(d, R.id.shoutcast_heading));
    }

    @Test
    public void liveStreamMetadataFillsDialog() throws Exception {
        Dialog d = trackInfo(launch(serve(200), "LIVE_STREAM"));
        // The stream's current song follows the playlist title after a blank line.
        assertEquals("Radio X\n\nArtist & Co - Song, Part 1", text(d, R.id.title_text));
        // Built from the page fields: current 12, unique 9, peak 40, maximum 100, bitrate 128;
        // status 1 shows as "Online".
        assertEquals("Online\nListeners: 12 (9 unique)\nPeak listeners: 40\nMaximum listeners: 100\nBitrate: 128 kbps",
                text(d, R.id.shoutcast_text));
        // The fetch must send a browser-style User-Agent.
        assertTrue(agent, agent.startsWith("Mozilla/"));
    }

    @Test
    public void unreadableStreamShowsTitleOnlyAndIsNotFetchedAgain() throws Exception {
        String uri = serve(404);
        Audio625674 a = launch(uri, "LIVE_STREAM");
        Dialog d = trackInfo(a);
        assertEquals("Radio X", text(d, R.id.title_text));
        assertFalse(shown(d, R.id.shoutcast_heading));
        // A 404 records the uri as bad, so a second look at the same track skips the request.
        assertEquals(uri, a.lastBadHtml);
        d.dismiss();
        d = trackInfo(a);
        assertTrue(d.isShowing());
        assertEquals("Radio X", text(d, R.id.title_text));
        // Only the first dialog reached the server.
        assertEquals(1, hits.get());
    }

    @Test
    public void cancellingProgressCancelsFetch() throws Exception {
        gate = new CountDownLatch(1);
        Audio625674 a = launch(serve(200), "LIVE_STREAM");
        select(a);
        TrackInfoTask task = a.trackInfoTask;
        // Cancels the progress dialog while the server still holds the reply.
        ShadowDialog.getLatestDialog().cancel();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Releases the held reply only after the cancel, so the late answer must not open the
        // dialog.
        gate.countDown();
        AndroidHost.run();
        assertTrue(task.isCancelled());
        assertFalse(a.showingTrackInfo);
    }

    /** A file whose tags cannot be read shows the playlist's title and no tag sections. */
    @Test
    public void unreadableFileFallsBackToPlaylistTitle() throws Exception {
        // Makes tag reading for that path throw, as it would for a file that no longer exists.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("/sdcard/gone.mp3"),
                new IllegalArgumentException());
        Dialog d = trackInfo(launch("/sdcard/gone.mp3", "FILE"));
        assertEquals("Radio X", text(d, R.id.title_text));
        assertFalse(shown(d, R.id.artist_heading) || shown(d, R.id.album_heading) || shown(d, R.id.year_heading));
    }

    /** 7.html lists current, status, peak, max, unique, bitrate, title; a short or garbled list is no result. */
    @Test
    public void parserNeedsSevenFieldsWithNumericCounts() {
        PlaylistResult r = MetadataFetchTask.parse("<html><body>3,0,5,10,2,64,</body></html>\n");
        // Status prints first: page "3,0,5,10,2,64," gives current 3, status 0, peak 5, maximum
        // 10, unique 2, bitrate 64 and an empty title.
        assertEquals("0 3 5 10 2 64 []", r.status + " " + r.currentListeners + " " + r.peakListeners + " "
                + r.maxListeners + " " + r.uniqueListeners + " " + r.bitrate + " [" + r.getSongTitle() + "]");
        // Six fields are too few even when every one is numeric.
        assertNull(MetadataFetchTask.parse("<html><body>12,1,40,100,9,128</body></html>"));
        // A word in a count field makes the whole page no result, not a partial one.
        assertNull(MetadataFetchTask.parse("<html><body>12,1,forty,100,9,128,Song</body></html>"));
        assertNull(MetadataFetchTask.parse(""));
    }
}
