/*
 * Shows one playlist of audio tracks with playback controls, and drives a separate playback
 * service and an audio cache service from it. onStart binds both services and registers local
 * broadcast receivers, and onStop undoes each of these steps. While bound, the activity and the
 * service reconcile which Playlist object is current. The playlist is built from packaged resource
 * arrays, or is loaded and expanded by a playlist manager service that reports back by broadcast.
 * The context menu, permission flow and dialogs cover downloads, ringtone, notification and alarm
 * sounds, sharing and track info. A background task matches each row's cache badge to the files on
 * storage and to the player state.
 */
package com.vallanor.violininstrumental;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class Audio625674 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnItemSelectListener,
		PlaylistAdapter.OnItemLongClickListener {
    private static boolean showWelcome = true;
    /**
     * Static, so it is shared by every instance in the process; hasBackActivity fills it on its
     * first call and reuses the value afterwards.
     */
    private static AndromoActivity.FeatureFlag featureCache = new AndromoActivity.FeatureFlag();
    /**
     * Background colour last passed to setBarColors and painted on the controls bar; -1 there
     * leaves it unchanged.
     */
    private int barColor;
    /**
     * Last text passed to setTrackTitle, even when no title view was found. It is saved as
     * "StatusText" and compared with the no_track string to decide whether the title needs
     * refreshing from the service.
     */
    private String statusText;
    /**
     * Obtained from the binder in playerConnection. It is null until the first connection and
     * again after onDestroy, so nearly every use checks it first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Guards the cache binding in onStart and the unbind in onStop; onServiceDisconnected also
     * clears it.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set by startCacheSync and cleared only in onStop. A finished task stays in this field, so a
     * second sync cannot start until the activity has stopped and started again.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Root of the track info dialog's content, inflated in onCreateDialog(2). onPrepareDialog
     * fills it and onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog, saved across recreation and reset to 0 whenever new
     * info is shown.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings feed dialog 2 section by section. They are saved and restored with the
     * instance state, so a recreated dialog shows the same content.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched while progress dialog 3 is up. It is saved as
     * "GettingTrackInfo", and onCreate treats a restored value as track info still showing.
     */
    AudioItem pendingAudioItem;
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last live stream whose metadata fetch failed. It is written from the fetch
     * callback, and isDifferentFromLastHtml uses it to avoid fetching that stream again.
     */
    volatile String lastBadHtml;
    /**
     * True when the playlist comes from the playlist manager rather than from packaged arrays. It
     * decides whether onStop saves and whether onRestart reloads.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 starts once both the service and the playlist are ready.
     * onServiceConnected and refreshPlaylistView clear it after use.
     */
    private boolean autoPlayFirst;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item, kept only while needRefreshAction is set. Its action view is expanded
     * while the playlist manager is working.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a request to show refresh progress made before the menu existed. onCreateOptionsMenu
     * honours it, and it is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu; it is set for expandable playlists.
     */
    private boolean needRefreshAction;
	/**
	 * True while the track info dialog is meant to be on screen. Its OK and cancel handlers clear
	 * it, and onPrepareDialog fills views only while it holds.
	 */
	boolean showingTrackInfo;
	/**
	 * The list shown. It may be swapped for the service's own instance when both describe the same
	 * playlist, or replaced by the playlist manager's result.
	 */
	private Playlist playlist;
    private AudioCacheCallback.StatusListener cacheStatusListener;
    /**
     * Looked up again by every updateControls call and cleared in onStop, so a stale view from
     * before the stop is not used.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
	private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Position of this class in the activity_000_classes array, found once in onCreate and -1 when
     * absent. The share fallback text uses it to name the activity.
     */
    int activityIndex = -1;
	/**
	 * Pending sound request: type 1, 2 or 3 (ringtone, notification, alarm) and the track index.
	 * Both are -1 when nothing is pending, and the permission dialogs and result callbacks reset
	 * them.
	 */
	private int permissionRequestType = -1;
	private int permissionRequestTrack = -1;
	private PlaybackMode playerMode = PlaybackMode.STREAM;
	/**
	 * A single Toast reused by showToast, so quick repeated taps replace the text instead of
	 * queueing one toast after another.
	 */
	private Toast toast = null;
    /**
     * Tints for the controls. applyThemeColors overwrites them from the theme; the initial value
     * remains only when no toolbar theme is found.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    private boolean serviceBound = false;
    /**
     * Set when bindService is called and cleared in onStop. Together with serviceBound it stops
     * onStart from binding a second time before the first connection arrives.
     */
    private boolean bindingInProgress = false;
    private boolean showRingtoneMenu = true;
    private boolean showNotificationMenu = true;
    private boolean showAlarmMenu = true;
    private boolean showShareMenu = true;
    private boolean showShareAction = true;
    /**
     * Visibility state toggled by titleBlinker on each tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread. Callbacks from background fetches post their
     * UI work through it.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Taken from the launching intent's "AutoPlayTrack" extra on a fresh start, not on a
     * recreation. -1 means none, and it is reset once consumed.
     */
    private int autoPlayTrack = -1;
    /**
     * Reconciles the activity's playlist with the service once bound. The service's equivalent
     * playlist wins; an empty service receives the activity's list. Then any pending auto-play
     * runs.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries the service through serviceRef, and the result is null-checked
            // before the service is used below.
            Audio625674.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            Audio625674.this.serviceBound = true;
            Audio625674.this.updateControls();
            // Reconnecting while this playlist is paused restarts the blinking time display that
            // the Paused broadcast would otherwise have started.
            if (Audio625674.this.audioService != null && Audio625674.this.isPlayingPlaylist()
                    && Audio625674.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                Audio625674.this.startTitleBlink();
            }
            // Needs both objects. An expandable playlist that is still loading is reconciled later
            // by PlaylistManagerReceiver through syncServicePlaylist.
            if (Audio625674.this.playlist != null && Audio625674.this.audioService != null) {
                Playlist servicePlaylist = Audio625674.this.audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // When the service already holds an equivalent, non-empty playlist, the
                    // activity adopts the service's object so both share the current index and
                    // shuffle order. Example: after a rotation while track 4 plays, the list marks
                    // track 4. A different non-empty service playlist is left alone, and the
                    // service keeps playing it.
                    if (Audio625674.this.playlist.isSame(servicePlaylist)) {
                        Audio625674.this.playlist = servicePlaylist;
                        Audio625674.this.audioService.retryCount = 0;
                        Audio625674.this.audioService.setDownloadMode(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) Audio625674.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service has no tracks, so it receives this activity's playlist, with its
                    // retry counter reset and download mode off, as playTrack does.
                    Audio625674.this.audioService.setPlaylist(Audio625674.this.playlist);
                    Audio625674.this.audioService.retryCount = 0;
                    Audio625674.this.audioService.setDownloadMode(false);
                }
                // A track from the launching intent takes precedence over autoPlayFirst. Both are
                // cleared so that a later reconnect does not start playback again.
                if (Audio625674.this.autoPlayTrack >= 0) {
                    Audio625674.this.playTrack(Audio625674.this.autoPlayTrack);
                    Audio625674.this.autoPlayTrack = -1;
                    Audio625674.this.autoPlayFirst = false;
                } else if (Audio625674.this.autoPlayFirst) {
                    Audio625674.this.playTrack(0);
                    Audio625674.this.autoPlayFirst = false;
                }
            }
            Audio625674.this.updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. The audioService reference stays until onDestroy, so later
            // calls still reach the old object.
            Audio625674.this.serviceBound = false;
        }
    };
    /**
     * On connection, points the cache service at the shared "audio_cache.dat", merges this
     * activity's own cache file into it, registers a status listener and starts the cache sync.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            Audio625674.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            Audio625674.this.cacheServiceBound = true;
            AudioCacheService cacheService = Audio625674.this.audioCacheService;
            if ("audio_cache.dat".length() > 0) {
                // A cache already loaded from another named file is saved and closed before
                // switching. With no current name, the switch is made with the flag true instead.
                if (cacheService.cache != null) {
                    if (!"audio_cache.dat".equals(cacheService.currentFile)) {
                        if (cacheService.currentFile == null || cacheService.currentFile.length() <= 0) {
                            cacheService.switchCache("audio_cache.dat", true);
                        } else {
                            cacheService.saveCache(cacheService.currentFile, cacheService.cache);
                            cacheService.closeCache(cacheService.currentFile);
                            cacheService.switchCache("audio_cache.dat", false);
                        }
                    }
                } else {
                    cacheService.switchCache("audio_cache.dat", false);
                }
            }
            // merge this activity's own cache file into the shared one
            // This activity's own cache file is merged into the shared one, and then deleted, at
            // most once. It is skipped if the merge has already happened or if the service is
            // currently using this file as its main cache.
            if ("Audio625674_cache.dat".length() > 0 && !AudioCacheService.isMarkedNotFound(cacheService, "Audio625674_cache.dat")
                    && !"Audio625674_cache.dat".equals(cacheService.currentFile)) {
                Intent intent = new Intent(cacheService, AudioCacheLoader.class);
                intent.putExtra("com.vallanor.violininstrumental.extra.FILENAME", "Audio625674_cache.dat");
                intent.putExtra("com.vallanor.violininstrumental.extra.MERGE_AND_DELETE", true);
                cacheService.startService(intent);
            }
            // Each status change of the cache redraws the list's rows, on the main thread.
            Audio625674.this.cacheStatusListener = new AudioCacheCallback.StatusListener() {
                @Override
                public final void onStatusChanged(String key, CacheItem.CacheState state) {
                    Audio625674.this.handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            if (Audio625674.this.recyclerView != null && Audio625674.this.recyclerView.getAdapter() != null) {
                                Audio625674.this.recyclerView.getAdapter().notifyDataSetChanged();
                            }
                        }
                    });
                }
            };
            // The service holds a single listener, so the activity bound most recently is the one
            // that receives status updates.
            cacheService.listener = Audio625674.this.cacheStatusListener;
            // This may do nothing while the playlist is still loading. The playlist receivers call
            // startCacheSync again once it arrives.
            Audio625674.this.startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio625674.this.cacheServiceBound = false;
            Audio625674.this.cacheStatusListener = null;
        }
    };
    /**
     * Each run flips the current-time label between visible and invisible. It is started while
     * this playlist is paused and stopped by stopTitleBlink.
     */
    private BlinkController titleBlinker = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (Audio625674.this.currentTimeView != null) {
                if (Audio625674.this.blinkVisible) {
                    Audio625674.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Audio625674.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                Audio625674.this.blinkVisible = !Audio625674.this.blinkVisible;
            }
        }
    });
    /**
     * Polls the service position once a second. It reposts itself only while the service is
     * playing, so pausing or stopping ends the loop; updateControls starts it again.
     */
    private Runnable seekUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio625674.this.audioService != null) {
                if (Audio625674.this.seekBar != null) {
                    int position = Audio625674.this.audioService.getCurrentPosition();
                    // The service reports -1 when it has no position. The bar is then given -1 and
                    // the label shows 0:00.
                    if (position != -1) {
                        Audio625674.this.seekBar.setProgress(position);
                        Audio625674.this.setCurrentTime(TimeFormat.format(position));
                    } else {
                        Audio625674.this.seekBar.setProgress(position);
                        Audio625674.this.setCurrentTime("0:00");
                    }
                    if (Audio625674.this.audioService.isPlaying()) {
                        Audio625674.this.seekBar.postDelayed(Audio625674.this.seekUpdater, 1000L);
                    }
                }
            }
        }
    };

    @Override
    protected final boolean hasBackActivity() {
        // Worked out on the first call only, because the cache is static: the value is whether
        // ActivityUtils finds a back-activity intent for this activity.
        AndromoActivity.FeatureFlag flags = featureCache;
        if (!flags.initialized) {
            flags.value = !"none".equals("none") || (ActivityUtils.getBackActivityIntent(this) != null);
            flags.initialized = true;
        }
        return flags.value;
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(com.vallanor.violininstrumental.R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(com.vallanor.violininstrumental.R.string.Audio625674_activity_title);
    }

    @Override
    protected final void setContentLayout() {
        setContentView(com.vallanor.violininstrumental.R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must exist before onStart, which registers all receivers through it.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.show();
            supportActionBar.setTitle(com.vallanor.violininstrumental.R.string.Audio625674_activity_title);
        }
        // media controls
        ViewStub controls = (ViewStub) findViewById(com.vallanor.violininstrumental.R.id.music_controls);
        // The controls stub is inflated from music_controls. An inflated id of View.NO_ID leaves
        // the inflated root's own id in place.
        if (controls != null) {
            controls.setLayoutResource(com.vallanor.violininstrumental.R.layout.music_controls);
            controls.setInflatedId(View.NO_ID);
            if (controls.inflate() == null) {
                controls.setVisibility(View.GONE);
            }
        }
        // The play and pause buttons are cached in fields because updatePlayPauseButtons switches
        // their visibility on every state change.
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(com.vallanor.violininstrumental.R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(com.vallanor.violininstrumental.R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(com.vallanor.violininstrumental.R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(com.vallanor.violininstrumental.R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(com.vallanor.violininstrumental.R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(com.vallanor.violininstrumental.R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        
        // The layout must contain the recycler; the calls below do not check for null.
        // setHasFixedSize says content changes do not alter the view's own size.
        this.recyclerView = (RecyclerView) findViewById(com.vallanor.violininstrumental.R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        // find this activity's position in the list of activity classes
        if (this.activityIndex == -1) {
            String[] classes = getResources()
                    .getStringArray(com.vallanor.violininstrumental.R.array.activity_000_classes);
            String className = getClass().getName();
            String prefix = getPackageName() + ".";
            int index = -1;
            for (int n = 0; n < classes.length; n++) {
                if (className.equals(prefix + classes[n])) {
                    index = n;
                    break;
                }
            }
            this.activityIndex = index;
        }

        boolean newTrackInfoShowing = false;
        // Restores track info, status text and refresh state on recreation. The dialogs themselves
        // are re-shown by the platform's managed-dialog mechanism.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            newTrackInfoShowing = this.showingTrackInfo;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingAudioItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch that was in flight counts as track info showing, so the playlist load below
            // uses a max age of 0.
            if (this.pendingAudioItem != null) {
                newTrackInfoShowing = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                // Puts back the last title at once, before the service reconnects and
                // updateControls runs.
                setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent i = getIntent();
        // The auto-play extra is read only on a fresh launch, so a rotation does not start the
        // track again.
        if (i != null && savedInstanceState == null) {
            this.autoPlayTrack = i.getIntExtra("AutoPlayTrack", -1);
            i.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayFirst = false;
        // When the playlist manager is idle, an expandable playlist is loaded from its saved JSON;
        // otherwise the packaged playlist is built here from resource arrays. A busy manager will
        // deliver its playlist by broadcast.
        if (!Audio625674_PlaylistManager.isBusy(this)) {
            this.playlistExpandable = Playlist.isExpandable(this);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // A saved playlist may be at most one day (86,400,000 ms) old. While track info is
                // showing or being fetched the limit is 0.
                long maxAge = DateUtils.DAY_IN_MILLIS;
                if (this.showingTrackInfo || newTrackInfoShowing) {
                    maxAge = 0L;
                }
                loadPlaylist(maxAge);
            } else {
                // The packaged list gets a fixed id, which isSame and the service can match.
                // Files, titles, descriptions and types come from four resource arrays, and the
                // shuffle and repeat modes from saved preferences.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio625674/playlist_0";
                builder.storageType = Playlist.PlaylistBuilder.StorageType.PACKAGED;
                Resources resources = getResources();
                builder.addTracks(resources.getStringArray(com.vallanor.violininstrumental.R.array.Audio625674_track_files), resources.getStringArray(com.vallanor.violininstrumental.R.array.Audio625674_track_titles), resources.getStringArray(com.vallanor.violininstrumental.R.array.Audio625674_track_descriptions), resources.getStringArray(com.vallanor.violininstrumental.R.array.Audio625674_track_types));
                builder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
                builder.playlistMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.className = getClass().getName();
                this.playlist = builder.build();
                refreshPlaylistView();
            }
        } else {
            // The manager is busy. On a fresh start expandability is recomputed here; on
            // recreation the restored flags stand. A running expansion shows refresh progress.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Audio625674_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout) findViewById(com.vallanor.violininstrumental.R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.lastRotation = display.getRotation();
        }
        // -1 asks applyThemeColors to take the colour from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * primary -1 reads the control colour from the toolbar theme attribute; any other value is
     * used as it is. The secondary colour is derived from the primary. Primary tints play, pause,
     * previous, next, the title and both times; secondary tints the shuffle and repeat indicators.
     * If primary is -1 and no theme is found, the previous primaryColor stays.
     */
    private void applyThemeColors(int primary) {
        int themeToolbarId;
        if (primary == -1) {
            themeToolbarId = ThemeUtils.getThemeAttributeResId(this, com.vallanor.violininstrumental.R.attr.toolbar_theme);
            if (themeToolbarId != 0) {
                this.primaryColor = ThemeUtils.getControlColor(ThemeUtils.getThemedContext(this, themeToolbarId));
            }
        } else {
            this.primaryColor = primary;
        }
        this.secondaryColor = this.primaryColor;
        themeToolbarId = ThemeUtils.getThemeAttributeResId(this, com.vallanor.violininstrumental.R.attr.toolbar_theme);
        if (themeToolbarId != 0) {
            this.secondaryColor = ThemeUtils.getSecondaryControlColor(ThemeUtils.getThemedContext(this, themeToolbarId), this.primaryColor);
        }
        ImageView view = (ImageView) findViewById(com.vallanor.violininstrumental.R.id.play);
        if (view != null) {
            view.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(com.vallanor.violininstrumental.R.id.pause);
        if (view != null) {
            view.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(com.vallanor.violininstrumental.R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }
        textView = (TextView) findViewById(com.vallanor.violininstrumental.R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }
        view = (ImageView) findViewById(com.vallanor.violininstrumental.R.id.prev);
        if (view != null) {
            view.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(com.vallanor.violininstrumental.R.id.next);
        if (view != null) {
            view.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(com.vallanor.violininstrumental.R.id.indicator_shuffle);
        if (view != null) {
            view.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(com.vallanor.violininstrumental.R.id.indicator_repeat);
        if (view != null) {
            view.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(com.vallanor.violininstrumental.R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }
    }

    @Override
    protected final void setBarColors(int baseColor, int toolbarColor) {
        if (baseColor != -1) {
            this.barColor = baseColor;
            LinearLayout controls = (LinearLayout) findViewById(com.vallanor.violininstrumental.R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.barColor);
            }
        }
        applyThemeColors(toolbarColor);
    }

    private static String getAudioEventName() {
        // Lowercases "Audio", giving "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public void onStart() {
        super.onStart();
        this.playerMode = PodcastPreferences.getPlaybackMode(this);
        if (!this.serviceBound && !this.bindingInProgress) {
            this.bindingInProgress = true;
            // The bind intent carries the START action and player type 0. BIND_AUTO_CREATE creates
            // the service if needed.
            Intent startIntent = new Intent("com.vallanor.violininstrumental.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.vallanor.violininstrumental.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if it is not already running.
            bindService(startIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!this.cacheServiceBound) {
            bindService(new Intent("com.vallanor.violininstrumental.AudioCache.action.START", null, this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Receivers go through LocalBroadcastManager, so only broadcasts sent inside this app's
        // process reach them.
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.vallanor.violininstrumental.broadcast.STATE_CHANGED");
            filter.addAction("com.vallanor.violininstrumental.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.vallanor.violininstrumental.broadcast.POSITION_CHANGED");
            filter.addAction("com.vallanor.violininstrumental.broadcast.TRACK_CHANGED");
            filter.addAction("com.vallanor.violininstrumental.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.vallanor.violininstrumental.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.vallanor.violininstrumental.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.vallanor.violininstrumental.Audio625674.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.vallanor.violininstrumental.Audio625674.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.vallanor.violininstrumental.Audio625674.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.vallanor.violininstrumental.Audio625674.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.vallanor.violininstrumental.Audio625674.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }
        // Without a bound service this shows the idle state (0:00, no track) until
        // playerConnection calls it again.
        updateControls();
    }

	@Override
	protected void onRestart() {
		super.onRestart();
		if (this.playlistExpandable) {
			AdHelper.reset();
			PlaylistStatus status = Audio625674_PlaylistManager
					.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

    @Override
    public void onResume() {
        super.onResume();
    }
	
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
	
    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        this.retainingInstance = false;
    }

	@Override
	public final void refreshAds() {
		super.refreshAds();
		AdHelper.loadAd(this, (LinearLayout) findViewById(com.vallanor.violininstrumental.R.id.contentAdLayout));
	}
	
    @Override
    public void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio625674_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        if (this.serviceBound) {
            unbindService(this.playerConnection);
            this.serviceBound = false;
            this.bindingInProgress = false;
        }
        if (this.cacheServiceBound) {
            unbindService(this.cacheConnection);
            this.cacheServiceBound = false;
        }
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // Dropping the cached views makes the next updateControls look them up again. A null
        // titleView also makes it refresh the title from the service.
        this.titleView = null;
        this.seekBar = null;
        hideRefreshAction();
    }

    @Override
    public void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingAudioItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingAudioItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingAudioItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(com.vallanor.violininstrumental.R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    private void expandPlaylist() {
        // Hands the manager a minimal descriptor (id, modes, class) through its static current
        // playlist. It then asks it to expand the four track arrays, passed as resource ids, and
        // to save the result. The outcome arrives as PLAYLIST_EXPANDED or ERROR.
        Intent intent = new Intent("com.vallanor.violininstrumental.Audio625674.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio625674_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio625674/playlist_0";
        builder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        builder.playlistMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();
        Audio625674_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.vallanor.violininstrumental.PlaylistManager.extra.FILES_RES_ID", com.vallanor.violininstrumental.R.array.Audio625674_track_files);
        intent.putExtra("com.vallanor.violininstrumental.PlaylistManager.extra.TITLES_RES_ID", com.vallanor.violininstrumental.R.array.Audio625674_track_titles);
        intent.putExtra("com.vallanor.violininstrumental.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.vallanor.violininstrumental.R.array.Audio625674_track_descriptions);
        intent.putExtra("com.vallanor.violininstrumental.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.vallanor.violininstrumental.R.array.Audio625674_track_types);
        intent.putExtra("com.vallanor.violininstrumental.PlaylistManager.extra.FILENAME", "Audio625674_playlist.json");
        intent.putExtra("com.vallanor.violininstrumental.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    private void refreshPlaylistView() {
        // Creates the adapter once and afterwards only swaps its playlist, then restores the saved
        // scroll position. A pending auto-play then starts if the service is bound.
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        restoreListPosition();
        // Without a bound service, a pending auto-play track is kept for onServiceConnected.
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                boolean samePlaylist = this.playlist.isSame(this.audioService.getPlaylist());
                // Playback starts only if the service is stopped, or is paused on another
                // playlist. Example: AutoPlayTrack 2 with the service stopped plays index 2.
                // Either way the request is then cleared.
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                    playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else if (this.autoPlayFirst) {
                boolean samePlaylist = this.playlist.isSame(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            } else {
                // Nothing was pending, so there is nothing to clear.
                return;
            }
            this.autoPlayFirst = false;
        }
    }

    /**
     * The list's cache badges are checked against storage once both the playlist and the bound cache
     * are at hand, at most once for each start: the check's unmounted-storage rule takes two passes.
     */
    private void startCacheSync() {
        if (this.playlist != null && this.audioCacheService != null && this.cacheServiceBound && this.cacheSyncTask == null) {
            this.cacheSyncTask = new CacheSyncTask();
            // doInBackground reads the activity's playlist and services through this reference, so
            // it must be set before execute.
            this.cacheSyncTask.activity = this;
            this.cacheSyncTask.execute();
        }
    }

    @Override
    public final void onItemSelected(int position) {
        // Negative positions are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAudioEventName();
        getString(com.vallanor.violininstrumental.R.string.Audio625674_activity_title);
    }

	private void playTrack(int trackIndex) {
		// Marks the index on the activity's playlist first, so the list shows it even when nothing
		// plays. A service start happens only when the adapter has an item there and a service is
		// bound.
		if (this.playlist != null) {
			this.playlist.setCurrentIndex(trackIndex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
		if ((adapter != null ? adapter.getItem(trackIndex) : null) != null && this.audioService != null) {
			// The service receives this playlist with the retry counter reset and download mode
			// off, then a play intent carrying the index.
			this.audioService.setPlaylist(this.playlist);
			this.audioService.retryCount = 0;
			this.audioService.setDownloadMode(false);
			Intent intent = new Intent(this.audioService.getPlayAction(), null, this,
					this.audioService.getClass());
			intent.putExtra("com.vallanor.violininstrumental.extra.TRACK_INDEX", trackIndex);
			startService(intent);
			// Forces the next updateControls to fetch the title again from the service.
			this.titleView = null;
			// If not yet bound, binding with the same intent lets playerConnection update the
			// controls once it connects.
			if (!this.serviceBound) {
				this.bindingInProgress = true;
				bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updateControls();
		}
	}
	
    private SharedPreferences getPlayerPreferences() {
        // Named file shared by every activity that uses this name. It stores the REPEAT_MODE and
        // PLAYLIST_MODE strings. List scroll state goes to the per-activity preferences instead.
        return getSharedPreferences("com.vallanor.violininstrumental.AudioActivity", MODE_PRIVATE);
    }

	private void applyRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
		// Sets the mode on the service, the activity playlist, the icon and the saved preference.
		// commit writes synchronously, so the next getRepeatMode reads the new value.
		if (this.audioService != null) {
			this.audioService.setRepeatMode(mode);
		}
		if (this.playlist != null) {
			this.playlist.repeatMode = mode;
		}
		updateRepeatIcon(mode);
		SharedPreferences prefs = getPlayerPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}
	
	private void applyPlaylistMode(Playlist.PlaylistOrder mode, String toastMessage) {
		// Choosing SHUFFLE reshuffles the activity's list. The service's list gets the same mode;
		// switching to SEQUENTIAL leaves any existing shuffle order in place.
		if (this.playlist != null) {
			this.playlist.playlistMode = mode;
			if (mode == Playlist.PlaylistOrder.SHUFFLE) {
				this.playlist.shuffle();
			}
		}
		Playlist serviceList = null;
		if (this.audioService != null) {
			serviceList = this.audioService.getPlaylist();
		}
		if (serviceList != null) {
			serviceList.playlistMode = mode;
			// The service copies the activity's shuffle order when the sizes match or the service
			// list is empty, so both play in the same order. Example: order size 12 and 12 service
			// items means the order is copied; 15 service items means the service shuffles on its
			// own.
			if (mode == Playlist.PlaylistOrder.SHUFFLE) {
				boolean shuffleLoaded = false;
				Playlist ui = this.playlist;
				if (ui != null && ui.shuffleOrder != null
						&& (serviceList.items == null || serviceList.items.size() == 0 || ui.shuffleOrder.size() == serviceList.items.size())) {
					serviceList.shuffleOrder = new ArrayList<>(ui.shuffleOrder);
					shuffleLoaded = true;
				}
				if (!shuffleLoaded) {
					// new shuffle order requested
					serviceList.shuffle();
				}
			}
		}
		updateShuffleIcon(mode);
		SharedPreferences prefs = getPlayerPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}
	
	private Playlist.RepeatMode getRepeatMode() {
		// The saved preference comes first. getString falls back to OFF's name, so the playlist
		// and service fallbacks only apply when no preferences object is returned.
		Playlist.RepeatMode mode = getSavedRepeatMode();
		if (mode == null) {
			if (this.playlist != null) {
				mode = this.playlist.repeatMode;
			} else {
				if (this.audioService != null) {
					mode = this.audioService.getRepeatMode();
				} else {
					mode = Playlist.RepeatMode.OFF;
				}
			}
		}
		return mode;
	}
	
	private Playlist.PlaylistOrder getShuffleMode() {
		// Same lookup as getRepeatMode, with SEQUENTIAL as both the stored default and the final
		// fallback.
		Playlist.PlaylistOrder mode = getSavedShuffleMode();
		if (mode == null) {
			if (this.playlist != null) {
				mode = this.playlist.playlistMode;
			} else {
				if (this.audioService != null) {
					mode = this.audioService.getPlaylistMode();
				} else {
					mode = Playlist.PlaylistOrder.SEQUENTIAL;
				}
			}
		}
		return mode;
	}
	
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences playerPreferences = getPlayerPreferences();
        if (playerPreferences != null) {
            // valueOf throws IllegalArgumentException if the stored string is not a constant name.
            return Playlist.RepeatMode.valueOf(playerPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return null;
    }

    private Playlist.PlaylistOrder getSavedShuffleMode() {
        SharedPreferences playerPreferences = getPlayerPreferences();
        if (playerPreferences != null) {
            return Playlist.PlaylistOrder.valueOf(playerPreferences.getString("PLAYLIST_MODE", Playlist.PlaylistOrder.SEQUENTIAL.name()));
        }
        return null;
    }

    private void restoreListPosition() {
        // Reads the per-activity preferences; with nothing saved it scrolls to position 0.
        SharedPreferences playerPrefs = getPreferences(MODE_PRIVATE);
        if (playerPrefs != null) {
            int listIndex = playerPrefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListState() {
        if (this.layoutManager != null) {
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible;
            // position 0 is stored then.
            int firstVisiblePosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == -1) {
                firstVisiblePosition = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisiblePosition);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(com.vallanor.violininstrumental.R.menu.audio_list_options_menu, menu);
        if (this.showShareAction) {
            MenuItem shareMenu = menu.findItem(com.vallanor.violininstrumental.R.id.share);
            if (shareMenu != null) {
                shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenu.setIcon(com.vallanor.violininstrumental.R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(com.vallanor.violininstrumental.R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(com.vallanor.violininstrumental.R.id.refresh);
            if (this.startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(com.vallanor.violininstrumental.R.id.refresh);
        }
        return super.createCommonOptionsMenu(inflater, menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        SubMenu sub;
        MenuItem item = menu.findItem(com.vallanor.violininstrumental.R.id.shuffle_mode);
        if (item != null) {
            sub = item.getSubMenu();
            if (sub != null) {
                int toCheck;
                if (getShuffleMode() == Playlist.PlaylistOrder.SEQUENTIAL) {
                    toCheck = com.vallanor.violininstrumental.R.id.shuffle_mode_off;
                } else {
                    toCheck = com.vallanor.violininstrumental.R.id.shuffle_mode_on;
                }
                item = sub.findItem(toCheck);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(com.vallanor.violininstrumental.R.id.repeat_mode);
        if (item != null) {
            sub = item.getSubMenu();
            if (sub != null) {
                int toCheck;
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        toCheck = com.vallanor.violininstrumental.R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        toCheck = com.vallanor.violininstrumental.R.id.repeat_mode_all;
                        break;
                    default:
                        toCheck = com.vallanor.violininstrumental.R.id.repeat_mode_off;
                        break;
                }
                item = sub.findItem(toCheck);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean playlistMenuActionPerformed = false;
        int id = item.getItemId();
        if (id == com.vallanor.violininstrumental.R.id.goto_current_track) {
            // Scrolls to the current track only when the service is playing this playlist and has
            // a current index; otherwise a toast says there is none.
            if (isPlayingPlaylist() && this.audioService.hasCurrentTrack() && this.audioService.getPlaylist().getCurrentIndex() != -1) {
                this.layoutManager.scrollToPosition(this.audioService.getPlaylist().getCurrentIndex());
            } else {
                Toast.makeText(this, com.vallanor.violininstrumental.R.string.no_current_track, Toast.LENGTH_LONG).show();
            }
            playlistMenuActionPerformed = true;
        } else if (id == com.vallanor.violininstrumental.R.id.refresh) {
            // Saving the scroll position first lets the expanded list reopen at the same place.
            saveListState();
            expandPlaylist();
            getAudioEventName();
            getString(com.vallanor.violininstrumental.R.string.Audio625674_activity_title);
            playlistMenuActionPerformed = true;
        } else if (id == com.vallanor.violininstrumental.R.id.repeat_mode_all) {
            if (this.playlist != null) {
                applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                playlistMenuActionPerformed = true;
            }
        } else if (id == com.vallanor.violininstrumental.R.id.repeat_mode_off) {
            if (this.playlist != null) {
                applyRepeatMode(Playlist.RepeatMode.OFF, null);
                playlistMenuActionPerformed = true;
            }
        } else if (id == com.vallanor.violininstrumental.R.id.repeat_mode_single) {
            if (this.playlist != null) {
                applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                playlistMenuActionPerformed = true;
            }
        } else if (id == com.vallanor.violininstrumental.R.id.share) {
            String message = "";
            // Built from the service's now-playing text when it has a current track, with a remote
            // item's uri appended after a space. Otherwise the playlist's current item is used,
            // and then the activity name.
            if (this.audioService != null && this.audioService.hasCurrentTrack()) {
                String nowPlaying = this.audioService.getNowPlayingText();
                if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(com.vallanor.violininstrumental.R.string.no_track))) {
                    message = getString(com.vallanor.violininstrumental.R.string.listening_to, nowPlaying);
                }
                AudioItem playing = this.audioService.getCurrentItem();
                if (playing != null && playing.isRemote()) {
                    if (message.length() > 0) {
                        message = message + " ";
                    }
                    message = message + playing.uri;
                }
            } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                message = buildNowPlayingText(this.playlist.getCurrentItem());
            }
            String shareText = message.length() == 0
                    ? getString(com.vallanor.violininstrumental.R.string.listening_to, ActivityNames.getName(this, this.activityIndex))
                    : message;
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(shareIntent);
            playlistMenuActionPerformed = true;
        } else if (id == com.vallanor.violininstrumental.R.id.shuffle_mode_off) {
            applyPlaylistMode(Playlist.PlaylistOrder.SEQUENTIAL, null);
        } else if (id == com.vallanor.violininstrumental.R.id.shuffle_mode_on) {
            applyPlaylistMode(Playlist.PlaylistOrder.SHUFFLE, null);
        } else if (id == com.vallanor.violininstrumental.R.id.stop) {
            if (this.audioService != null) {
                startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
            playlistMenuActionPerformed = true;
        }
        return playlistMenuActionPerformed || super.onOptionsItemSelected(item);
    }

    private boolean isPlayingPlaylist() {
        // True only when the service is bound and its playlist isSame the activity's. Transport
        // controls and broadcasts act on the service only in that case.
        return this.audioService != null && this.playlist != null && this.playlist.isSame(this.audioService.getPlaylist());
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, com.vallanor.violininstrumental.R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(com.vallanor.violininstrumental.R.string.audio_context_menu_title);
            }
            if (this.showRingtoneMenu && isPhoneCapable()) {
                menu.add(1, position, 0, com.vallanor.violininstrumental.R.string.audio_context_menu_ringtone);
            }
            if (this.showNotificationMenu) {
                menu.add(2, position, 0, com.vallanor.violininstrumental.R.string.audio_context_menu_notification_sound);
            }
            if (this.showAlarmMenu) {
                menu.add(3, position, 0, com.vallanor.violininstrumental.R.string.audio_context_menu_alarm_sound);
            }
            if (this.showShareMenu) {
                menu.add(4, position, 0, com.vallanor.violininstrumental.R.string.audio_context_menu_share);
            }
            // Groups 11 to 19 match onContextItemSelected. Only a cacheable track that is not a live
            // stream can be downloaded.
            boolean downloadable = item != null && item.isCacheable() && !item.type.isLiveStream();
            if (downloadable) {
                menu.add(11, position, 0, com.vallanor.violininstrumental.R.string.audio_context_menu_download_and_play);
                menu.add(12, position, 0, com.vallanor.violininstrumental.R.string.audio_context_menu_download);
                menu.add(13, position, 0, com.vallanor.violininstrumental.R.string.audio_context_menu_cancel_download);
            }
            menu.add(14, position, 0, com.vallanor.violininstrumental.R.string.audio_context_menu_play);
            menu.add(15, position, 0, com.vallanor.violininstrumental.R.string.audio_context_menu_play_now);
            menu.add(16, position, 0, com.vallanor.violininstrumental.R.string.audio_context_menu_pause);
            menu.add(17, position, 0, com.vallanor.violininstrumental.R.string.audio_context_menu_stop);
            menu.add(18, position, 0, com.vallanor.violininstrumental.R.string.audio_context_menu_restart);
            if (downloadable) {
                menu.add(19, position, 0, com.vallanor.violininstrumental.R.string.audio_context_menu_delete_download);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        if (groupId == 6) {
            if (this.playlist != null) {
                AudioItem selectedItem = this.playlist.getItem(itemId);
                if (selectedItem != null) {
                    this.pendingAudioItem = selectedItem;
                    showDialog(3);
                }
            }
            return true;
        }
        switch (groupId) {
            case 1:
                // For each sound type, write-settings access is checked first (needed from Android
                // M on); storage permission comes after that.
                if (this.showRingtoneMenu) {
                    if (canWriteSettings()) {
                        checkStoragePermissionAndSet(1, itemId);
                    } else {
                        checkWriteSettingsAndSet(1, itemId);
                    }
                }
                break;
            case 2:
                if (this.showNotificationMenu) {
                    if (canWriteSettings()) {
                        checkStoragePermissionAndSet(2, itemId);
                    } else {
                        checkWriteSettingsAndSet(2, itemId);
                    }
                }
                break;
            case 3:
                if (this.showAlarmMenu) {
                    if (canWriteSettings()) {
                        checkStoragePermissionAndSet(3, itemId);
                    } else {
                        checkWriteSettingsAndSet(3, itemId);
                    }
                }
                break;
            case 4:
                if (this.showShareMenu) {
                    // Shares the selected row's text. A missing item or a missing playlist shows
                    // an error toast instead.
                    Intent intent = null;
                    if (this.playlist != null) {
                        AudioItem selectedItem = this.playlist.getItem(itemId);
                        if (selectedItem != null) {
                            String msg = buildNowPlayingText(selectedItem);
                            String shareText = msg.length() == 0
                                    ? getString(com.vallanor.violininstrumental.R.string.listening_to, ActivityNames.getName(this, this.activityIndex))
                                    : msg;
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, com.vallanor.violininstrumental.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, com.vallanor.violininstrumental.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case 11:
                // Download and play: a play intent for this track, with playlist id, manager
                // prefix, title and a pending playlist-reload intent, is wrapped as a
                // PendingIntent. The cache service fires it once the download is done.
                if (this.playlist != null) {
                    AudioItem selectedItem = this.playlist.getItem(itemId);
                    if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
                        // Two request codes are used because PendingIntents with the same code and
                        // an equal intent would be reused instead of kept apart.
                        int notificationRequest = PendingIntentRequest.nextRequestCode();
                        Playlist currentPlaylist = this.playlist;
                        String name = selectedItem.title;
                        Intent playIntent = new Intent("com.vallanor.violininstrumental.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.vallanor.violininstrumental.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.vallanor.violininstrumental.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.vallanor.violininstrumental.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.vallanor.violininstrumental.extra.PLAYLIST_MANAGER_PREFIX", Audio625674_PlaylistManager.getActionPrefix());
                        if (name != null && !name.isEmpty()) {
                            playIntent.putExtra("com.vallanor.violininstrumental.extra.TITLE", name);
                        }
                        Intent loadIntent = Audio625674_PlaylistManager.createLoadIntent(this, "Audio625674_playlist.json");
                        playIntent.putExtra("com.vallanor.violininstrumental.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, PendingIntentRequest.nextRequestCode(), loadIntent, 0));
                        PendingIntent intentToPlay = PendingIntent.getService(this, notificationRequest, playIntent, 0);
                        if (intentToPlay != null) {
                            // A bound cache service is called directly. Otherwise the same request
                            // goes as a DOWNLOAD intent with AUTOPLAY set.
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(selectedItem.uri, false, true, intentToPlay);
                            } else {
                                Intent downloadIntent = new Intent("com.vallanor.violininstrumental.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.vallanor.violininstrumental.extra.FROM_URI", selectedItem.uri);
                                downloadIntent.putExtra("com.vallanor.violininstrumental.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.vallanor.violininstrumental.extra.AUTOPLAY_INTENT", intentToPlay);
                                startService(downloadIntent);
                            }
                            getAudioEventName();
                            getString(com.vallanor.violininstrumental.R.string.Audio625674_activity_title);
                        } else {
                            Toast.makeText(this, com.vallanor.violininstrumental.R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                // Download only: the same eligibility rule as above, without an autoplay intent.
                if (this.playlist != null) {
                    AudioItem selectedItem = this.playlist.getItem(itemId);
                    if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.downloadFile(selectedItem.uri);
                        } else {
                            Intent downloadIntent = new Intent("com.vallanor.violininstrumental.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.vallanor.violininstrumental.extra.FROM_URI", selectedItem.uri);
                            downloadIntent.putExtra("com.vallanor.violininstrumental.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling needs the bound cache and applies only to a QUEUED or DOWNLOADING
                // item. The request goes to FileDownloader with a timestamp and the current cache
                // file name.
                if (this.playlist != null && this.audioCacheService != null) {
                    AudioItem selectedItem = this.playlist.getItem(itemId);
                    if (selectedItem != null) {
                        AudioCacheService cacheService = this.audioCacheService;
                        String uri = selectedItem.uri;
                        if (cacheService.cache != null && uri != null && uri.length() > 0) {
                            CacheItem.CacheState state = cacheService.cache.getStatus(uri);
                            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                                Intent cancelIntent = new Intent("com.vallanor.violininstrumental.FileDownloader.action.CANCEL",
                                        null, cacheService.getApplicationContext(), FileDownloader.class);
                                cancelIntent.putExtra("com.vallanor.violininstrumental.extra.FROM_URI", uri);
                                cancelIntent.putExtra("com.vallanor.violininstrumental.extra.TIMESTAMP",
                                        System.currentTimeMillis());
                                cancelIntent.putExtra("com.vallanor.violininstrumental.extra.AUDIO_CACHE_FILENAME",
                                        cacheService.currentFile);
                                cacheService.startService(cancelIntent);
                            }
                        }
                    }
                }
                break;
            case 14:
                // "Play" and "play now" (groups 14 and 15) take the same path.
                playTrack(itemId);
                getAudioEventName();
                getString(com.vallanor.violininstrumental.R.string.Audio625674_activity_title);
                break;
            case 15:
                playTrack(itemId);
                getAudioEventName();
                getString(com.vallanor.violininstrumental.R.string.Audio625674_activity_title);
                break;
            case 16:
                // Pause and stop act only when the chosen row is the current track of the playlist
                // the service is playing.
                if (this.audioService != null && this.playlist != null && this.playlist.isSame(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.retryCount = 0;
                    this.audioService.setDownloadMode(false);
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                break;
            case 17:
                if (this.audioService != null && this.playlist != null && this.playlist.isSame(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.retryCount = 0;
                    this.audioService.setDownloadMode(false);
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            case 18:
                // On the playing track, restart seeks to 0 and sets the cache priority to 0. On
                // another track it only sets that priority, and only when the cache is bound. The
                // list is redrawn either way.
                if (this.audioService != null && this.playlist != null) {
                    boolean promotedToFront = false;
                    if (this.playlist.isSame(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.retryCount = 0;
                        this.audioService.setDownloadMode(false);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setPriority(this.playlist.getTrackUri(itemId), 0);
                        }
                        promotedToFront = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setPriority(this.playlist.getTrackUri(itemId), 0);
                        promotedToFront = true;
                    }
                    if (promotedToFront) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                // Removes the track's download, through the bound service or through a DELETE
                // intent.
                if (this.playlist != null) {
                    AudioItem selectedItem = this.playlist.getItem(itemId);
                    if (selectedItem != null) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.deleteFromCache(selectedItem.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.vallanor.violininstrumental.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.vallanor.violininstrumental.extra.FROM_URI", selectedItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Stores the pending request, then needs WRITE_EXTERNAL_STORAGE before setting the sound. The
     * request type doubles as the permission request code, so onRequestPermissionsResult can map
     * 1, 2 and 3 back.
     */
    private void checkStoragePermissionAndSet(int requestType, int trackIndex) {
        // Stored before any dialog so the permission callbacks can finish the request later.
        this.permissionRequestType = requestType;
        this.permissionRequestTrack = trackIndex;
        // Permission missing: show a rationale dialog when the platform asks for one, otherwise
        // request directly with requestType as the code.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(com.vallanor.violininstrumental.R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Any answer other than positive clears the pending request.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio625674.this.permissionRequestType = -1;
                                Audio625674.this.permissionRequestTrack = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio625674.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Audio625674.this.permissionRequestType);
                                return;
                            default:
                                Audio625674.this.permissionRequestType = -1;
                                Audio625674.this.permissionRequestTrack = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio625674.this.permissionRequestType = -1;
                        Audio625674.this.permissionRequestTrack = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
            return;
        }
        // Request types 1, 2 and 3 map to the ringtone, notification and alarm sound types.
        // A right-click on alarm, group 3, therefore calls setAsSound(track, TYPE_ALARM).
        switch (requestType) {
            case 1:
                setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        // The sound has been set, or the type was unknown, so the pending request is cleared.
        this.permissionRequestType = -1;
        this.permissionRequestTrack = -1;
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener confirmedListener, DialogInterface.OnCancelListener cancelledListener) {
        // Both buttons share one listener that switches on which; dismissing with back or an
        // outside touch goes to the cancel listener.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, confirmedListener);
        builder.setNegativeButton(android.R.string.cancel, confirmedListener);
        builder.setOnCancelListener(cancelledListener);
        builder.create().show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.permissionRequestTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.permissionRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.permissionRequestTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.permissionRequestType = -1;
        this.permissionRequestTrack = -1;
    }

    private void checkWriteSettingsAndSet(int requestType, int trackIndex) {
        // On OK, opens the system write-settings screen for this package with request code 50.
        // onActivityResult then picks up the stored request.
        this.permissionRequestType = requestType;
        this.permissionRequestTrack = trackIndex;
        showConfirmDialog(getString(com.vallanor.violininstrumental.R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio625674.this.permissionRequestType = -1;
                        Audio625674.this.permissionRequestTrack = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.vallanor.violininstrumental"));
                        Audio625674.this.startActivityForResult(intent, 50);
                        return;
                    default:
                        Audio625674.this.permissionRequestType = -1;
                        Audio625674.this.permissionRequestTrack = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio625674.this.permissionRequestType = -1;
                Audio625674.this.permissionRequestTrack = -1;
            }
        });
    }

    private boolean canWriteSettings() {
        // Before Android M, writing system settings needs no runtime grant, so this is true there.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Called when a metadata fetch ends. The dialog changes are posted to the handler so they run
     * on the main thread.
     */
    void onTrackInfoLoaded(final AudioItem item, final PlaylistResult result) {
        this.trackInfoTask = null;
        this.pendingAudioItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio625674.this.removeDialog(3);
                    // With no result, only the item title is shown and the stream section is
                    // blanked. Otherwise the song title follows two line separators (example:
                    // "Station", then a blank line, then "Song") and the stream section gets five
                    // status lines.
                    if (result == null || result == PlaylistResult.empty()) {
                        Audio625674.this.trackInfoTitle = item.title;
                        Audio625674.this.trackInfoShoutcast = "";
                    } else {
                        String newline = System.getProperty("line.separator");
                        if (result.getSongTitle().length() > 0) {
                            Audio625674.this.trackInfoTitle = item.title + newline + newline + result.getSongTitle();
                        } else {
                            Audio625674.this.trackInfoTitle = item.title;
                        }
                        Audio625674.this.trackInfoShoutcast = Audio625674.this.getString(result.status != 0 ? com.vallanor.violininstrumental.R.string.metadata_status_online : com.vallanor.violininstrumental.R.string.metadata_status_offline) + newline + Audio625674.this.getString(com.vallanor.violininstrumental.R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + newline + Audio625674.this.getString(com.vallanor.violininstrumental.R.string.metadata_peak_listeners, result.peakListeners) + newline + Audio625674.this.getString(com.vallanor.violininstrumental.R.string.metadata_max_listeners, result.maxListeners) + newline + Audio625674.this.getString(com.vallanor.violininstrumental.R.string.metadata_bitrate, result.bitrate);
                    }
                    // Artist, album and year are set empty here, which hides those sections in
                    // onPrepareDialog.
                    Audio625674.this.trackInfoArtist = "";
                    Audio625674.this.trackInfoAlbum = "";
                    Audio625674.this.trackInfoYear = "";
                    Audio625674.this.trackInfoDescription = item.description;
                    Audio625674.this.trackInfoScrollY = 0;
                    Audio625674.this.showingTrackInfo = true;
                    Audio625674.this.showDialog(2);
                    Audio625674.this.isDifferentFromLastHtml(item.uri);
                }
            });
        }
    }

    /** Ends the running info fetch. */
    void resetTrackInfoState() {
        this.trackInfoTask = null;
        this.pendingAudioItem = null;
    }

    /** New info is shown from its top. */
    void updateTrackInfoViews() {
        this.trackInfoScrollY = 0;
    }

    /** Drops a dialog 2 built for earlier info, so that showDialog(2) builds it for this one. */
    void prepareTrackInfoDisplay() {
        removeDialog(2);
    }

    private boolean isDifferentFromLastHtml(String uri) {
        // False for a null uri, otherwise true unless the uri matches the last failed one.
        return uri != null && !uri.equals(this.lastBadHtml);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(com.vallanor.violininstrumental.R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(com.vallanor.violininstrumental.R.string.track_info_dialog_title);
                builder.setView(this.trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Closing the info dialog by OK or by cancel clears the flag, so a later
                        // recreation does not show it again.
                        Audio625674.this.showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio625674.this.showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(com.vallanor.violininstrumental.R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the fetch and removes the dialog,
                        // so its callback finds no pending item.
                        if (Audio625674.this.trackInfoTask != null) {
                            Audio625674.this.trackInfoTask.cancel(true);
                            Audio625674.this.trackInfoTask = null;
                            Audio625674.this.pendingAudioItem = null;
                            Audio625674.this.removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Dialog 2 fills each optional section. An empty or null value hides the heading, divider and
     * text, and a present value shows them.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleTextView = (TextView) this.trackInfoView.findViewById(com.vallanor.violininstrumental.R.id.title_text);
                if (titleTextView != null) {
                    // An empty or missing title falls back to the track_has_no_title string.
                    if (this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0) {
                        titleTextView.setText(getString(com.vallanor.violininstrumental.R.string.track_has_no_title));
                    } else {
                        titleTextView.setText(this.trackInfoTitle);
                    }
                }
                View artistHeading = this.trackInfoView.findViewById(com.vallanor.violininstrumental.R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(com.vallanor.violininstrumental.R.id.artist_line);
                TextView artistTextView = (TextView) this.trackInfoView.findViewById(com.vallanor.violininstrumental.R.id.artist_text);
                if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(this.trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                }
                View albumHeading = this.trackInfoView.findViewById(com.vallanor.violininstrumental.R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(com.vallanor.violininstrumental.R.id.album_line);
                TextView albumTextView = (TextView) this.trackInfoView.findViewById(com.vallanor.violininstrumental.R.id.album_text);
                if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(this.trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                }
                View yearHeading = this.trackInfoView.findViewById(com.vallanor.violininstrumental.R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(com.vallanor.violininstrumental.R.id.year_line);
                TextView yearTextView = (TextView) this.trackInfoView.findViewById(com.vallanor.violininstrumental.R.id.year_text);
                if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(this.trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                }
                View shoutcastHeading = this.trackInfoView.findViewById(com.vallanor.violininstrumental.R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(com.vallanor.violininstrumental.R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) this.trackInfoView.findViewById(com.vallanor.violininstrumental.R.id.shoutcast_text);
                if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(this.trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                }
                View descriptionHeading = this.trackInfoView.findViewById(com.vallanor.violininstrumental.R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(com.vallanor.violininstrumental.R.id.description_line);
                TextView descriptionTextView = (TextView) this.trackInfoView.findViewById(com.vallanor.violininstrumental.R.id.description_text);
                if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                    // With no description, nothing is left to show, and the scroll offset is not
                    // reapplied.
                    return;
                }
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionTextView != null) {
                    descriptionTextView.setText(this.trackInfoDescription);
                    descriptionTextView.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(com.vallanor.violininstrumental.R.id.scrollview);
                    if (scrollView != null) {
                        // Posted so the scroll runs after the dialog has laid out its content;
                        // scrolling earlier could be clamped to 0.
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, Audio625674.this.trackInfoScrollY);
                            }
                        });
                    }
                }
            }
        } else if (id == 3) {
            // Chooses a fetch by the pending item: a live stream gets a metadata task unless its
            // uri failed before, a packaged asset an AssetInfoTask, and anything else a
            // FileInfoTask on the uri.
            final AudioItem audioItem = this.pendingAudioItem;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    if (isDifferentFromLastHtml(audioItem.uri)) {
                        MetadataFetchTask.Listener metadataListener = new MetadataFetchTask.Listener() {
                            @Override
                            public void onMetadataLoaded(PlaylistResult result) {
                                Audio625674.this.onTrackInfoLoaded(audioItem, result);
                            }

                            @Override
                            public void onMetadataFailed() {
                                // Remembering the failed uri makes the next info request for this
                                // stream show the title-only result without fetching again.
                                Audio625674.this.lastBadHtml = audioItem.uri;
                                Audio625674.this.onTrackInfoLoaded(audioItem, PlaylistResult.empty());
                            }
                        };
                        MetadataFetchTask metadataTask = new MetadataFetchTask(metadataListener);
                        this.trackInfoTask = metadataTask;
                        metadataTask.execute(new String[]{audioItem.uri});
                        return;
                    }
                    // The stream failed before, so the title-only result is shown at once.
                    onTrackInfoLoaded(audioItem, PlaylistResult.empty());
                    return;
                }
                TrackInfoListener fileInfoListener = new TrackInfoListener() {
                    @Override
                    public void onInfoLoaded(final String title, final String album, final String artist, final String year) {
                        Audio625674.this.trackInfoTask = null;
                        Audio625674.this.pendingAudioItem = null;
                        if (Audio625674.this.handler != null) {
                            Audio625674.this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Audio625674.this.removeDialog(3);
                                    // The embedded title wins when present; otherwise the playlist
                                    // title is used.
                                    Audio625674.this.trackInfoTitle = title != null && title.length() > 0 ? title : audioItem.title;
                                    Audio625674.this.trackInfoAlbum = album;
                                    Audio625674.this.trackInfoArtist = artist;
                                    Audio625674.this.trackInfoYear = year;
                                    Audio625674.this.trackInfoShoutcast = "";
                                    Audio625674.this.trackInfoDescription = audioItem.description;
                                    Audio625674.this.trackInfoScrollY = 0;
                                    Audio625674.this.showingTrackInfo = true;
                                    Audio625674.this.showDialog(2);
                                }
                            });
                        }
                    }
                };
                if (audioItem.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(fileInfoListener);
                    this.trackInfoTask = assetTask;
                    try {
                        String fileUri = audioItem.uri;
                        String baseFolder = this.playlist.folder;
                        // Example: folder "music" and uri "a.mp3" give "music/a.mp3"; an empty or
                        // null folder leaves the uri alone.
                        String assetUri = baseFolder != null && !"".equals(baseFolder) ? baseFolder + "/" + fileUri : fileUri;
                        // openFd throws for a missing asset or one stored compressed. The catch
                        // then drops the progress dialog without showing info.
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetUri)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.pendingAudioItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Audio625674.this.removeDialog(3);
                                }
                            });
                        }
                        return;
                    }
                }
                FileInfoTask fileTask = new FileInfoTask(fileInfoListener);
                this.trackInfoTask = fileTask;
                fileTask.execute(new String[]{audioItem.uri});
                return;
            }
            // No pending item, so the progress dialog is removed and no fetch starts.
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Audio625674.this.removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code used when opening the write-settings screen. If access is now
        // granted and a request is pending, it moves on to the storage check; otherwise the
        // request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (this.permissionRequestType != -1 && this.permissionRequestTrack != -1) {
                    checkStoragePermissionAndSet(this.permissionRequestType, this.permissionRequestTrack);
                }
            } else {
                this.permissionRequestType = -1;
                this.permissionRequestTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean isPhoneCapable() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // With no TelephonyManager the device is treated as phone-capable.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * soundType must be RingtoneManager's TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM. The
     * request needs writable external storage, where "mounted" does not include read-only. Live
     * streams are refused, and a ringtone is refused on devices that cannot place calls.
     */
    private void setAsSound(int trackIndex, int soundType) {
        if (isExternalStorageMounted()) {
            // Each failure gives its own toast: no writable storage, no playlist, an invalid
            // index, a live stream, or a ringtone on a device without phone service.
            if (this.playlist != null) {
                AudioItem audioItem = null;
                if (this.playlist.isValidIndex(trackIndex)) {
                    audioItem = this.playlist.getItem(trackIndex);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(com.vallanor.violininstrumental.R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                        return;
                    } else if (isPhoneCapable() || soundType != RingtoneManager.TYPE_RINGTONE) {
                        // The service receives the item, the playlist folder and the
                        // RingtoneManager type. Its result comes back as a RINGTONE_SET or ERROR
                        // broadcast.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.vallanor.violininstrumental.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.vallanor.violininstrumental.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.vallanor.violininstrumental.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                        return;
                    } else {
                        Toast.makeText(this, com.vallanor.violininstrumental.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                }
                Toast.makeText(this, com.vallanor.violininstrumental.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, com.vallanor.violininstrumental.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(com.vallanor.violininstrumental.R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
    }

    private String getSoundTypeName(int soundType) {
        // Gives the localized name used inside the error toasts of setAsSound.
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(com.vallanor.violininstrumental.R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(com.vallanor.violininstrumental.R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(com.vallanor.violininstrumental.R.string.alarm_sound);
            default:
                // Only those three types are valid. Any other value throws.
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(soundType)));
        }
    }

    private static boolean isExternalStorageMounted() {
        // Read-only media does not count here, whereas CacheSyncTask treats read-only media as
        // mounted.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private String buildNowPlayingText(AudioItem audioItem) {
        // Title with album, artist and details in brackets, comma-separated and empty parts
        // skipped, then the uri for remote items. Example: "Air", album "Suite", details "Live"
        // gives "Air (Suite, Live)". Without a title only the uri is used, and a null item gives
        // empty text. The result is always wrapped in listening_to.
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                boolean hasAlbum;
                boolean hasArtist;
                boolean hasDescription;
                String album = audioItem.album;
                String artist = audioItem.artist;
                String description = audioItem.details;
                if (album == null || album.length() <= 0) {
                    hasAlbum = false;
                } else {
                    hasAlbum = true;
                }
                if (artist == null || artist.length() <= 0) {
                    hasArtist = false;
                } else {
                    hasArtist = true;
                }
                if (description == null || description.length() <= 0) {
                    hasDescription = false;
                } else {
                    hasDescription = true;
                }
                if (hasAlbum || hasArtist || hasDescription) {
                    text = title + " (";
                    if (hasAlbum) {
                        title = text + album;
                        if (hasArtist) {
                            title = title + ", " + artist;
                        }
                        if (hasDescription) {
                            title = title + ", " + description;
                        }
                    } else if (hasArtist) {
                        title = text + artist;
                        if (hasDescription) {
                            title = title + ", " + description;
                        }
                    } else if (hasDescription) {
                        title = text + description;
                    }
                    title = title + ")";
                }
                if (audioItem.isRemote()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }
                    title = title + audioItem.uri;
                }
                text = title;
            } else {
                String addr = audioItem.uri;
                if (addr != null && addr.length() > 0) {
                    text = audioItem.uri;
                }
            }
        }
        return getString(com.vallanor.violininstrumental.R.string.listening_to, text);
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == com.vallanor.violininstrumental.R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.retryCount = 0;
                    Intent i = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    // The current index is sent as it is; with no playlist, index 0 is used.
                    i.putExtra("com.vallanor.violininstrumental.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    i.putExtra("com.vallanor.violininstrumental.extra.PLAYER_TYPE", 0);
                    startService(i);
                    getAudioEventName();
                    getString(com.vallanor.violininstrumental.R.string.Audio625674_activity_title);
                }
            } else if (id == com.vallanor.violininstrumental.R.id.pause) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == com.vallanor.violininstrumental.R.id.stop) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == com.vallanor.violininstrumental.R.id.prev) {
                // Without a bound service on this playlist, previous and next only move the
                // highlighted row; nothing starts playing.
                if (isPlayingPlaylist()) {
                    startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, com.vallanor.violininstrumental.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == com.vallanor.violininstrumental.R.id.next) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, com.vallanor.violininstrumental.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == com.vallanor.violininstrumental.R.id.indicator_shuffle) {
                // Toggles between sequential and shuffle, with a toast naming the new state.
                if (getShuffleMode() == Playlist.PlaylistOrder.SEQUENTIAL) {
                    applyPlaylistMode(Playlist.PlaylistOrder.SHUFFLE, getString(com.vallanor.violininstrumental.R.string.audio_shuffle_is_on));
                } else {
                    applyPlaylistMode(Playlist.PlaylistOrder.SEQUENTIAL, getString(com.vallanor.violininstrumental.R.string.audio_shuffle_is_off));
                }
            } else if (id == com.vallanor.violininstrumental.R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast each time.
                switch (getRepeatMode()) {
                    case OFF:
                        applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(com.vallanor.violininstrumental.R.string.repeating_current_song));
                        return;
                    case ONE_TRACK:
                        applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(com.vallanor.violininstrumental.R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        applyRepeatMode(Playlist.RepeatMode.OFF, getString(com.vallanor.violininstrumental.R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    private void showRefreshAction() {
        // Before the menu exists, the request is stored in startProgressWhenReady and
        // onCreateOptionsMenu expands the item later.
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.startProgressWhenReady = false;
            return;
        }
        this.startProgressWhenReady = true;
    }

    private void hideRefreshAction() {
        // Collapses the refresh item's action view and drops any stored request.
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.startProgressWhenReady = false;
    }

    private void updateControls() {
        // Refreshes the whole bar. When the service is missing or plays another playlist the bar
        // shows the idle state; otherwise it shows duration, position, title and buttons, and
        // starts the poller while playing.
        this.seekBar = (SeekBar) findViewById(com.vallanor.violininstrumental.R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService == null || !isPlayingPlaylist()) {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(com.vallanor.violininstrumental.R.string.no_track));
                stopTitleBlink();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            this.seekBar.setEnabled(true);
            if (this.audioService.hasCurrentTrack()) {
                this.seekBar.setMax(this.audioService.getDuration());
                // The title is refetched only when there is no cached view, no text, or the
                // no_track text, so an error message already shown is not overwritten.
                if (this.titleView == null || this.statusText == null || this.statusText.equals(getString(com.vallanor.violininstrumental.R.string.no_track))) {
                    setTrackTitle(this.audioService.getNowPlayingText());
                }
                int absPosition = this.audioService.getCurrentPosition();
                if (absPosition != -1) {
                    this.seekBar.setProgress(absPosition);
                    setCurrentTime(TimeFormat.format(absPosition));
                } else {
                    this.seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                int duration = this.audioService.getDuration();
                // A duration of -1 means unknown, and 0:00 is shown.
                if (duration != -1) {
                    setTotalTime(TimeFormat.format(duration));
                } else {
                    setTotalTime("0:00");
                }
                if (this.audioService.isPlaying()) {
                    this.seekBar.postDelayed(this.seekUpdater, 1000L);
                }
            } else {
                this.seekBar.setProgress(0);
            }
            // User drags seek the service only when it plays this playlist, but the time label
            // follows the thumb whenever a service is bound.
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar v, int progress, boolean fromUser) {
                    if (fromUser && Audio625674.this.audioService != null) {
                        if (Audio625674.this.isPlayingPlaylist()) {
                            Audio625674.this.audioService.seekTo(progress);
                        }
                        Audio625674.this.setCurrentTime(TimeFormat.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar v) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar v) {
                }
            });
            updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    private void loadPlaylist(long maxAgeMillis) {
        // The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, handled by
        // PlaylistManagerReceiver.
        Intent intent = new Intent("com.vallanor.violininstrumental.Audio625674.PlaylistManager.action.LOAD", null, this, Audio625674_PlaylistManager.class);
        intent.putExtra("com.vallanor.violininstrumental.PlaylistManager.extra.FILENAME", "Audio625674_playlist.json");
        intent.putExtra("com.vallanor.violininstrumental.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.vallanor.violininstrumental.Audio625674.PlaylistManager.action.SAVE", null, this, Audio625674_PlaylistManager.class);
        intent.putExtra("com.vallanor.violininstrumental.PlaylistManager.extra.FILENAME", "Audio625674_playlist.json");
        // The playlist travels through the manager's static slot because the intent carries only
        // the file name.
        Audio625674_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Exactly one of the two buttons is shown. Pause appears only while playing this playlist.
        // Example: the service playing another list shows play.
        boolean newVisible = false;
        if (isPlaying && isPlayingPlaylist()) {
            newVisible = true;
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(com.vallanor.violininstrumental.R.id.play);
        }
        if (this.playButton != null) {
            if (newVisible) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(com.vallanor.violininstrumental.R.id.pause);
        }
        if (this.pauseButton != null) {
            if (newVisible) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateShuffleIcon(Playlist.PlaylistOrder mode) {
        // Shuffle keeps the current drawable and uses the primary tint. Every other mode resets
        // the drawable and uses the secondary tint.
        ImageButton button = (ImageButton) findViewById(com.vallanor.violininstrumental.R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
                case SHUFFLE:
                    button.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    button.setImageDrawable(getResources().getDrawable(com.vallanor.violininstrumental.R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        // ONE_TRACK has its own drawable. OFF and ALL_TRACKS share a drawable and differ by tint:
        // secondary for OFF, primary for ALL_TRACKS.
        ImageView button = (ImageView) findViewById(com.vallanor.violininstrumental.R.id.indicator_repeat);
        if (button != null) {
            switch (mode) {
                case OFF:
                    button.setImageDrawable(getResources().getDrawable(com.vallanor.violininstrumental.R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ONE_TRACK:
                    button.setImageDrawable(getResources().getDrawable(com.vallanor.violininstrumental.R.drawable.ic_repeat_one_black_24dp));
                    button.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ALL_TRACKS:
                    button.setImageDrawable(getResources().getDrawable(com.vallanor.violininstrumental.R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(ThemeUtils.getAttrColor(this, com.vallanor.violininstrumental.R.attr.colorPrimary));
                    button.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    button.setImageDrawable(getResources().getDrawable(com.vallanor.violininstrumental.R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    private void showToast(String toastText) {
        // Null or empty text is ignored. Otherwise the single cached Toast is updated and shown.
        if (toastText != null && toastText.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(toastText);
                this.toast.show();
            }
        }
    }

    private void setTotalTime(String time) {
        // The view is looked up once and cached in the field.
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(com.vallanor.violininstrumental.R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(time);
        }
    }

    private void setCurrentTime(String time) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(com.vallanor.violininstrumental.R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(time);
        }
    }
	
	private void setTrackTitle(String title) {
		// statusText is updated even when no title view is found, so the text is still saved and
		// restored.
		this.statusText = title;
		if (this.titleView == null) {
			this.titleView = (TextView) findViewById(com.vallanor.violininstrumental.R.id.track_title);
		}
		if (this.titleView != null) {
			this.titleView.setText(title);
		}
	}
	
	private void stopTitleBlink() {
		// Forces the label visible after stopping, so a blink that stopped in its hidden phase
		// does not leave the time invisible.
		if (this.titleBlinker != null && this.currentTimeView != null) {
			this.titleBlinker.stop();
			this.currentTimeView.setVisibility(View.VISIBLE);
		}
	}

    private boolean isCachedFileAvailable(String filename) {
        // False when no cache service is bound or the name is empty. Otherwise the file must exist
        // in the cache service's directory.
        return this.audioCacheService != null && filename != null && filename.length() > 0
                && new File(this.audioCacheService.getCacheDirPath(), filename).exists();
    }

    private void resetSeekBar() {
        // Used by the Stopped broadcast to clear the bar and the time label.
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(com.vallanor.violininstrumental.R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void startTitleBlink() {
        if (this.titleBlinker != null) {
            BlinkController blinker = this.titleBlinker;
            // The running flag stops repeated calls, for example a reconnect followed by a Paused
            // broadcast, from queueing more than one post.
            if (!blinker.running) {
                blinker.handler.postDelayed(blinker.runnable, blinker.interval);
                blinker.running = true;
            }
        }
    }

    /** hands the given playlist to the audio service, keeping the service's current track selected */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Identity or field-by-field equality with the service's list skips the search for the
        // current track. Otherwise the new list must be the same playlist as the service's, or the
        // method returns without handing anything over.
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist current = this.playlist;
                boolean same = true;
                if (current != servicePlaylist) {
                    if (current != null) {
                        if (!ObjectUtils.equal(servicePlaylist.name, current.name) || !ObjectUtils.equal(servicePlaylist.id, current.id)
                                || !ObjectUtils.equal(servicePlaylist.title, current.title) || !ObjectUtils.equal(servicePlaylist.folder, current.folder)
                                || !ObjectUtils.equal(servicePlaylist.playlistMode, current.playlistMode) || !ObjectUtils.equal(servicePlaylist.storageType, current.storageType)
                                || !ObjectUtils.equal(servicePlaylist.repeatMode, current.repeatMode) || !ObjectUtils.equal(servicePlaylist.source, current.source)
                                || !ObjectUtils.equal(servicePlaylist.items, current.items) || !ObjectUtils.equal(servicePlaylist.shuffleOrder, current.shuffleOrder)) {
                            same = false;
                        }
                    } else {
                        same = false;
                    }
                }
                if (!same) {
                    if (!servicePlaylist.isSame(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's stored index is kept when it still points at the item being
                    // played. Otherwise the item is found in the new list by equals, then by
                    // case-insensitive uri. Example: the service plays X, which the new list holds
                    // at 5, so the new current index is 5.
                    if (index == -1 || !AudioItem.isSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        index = -1;
                        if (currentItem != null) {
                            if (newPlaylist.items != null) {
                                int size = newPlaylist.items.size();
                                for (int n = 0; n < size; n++) {
                                    if (currentItem.equals(newPlaylist.items.get(n))) {
                                        index = n;
                                        break;
                                    }
                                }
                            }
                            if (index == -1) {
                                String uri = currentItem.uri;
                                if (newPlaylist.items != null && uri != null) {
                                    int size = newPlaylist.items.size();
                                    for (int n = 0; n < size; n++) {
                                        if (uri.equalsIgnoreCase(newPlaylist.items.get(n).uri)) {
                                            index = n;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // isValidIndex rejects -1, so a track that cannot be found leaves the new
                    // list's index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playerState = this.audioService.getState();
            }
            // Reached with or without a service playlist; with none, the new list is handed over
            // directly.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.retryCount = 0;
        }
    }

    private void updateModeIcons() {
        // Shows the saved shuffle and repeat modes on the two indicator buttons.
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }
	
	@Override
	protected final String getActivityType() {
		return "Audio";
	}

	/** receives broadcasts from the audio cache service */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent i) {
        }
    }

	/** handles playback state changes and position updates */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent i) {
			// Broadcasts are ignored while the service plays another playlist, so this bar only
			// reflects its own playlist.
			String action = i.getAction();
			if (!isPlayingPlaylist()) {
				return;
			}
			if ("com.vallanor.violininstrumental.broadcast.STATE_CHANGED".equals(action)) {
				String value = i.getStringExtra("com.vallanor.violininstrumental.extra.STATE");
				i.getIntExtra("com.vallanor.violininstrumental.extra.PLAYER_TYPE", 0);
				// The extra must name a PlaybackState constant; valueOf throws otherwise.
				switch (AudioService.PlaybackState.valueOf(value)) {
				// Preparing shows the new title and the pause button and resets the time. Stopped
				// resets the bar. Playing refreshes everything and restarts the poller. Paused
				// shows play and starts the blink.
				case Preparing:
					if (Audio625674.this.audioService != null) {
						setTrackTitle(Audio625674.this.audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					stopTitleBlink();
					if (Audio625674.this.seekBar != null) {
						Audio625674.this.seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					break;
				case Stopped:
					resetSeekBar();
					updatePlayPauseButtons(false);
					stopTitleBlink();
					// On stop the title is blanked unless it already shows the no_track text.
					if (Audio625674.this.statusText != null
							&& !Audio625674.this.statusText
									.equals(getString(com.vallanor.violininstrumental.R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				case Playing:
					Audio625674.this.updateControls();
					updatePlayPauseButtons(true);
					stopTitleBlink();
					break;
				case Paused:
					updatePlayPauseButtons(false);
					startTitleBlink();
					break;
				default:
					break;
				}
				// Every state change redraws the rows so their playing badges follow the service.
				RecyclerView.Adapter adapter = Audio625674.this.recyclerView
						.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			if ("com.vallanor.violininstrumental.broadcast.POSITION_CHANGED".equals(action)) {
				if (Audio625674.this.seekBar != null) {
					// A missing position extra moves the bar to 0.
					int position = i.getIntExtra("com.vallanor.violininstrumental.extra.SEEK_POSITION", 0);
					Audio625674.this.seekBar.setProgress(position);
					setCurrentTime(TimeFormat.format(position));
				}
				return;
			}
			if ("com.vallanor.violininstrumental.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String npText = i.getStringExtra("com.vallanor.violininstrumental.extra.NOW_PLAYING_TEXT");
				// Empty text shows no_track. Non-empty text is blanked while the service is
				// stopped and the title shows something other than no_track.
				if (npText == null || npText.length() == 0) {
					npText = getString(com.vallanor.violininstrumental.R.string.no_track);
				} else if (Audio625674.this.audioService != null
						&& Audio625674.this.audioService.getState() == AudioService.PlaybackState.Stopped
						&& Audio625674.this.statusText != null
						&& !Audio625674.this.statusText
								.equals(getString(com.vallanor.violininstrumental.R.string.no_track))) {
					npText = "";
				}
				setTrackTitle(npText);
				return;
			}
			// Only the ERROR action reaches this block; TRACK_CHANGED makes no change here.
			if (!"com.vallanor.violininstrumental.broadcast.TRACK_CHANGED".equals(action)
					&& "com.vallanor.violininstrumental.broadcast.ERROR".equals(action)) {
				String errorMessage = i.getStringExtra("com.vallanor.violininstrumental.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/** receives broadcasts from the playlist manager */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent i) {
			String action = i.getAction();
			if ("com.vallanor.violininstrumental.Audio625674.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// Evaluated before the playlist field is replaced, comparing the service's list
				// with the old one; a service without a playlist counts as playing this one.
				boolean isPlaying = Audio625674.this.audioService != null
						&& (Audio625674.this.audioService.getPlaylist() == null || Audio625674.this.audioService
								.getPlaylist().isSame(Audio625674.this.playlist));
				Playlist.RepeatMode repeatMode = Audio625674.this.getRepeatMode();
				Playlist.PlaylistOrder playlistMode = Audio625674.this.getShuffleMode();
				Playlist playlist = Audio625674_PlaylistManager
						.getCurrentPlaylist();
				if (playlist != null) {
					Audio625674.this.playlist = playlist;
					// The saved shuffle and repeat preferences override the modes stored with the
					// loaded playlist.
					Audio625674.this.playlist.repeatMode = repeatMode;
					Audio625674.this.playlist.playlistMode = playlistMode;
					Audio625674.this.syncServicePlaylist(Audio625674.this.playlist);
					Audio625674.this.refreshPlaylistView();
					Audio625674.this.startCacheSync();
					Audio625674.this.updateModeIcons();
					Audio625674.this.savePlaylist();
					// Only a service that was on the old list, or on none, is moved to the new
					// one.
					if (isPlaying) {
						Audio625674.this.audioService
								.setPlaylist(Audio625674.this.playlist);
						Audio625674.this.audioService.retryCount = 0;
					}
					Audio625674.this.updateControls();
                    // Paused playback of this playlist restarts the blink once the new list is in
                    // place.
                    if (Audio625674.this.audioService != null && Audio625674.this.isPlayingPlaylist() && Audio625674.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Audio625674.this.startTitleBlink();
                    }
				}
			} else if ("com.vallanor.violininstrumental.Audio625674.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// Nothing was loaded, so the playlist is expanded from the resource arrays, which
				// also saves it.
				Audio625674.this.expandPlaylist();
			} else if ("com.vallanor.violininstrumental.Audio625674.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				// Same adoption as LOADED, without saving here, since the EXPAND request already
				// asked the manager to save.
				boolean isPlaying = Audio625674.this.audioService != null
						&& (Audio625674.this.audioService.getPlaylist() == null || Audio625674.this.audioService
								.getPlaylist().isSame(Audio625674.this.playlist));
				Playlist.RepeatMode repeatMode = Audio625674.this.getRepeatMode();
				Playlist.PlaylistOrder playlistMode = Audio625674.this.getShuffleMode();
				Playlist playlist = Audio625674_PlaylistManager
						.getCurrentPlaylist();
				if (playlist != null) {
					Audio625674.this.playlist = playlist;
					Audio625674.this.playlist.repeatMode = repeatMode;
					Audio625674.this.playlist.playlistMode = playlistMode;
					Audio625674.this.syncServicePlaylist(Audio625674.this.playlist);
					Audio625674.this.refreshPlaylistView();
					Audio625674.this.startCacheSync();
					Audio625674.this.updateModeIcons();
					if (isPlaying) {
						Audio625674.this.audioService
								.setPlaylist(Audio625674.this.playlist);
						Audio625674.this.audioService.retryCount = 0;
					}
				}
				// Progress stops even when the manager holds no playlist.
				Audio625674.this.hideRefreshAction();
			} else if (!"com.vallanor.violininstrumental.Audio625674.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.vallanor.violininstrumental.Audio625674.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusValue = i
						.getStringExtra("com.vallanor.violininstrumental.PlaylistManager.extra.STATUS");
				if (statusValue != null) {
					PlaylistStatus statusCode = PlaylistStatus
							.valueOf(statusValue);
					switch (statusCode) {
					case ERROR_EXPANDING:
						Audio625674.this.hideRefreshAction();
						break;
					case ERROR_LOADING:
						return;
					default:
						return;
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent i) {
			String action = i.getAction();
			if (!"com.vallanor.violininstrumental.SetRingtoneService.RINGTONE_SET"
					.equals(action)) {
				"com.vallanor.violininstrumental.SetRingtoneService.ERROR"
						.equals(action);
			}
		}
	}

    /** checks the cache state of every playlist item against the files on storage and the player state */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Assigned by startCacheSync before execute.
         */
        Audio625674 activity;

        @Override
        protected final void onPostExecute(Object x) {
            Boolean changed = (Boolean) x;
            if (!isCancelled() && changed && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = this.activity.playlist;
            boolean itemChanged = false;
            if (playlist != null && this.activity.audioCacheService != null) {
                boolean externalStorageMounted;
                String state = Environment.getExternalStorageState();
                // Read-only media counts as mounted here, because cached files only need to be
                // readable.
                if (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
                    externalStorageMounted = true;
                } else {
                    externalStorageMounted = false;
                }
                boolean autoDownload = NetworkUtil.canAutoDownload();
                // With the player bound, playing badges are reconciled as well. Without it only
                // download flags are checked.
                if (this.activity.audioService != null) {
                    boolean isPlayingPlaylist = this.activity.playlist.isSame(this.activity.audioService.getPlaylist());
                    AudioItem current;
                    if (isPlayingPlaylist) {
                        current = this.activity.audioService.getCurrentItem();
                    } else {
                        // For another playlist a blank item is compared, so no row is treated as
                        // now playing.
                        current = AudioItem.empty();
                    }
                    int numberOfTracks = this.activity.playlist.size();
                    for (int i = 0; i < numberOfTracks && !isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String path = item.uri;
                            boolean nowPlaying = false;
                            if (current != null && item.uri != null && current.uri != null) {
                                // Uris are normalized and compared ignoring case to find the row
                                // of the track being played.
                                nowPlaying = AudioItem.normalizeUri(item.uri).equalsIgnoreCase(AudioItem.normalizeUri(current.uri));
                            }
                            if (this.activity.audioCacheService.isDownloaded(path)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(path);
                                // A flagged download whose file is gone or whose storage is
                                // unmounted loses its flag.
                                if (cacheItem.flag) {
                                    if (!(externalStorageMounted && this.activity.isCachedFileAvailable(cacheItem.filename))) {
                                        this.activity.audioCacheService.setFlag(path, false);
                                        itemChanged = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheState.DOWNLOADED) {
                                    if (externalStorageMounted && this.activity.isCachedFileAvailable(cacheItem.filename)) {
                                        this.activity.audioCacheService.setFlag(path, true);
                                    } else {
                                        this.activity.audioCacheService.setStatus(path, CacheItem.CacheState.NONE);
                                    }
                                    itemChanged = true;
                                }
                                CacheItem.CacheState cacheStatus = cacheItem.status;
                                // Queued items start downloading when NetworkUtil allows automatic
                                // downloads, and only if cacheable and not live.
                                if (autoDownload && cacheStatus == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        this.activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if ((cacheStatus == CacheItem.CacheState.PLAYING || cacheStatus == CacheItem.CacheState.STREAMING)
                                        && (!isPlayingPlaylist || !nowPlaying)) {
                                    this.activity.audioCacheService.setStatus(path, CacheItem.CacheState.STOPPED);
                                    itemChanged = true;
                                }
                            }
                            // The current track gets STREAMING or PLAYING while the service plays,
                            // and PAUSED while it is paused. Any other state leaves the badge
                            // unchanged.
                            if (isPlayingPlaylist && nowPlaying) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.audioCacheService.setStatus(path, CacheItem.CacheState.STREAMING);
                                    } else {
                                        this.activity.audioCacheService.setStatus(path, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    this.activity.audioCacheService.setStatus(path, CacheItem.CacheState.PAUSED);
                                }
                                itemChanged = true;
                            }
                        }
                    }
                } else {
                    // Without the player only the download flags are reconciled, with the same
                    // file checks as above.
                    int numberOfTracks = this.activity.playlist.size();
                    for (int i = 0; i < numberOfTracks && !isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String path = item.uri;
                            if (this.activity.audioCacheService.isDownloaded(path)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(path);
                                if (cacheItem.flag) {
                                    if (externalStorageMounted && this.activity.isCachedFileAvailable(cacheItem.filename)) {
                                        // A flagged item whose file still exists is unchanged and
                                        // is not counted.
                                        continue;
                                    }
                                    this.activity.audioCacheService.setFlag(path, false);
                                } else {
                                    if (cacheItem.status != CacheItem.CacheState.DOWNLOADED) {
                                        // Only DOWNLOADED items without the flag need a check; all
                                        // other states are skipped.
                                        continue;
                                    }
                                    if (externalStorageMounted && this.activity.isCachedFileAvailable(cacheItem.filename)) {
                                        this.activity.audioCacheService.setFlag(path, true);
                                    } else {
                                        this.activity.audioCacheService.setStatus(path, CacheItem.CacheState.NONE);
                                    }
                                }
                                itemChanged = true;
                            }
                        }
                    }
                }
            }
            // Boxed as a Boolean for onPostExecute, which redraws only on true.
            return itemChanged;
        }

        @Override
        protected final void onCancelled() {
        }
    }
}
