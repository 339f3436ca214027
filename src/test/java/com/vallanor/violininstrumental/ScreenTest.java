/*
 * Exercises the screen Audio625674 under Robolectric as a user would. It covers the row list and
 * control colours, the shuffle and repeat modes, the options and per-row context menus, share and
 * stop, recreation, and the grants needed before SetRingtoneService starts. The helpers read
 * views, open prepared menus and pick entries by group id. Outcomes are then checked through what
 * the shadows recorded: the latest toast, the next started activity or service, the latest dialog
 * or permission request. Some tests first save a three-track playlist file that the screen loads
 * instead of its default tracks. layOut idles the main looper so RecyclerView rows exist before a
 * context menu is built from them.
 */
package com.vallanor.violininstrumental;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The screen's jobs, from the app's own start, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    /**
     * Key prefix of the service's extras; assertSetAs appends AUDIO_ITEM, AUDIO_FOLDER and
     * RINGTONE_TYPE to check the started intent by its raw keys.
     */
    private static final String EXTRA = "com.vallanor.violininstrumental.SetRingtoneService.";
    /**
     * Opaque white, the tint these tests expect on play and next and on shuffle or repeat while
     * that mode is on.
     */
    private static final int WHITE = 0xFFFFFFFF;
    /** the toolbar theme's control colour and secondary text colour (styles.xml) */
    private static final int SECONDARY = 0xFFC5CAE9;

    /**
     * Kept so a test can drive lifecycle steps itself and build a new screen; activity is replaced
     * on each launch or rebuild.
     */
    private ActivityController<Audio625674> controller;
    private Audio625674 activity;

    private void launch() {
        this.controller = AndroidHost.launch();
        this.activity = this.controller.get();
        // Without the layout pass the list has no child rows yet, and the row and context-menu
        // helpers would find nothing.
        layOut();
    }

    /** Lets the next frames come, which lay out the list. */
    private static void layOut() {
        // Advances the main looper's clock by 100 ms and runs the callbacks due within that span.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
    }

    /** Saves a playlist of a packaged track, a live stream and a remote file: the screen loads it. */
    private static void savePlaylist() throws IOException {
        // Row 0 is a packaged asset, row 1 a live stream and row 2 a remote file, so each
        // context-menu test can compare what the three kinds offer.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Audio625674/playlist_0", "n").addTracks(
                new String[] {"violin_a.wav", "http://127.0.0.1:1/live", "http://127.0.0.1:1/song.mp3"},
                new String[] {"Open A", "Radio", "Song"}, new String[] {"", "", ""},
                new String[] {"ASSET", "LIVE_STREAM", "FILE"});
        // An empty folder, which assertSetAs expects to find in the service's AUDIO_FOLDER extra.
        builder.folder = "";
        // Written under the file name the screen reads at start, so this must run before launch.
        new Playlist.PlaylistFile(builder.build()).save(RuntimeEnvironment.getApplication(), "Audio625674_playlist.json");
    }

    private String text(int id) {
        return ((TextView) this.activity.findViewById(id)).getText().toString();
    }

    private Object colorFilter(int id) {
        return ((ImageView) this.activity.findViewById(id)).getColorFilter();
    }

    private static PorterDuffColorFilter tint(int color) {
        // The assertions compare these with the views' filters by value, so colour and mode must
        // both match.
        return new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /** The action bar's options menu, prepared as opening it does. */
    private Menu menu() {
        // The appcompat action bar here is a Toolbar; preparing the menu updates the checked
        // states to the current modes, as opening it would.
        Menu menu = ((Toolbar) this.activity.findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu();
        this.activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    private void option(int id) {
        // Calls the handler directly with the prepared item instead of clicking a menu view.
        this.activity.onOptionsItemSelected(menu().findItem(id));
    }

    /** The context menu that a long press on that row builds. */
    private ContextMenuBuilder contextMenu(int row) {
        // The holder lookup below returns null for a row that has not been laid out, so layout
        // runs first.
        layOut();
        ContextMenuBuilder menu = new ContextMenuBuilder(this.activity);
        ((RecyclerView) this.activity.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(row).itemView.createContextMenu(menu);
        return menu;
    }

    private MenuItem contextItem(int row, int group) {
        // The first visible entry of that group; the groups map to actions, as
        // eachRowsMenuOffersWhatItsTrackAllows shows (1 ringtone, 2 notification, 3 alarm, 4
        // share, 6 track info).
        for (MenuItem item : contextMenu(row).getVisibleItems()) {
            if (item.getGroupId() == group) {
                return item;
            }
        }
        // A group absent from the row's menu fails the test here instead of passing null to the
        // handler.
        throw new AssertionError("no entry of group " + group);
    }

    private void select(int row, int group) {
        this.activity.onContextItemSelected(contextItem(row, group));
    }

    private void assertToast(int id, Object... args) {
        // The expected text is formatted with the same arguments, so a toast like the live-stream
        // one compares with its sound name filled in.
        assertEquals(this.activity.getString(id, args), ShadowToast.getTextOfLatestToast());
    }

    private void assertShared(String text) {
        // Each call takes the next recorded start, so consecutive calls check successive shares in
        // order.
        Intent sent = shadowOf(this.activity).getNextStartedActivity();
        assertEquals(asList(Intent.ACTION_SEND, "text/plain", text), asList(sent.getAction(), sent.getType(), sent.getStringExtra(Intent.EXTRA_TEXT)));
    }

    /** SetRingtoneService was started with the first row's item, the playlist's folder and that type. */
    private void assertSetAs(int type) {
        // Takes the next recorded service start; the three calls in a test must match three starts
        // in order.
        Intent started = shadowOf(this.activity).getNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), started.getComponent().getClassName());
        AudioItem item = ((PlaylistAdapter) ((RecyclerView) this.activity.findViewById(R.id.recycler)).getAdapter()).getItem(0);
        // The type defaults to 0 when absent, which never equals 1, 2 or 4, so a missing extra
        // fails.
        assertEquals(asList(item, "", type), asList((AudioItem) started.getParcelableExtra(EXTRA + "AUDIO_ITEM"),
                started.getStringExtra(EXTRA + "AUDIO_FOLDER"), started.getIntExtra(EXTRA + "RINGTONE_TYPE", 0)));
    }

    private void setCanWriteSettings(boolean allowed) {
        // Sets the app-op behind the write-settings grant; MODE_ERRORED stands for a refusal and
        // MODE_ALLOWED for a grant.
        shadowOf((AppOpsManager) this.activity.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), this.activity.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** Answers the open confirm dialog with that button. */
    private static void answer(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // Lets the work started by the button run before the test inspects its result.
        AndroidHost.run();
    }

    @Test
    public void opensWithTheTracksAndTheControlsInTheThemesColours() {
        launch();
        assertEquals(this.activity.getString(R.string.Audio625674_activity_title), this.activity.getSupportActionBar().getTitle());
        RecyclerView list = this.activity.findViewById(R.id.recycler);
        List<String> rows = new ArrayList<>();
        for (int n = 0; n < list.getChildCount(); n++) {
            rows.add(((TextView) list.getChildAt(n).findViewById(R.id.list_item_title)).getText().toString());
        }
        // With no saved playlist the screen shows its own three tracks, in this order.
        assertEquals(asList("Open A", "Open D", "Open E"), rows);
        assertTrue(this.activity.findViewById(R.id.music_controls) instanceof LinearLayout);
        assertEquals(asList("0:00", "0:00", this.activity.getString(R.string.no_track)),
                asList(text(R.id.time_current), text(R.id.time_total), text(R.id.track_title)));
        assertEquals(0xFF3F51B5, ((ColorDrawable) this.activity.findViewById(R.id.music_controls).getBackground()).getColor());
        assertEquals(WHITE, ((TextView) this.activity.findViewById(R.id.track_title)).getCurrentTextColor());
        // Play and next are white; shuffle and repeat start off, so they carry the secondary
        // colour.
        assertEquals(asList(tint(WHITE), tint(WHITE), tint(SECONDARY), tint(SECONDARY)),
                asList(colorFilter(R.id.play), colorFilter(R.id.next), colorFilter(R.id.indicator_shuffle), colorFilter(R.id.indicator_repeat)));
    }

    @Test
    public void shuffleAndRepeatCycleTheirModesWhichOutliveTheScreen() {
        launch();
        ImageView repeat = this.activity.findViewById(R.id.indicator_repeat);
        // Each step gives the toast text, the icon resource, the tint and the menu item that must
        // be checked; starting from off, clicks go single, then all, then back to off.
        int[][] steps = {{R.string.repeating_current_song, R.drawable.ic_repeat_one_black_24dp, WHITE, R.id.repeat_mode_single},
                {R.string.repeating_all_songs, R.drawable.ic_repeat_black_24dp, WHITE, R.id.repeat_mode_all},
                {R.string.repeat_is_off, R.drawable.ic_repeat_black_24dp, SECONDARY, R.id.repeat_mode_off}};
        for (int[] step : steps) {
            repeat.performClick();
            assertToast(step[0]);
            // The drawable's source resource identifies the icon, since single and all differ only
            // by icon.
            assertEquals(asList(step[1], tint(step[2]), true), asList(shadowOf(repeat.getDrawable()).getCreatedFromResId(),
                    repeat.getColorFilter(), menu().findItem(step[3]).isChecked()));
        }
        ImageView shuffle = this.activity.findViewById(R.id.indicator_shuffle);
        shuffle.performClick();
        assertToast(R.string.audio_shuffle_is_on);
        assertEquals(asList(tint(WHITE), true), asList(shuffle.getColorFilter(), menu().findItem(R.id.shuffle_mode_on).isChecked()));
        shuffle.performClick();
        assertToast(R.string.audio_shuffle_is_off);
        assertEquals(asList(tint(SECONDARY), true), asList(shuffle.getColorFilter(), menu().findItem(R.id.shuffle_mode_off).isChecked()));

        // the menu's choices, kept in the player preferences, are a new screen's
        option(R.id.shuffle_mode_on);
        option(R.id.repeat_mode_all);
        // A full teardown before a new launch, so the restored modes come from the saved
        // preferences and not from the old instance.
        this.controller.pause().stop().destroy();
        launch();
        Menu menu = menu();
        assertEquals(asList(true, true, tint(WHITE), tint(WHITE)), asList(menu.findItem(R.id.shuffle_mode_on).isChecked(),
                menu.findItem(R.id.repeat_mode_all).isChecked(), colorFilter(R.id.indicator_shuffle), colorFilter(R.id.indicator_repeat)));
        // The shuffle choice also reaches the playing service's playlist order.
        assertEquals(Playlist.PlaylistOrder.SHUFFLE, AndroidHost.service(AudioService.class).getPlaylist().playlistMode);
    }

    @Test
    public void shareSendsWhatIsListenedTo() {
        launch();
        option(R.id.share);
        // With nothing playing, the share text names the app.
        assertShared("Listening to Violin Instrumental");
        // Row 1's share entry (group 4) names that row's track.
        select(1, 4);
        assertShared("Listening to Open D");
    }

    @Test
    public void stopAsksTheServiceToStopAndNoTrackIsCurrent() {
        launch();
        option(R.id.stop);
        // Stop is sent as an intent to AudioService with its STOP action, not as a direct call.
        Intent stop = shadowOf(this.activity).getNextStartedService();
        assertEquals(asList("com.vallanor.violininstrumental.audio.action.STOP", AudioService.class.getName()),
                asList(stop.getAction(), stop.getComponent().getClassName()));
        option(R.id.goto_current_track);
        // Once stopped, going to the current track only shows a toast.
        assertToast(R.string.no_current_track);
    }

    @Test
    public void recreationKeepsTheTrackInfoTheStatusTextAndTheRefreshState() {
        launch();
        // Group 6 on row 1 opens the track info dialog for "Open D", the managed dialog with id 2
        // saved below.
        select(1, 6);
        AndroidHost.run();
        // An error broadcast puts its message in the title view; the test checks it survives
        // recreation.
        LocalBroadcastManager.getInstance(this.activity).sendBroadcast(new Intent("com.vallanor.violininstrumental.broadcast.ERROR")
                .putExtra("com.vallanor.violininstrumental.extra.ERROR_MESSAGE", "Cannot play"));
        AndroidHost.run();
        // the playlist manager is expanding the list (its saved status)
        this.activity.getSharedPreferences("com.vallanor.violininstrumental.Audio625674.PlaylistManager", 0).edit()
                .putString("STATUS", "EXPANDING").commit();

        // Android's steps of a recreation; ShadowActivity keeps managed dialogs in its own map, so
        // the save and restore of dialog 2 is done here as Android does it
        this.controller.pause().stop();
        Bundle state = new Bundle();
        // Taken before the save, while the old activity still owns the dialog.
        Bundle dialogState = shadowOf(this.activity).getDialogById(2).onSaveInstanceState();
        this.controller.saveInstanceState(state).destroy();
        // Rebuilt from the same intent and created with the saved bundle, as Android does after a
        // configuration change.
        this.controller = Robolectric.buildActivity(Audio625674.class, this.activity.getIntent()).create(state);
        this.activity = this.controller.get();
        // Checked right after create, so the title must come back in onCreate and not in a later
        // step.
        assertEquals("Cannot play", text(R.id.track_title));
        this.controller.start().restoreInstanceState(state);
        Dialog info = this.activity.onCreateDialog(2);
        this.activity.onPrepareDialog(2, info);
        // Restores the dialog's own state after the screen prepared it, the order Android uses for
        // managed dialogs.
        info.onRestoreInstanceState(dialogState);
        this.controller.postCreate(state).resume().visible();
        AndroidHost.run();
        assertEquals(asList("Open D", "A tone at 294 Hz", true), asList(this.activity.trackInfoTitle, this.activity.trackInfoDescription, this.activity.showingTrackInfo));
        assertEquals(asList(true, "Open D"), asList(info.isShowing(), ((TextView) info.findViewById(R.id.title_text)).getText().toString()));
        // The saved EXPANDING status of the playlist manager brings the refresh action view back
        // expanded.
        assertTrue(menu().findItem(R.id.refresh).isActionViewExpanded());
    }

    @Test
    public void setAsSoundAsksForTheGrantsAndStartsTheService() throws IOException {
        savePlaylist();
        launch();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        setCanWriteSettings(false);
        // Row 0 group 1 asks for a ringtone; with the write-settings grant missing, a confirm
        // dialog is shown first.
        select(0, 1);
        // OK opens the system's write-settings screen for this package, with request code 50.
        answer(DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult settings = shadowOf(this.activity).getNextStartedActivityForResult();
        assertEquals(asList(Settings.ACTION_MANAGE_WRITE_SETTINGS, "package:com.vallanor.violininstrumental", 50),
                asList(settings.intent.getAction(), settings.intent.getDataString(), settings.requestCode));
        setCanWriteSettings(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Returning OK with both grants in place resumes the pending ringtone request, which
        // starts the service with type 1.
        shadowOf(this.activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        assertSetAs(1);
        // With the grants held, the notification and alarm entries start the service at once with
        // types 2 and 4.
        select(0, 2);
        assertSetAs(2);
        select(0, 3);
        assertSetAs(4);

        select(1, 3);
        // A live stream cannot become a default sound; the toast names the alarm sound that was
        // asked for.
        assertToast(R.string.unable_to_set_live_stream, "alarm sound");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        // Removed external storage is refused before any service start, with the notification
        // sound named in the toast.
        select(0, 2);
        assertToast(R.string.unable_to_set_no_external_storage, "notification sound");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Taken while the phone type is still the default, because with PHONE_TYPE_NONE the menu
        // no longer offers group 1 (see the last assertion of the next test).
        MenuItem ringtone = contextItem(0, 1);
        shadowOf((TelephonyManager) this.activity.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        this.activity.onContextItemSelected(ringtone);
        assertToast(R.string.unable_to_set_ringtone_on_wifi);
        // None of the three refusals above started a service; the three starts before were already
        // taken by assertSetAs.
        assertNull(shadowOf(this.activity).getNextStartedService());
    }

    @Test
    public void eachRowsMenuOffersWhatItsTrackAllows() throws IOException {
        savePlaylist();
        launch();
        // The asset row and the live-stream row offer the same groups in the same order.
        List<Integer> common = asList(6, 1, 2, 3, 4, 14, 15, 16, 17, 18);
        assertEquals(asList(common, common), asList(groups(0), groups(1)));
        List<String> remote = new ArrayList<>();
        // The remote file adds the download entries 11, 12, 13 and 19 to the common ones.
        for (MenuItem item : contextMenu(2).getVisibleItems()) {
            remote.add(item.getGroupId() + " " + item.getTitle());
        }
        assertEquals(asList("6 Track info", "1 Set as ringtone", "2 Set as notification sound", "3 Set as alarm sound", "4 Share",
                "11 Download and play", "12 Download", "13 Cancel download", "14 Play", "15 Play now", "16 Pause", "17 Stop",
                "18 Restart", "19 Delete download"), remote);
        select(2, 4);
        // Sharing a remote file also gives its uri after the title.
        assertShared("Listening to Song http://127.0.0.1:1/song.mp3");
        shadowOf((TelephonyManager) this.activity.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        // Without a phone the ringtone entry (group 1) is left out, the rest keeps its order.
        assertEquals(asList(6, 2, 3, 4, 14, 15, 16, 17, 18), groups(0));
    }

    /** The groups of that row's context menu entries, each of which has the row as its id. */
    private List<Integer> groups(int row) {
        List<Integer> groups = new ArrayList<>();
        for (MenuItem item : contextMenu(row).getVisibleItems()) {
            // Each entry's item id is its row, which lets the selection handler know which track
            // was chosen.
            assertEquals(row, item.getItemId());
            groups.add(item.getGroupId());
        }
        return groups;
    }

    @Test
    public void theStoragePermissionIsAskedWithTheRequestTypeAndARefusalSetsNothing() throws IOException {
        savePlaylist();
        launch();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // not granted in the system screen: nothing is set
        setCanWriteSettings(false);
        select(0, 2);
        answer(DialogInterface.BUTTON_POSITIVE);
        // Returning RESULT_CANCELED from the settings screen drops the pending request, so no
        // service is started.
        shadowOf(this.activity).receiveResult(shadowOf(this.activity).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(this.activity).getNextStartedService());

        setCanWriteSettings(true);
        select(0, 3);
        ShadowActivity.PermissionsRequest asked = shadowOf(this.activity).getLastRequestedPermission();
        // The storage request's code is 3, the same number as the alarm entry's group that started
        // it.
        assertEquals(asList(Manifest.permission.WRITE_EXTERNAL_STORAGE, 3), asList(asked.requestedPermissions[0], asked.requestCode));
        answerPermission(PackageManager.PERMISSION_DENIED);
        assertNull(shadowOf(this.activity).getNextStartedService());
        // after a refusal Android asks for the reason: the confirm dialog's OK asks again
        shadowOf(this.activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        select(0, 3);
        // After a refusal with a rationale due, the screen first shows the permission explanation
        // in a confirm dialog.
        assertEquals(this.activity.getString(R.string.file_save_permission_request),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        answer(DialogInterface.BUTTON_POSITIVE);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        answerPermission(PackageManager.PERMISSION_GRANTED);
        // Once granted, the retried alarm request starts the service with type 4.
        assertSetAs(4);
    }

    /** Android's answer to the last permission request, delivered as the system does. */
    private void answerPermission(int result) {
        ShadowActivity.PermissionsRequest asked = shadowOf(this.activity).getLastRequestedPermission();
        // This who string routes the result to the activity's permission callback, with the names
        // and results in the extras the system uses.
        shadowOf(this.activity).internalCallDispatchActivityResult("@android:requestPermissions:", asked.requestCode, Activity.RESULT_OK,
                new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked.requestedPermissions)
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {result}));
    }

    @Test
    public void positionsShowAsMinutesOrHours() {
        launch();
        // Seconds are truncated, so 59999 ms shows "0:59"; 3725000 ms is 3725 s, that is 1 h 2 min
        // 5 s, shown as "1:02:05".
        assertEquals(asList("0:59", "1:02:05"), asList(positionShown(59999), positionShown(3725000)));
    }

    /** The current time shown once the service tells that position. */
    private String positionShown(int milliseconds) {
        LocalBroadcastManager.getInstance(this.activity).sendBroadcast(new Intent("com.vallanor.violininstrumental.broadcast.POSITION_CHANGED")
                .putExtra("com.vallanor.violininstrumental.extra.SEEK_POSITION", milliseconds));
        // The broadcast is delivered and the label updated only once the queued work runs.
        AndroidHost.run();
        return text(R.id.time_current);
    }
}
