/*
 * An IntentService that loads, expands and saves a playlist on its worker thread and reports each
 * outcome as a local broadcast. Requests queue up and onHandleIntent handles them one at a time.
 * Each step records a PlaylistStatus in a volatile field and in private SharedPreferences, so
 * other components can poll the state through the static getStatus helpers. The static
 * currentPlaylist is the base for expanding and the source for saving, and it is replaced whenever
 * a load or expansion is broadcast. Cancelling runs in onStartCommand on the main thread, where it
 * flags whatever loader or builder is in progress.
 */
package com.vallanor.violininstrumental;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio625674_PlaylistManager extends IntentService {

    /*
     * Supported Actions:
     */

    /** Action to cancel the entire operation. */
    private static final String CANCEL_ACTION =
            getActionPrefix() + "action.CANCEL";

    /**
     * Loads the file named by the filename extra, rejecting it as stale when it is older than the
     * max-age extra.
     */
    private static final String LOAD_ACTION =
            getActionPrefix() + "action.LOAD";

    /**
     * Builds a new playlist from currentPlaylist plus tracks taken from four string-array
     * resources, optionally saving the result.
     */
    private static final String EXPAND_ACTION =
            getActionPrefix() + "action.EXPAND";

    /**
     * Writes currentPlaylist to the file named by the filename extra.
     */
    private static final String SAVE_ACTION =
            getActionPrefix() + "action.SAVE";

    /*
     * Broadcasts:
     */

    private static final String PLAYLIST_LOADED_BROADCAST =
            getActionPrefix() + "broadcast.PLAYLIST_LOADED";

    private static final String PLAYLIST_EXPANDED_BROADCAST =
            getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";

    /**
     * Sent when loading finished without being cancelled but produced no playlist; it carries the
     * status explaining why.
     */
    private static final String PLAYLIST_NOT_LOADED_BROADCAST =
            getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

    private static final String PLAYLIST_SAVED_BROADCAST =
            getActionPrefix() + "broadcast.PLAYLIST_SAVED";

    /**
     * Carries the current status name, plus the filename or playlist id when they are known.
     */
    private static final String ERROR_BROADCAST =
            getActionPrefix() + "broadcast.ERROR";

    /*
     * Intent extras
     */

    private static final String PLAYLIST_FILE_NAME_EXTRA =
            "com.vallanor.violininstrumental.PlaylistManager.extra.FILENAME";

    private static final String PLAYLIST_ID_EXTRA =
            "com.vallanor.violininstrumental.PlaylistManager.extra.PLAYLIST_ID";

    private static final String FILES_RES_ID_EXTRA =
            "com.vallanor.violininstrumental.PlaylistManager.extra.FILES_RES_ID";

    private static final String TITLES_RES_ID_EXTRA =
            "com.vallanor.violininstrumental.PlaylistManager.extra.TITLES_RES_ID";

    private static final String DESCRIPTION_RES_ID_EXTRA =
            "com.vallanor.violininstrumental.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    private static final String TRACK_TYPES_RES_ID_EXTRA =
            "com.vallanor.violininstrumental.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * A null filename still passes the empty-string test on this flag, and savePlaylist then
     * reports ERROR_SAVING.
     */
    private static final String SAVE_AFTER_EXPANDING_EXTRA =
            "com.vallanor.violininstrumental.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Milliseconds; zero or less turns the age check off, and a missing extra defaults to one day.
     */
    private static final String MAX_PLAYLIST_AGE_EXTRA =
            "com.vallanor.violininstrumental.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String STATUS_EXTRA =
            "com.vallanor.violininstrumental.PlaylistManager.extra.STATUS";

    private static final String PREFS_NAME =
            "com.vallanor.violininstrumental.Audio625674.PlaylistManager";

    /**
     * Static, so it outlives each service instance; EXPAND and SAVE read it, while broadcastLoaded
     * and broadcastExpanded replace it.
     */
    private static Playlist currentPlaylist;

    /**
     * These fields are volatile because onStartCommand and onDestroy read or set them on the main
     * thread while onHandleIntent works on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Only CANCEL_ACTION sets this and nothing in this class clears it, so later loads and
     * expansions on the same instance report cancellation.
     */
    private volatile boolean cancelled;

    /**
     * Holds the file object of the latest load or save, so a cancel or onDestroy can mark it
     * CANCELLED.
     */
    private volatile Playlist.PlaylistFile loader;

    private volatile Playlist.PlaylistBuilder builder;

    /**
     * Assigned in onCreate, so every broadcast helper depends on the service having been created
     * first.
     */
    private android.support.v4.content.LocalBroadcastManager broadcaster;

    public Audio625674_PlaylistManager(){
        super("Audio625674_PlaylistManager");
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Try to quickly cancel any loading that might be in progress
        if (status != PlaylistStatus.SAVING && loader != null
                && (loader.state == Playlist.PlaylistFile.PlaylistFileState.STARTING
                || loader.state == Playlist.PlaylistFile.PlaylistFileState.IN_PROGRESS)) {
            loader.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
        }
        if (builder != null && (builder.state == Playlist.PlaylistBuilder.StorageType.PENDING
                || builder.state == Playlist.PlaylistBuilder.StorageType.RUNNING)) {
            builder.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            // CANCEL is acted on here rather than waiting in the queue, because onHandleIntent
            // runs serially and would only see it after the current job ended.
            if (CANCEL_ACTION.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
                }
                if (builder != null) {
                    builder.cancel();
                }

                stopSelf();
            }
        }

        // The call to super still queues the intent, including CANCEL, for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (LOAD_ACTION.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(PLAYLIST_FILE_NAME_EXTRA);
                // The default is 24 × 60 × 60 × 1000 = 86,400,000 ms, one day; createLoadIntent
                // sends 0 instead.
                final long maxAgeMillis = intent.getLongExtra(MAX_PLAYLIST_AGE_EXTRA, 24 * 60 * 60 * 1000);

                if (filename != null && !"".equals(filename)) {
                    final Playlist p = loadPlaylist(filename, maxAgeMillis);
                    // Any of the three cancel signals turns the outcome into CANCELLED_LOADING
                    // plus an error broadcast, even when a playlist was loaded.
                    if (!cancelled && (loader == null || !loader.isCancelled()) && (builder == null || !builder.isCancelled())) {
                        if (p != null) {
                            broadcastLoaded(filename, p);
                        } else {
                            // Status is whatever loadPlaylist left: STALE, NOT_FOUND,
                            // ERROR_LOADING, or still LOADING when the loader reported FAILED.
                            broadcastNotLoaded(filename, status);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename);
                }
            } else if (EXPAND_ACTION.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // A local snapshot, so replacing the shared playlist during the build does not
                // change the base.
                final Playlist base = currentPlaylist;
                String baseId = null;
                if (base != null) {
                    baseId = base.id;

                    // All four extras must be present and must name string-array resources for the
                    // build to run.
                    final int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
                    final int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
                    final int descsResId = intent.getIntExtra(DESCRIPTION_RES_ID_EXTRA, 0);
                    final int typesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
                    final String filename = intent.getStringExtra(PLAYLIST_FILE_NAME_EXTRA);
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);

                    Playlist result = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, base.id);
                    } else {
                        if (base != null) {
                            final Resources r = this.getResources();
                            if (r != null) {
                                // The builder is kept in a field so that a cancel or onDestroy can
                                // stop it while tracks are being added or built.
                                builder = new Playlist.PlaylistBuilder(base.id, base.name);
                                if (builder != null) {
                                    String[] files = r.getStringArray(filesResId);
                                    String[] titles = r.getStringArray(titlesResId);
                                    String[] descs = r.getStringArray(descsResId);
                                    String[] types = r.getStringArray(typesResId);

                                    // The new playlist inherits its type, version, source and
                                    // flags from the base.
                                    builder.type = base.type;
                                    builder.version = base.version;
                                    builder.source = base.source;
                                    builder.flags = base.flags;
                                    result = builder.addTracks(files, titles, descs, types).build();
                                }
                            }
                        }
                    }

                    // This runs after the build, so a cancel that arrived mid-build outranks a
                    // non-null result.
                    if (builder != null && builder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, baseId);
                    } else if (result != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist, before the broadcast that
                        // carries it.
                        AudioService.onPlaylistExpanded(result);
                        if (result != null) {
                            broadcastExpanded(filename, result);
                        }
                        // The save uses the same filename extra; by this point broadcastExpanded
                        // has already made result the current playlist.
                        if (saveAfterExpanding) {
                            savePlaylist(result, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, baseId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, baseId);
                }
            } else if (SAVE_ACTION.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // When there is no current playlist or no filename, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(PLAYLIST_FILE_NAME_EXTRA));
            } else if (CANCEL_ACTION.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist result = null;

        loader = new Playlist.PlaylistFile();
        if (loader != null) {
            try {
                // The time is taken before loading, so the time spent reading the file does not
                // count toward its age.
                final long t = System.currentTimeMillis();

                loader.load(this, filename);
                if (!loader.isCancelled() && (!(loader.state == Playlist.PlaylistFile.PlaylistFileState.FAILED))) {
                    final long age = t - loader.timestamp;
                    // E.g. with a one-day limit, a file saved two hours ago has an age of
                    // 7,200,000 ms and is FRESH; a timestamp in the future gives a negative age
                    // and is STALE unless the limit is off.
                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                        result = new Playlist(loader, this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService receives the playlist here, before onHandleIntent
                        // broadcasts it.
                        AudioService.onPlaylistLoaded(result);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null && (filename != null && !"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            // Saving reuses the loader field, but onDestroy skips it while the status is SAVING.
            loader = new Playlist.PlaylistFile(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);

                // Returning here skips the error path below.
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }

        // Reached when the playlist is null, the filename is null or empty, or writing fails.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename);
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // commit() writes synchronously, so getStatus sees the new value as soon as this returns.
        saveStatus("STATUS", status);
    }

    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    /**
     * Reads the persisted status from any context, even when the service is not running, and
     * returns UNKNOWN if none has been stored.
     */
    static PlaylistStatus getStatus(final ContextWrapper cw) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = cw.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }

        return result;
    }

    static boolean isExpanding(final ContextWrapper cw) {
        return getStatus(cw) == PlaylistStatus.EXPANDING;
    }

    /**
     * Counts only LOADING and EXPANDING as busy; a save in progress is not included.
     */
    static boolean isBusy(final ContextWrapper cw) {
        final PlaylistStatus status = getStatus(cw);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper cw) {
        final PlaylistStatus status = getStatus(cw);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * A max age of 0 turns the age check off, so any existing file is accepted.
     */
    static Intent createLoadIntent(final Context cw, final String fileName) {
        Intent intent = new Intent(LOAD_ACTION, null, cw, Audio625674_PlaylistManager.class);
        intent.putExtra(PLAYLIST_FILE_NAME_EXTRA, fileName);
        intent.putExtra(MAX_PLAYLIST_AGE_EXTRA, 0L);

        return intent;
    }

    /*
     * Broadcast Messages:
     */

    private void broadcastSaved(final String filename) {
        final Intent broadcast = new Intent();
        broadcast.setAction(PLAYLIST_SAVED_BROADCAST);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(PLAYLIST_FILE_NAME_EXTRA, filename);
        broadcaster.sendBroadcast(broadcast);
    }

    private void broadcastError(final String filename) {
        broadcastError(filename, null);
    }

    private void broadcastError(final String filename, final String playlistId) {
        final Intent broadcast = new Intent();
        broadcast.setAction(ERROR_BROADCAST);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Reports the status field as it is at this moment, which the caller has just set.
        broadcast.putExtra(STATUS_EXTRA, status.name());
        if (filename != null) {
            broadcast.putExtra(PLAYLIST_FILE_NAME_EXTRA, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(PLAYLIST_ID_EXTRA, playlistId);
        }
        broadcaster.sendBroadcast(broadcast);
    }

    private void broadcastLoaded(final String filename, final Playlist playlist) {
        if (playlist != null) {
            final Intent broadcast = new Intent();
            broadcast.setAction(PLAYLIST_LOADED_BROADCAST);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // currentPlaylist is replaced before sending, so receivers can read it through
            // getCurrentPlaylist.
            currentPlaylist = playlist;
            broadcast.putExtra(PLAYLIST_FILE_NAME_EXTRA, filename);
            broadcast.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
            broadcaster.sendBroadcast(broadcast);
        }
    }

    private void broadcastNotLoaded(final String filename,
                                           final PlaylistStatus status) {
        final Intent broadcast = new Intent();
        broadcast.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(STATUS_EXTRA, status.name());
        broadcast.putExtra(PLAYLIST_FILE_NAME_EXTRA, filename);
        broadcaster.sendBroadcast(broadcast);
    }

    private void broadcastExpanded(final String filename, final Playlist playlist) {
        final Intent broadcast = new Intent();
        broadcast.setAction(PLAYLIST_EXPANDED_BROADCAST);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // As with loading, the new playlist becomes current before receivers are notified.
        currentPlaylist = playlist;
        broadcast.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
        broadcaster.sendBroadcast(broadcast);
    }

    /**
     * Every action and broadcast name is built from this prefix, while the extras use their own
     * literal prefix.
     */
    public static String getActionPrefix() {
        return "com.vallanor.violininstrumental.Audio625674.PlaylistManager.";
    }
}
