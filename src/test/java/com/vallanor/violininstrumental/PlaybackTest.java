/*
 * Drives the violin player end to end under Robolectric. Each test launches the activity through
 * AndroidHost, taps rows or controls, and moves the main looper's virtual clock forward with
 * elapse. It then checks the AudioService state, the shown title and times, and the ordered list
 * of state broadcasts. The @Before method registers fake durations for the packaged assets and a
 * receiver that appends each STATE_EXTRA to states, so tests can compare playback history as lists
 * of strings. The helpers call AndroidHost.run after every action, and some tests first save their
 * own playlist file, which the launch then shows in place of the packaged tracks.
 */
package com.vallanor.violininstrumental;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * States announced by the service in arrival order, such as "Preparing" then "Playing". JUnit
     * makes a new instance for each test, so each test starts with it empty;
     * failingSourceShowsError clears it midway so it counts only the second track.
     */
    private final List<String> states = new ArrayList<>();
    private Context context;
    /**
     * Set by each test after launch. The view helpers below read from it, so they must not run
     * before it is assigned.
     */
    private Audio625674 activity;

    /** The packaged tracks last 61, 62 and 63 s; an asset's data source is named by its offset in the apk. */
    @Before
    public void decoder() throws IOException {
        AndroidHost.run();
        this.context = RuntimeEnvironment.getApplication();
        // Turns any file descriptor the player is given into "asset@" plus its start offset, the
        // same key registered below, so the player's source matches the MediaInfo added for that
        // asset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        String[] files = this.context.getResources().getStringArray(R.array.Audio625674_track_files);
        for (int i = 0; i < files.length; i++) {
            try (AssetFileDescriptor afd = this.context.getAssets().openFd(files[i])) {
                // For i = 1 this registers 62000 ms, which is the seek bar maximum and the "1:02"
                // total that playsTrackFromList expects.
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("asset@" + afd.getStartOffset()),
                        new MediaInfo(61000 + 1000 * i, 0));
            }
        }
        IntentFilter filter = new IntentFilter(AudioService.STATE_CHANGED_BROADCAST);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before any test launches, so the first Preparing of a launch is recorded.
        LocalBroadcastManager.getInstance(this.context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                states.add(i.getStringExtra(AudioService.STATE_EXTRA));
            }
        }, filter);
    }

    private AudioService service() {
        return AndroidHost.service(AudioService.class);
    }

    /** Taps a row once the list has had a frame to lay out its rows. */
    private void tapRow(int position) {
        // Lets 100 ms pass so the RecyclerView has children. getChildAt takes a child index, which
        // equals the adapter position only while the list is scrolled to the top.
        elapse(100);
        ((RecyclerView) this.activity.findViewById(R.id.recycler)).getChildAt(position).performClick();
        AndroidHost.run();
    }

    private void click(int id) {
        this.activity.findViewById(id).performClick();
        AndroidHost.run();
    }

    private String text(int id) {
        return ((TextView) this.activity.findViewById(id)).getText().toString();
    }

    private void elapse(long millis) {
        // Moves the main looper's virtual clock forward, running every message due in that span,
        // such as progress updates and track completion.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        AndroidHost.run();
    }

    @Test
    public void playsTrackFromList() {
        this.activity = AndroidHost.launch().get();
        tapRow(1);
        // Tapping row 1 must give exactly these two broadcasts; any extra state breaks the list
        // comparison.
        assertEquals(Arrays.asList("Preparing", "Playing"), this.states);
        assertEquals("Open D", text(R.id.track_title));
        assertEquals("1:02", text(R.id.time_total));
        elapse(5000);
        SeekBar bar = this.activity.findViewById(R.id.seekbar);
        assertEquals(62000, bar.getMax());
        // After 5000 ms the progress is only required to be at least 4000, which leaves room for
        // the update interval instead of demanding an exact value.
        assertTrue(bar.getProgress() >= 4000);
        assertEquals(TimeFormat.format(bar.getProgress()), text(R.id.time_current));
        assertEquals(View.GONE, this.activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, this.activity.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void controlsPauseResumeStepSeekAndStop() {
        this.activity = AndroidHost.launch().get();
        tapRow(0);
        elapse(2000);
        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, service().getState());
        assertEquals(View.VISIBLE, this.activity.findViewById(R.id.play).getVisibility());
        View time = this.activity.findViewById(R.id.time_current);
        int shown = time.getVisibility();
        // While paused, the current-time view changes its visibility within 500 ms, so comparing
        // it before and after detects the change.
        elapse(500);
        assertNotEquals(shown, time.getVisibility());
        click(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, service().getState());
        // resumed where it paused (the clock moves a little with every step), not restarted
        assertTrue(service().getCurrentPosition() >= 2000 && service().getCurrentPosition() < 2500);
        // From track 0, next goes to track 1. The two prevs then go to 0 and wrap from the first
        // track to the last, "Open E".
        click(R.id.next);
        assertEquals("Open D", text(R.id.track_title));
        click(R.id.prev);
        click(R.id.prev);
        assertEquals("Open E", text(R.id.track_title));
        SeekBar bar = this.activity.findViewById(R.id.seekbar);
        // Calls the listener directly as if the user dragged to 30000 ms; the service seeks there
        // and the label reads 0:30.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30000, true);
        AndroidHost.run();
        assertEquals(30000, service().getCurrentPosition());
        assertEquals("0:30", text(R.id.time_current));
        // Stop from the menu resets the title to empty and the seek bar to zero.
        shadowOf(this.activity).clickMenuItem(R.id.stop);
        AndroidHost.run();
        assertEquals(AudioService.PlaybackState.Stopped, service().getState());
        assertEquals("", text(R.id.track_title));
        assertEquals(0, bar.getProgress());
    }

    /** Go to current track scrolls a long list back to the playing row. */
    @Test
    public void gotoCurrentTrackShowsThePlayingRow() throws IOException {
        String[] files = new String[30];
        String[] types = new String[30];
        String[] titles = new String[30];
        Arrays.fill(files, "violin_a.wav");
        Arrays.fill(types, "ASSET");
        Arrays.setAll(titles, i -> "Track " + i);
        // Thirty rows that all use the same packaged asset, saved under the file name the launch
        // reads, so the list is longer than the screen.
        new Playlist.PlaylistFile(new Playlist.PlaylistBuilder("Audio625674/playlist_0", "Tracks")
                .addTracks(files, titles, titles, types).build()).save(this.context, "Audio625674_playlist.json");
        this.activity = AndroidHost.launch().get();
        tapRow(2);
        RecyclerView list = this.activity.findViewById(R.id.recycler);
        list.scrollToPosition(29);
        elapse(100);
        // After scrolling to the end, row 2 has no view holder, which proves it is off screen
        // before the menu item is used.
        assertNull(list.findViewHolderForAdapterPosition(2));
        shadowOf(this.activity).clickMenuItem(R.id.goto_current_track);
        elapse(100);
        assertNotNull(list.findViewHolderForAdapterPosition(2));
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void completionFollowsRepeatAndShuffle() {
        this.activity = AndroidHost.launch().get();
        tapRow(2);
        // Track 2 lasts 63000 ms, so 63500 passes its end. With repeat and shuffle off the list
        // ends there and playback stops.
        elapse(63500);
        assertEquals(AudioService.PlaybackState.Stopped, service().getState());
        click(R.id.indicator_shuffle);
        // Fixes the shuffle order to 2, 0, 1, so completing track 2 leads to track 0, "Open A".
        service().getPlaylist().shuffleOrder = Arrays.asList(2, 0, 1);
        tapRow(2);
        elapse(63500);
        assertEquals("Open A", text(R.id.track_title));
        // With one repeat tap, "Open A" stays current after its 61000 ms. A second tap lets it
        // advance to track 1, "Open D", and 62000 ms later to "Open E", wrapping from the end of
        // the order back to its head.
        click(R.id.indicator_repeat);
        elapse(61000);
        assertEquals("Open A", text(R.id.track_title));
        click(R.id.indicator_repeat);
        elapse(61000);
        assertEquals("Open D", text(R.id.track_title));
        elapse(62000);
        assertEquals("Open E", text(R.id.track_title));
        // Six preparations: two row taps, "Open A" twice, "Open D", then "Open E".
        assertEquals(6, Collections.frequency(this.states, "Preparing"));
    }

    /** A stream that errs while playing and a file the decoder rejects are each tried MAX_RETRIES more times. */
    @Test
    public void failingSourceShowsError() throws IOException {
        String stream = "http://127.0.0.1:9/radio.mp3";
        MediaInfo info = new MediaInfo(60000, 0);
        // The stream fails 1000 ms into playback, while the second track has no media info
        // registered at all.
        info.scheduleErrorAtOffset(1000, 1, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(stream), info);
        Playlist playlist = new Playlist.PlaylistBuilder("Audio625674/playlist_0", "Tracks").addTracks(
                new String[] {stream, "/sdcard/broken.wav"}, new String[] {"Radio", "Broken"},
                new String[] {"", ""}, new String[] {"FILE", "FILE"}).build();
        new Playlist.PlaylistFile(playlist).save(this.context, "Audio625674_playlist.json");
        this.activity = AndroidHost.launch().get();
        tapRow(0);
        // The http track counts as streaming.
        assertTrue(service().isStreaming());
        elapse(6000);
        // Within 6000 ms every attempt on the stream has failed, playback has stopped and the
        // title shows the error text.
        assertEquals(AudioService.PlaybackState.Stopped, service().getState());
        assertEquals("Unable to play Radio", text(R.id.track_title));
        // Cleared so the count below covers only the broken file: one first attempt plus
        // MAX_RETRIES retries.
        this.states.clear();
        tapRow(1);
        assertEquals("Unable to play Broken", text(R.id.track_title));
        assertEquals(1 + AudioService.MAX_RETRIES, Collections.frequency(this.states, "Preparing"));
    }

    /** The launch's AutoPlayTrack plays once: a recreation does not play it again after the user stopped it. */
    @Test
    public void autoPlayTrackPlaysOnceForItsIntent() {
        Intent launch = this.context.getPackageManager().getLaunchIntentForPackage(this.context.getPackageName());
        // The launch intent carries AutoPlayTrack 1, so setup starts "Open D" without a tap.
        ActivityController<Audio625674> controller = Robolectric.buildActivity(Audio625674.class, launch.putExtra("AutoPlayTrack", 1)).setup();
        AndroidHost.run();
        this.activity = controller.get();
        assertEquals("Open D", service().getNowPlayingText());
        shadowOf(this.activity).clickMenuItem(R.id.stop);
        // The recreated activity gets the same intent; the check below shows it does not restart
        // playback after the stop.
        controller.recreate();
        AndroidHost.run();
        assertEquals(AudioService.PlaybackState.Stopped, service().getState());
    }

    /** A PLAY for a playlist the service lacks asks the manager to load it, then plays the waiting track. */
    @Test
    public void playsTrackOfPlaylistLoadedOnRequest() throws IOException {
        Playlist playlist = new Playlist.PlaylistBuilder("Audio625674/playlist_0", "Tracks").addTracks(
                this.context.getResources().getStringArray(R.array.Audio625674_track_files),
                this.context.getResources().getStringArray(R.array.Audio625674_track_titles),
                this.context.getResources().getStringArray(R.array.Audio625674_track_descriptions),
                this.context.getResources().getStringArray(R.array.Audio625674_track_types)).build();
        new Playlist.PlaylistFile(playlist).save(this.context, "Audio625674_playlist.json");
        Intent play = new Intent(AudioService.PLAY_ACTION, null, this.context, AudioService.class);
        play.putExtra(AudioService.TRACK_INDEX_EXTRA, 2);
        play.putExtra(AudioService.PLAYLIST_ID_EXTRA, playlist.id);
        // Wrapped as a PendingIntent for the manager's load of the saved file, for the service to
        // fire when it lacks the playlist whose id it was given.
        play.putExtra(AudioService.PLAYLIST_LOAD_INTENT_EXTRA, PendingIntent.getService(this.context, 1,
                Audio625674_PlaylistManager.createLoadIntent(this.context, "Audio625674_playlist.json"), 0));
        // Starts the service directly with no activity, so the playlist can only reach it through
        // that load.
        this.context.startService(play);
        AndroidHost.run();
        assertEquals(AudioService.PlaybackState.Playing, service().getState());
        assertEquals("Open E", service().getNowPlayingText());
        // The service ends up holding a playlist with the saved id and plays its index 2, "Open
        // E".
        assertEquals(playlist.id, service().getPlaylist().id);
    }
}
