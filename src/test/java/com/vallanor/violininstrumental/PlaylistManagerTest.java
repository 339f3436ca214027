/*
 * Checks the playlist manager service through the broadcasts it sends and the rows the activity
 * shows. listen registers for the manager's result actions and writes each one as a short token
 * into log. took returns that text and clears it, so the broadcasts of each step compare as one
 * string. save writes a playlist file with a chosen age, which decides whether a launch loads it
 * or expands the packaged tracks. rows and packaged render the list and the resource arrays in one
 * format so they compare directly, and the remaining tests send SAVE, EXPAND, CANCEL and load
 * intents straight to the service or use the activity's rows, buttons and menu.
 */
package com.vallanor.violininstrumental;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/** The playlist jobs as the app does them: load or expand at start, refresh, save, cancel, play, step. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Prefix of the manager's action names: broadcasts are P + "broadcast." + name, and commands
     * are P + "action." + name.
     */
    static final String P = "com.vallanor.violininstrumental.Audio625674.PlaylistManager.";
    /**
     * Extra key holding the file name that SAVE writes to.
     */
    static final String NAME = "com.vallanor.violininstrumental.PlaylistManager.extra.FILENAME";
    static final String FILE = "Audio625674_playlist.json";
    static final String ID = "Audio625674/playlist_0";
    /**
     * One day in milliseconds, 24 × 60 × 60 × 1000. It is the tests' age boundary: one minute
     * under it loads, and two days is stale.
     */
    static final long DAY = 86400000L;

    final Application app = RuntimeEnvironment.getApplication();
    final StringBuilder log = new StringBuilder();

    /** Records the manager's broadcasts as "ACTION:STATUS " (the host makes the broadcaster first). */
    void listen() {
        AndroidHost.run();
        IntentFilter f = new IntentFilter();
        for (String a : "PLAYLIST_LOADED PLAYLIST_NOT_LOADED PLAYLIST_EXPANDED PLAYLIST_SAVED ERROR".split(" ")) {
            f.addAction(P + "broadcast." + a);
        }
        f.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                String s = i.getStringExtra("com.vallanor.violininstrumental.PlaylistManager.extra.STATUS");
                // Drops P plus the ten characters of "broadcast.", so broadcast.ERROR with status
                // ERROR_SAVING logs as "ERROR:ERROR_SAVING ".
                log.append(i.getAction().substring(P.length() + 10)).append(s != null ? ":" + s : "").append(' ');
            }
        }, f);
    }

    String took() {
        String s = log.toString();
        // Clearing means each assertion sees only the broadcasts sent since the previous call.
        log.setLength(0);
        return s;
    }

    /** Saves a playlist of these tracks as the manager's file, written ageMillis ago. */
    void save(long ageMillis, String... files) throws Exception {
        new Playlist.PlaylistFile(PlaylistTest.build(ID, files)).save(app, FILE);
        File file = app.getFileStreamPath(FILE);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        // Backdates the stored timestamp, so age 0 is a fresh file and 2 * DAY is one that a
        // launch rejects as STALE.
        json.put("timestamp", System.currentTimeMillis() - ageMillis);
        Files.write(file.toPath(), json.toString().getBytes("UTF-8"));
    }

    /** Each row as "title|description;", "*" after the title of the marked (bold) one. */
    static String rows(Audio625674 a) {
        RecyclerView r = a.findViewById(R.id.recycler);
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < r.getChildCount(); i++) {
            TextView t = r.getChildAt(i).findViewById(R.id.list_item_title);
            TextView d = r.getChildAt(i).findViewById(R.id.list_item_description);
            // Bold marks the current track, and a null typeface counts as not marked.
            s.append(t.getText()).append(t.getTypeface() != null && t.getTypeface().getStyle() == Typeface.BOLD ? "*|" : "|")
                    .append(d.getText()).append(';');
        }
        return s.toString();
    }

    static String packaged(Audio625674 a) {
        String[] t = a.getResources().getStringArray(R.array.Audio625674_track_titles);
        String[] d = a.getResources().getStringArray(R.array.Audio625674_track_descriptions);
        String s = "";
        for (int i = 0; i < t.length; i++) {
            // Uses the same "title|description;" shape as rows, so an unchanged packaged list
            // compares equal to what is shown.
            s += t[i] + "|" + d[i] + ";";
        }
        return s;
    }

    @Test
    public void firstStartExpandsAndSavesThePackagedTracks() throws Exception {
        listen();
        Audio625674 a = AndroidHost.launch().get();
        // With no file yet, the load reports NOT_FOUND, the packaged tracks are expanded, and then
        // they are saved.
        assertEquals("PLAYLIST_NOT_LOADED:NOT_FOUND PLAYLIST_EXPANDED PLAYLIST_SAVED ", took());
        assertEquals(packaged(a), rows(a));
        Playlist.PlaylistFile f = new Playlist.PlaylistFile();
        f.load(app, FILE);
        // The saved file reloads to the same items as the playlist the manager now holds.
        assertEquals(Audio625674_PlaylistManager.getCurrentPlaylist().items, new Playlist(f, app).items);
    }

    @Test
    public void savedFileIsShownWithinADayAndExpandedWhenOlder() throws Exception {
        listen();
        // One minute under a day is fresh enough, so the file loads and is saved again. The row
        // shows x.wav twice because build uses file names as titles and descriptions.
        save(DAY - 60000, "x.wav");
        ActivityController<Audio625674> c = AndroidHost.launch();
        assertEquals("PLAYLIST_LOADED PLAYLIST_SAVED ", took());
        assertEquals("x.wav|x.wav;", rows(c.get()));
        c.pause().stop().destroy();
        AndroidHost.run();

        save(2 * DAY, "y.wav");
        // Discards anything logged since the last check.
        took();
        app.startService(Audio625674_PlaylistManager.createLoadIntent(app, FILE)); // max age 0: any age
        AndroidHost.run();
        assertEquals("PLAYLIST_LOADED ", took());
        assertEquals("y.wav", Audio625674_PlaylistManager.getCurrentPlaylist().getTrackUri(0));
        // A launch applies its own age limit, so the same two-day-old file is now STALE and
        // replaced by the packaged tracks.
        Audio625674 a = AndroidHost.launch().get();
        assertEquals("PLAYLIST_NOT_LOADED:STALE PLAYLIST_EXPANDED PLAYLIST_SAVED ", took());
        assertEquals(packaged(a), rows(a));
    }

    @Test
    public void refreshReExpandsWithSpinnerShownUntilDone() throws Exception {
        listen();
        save(0, "x.wav");
        Audio625674 a = AndroidHost.launch().get();
        took();
        MenuItem refresh = ReflectionHelpers.getField(a, "refreshMenuItem");
        shadowOf(a).clickMenuItem(R.id.refresh);
        // The spinner shows right after the click, before the queued work runs, and is gone once
        // that work has run.
        assertTrue(refresh.isActionViewExpanded());
        AndroidHost.run();
        assertFalse(refresh.isActionViewExpanded());
        assertEquals("PLAYLIST_EXPANDED PLAYLIST_SAVED ", took());
        assertEquals(packaged(a), rows(a));
    }

    /** A player service waiting for the playlist's id is handed the expanded playlist, not its base. */
    @Test
    public void expansionHandsTheExpandedPlaylistToAWaitingPlayer() {
        // Every source gets a 60 s duration, so any track can prepare.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        listen();
        Audio625674_PlaylistManager.setCurrentPlaylist(PlaylistTest.build(ID, "x.wav"));
        // Asks for index 1 of ID while the manager's playlist has only one track.
        app.startService(new Intent(AudioService.PLAY_ACTION, null, app, AudioService.class)
                .putExtra(AudioService.TRACK_INDEX_EXTRA, 1).putExtra(AudioService.PLAYLIST_ID_EXTRA, ID));
        // The extras name the resource arrays to expand from. No file name is given, and only
        // EXPANDED is broadcast.
        String x = "com.vallanor.violininstrumental.PlaylistManager.extra.";
        app.startService(new Intent(P + "action.EXPAND", null, app, Audio625674_PlaylistManager.class)
                .putExtra(x + "FILES_RES_ID", R.array.Audio625674_track_files).putExtra(x + "TITLES_RES_ID", R.array.Audio625674_track_titles)
                .putExtra(x + "DESCRIPTIONS_RES_ID", R.array.Audio625674_track_descriptions)
                .putExtra(x + "TRACK_TYPES_RES_ID", R.array.Audio625674_track_types));
        AndroidHost.run();
        assertEquals("PLAYLIST_EXPANDED ", took());
        AudioService player = AndroidHost.service(AudioService.class);
        // The player holds the manager's new playlist object itself, and index 1 of the packaged
        // tracks is "Open D".
        assertSame(Audio625674_PlaylistManager.getCurrentPlaylist(), player.getPlaylist());
        assertEquals("Open D", player.getNowPlayingText());
    }

    @Test
    public void saveWritesCurrentPlaylistAndCancelStopsARunningLoad() throws Exception {
        listen();
        Audio625674_PlaylistManager.setCurrentPlaylist(PlaylistTest.build(ID, "y.wav"));
        // The first SAVE names the file and succeeds. The second has no file name and yields
        // ERROR_SAVING, in that order.
        app.startService(new Intent(P + "action.SAVE", null, app, Audio625674_PlaylistManager.class).putExtra(NAME, FILE));
        app.startService(new Intent(P + "action.SAVE", null, app, Audio625674_PlaylistManager.class));
        AndroidHost.run();
        assertEquals("PLAYLIST_SAVED ERROR:ERROR_SAVING ", took());
        String saved = new String(Files.readAllBytes(app.getFileStreamPath(FILE).toPath()), "UTF-8");
        assertTrue(saved, saved.contains("y.wav"));

        // The file is a pipe: the load blocks reading it until CANCEL has stopped the manager.
        File pipe = app.getFileStreamPath(FILE);
        pipe.delete();
        // Needs mkfifo on the test host; exit code 0 means the pipe was made.
        assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
        Thread writer = new Thread(() -> {
            try {
                // Polls up to 2000 × 5 ms, about 10 s, for the load to begin.
                for (int i = 0; i < 2000 && Audio625674_PlaylistManager.getStatus(app) != PlaylistStatus.LOADING; i++) {
                    Thread.sleep(5);
                }
                new Handler(Looper.getMainLooper()).post(() -> app.startService(
                        new Intent(P + "action.CANCEL", null, app, Audio625674_PlaylistManager.class)));
                Looper worker = null;
                // Waits until a live looper whose thread name contains PlaylistManager has quit,
                // so the cancel has taken effect before any data arrives.
                for (int i = 0; i < 2000 && (worker == null || !shadowOf(worker).hasQuit()); i++) {
                    Thread.sleep(5);
                    for (Looper l : ShadowLooper.getAllLoopers()) {
                        if (l.getThread().isAlive() && l.getThread().getName().contains("PlaylistManager")) {
                            worker = l;
                        }
                    }
                }
                // Opening a FIFO for writing blocks until a reader has it open. The write then
                // lets the blocked load finish reading.
                try (FileOutputStream out = new FileOutputStream(pipe)) {
                    out.write(saved.getBytes("UTF-8"));
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        app.startService(Audio625674_PlaylistManager.createLoadIntent(app, FILE));
        writer.start();
        // Keeps the main looper turning while the writer waits, so the posted CANCEL and the
        // manager's replies are handled.
        do {
            AndroidHost.run();
        } while (writer.isAlive());
        AndroidHost.run();
        // Only the cancel error is sent, and the late read broadcasts no LOADED.
        assertEquals("ERROR:CANCELLED_LOADING ", took());
    }

    @Test
    public void tapPlaysTheTrackAndMarksItsRow() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        Audio625674 a = AndroidHost.launch().get();
        RecyclerView r = a.findViewById(R.id.recycler);
        r.getChildAt(1).performClick();
        AndroidHost.run();
        assertEquals(1, Audio625674_PlaylistManager.getCurrentPlaylist().getCurrentIndex());
        assertSame(Audio625674_PlaylistManager.getCurrentPlaylist().getItem(1),
                AndroidHost.service(AudioService.class).getCurrentItem());
        // The ';' before "Open D" shows it is not the first row, and '*' shows it is bold.
        assertTrue(rows(a), rows(a).contains(";Open D*|"));
    }

    @Test
    public void prevNextWithoutServiceFollowShuffleOrderAndRepeatAtTheEnd() {
        Audio625674 a = AndroidHost.launch().get();
        Playlist p = Audio625674_PlaylistManager.getCurrentPlaylist();
        // Gives the service another playlist, so the buttons below step the manager's playlist p.
        AndroidHost.service(AudioService.class).setPlaylist(PlaylistTest.build("other", "z.wav"));
        shadowOf(a).clickMenuItem(R.id.shuffle_mode_on);
        List<Integer> order = new ArrayList<>(p.shuffleOrder);
        List<Integer> seen = new ArrayList<>();
        // Taps size() + 1 times: with three tracks, four nexts walk the shuffle order and then
        // wrap to its first entry.
        for (int i = 0; i <= p.size(); i++) {
            a.findViewById(R.id.next).performClick();
            seen.add(p.getCurrentIndex());
        }
        order.add(order.get(0)); // the manual next wraps
        assertEquals(order, seen);
        // Prev from the wrapped first entry goes back to the last entry of the shuffle order.
        a.findViewById(R.id.prev).performClick();
        assertEquals(order.get(p.size() - 1), (Integer) p.getCurrentIndex());
        AndroidHost.run();
        assertTrue(rows(a), rows(a).contains(p.getCurrentItem().title + "*|"));

        shadowOf(a).clickMenuItem(R.id.repeat_mode_single);
        // With repeat single, a completion returns the same index. With repeat all, a completion
        // at the last entry wraps to the first.
        assertEquals(order.get(p.size() - 1), (Integer) p.next(Playlist.AdvanceReason.COMPLETED));
        shadowOf(a).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(order.get(0), (Integer) p.next(Playlist.AdvanceReason.COMPLETED));
    }
}
