/*
 * Exercises the download cache end to end. A local HttpServer serves the tracks, and launch()
 * saves a six-track playlist, starts Audio625674 through AndroidHost and records each cache or
 * downloader broadcast as a string in events. Each test selects context-menu entries by group,
 * runs AndroidHost until quiet, and then checks events, the service's map and the files on disk.
 * The static map registered under "audio_cache.dat" is cleared before and after each test.
 * onFirstChunk lets a test act on the main looper while slow.mp3 is still transferring.
 */
package com.vallanor.violininstrumental;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** The download cache, driven through the player screen's context menu, as the app runs. */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    /**
     * The index decides the server's answer: slow.mp3 trickles, page.mp3 is served as HTML,
     * missing.mp3 gets a 404, and index 5 becomes a local path in url().
     */
    static final String[] NAMES = {"a.mp3", "b.mp3", "slow.mp3", "page.mp3", "missing.mp3", "local.mp3"};
    /**
     * Any action starting with this prefix is logged as a NOTIFIED event instead of a status
     * event.
     */
    static final String DL = "com.vallanor.violininstrumental.FileDownloader.broadcast.";
    final Application app = RuntimeEnvironment.getApplication();
    final List<String> events = new ArrayList<>();
    HttpServer server;
    String base;
    /**
     * This field is volatile because the server thread reads it while the test thread sets it. It
     * is posted to the main looper, so its picks run on the main thread during AndroidHost.run().
     */
    volatile Runnable onFirstChunk;
    ActivityController<Audio625674> controller;
    Audio625674 activity;

    @Before
    public void serve() throws Exception {
        // slow.mp3 trickles 250 KB over 5 s; page.mp3 is a web page; missing.mp3 is a 404.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> {
            String p = x.getRequestURI().getPath();
            // Paths are matched by substring, so any path containing "slow", "page" or "missing"
            // gets that behaviour.
            boolean slow = p.contains("slow");
            x.getResponseHeaders().add("Content-Type", p.contains("page") ? "text/html; charset=UTF-8" : "audio/mpeg");
            int n = slow ? 250 : 20;
            // A 404 still declares and sends the full body. Twenty 1024-byte chunks give 20 * 1024
            // = 20480 bytes, the length and progress that downloadSavesFileAndCache checks.
            x.sendResponseHeaders(p.contains("missing") ? 404 : 200, n * 1024L);
            try (OutputStream out = x.getResponseBody()) {
                for (int i = 0; i < n; i++) {
                    out.write(new byte[1024]);
                    out.flush();
                    // The action is posted only after the first chunk is flushed, so the client is
                    // already reading when it runs on the main looper.
                    if (slow && i == 0 && onFirstChunk != null) {
                        new Handler(Looper.getMainLooper()).post(onFirstChunk);
                    }
                    if (slow) {
                        // 250 chunks with a 20 ms pause each take about 5 s, which leaves time for
                        // a cancel to land mid-transfer.
                        Thread.sleep(20);
                    }
                }
            } catch (Exception e) {
                // the client went away
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // the registry is static: no map of an earlier test
        AudioCacheService.putMap("audio_cache.dat", null);
    }

    @After
    public void stop() {
        server.stop(0);
        AudioCacheService.putMap("audio_cache.dat", null);
    }

    /** The tracks' uris; the last is a local file. */
    String url(int i) {
        // For i below 5 the uri is base + name; index 5 becomes a path in the app's files
        // directory, ending in "files/local.mp3".
        return i < 5 ? base + NAMES[i] : new File(app.getFilesDir(), NAMES[i]).getPath();
    }

    /** Saves the test playlist, launches the screen and records the cache's broadcasts. */
    AudioCacheService launch() throws Exception {
        String[] types = new String[NAMES.length];
        String[] files = new String[NAMES.length];
        // Every track is typed FILE and gets its uri from url(i), so the tests take row i to be
        // url(i).
        for (int i = 0; i < NAMES.length; i++) {
            types[i] = "FILE";
            files[i] = url(i);
        }
        // The playlist is saved before launch, so the file exists when the activity starts.
        new Playlist.PlaylistFile(new Playlist.PlaylistBuilder("Audio625674/playlist_0", "t")
                .addTracks(files, NAMES, NAMES, types).build()).save(app, "Audio625674_playlist.json");
        // One filter collects the downloader's PROGRESS action and the cache's four actions; the
        // receiver tells them apart by the DL prefix.
        IntentFilter filter = new IntentFilter(DL + "PROGRESS");
        for (String a : new String[] {"STATUS_CHANGE", "DOWNLOADED", "DELETED", "ERROR"}) {
            filter.addAction("com.vallanor.violininstrumental.AudioCache.broadcast." + a);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver is registered only after launch, so broadcasts from start-up are not in
        // events; for example, QUEUED at index 0 is the test's own request.
        controller = AndroidHost.launch();
        activity = controller.get();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                // A progress broadcast logs the progress extra of the download notification as it
                // stands when the receiver runs, or -1 if no such notification is posted.
                if (i.getAction().startsWith(DL)) {
                    // the service has updated its notification before this receiver runs
                    Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                            .getNotification(R.id.audio_download_notification);
                    events.add("NOTIFIED " + (n != null ? n.extras.getInt(Notification.EXTRA_PROGRESS) : -1));
                    return;
                }
                // A cache broadcast becomes "STATUS uri [message]". STATUS is the status extra, or
                // else the last dotted segment of the action ("...broadcast.DELETED" gives
                // "DELETED"). The uri is the from-uri extra, or else the file extra.
                String status = i.getStringExtra(AudioCacheService.EXTRA_STATUS);
                String key = i.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
                String message = i.getStringExtra("com.vallanor.violininstrumental.extra.ERROR_MESSAGE");
                events.add((status != null ? status : i.getAction().replaceAll(".*\\.", "")) + " "
                        + (key != null ? key : i.getStringExtra(AudioCacheService.EXTRA_FILE)) + (message != null ? " " + message : ""));
            }
        }, filter);
        // This is the instance that AndroidHost created when the activity started or bound it, or
        // null if none is running.
        return AndroidHost.service(AudioCacheService.class);
    }

    /** Opens the row's context menu and selects its entry of that group. */
    void pick(int group, int position) {
        // A fresh menu is filled by the activity for that row, and the first item of the wanted
        // group is selected.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        activity.onCreateItemContextMenu(menu, position);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getGroupId() == group) {
                activity.onContextItemSelected(item);
                return;
            }
        }
        // On failure, the message reports the playlist read by reflection (its size, plus the uri
        // and type at that row) and the manager's status.
        Playlist p = ReflectionHelpers.getField(activity, "playlist");
        fail("no entry of group " + group + " playlist " + (p == null ? null : p.size() + " " + p.getTrackUri(position) + " " + p.getItem(position).type) + " mgr " + Audio625674_PlaylistManager.getStatus(activity));
    }

    /** The download state that the row shows once the list is laid out; empty when hidden. */
    String badge(int row) {
        // Idling the main looper for 100 ms lets posted adapter updates reach the row. A row that
        // is not laid out has no view holder, and the call below would then throw
        // NullPointerException.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        TextView status = ((RecyclerView) activity.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(row)
                .itemView.findViewById(R.id.list_item_cache_status);
        return status.getVisibility() == View.VISIBLE ? status.getText().toString() : "";
    }

    String[] cacheFiles(AudioCacheService s) {
        // File.list returns null when the directory does not exist, so a missing cache directory
        // counts as zero files.
        String[] files = new File(s.getCacheDirPath()).list();
        return files != null ? files : new String[0];
    }

    @Test
    public void downloadSavesFileAndCache() throws Exception {
        AudioCacheService s = launch();
        pick(12, 0);
        AndroidHost.run();
        String u = url(0);
        // indexOf returns -1 for a missing event. queued == 0 proves QUEUED is present, and each
        // strict < then proves that the next event is present and comes later.
        int queued = events.indexOf("QUEUED " + u);
        int downloading = events.indexOf("DOWNLOADING " + u);
        assertTrue(events.toString(), queued == 0 && queued < downloading && downloading < events.indexOf("DOWNLOADED " + u));
        // 20 KB body: 20 * 1024 = 20480.
        assertTrue(events.toString(), events.contains("NOTIFIED 20480"));
        assertEquals("Downloaded", badge(0));
        File file = new File(s.getFilePath(u));
        assertEquals(new File(s.getCacheDirPath()), file.getParentFile());
        assertEquals(20480, file.length());
        assertEquals(1, cacheFiles(s).length);
        // asked again: already in the cache, and the service does not stay in the foreground
        pick(12, 0);
        AndroidHost.run();
        assertEquals(CacheItem.CacheState.READY, s.getItem(u).status);
        assertTrue(shadowOf(s).isForegroundStopped());
        // saved to audio_cache.dat: a new service, with nothing in memory, loads it
        assertTrue(app.getFileStreamPath("audio_cache.dat").exists());
        // Clearing the registered map means the fresh service must read audio_cache.dat from disk.
        AudioCacheService.putMap("audio_cache.dat", null);
        // This service is built outside AndroidHost, so run() neither tracks nor destroys it.
        AudioCacheService fresh = org.robolectric.Robolectric.buildService(AudioCacheService.class).create().get();
        fresh.switchCache("audio_cache.dat", false);
        AndroidHost.run();
        assertTrue(fresh.isCached(u));
        assertEquals(file.getPath(), fresh.getFilePath(u));
    }

    @Test
    public void downloadAndPlay() throws Exception {
        AudioCacheService s = launch();
        // Every data source reports a 60000 ms duration, so the shadow player can prepare and play
        // the downloaded file.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        pick(11, 1);
        AndroidHost.run();
        assertTrue(events.contains("DOWNLOADED " + url(1)));
        AudioService player = AndroidHost.service(AudioService.class);
        assertEquals(url(1), player.getCurrentItem().uri);
        assertTrue(player.isPlaying());
        // played from the downloaded copy, not streamed
        assertFalse(player.isStreaming());
        MediaPlayer mediaPlayer = ReflectionHelpers.getField(player, "player");
        // The player's data source must be the cached file path, not the http uri.
        assertEquals(DataSource.toDataSource(s.getFilePath(url(1))), shadowOf(mediaPlayer).getDataSource());
    }

    @Test
    public void cancelRunningDownload() throws Exception {
        AudioCacheService s = launch();
        // The cancel runs on the main looper after slow.mp3's first chunk, so it reaches a
        // download in progress.
        onFirstChunk = () -> pick(13, 2);
        pick(12, 2);
        AndroidHost.run();
        String u = url(2);
        assertTrue(events.contains("DOWNLOADING " + u));
        assertTrue(events.contains("CANCELLED " + u));
        assertFalse(events.contains("DOWNLOADED " + u));
        assertEquals(CacheItem.CacheState.CANCELLED, s.getItem(u).status);
        // No partial file may remain after the cancel.
        assertEquals(0, cacheFiles(s).length);
    }

    @Test
    public void deleteDownloadedTrack() throws Exception {
        AudioCacheService s = launch();
        String u = url(0);
        // A file is planted and registered for url(0) directly in the service's map, so deletion
        // is tested without a download.
        File file = new File(s.getCacheDirPath(), "x.mp3");
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        s.cache.setFileName(u, "x.mp3");
        s.setFlag(u, true);
        pick(19, 0);
        AndroidHost.run();
        assertFalse(file.exists());
        assertEquals(CacheItem.CacheState.READY, s.getItem(u).status);
        assertFalse(s.isCached(u));
        assertTrue(events.contains("DELETED " + u));
    }

    @Test
    public void webPageAndHttpErrorAreRefused() throws Exception {
        AudioCacheService s = launch();
        // Both requests are queued before a single run, so one error does not hide the other.
        pick(12, 3);
        pick(12, 4);
        AndroidHost.run();
        assertTrue(events.toString(), events.contains("ERROR " + url(3) + " Not an audio file: text/html; charset=UTF-8"));
        assertTrue(events.toString(), events.contains("ERROR " + url(4) + " Download failed: HTTP 404"));
        for (int i = 3; i < 5; i++) {
            assertEquals(CacheItem.CacheState.ERROR, s.getItem(url(i)).status);
            assertFalse(s.isCached(url(i)));
        }
        assertEquals(0, cacheFiles(s).length);
    }

    @Test
    public void oldCacheFileMergedOnce() throws Exception {
        AudioCacheMap old = new AudioCacheMap(10, null);
        old.setFileName(url(1), "old.mp3");
        old.setDownloaded(url(1), true);
        // launch() merges this older cache file into the current map and then deletes it.
        File oldFile = app.getFileStreamPath("Audio625674_cache.dat");
        old.write(oldFile);
        AudioCacheService s = launch();
        assertTrue(s.isDownloaded(url(1)));
        assertEquals("old.mp3", s.getItem(url(1)).filename);
        assertFalse(oldFile.exists());
        // once: a file of that name found on a later connect is left alone
        old.setFileName(url(0), "other.mp3");
        old.write(oldFile);
        homeAndBack();
        s = AndroidHost.service(AudioCacheService.class);
        assertTrue(s.isDownloaded(url(1)));
        assertFalse(s.isDownloaded(url(0)));
        assertTrue(oldFile.exists());
    }

    @Test
    public void syncOnStartAndConnect() throws Exception {
        // The cache check depends on the storage state, which the test toggles later.
        ShadowEnvironment.setExternalStorageState("mounted");
        AudioCacheMap map = new AudioCacheMap(10, null);
        File kept = new File(map.getDirectory(), "kept.mp3");
        kept.getParentFile().mkdirs();
        assertTrue(kept.createNewFile());
        map.setFileName(url(0), "gone.mp3");
        map.setDownloaded(url(0), true);
        map.setFileName(url(1), "kept.mp3");
        map.setDownloaded(url(1), true);
        map.setStatus(url(1), CacheItem.CacheState.DOWNLOADED);
        // The map is put in the static registry before launch, so the service starts with it:
        // gone.mp3 is absent on disk and kept.mp3 exists.
        AudioCacheService.putMap("audio_cache.dat", map);
        // The local track gets media info, so the shadow player accepts it when row 5 is picked.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url(5)), new ShadowMediaPlayer.MediaInfo(60000, 0));
        AudioCacheService s = launch();
        // on a fresh start the check runs once the playlist arrives, after the cache's connect
        assertFalse(s.isCached(url(0)));
        assertTrue(s.isCached(url(1)));
        assertEquals(Arrays.asList("", "Downloaded"), Arrays.asList(badge(0), badge(1)));
        // the playing local track is marked on the next connect
        pick(15, 5);
        AndroidHost.run();
        homeAndBack();
        assertEquals(CacheItem.CacheState.PLAYING, AndroidHost.service(AudioCacheService.class).getItem(url(5)).status);
        // one check a return: storage removed, the entry only loses its flag; mounted again, it is flagged back
        ShadowEnvironment.setExternalStorageState("removed");
        homeAndBack();
        s = AndroidHost.service(AudioCacheService.class);
        assertFalse(s.isCached(url(1)));
        assertEquals(CacheItem.CacheState.DOWNLOADED, s.getItem(url(1)).status);
        ShadowEnvironment.setExternalStorageState("mounted");
        homeAndBack();
        assertTrue(AndroidHost.service(AudioCacheService.class).isCached(url(1)));
        assertEquals("Downloaded", badge(1));
    }

    /**
     * Each run lets the unbind on stop and the reconnect on return finish before the test checks
     * the service again.
     */
    void homeAndBack() {
        controller.pause().stop();
        AndroidHost.run();
        controller.restart().resume();
        AndroidHost.run();
    }

    @Test
    public void oldestEntryDeletedOverSize() throws Exception {
        // With a first argument of 1 instead of 10, downloading url(1) evicts url(0)'s entry and
        // deletes old.mp3.
        AudioCacheMap map = new AudioCacheMap(1, null);
        File file = new File(map.getDirectory(), "old.mp3");
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        map.setFileName(url(0), "old.mp3");
        AudioCacheService.putMap("audio_cache.dat", map);
        AudioCacheService s = launch();
        pick(12, 1);
        AndroidHost.run();
        assertFalse(file.exists());
        assertTrue(events.contains("DELETED " + url(0)));
        assertFalse(s.isDownloaded(url(0)));
        assertTrue(s.isCached(url(1)));
    }

    @Test
    public void cancelsOfQueuedAndIdleDownloads() throws Exception {
        AudioCacheService s = launch();
        // a waits behind slow; b is queued in the map only, with no download (queued after the
        // start, whose check would download it)
        s.setStatus(url(1), CacheItem.CacheState.QUEUED);
        // Once slow.mp3 is underway, rows 0 (waiting), 1 (map-only) and 2 (running) are cancelled
        // together.
        onFirstChunk = () -> {
            pick(13, 0);
            pick(13, 1);
            pick(13, 2);
        };
        // slow.mp3 is requested first, so url(0) is queued behind it.
        pick(12, 2);
        pick(12, 0);
        AndroidHost.run();
        // The waiting download must never have started.
        assertFalse(events.contains("DOWNLOADING " + url(0)));
        for (int i = 0; i < 3; i++) {
            assertEquals(CacheItem.CacheState.CANCELLED, s.getItem(url(i)).status);
        }
        assertEquals(0, cacheFiles(s).length);
        // a download asked for after the cancel is not cancelled by it
        pick(12, 0);
        AndroidHost.run();
        assertTrue(s.isCached(url(0)));
    }

    /** A load of another cache file switches that file in, and a later load of it is not dropped. */
    @Test
    public void loadOfAnotherCacheFileSwitchesItIn() throws Exception {
        AudioCacheService s = launch();
        AudioCacheMap other = new AudioCacheMap(10, null);
        other.setDownloaded(url(0), true);
        other.write(app.getFileStreamPath("other.dat"));
        Intent load = new Intent(AudioCacheService.ACTION_LOAD_CACHE, null, app, AudioCacheService.class)
                .putExtra(AudioCacheService.EXTRA_FILENAME, "other.dat");
        app.startService(load);
        AndroidHost.run();
        // currentFile names the map the service now uses.
        assertEquals("other.dat", s.currentFile);
        assertTrue(s.isCached(url(0)));
        // The same file is loaded a second time with a new entry, so a load of the current file
        // must re-read it rather than be ignored.
        other.setDownloaded(url(1), true);
        other.write(app.getFileStreamPath("other.dat"));
        app.startService(load);
        AndroidHost.run();
        assertTrue(s.isCached(url(1)));
    }

    @Test
    public void downloadForAnotherCacheFile() throws Exception {
        AudioCacheService s = launch();
        // The request goes straight to FileDownloader with a target path and another cache file
        // name, bypassing the current map.
        Intent request = new Intent(app, FileDownloader.class)
                .putExtra(AudioCacheService.EXTRA_FROM_URI, url(0))
                .putExtra(AudioCacheService.EXTRA_TO_PATH, new File(s.getCacheDirPath(), "x.mp3").getPath())
                .putExtra("com.vallanor.violininstrumental.extra.AUDIO_CACHE_FILENAME", "other.dat");
        // The target directory may not exist before the first download.
        new File(s.getCacheDirPath()).mkdirs();
        app.startService(request);
        AndroidHost.run();
        // recorded in that file, not in the current map, and told as downloaded
        AudioCacheMap other = AudioCacheMap.read(app.getFileStreamPath("other.dat"), 9);
        assertTrue(other.isCached(url(0)));
        assertEquals("x.mp3", other.getItem(url(0)).filename);
        assertFalse(s.isDownloaded(url(0)));
        assertTrue(events.contains("DOWNLOADED " + url(0)));
    }

    @Test
    public void unreadableMergeSourceIsTriedAgain() throws Exception {
        File old = app.getFileStreamPath("Audio625674_cache.dat");
        try (OutputStream out = new java.io.FileOutputStream(old)) {
            // "{" makes the old cache file unreadable: it is kept and not marked, so a later
            // connect tries it again.
            out.write("{".getBytes());
        }
        launch();
        assertFalse(AudioCacheService.isMarkedNotFound(app, "Audio625674_cache.dat"));
        assertTrue(old.exists());
        // once it is missing, it is marked and not looked for again
        old.delete();
        // Once the file is gone, the next connect marks it as not found.
        homeAndBack();
        assertTrue(AudioCacheService.isMarkedNotFound(app, "Audio625674_cache.dat"));
    }

    @Test
    public void mergedEntriesWinAndOrderIsKept() throws Exception {
        AudioCacheMap disk = new AudioCacheMap(2, null);
        AudioCacheMap memory = new AudioCacheMap(2, null);
        disk.setStatus("k", CacheItem.CacheState.DOWNLOADED);
        disk.setStatus("old", CacheItem.CacheState.READY);
        memory.setStatus("k", CacheItem.CacheState.QUEUED);
        // Merging memory into disk makes memory's QUEUED replace disk's DOWNLOADED for k.
        disk.mergeFrom(memory);
        assertEquals(CacheItem.CacheState.QUEUED, disk.getStatus("k"));
        File file = app.getFileStreamPath("m.dat");
        disk.write(file);
        AudioCacheMap read = AudioCacheMap.read(file, 2);
        assertEquals(CacheItem.CacheState.READY, read.getStatus("old"));
        // k, the first entry, is still the oldest
        read.setStatus("new", CacheItem.CacheState.QUEUED);
        assertFalse(read.contains("k"));
        assertTrue(read.contains("old"));
    }
}
