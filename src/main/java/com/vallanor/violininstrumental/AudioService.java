package com.vallanor.violininstrumental;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of one playlist with a MediaPlayer and tells the screen through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    private static final String ACTION_PREFIX = "com.vallanor.violininstrumental.audio.action.";
    static final String START_ACTION = ACTION_PREFIX + "START";
    static final String PLAY_ACTION = ACTION_PREFIX + "PLAY";
    static final String PAUSE_ACTION = ACTION_PREFIX + "PAUSE";
    static final String STOP_ACTION = ACTION_PREFIX + "STOP";
    static final String NEXT_ACTION = ACTION_PREFIX + "NEXT";
    static final String PREVIOUS_ACTION = ACTION_PREFIX + "PREVIOUS";

    private static final String EXTRA_PREFIX = "com.vallanor.violininstrumental.extra.";
    static final String TRACK_INDEX_EXTRA = EXTRA_PREFIX + "TRACK_INDEX";
    static final String PLAYLIST_ID_EXTRA = EXTRA_PREFIX + "PLAYLIST_ID";
    static final String PLAYLIST_LOAD_INTENT_EXTRA = EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT";
    static final String STATE_EXTRA = EXTRA_PREFIX + "STATE";
    static final String PLAYER_TYPE_EXTRA = EXTRA_PREFIX + "PLAYER_TYPE";
    static final String NOW_PLAYING_TEXT_EXTRA = EXTRA_PREFIX + "NOW_PLAYING_TEXT";
    static final String SEEK_POSITION_EXTRA = EXTRA_PREFIX + "SEEK_POSITION";
    static final String ERROR_MESSAGE_EXTRA = EXTRA_PREFIX + "ERROR_MESSAGE";

    private static final String BROADCAST_PREFIX = "com.vallanor.violininstrumental.broadcast.";
    static final String STATE_CHANGED_BROADCAST = BROADCAST_PREFIX + "STATE_CHANGED";
    static final String NOW_PLAYING_TEXT_CHANGED_BROADCAST = BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED";
    static final String POSITION_CHANGED_BROADCAST = BROADCAST_PREFIX + "POSITION_CHANGED";
    static final String TRACK_CHANGED_BROADCAST = BROADCAST_PREFIX + "TRACK_CHANGED";
    static final String ERROR_BROADCAST = BROADCAST_PREFIX + "ERROR";

    /** How often a failing track is tried again before the error is reported. */
    static final int MAX_RETRIES = 3;

    /** The running service, for the playlist manager's static hand-over; cleared in onDestroy. */
    private static volatile AudioService instance;

    /** Retries of the failing track so far; the activity resets it when it asks for a track. */
    public int retryCount;

    private Handler handler;
    private LocalBroadcastManager broadcaster;
    private MediaPlayer player;
    private boolean prepared;
    private boolean streaming;
    private boolean downloadMode;
    private PlaybackState state = PlaybackState.Stopped;
    private Playlist playlist;
    private AudioItem currentItem;
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

    /** A PLAY for a playlist not held yet waits here until the manager loads that playlist. */
    private String waitingPlaylistId;
    private int waitingTrackIndex = -1;

    @Override
    public void onCreate() {
        super.onCreate();
        this.handler = new Handler(Looper.getMainLooper());
        this.broadcaster = LocalBroadcastManager.getInstance(this);
        instance = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (PLAY_ACTION.equals(action)) {
            int index = intent.getIntExtra(TRACK_INDEX_EXTRA, -1);
            String playlistId = intent.getStringExtra(PLAYLIST_ID_EXTRA);
            if (playlistId != null && (this.playlist == null || !playlistId.equals(this.playlist.id))) {
                // Another playlist: ask the manager to load it, and play once it arrives.
                this.waitingPlaylistId = playlistId;
                this.waitingTrackIndex = index;
                PendingIntent loadIntent = intent.getParcelableExtra(PLAYLIST_LOAD_INTENT_EXTRA);
                if (loadIntent != null) {
                    try {
                        loadIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        this.waitingPlaylistId = null;
                    }
                }
            } else {
                play(index);
            }
        } else if (PAUSE_ACTION.equals(action)) {
            pause();
        } else if (STOP_ACTION.equals(action)) {
            stop();
        } else if (NEXT_ACTION.equals(action)) {
            if (this.playlist != null) {
                playTrack(this.playlist.next(Playlist.AdvanceReason.MANUAL));
            }
        } else if (PREVIOUS_ACTION.equals(action)) {
            if (this.playlist != null) {
                playTrack(this.playlist.previous());
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        this.handler.removeCallbacksAndMessages(null);
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    public PlaybackState getState() {
        return this.state;
    }

    public Playlist getPlaylist() {
        return this.playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /** Kept only as a flag: every caller clears it, and nothing plays differently for it. */
    public void setDownloadMode(boolean downloadMode) {
        this.downloadMode = downloadMode;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return this.playlist != null ? this.playlist.repeatMode : this.repeatMode;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        this.repeatMode = mode;
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
    }

    public Playlist.PlaylistOrder getPlaylistMode() {
        return this.playlist != null ? this.playlist.playlistMode : Playlist.PlaylistOrder.SEQUENTIAL;
    }

    /** A track is loaded in the player (preparing, playing or paused). */
    public boolean hasCurrentTrack() {
        return this.currentItem != null;
    }

    /** The current track's title; empty when there is none. */
    public String getNowPlayingText() {
        if (this.currentItem == null || this.currentItem.title == null) {
            return "";
        }
        return this.currentItem.title;
    }

    public AudioItem getCurrentItem() {
        return this.currentItem;
    }

    public String getPlayAction() {
        return PLAY_ACTION;
    }

    public String getPauseAction() {
        return PAUSE_ACTION;
    }

    public String getStopAction() {
        return STOP_ACTION;
    }

    public String getNextAction() {
        return NEXT_ACTION;
    }

    public String getPreviousAction() {
        return PREVIOUS_ACTION;
    }

    /** Seeks a prepared track and tells the screen the new position. */
    public void seekTo(int position) {
        if (this.player != null && this.prepared) {
            this.player.seekTo(position);
            Intent broadcast = newBroadcast(POSITION_CHANGED_BROADCAST);
            broadcast.putExtra(SEEK_POSITION_EXTRA, position);
            this.broadcaster.sendBroadcast(broadcast);
        }
    }

    public boolean isStopped() {
        return this.state == PlaybackState.Stopped;
    }

    public boolean isPaused() {
        return this.state == PlaybackState.Paused;
    }

    public boolean isPlaying() {
        return this.state == PlaybackState.Playing;
    }

    /** The current track is a remote uri played from the network. */
    public boolean isStreaming() {
        return this.currentItem != null && this.streaming;
    }

    /** -1 when no track is prepared. */
    public int getCurrentPosition() {
        return this.player != null && this.prepared ? this.player.getCurrentPosition() : -1;
    }

    /** -1 when no track is prepared. */
    public int getDuration() {
        return this.player != null && this.prepared ? this.player.getDuration() : -1;
    }

    /** A playlist the manager has loaded; a service waiting for that id plays its track. */
    public static void onPlaylistLoaded(Playlist playlist) {
        handOver(playlist);
    }

    /** A playlist the manager has expanded; as onPlaylistLoaded. */
    public static void onPlaylistExpanded(Playlist playlist) {
        handOver(playlist);
    }

    /** The manager calls from its worker thread, so the service takes the playlist on the main thread. */
    private static void handOver(final Playlist playlist) {
        final AudioService service = instance;
        if (service != null && playlist != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    if (playlist.id != null && playlist.id.equals(service.waitingPlaylistId)) {
                        int index = service.waitingTrackIndex;
                        service.waitingPlaylistId = null;
                        service.waitingTrackIndex = -1;
                        service.playlist = playlist;
                        service.play(index);
                    }
                }
            });
        }
    }

    /** Resumes the paused track at index, leaves a track that is already on its way, else plays index. */
    private void play(int index) {
        if (this.playlist == null) {
            return;
        }
        if (!this.playlist.isValidIndex(index)) {
            // No track asked for: the first in play order.
            index = this.playlist.next(Playlist.AdvanceReason.MANUAL);
        }
        if (this.currentItem != null && index == this.playlist.getCurrentIndex()
                && AudioItem.isSame(this.currentItem, this.playlist.getItem(index))) {
            if (this.state == PlaybackState.Paused) {
                this.player.start();
                setState(PlaybackState.Playing);
                return;
            }
            if (this.state != PlaybackState.Stopped) {
                return;
            }
        }
        playTrack(index);
    }

    private void pause() {
        if (this.state == PlaybackState.Playing) {
            this.player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        this.currentItem = null;
        setState(PlaybackState.Stopped);
    }

    /** Starts preparing the playlist's track at index in a new player; an invalid index stops. */
    private void playTrack(int index) {
        AudioItem item = this.playlist != null ? this.playlist.getItem(index) : null;
        if (item == null) {
            stop();
            return;
        }
        releasePlayer();
        this.playlist.setCurrentIndex(index);
        this.currentItem = item;
        // A remote track that the screen's shared cache holds downloaded plays from its file.
        AudioCacheMap cache = AudioCacheService.getMap("audio_cache.dat");
        String cachedPath = item.isRemote() && cache != null && cache.isCached(item.uri) ? cache.getFilePath(item.uri) : "";
        boolean cached = cachedPath.length() > 0 && new File(cachedPath).exists();
        this.streaming = item.isRemote() && !cached;
        this.player = new MediaPlayer();
        this.player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        this.player.setOnPreparedListener(this);
        this.player.setOnCompletionListener(this);
        this.player.setOnErrorListener(this);
        setState(PlaybackState.Preparing);
        this.broadcaster.sendBroadcast(newBroadcast(TRACK_CHANGED_BROADCAST));
        Intent text = newBroadcast(NOW_PLAYING_TEXT_CHANGED_BROADCAST);
        text.putExtra(NOW_PLAYING_TEXT_EXTRA, getNowPlayingText());
        this.broadcaster.sendBroadcast(text);
        try {
            if (item.isAsset()) {
                String folder = this.playlist.folder;
                String path = folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri;
                AssetFileDescriptor afd = getAssets().openFd(path);
                try {
                    this.player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } finally {
                    afd.close();
                }
            } else {
                // A remote uri is streamed unless its downloaded file plays; anything else is a file path.
                this.player.setDataSource(cached ? cachedPath : item.uri);
            }
            this.player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            failed();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        this.prepared = true;
        mp.start();
        setState(PlaybackState.Playing);
    }

    /** The next track by the repeat and shuffle modes; at the end (-1) the service stops. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        int next = this.playlist != null ? this.playlist.next(Playlist.AdvanceReason.COMPLETED) : -1;
        if (next == -1) {
            stop();
        } else {
            playTrack(next);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        failed();
        return true;
    }

    /**
     * The current track could not be played: it is tried again until retryCount reaches MAX_RETRIES,
     * then the service stops and the screen gets the error message (after STOPPED, which blanks the title).
     */
    private void failed() {
        final AudioItem item = this.currentItem;
        final int index = this.playlist != null ? this.playlist.getCurrentIndex() : -1;
        if (this.retryCount < MAX_RETRIES) {
            this.retryCount++;
            // Posted, so a retry never runs inside the failing player's own call.
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    if (AudioService.this.currentItem == item) {
                        playTrack(index);
                    }
                }
            });
            return;
        }
        stop();
        Intent broadcast = newBroadcast(ERROR_BROADCAST);
        broadcast.putExtra(ERROR_MESSAGE_EXTRA, getString(R.string.audio_error_playing, item != null ? item.title : ""));
        this.broadcaster.sendBroadcast(broadcast);
    }

    private void releasePlayer() {
        if (this.player != null) {
            this.player.release();
            this.player = null;
        }
        this.prepared = false;
    }

    private void setState(PlaybackState newState) {
        this.state = newState;
        if (this.playlist != null) {
            this.playlist.playerState = newState;
        }
        Intent broadcast = newBroadcast(STATE_CHANGED_BROADCAST);
        broadcast.putExtra(STATE_EXTRA, newState.name());
        broadcast.putExtra(PLAYER_TYPE_EXTRA, 0);
        this.broadcaster.sendBroadcast(broadcast);
    }

    private static Intent newBroadcast(String action) {
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        return broadcast;
    }
}
