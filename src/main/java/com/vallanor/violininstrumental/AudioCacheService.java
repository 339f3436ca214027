/*
 * Keeps the active audio cache map for the app and turns start commands into work done by separate
 * helper services: FileDownloader, AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater. Their
 * results come back as local broadcasts, which four inner receivers apply to the map and re-send
 * to listeners in the same process. A static registry maps cache file names to map objects, so
 * saves, loads, merges and switchCache can hand maps between components by name. The fields
 * currentFile, savingFile, loadingFile and queuedFile guard against duplicate work.
 * pendingDownloads and activeDownloads decide when the service leaves the foreground and saves.
 * Receivers are registered in onCreate and unregistered in onDestroy, which also makes a last save
 * attempt.
 */
package com.vallanor.violininstrumental;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/*
* 오디오의 Download 와 관리를 담당하는 서비스
 */

public class AudioCacheService extends Service implements AudioCacheCallback {

  /**
   * Capacity argument passed to every AudioCacheMap this service creates, and the value
   * getDefaultCacheSize returns.
   */
  private static final int DEFAULT_CACHE_SIZE = 1024;
  /**
   * Private SharedPreferences file used only by markNotFound and isMarkedNotFound.
   */
  private static final String SHARED_PREF_NAME = "AudioCacheService";
  /**
   * A not-found flag is stored under this prefix joined to the cache file name, so each file name
   * gets its own key.
   */
  private static final String NOTFOUND_KEY_PREFIX = "notfound_";

  /**
   * Static, so it is shared by every instance and outlives onDestroy for as long as the process
   * lives. It stays null until the first putMap creates it, and getMap returns null until then.
   */
  private static Map<String, AudioCacheMap> cacheRegistry;
  /**
   * Name of the cache file the active map belongs to. switchCache sets it. Save and load commands
   * fall back to it when they carry no file name. The receivers compare a reply's
   * EXTRA_AUDIO_CACHE_FILENAME with it to decide whether the reply belongs to the active map.
   */
  String currentFile = "";
  /**
   * A file to load once the running save finishes. The saver receiver loads it and resets it to
   * empty, and loadCache and an ordinary LOADED reply also clear it.
   */
  private String queuedFile = "";
  private FileDownloaderReceiver downloaderReceiver;
  private AudioCacheSaverReceiver saverReceiver;
  /**
   * File whose save is in flight. saveCache refuses a second request for the same name until the
   * saver receiver resets this field to empty.
   */
  private String savingFile;
  private AudioCacheLoaderReceiver loaderReceiver;
  /**
   * File whose load is in flight. loadCache skips a repeat request for the same name, and the
   * loader receiver clears the field on LOADED, CANCELLED, FILE_NOT_FOUND or ERROR for that name.
   */
  private String loadingFile;
  private AudioCacheUpdaterReceiver updaterReceiver;
  /**
   * Millisecond wall-clock stamps compared by hasUnsavedChanges. lastSaveTime is set only when a
   * SAVED reply arrives, and lastChangeTime on every status change and on each applied load.
   */
  private long lastSaveTime;
  private long lastChangeTime;
  LocalBroadcastManager broadcastManager;
  /**
   * Ids whose download is in flight. Every removal site resets the set to null when it becomes
   * empty, so each reader checks for null first.
   */
  private Set<String> pendingDownloads;
  AudioCacheCallback.StatusListener listener;
  private NotificationManager notificationManager;
  /**
   * Number of downloads that put the service in the foreground. Each finish, cancel or error
   * counted here decrements it, and on reaching zero it is clamped to 0, the map is saved and the
   * foreground notification is removed.
   */
  private int activeDownloads;
  /**
   * Built lazily once and reused, so each progress update changes the same notification instead of
   * building a new one.
   */
  private NotificationCompat.Builder notificationBuilder;

  /**
   * Attached to every map this service creates or adopts; it turns a map's delete result into a
   * DELETED broadcast or an error broadcast carrying the path.
   */
  private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener() {
    @Override
    public final void onDeleteResult(String key, String path, boolean deleted) {
      if (deleted) {
        broadcastDeleted(key, path);
      } else {
        broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
      }
    }
  };

  /**
   * Created at construction so the field is usable before onCreate; onCreate replaces it if it is
   * null or the shared EMPTY map.
   */
  AudioCacheMap cache = new AudioCacheMap(DEFAULT_CACHE_SIZE, mapListener);

  /**
   * Attached as the map's status listener. Stamping lastChangeTime first makes hasUnsavedChanges
   * true for any status change. The change is then broadcast and forwarded to the optional
   * external listener.
   */
  private AudioCacheCallback.StatusListener cacheCallback =
      new AudioCacheCallback.StatusListener() {
    @Override
    public final void onStatusChanged(final String key,
        final CacheItem.CacheState state) {
      lastChangeTime = System.currentTimeMillis();
      /* service scope broadcast */
      broadcastStatusChange(state, key);
      if (listener != null) {
        listener.onStatusChanged(key, state);
      }
    }
  };

  /**
   * Runs once per service instance, before any onStartCommand or onBind, so the receivers are in
   * place before any helper service can reply.
   */
  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
    notificationManager = (NotificationManager) getSystemService(
        Context.NOTIFICATION_SERVICE);
    // NotificationChannel exists only from API 26, where a foreground notification must name an
    // existing channel; the channel id matches the one the notification builder uses.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      /* create notification channel */
      NotificationChannel chan = new NotificationChannel(
          NOTIFICATION_CHANNEL_ID,
          getString(R.string.audio_manager_notification_channel),
          NotificationManager.IMPORTANCE_LOW);
      chan.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
      chan.setShowBadge(false);
      chan.enableLights(false);
      chan.enableVibration(false);
      notificationManager.createNotificationChannel(chan);
    }
    // The field initializer already made a map, so this covers only a cache that was nulled or set
    // to EMPTY before onCreate ran.
    if (cache == null || cache == AudioCacheMap.EMPTY) {
      cache = new AudioCacheMap(DEFAULT_CACHE_SIZE, mapListener);
    }
    // Wires the status listener in every case, including the map made by the field initializer,
    // which was built without one.
    cache.statusListener = cacheCallback;
    // Each receiver is built and registered only when its field is null. onDestroy nulls the
    // fields after unregistering, so a receiver is never registered twice.
    if (downloaderReceiver == null) {
      final IntentFilter filter = new IntentFilter(
          ACTION_FILE_DOWNLOADED);
      filter.addAction(ACTION_FILE_DOWNLOADING);
      filter.addAction(ACTION_FILE_DOWNLOAD_PROGRESS);
      filter.addAction(ACTION_FILE_DOWNLOAD_CANCELLED);
      filter.addAction(ACTION_FILE_DOWNLOAD_ERROR);
      // An intent matches only if every category it carries is in the filter, so listing
      // CATEGORY_DEFAULT lets replies tagged with it through; replies with no category match
      // regardless.
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      downloaderReceiver = new FileDownloaderReceiver();
      if (downloaderReceiver != null) {
        broadcastManager.registerReceiver(downloaderReceiver, filter);
      }
    }
    if (saverReceiver == null) {
      final IntentFilter filter = new IntentFilter(
          ACTION_AUDIO_CACHE_SAVED);
      filter.addAction(ACTION_AUDIO_CACHE_SAVE_CANCELLED);
      filter.addAction(ACTION_AUDIO_CACHE_SAVE_ERROR);
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      saverReceiver = new AudioCacheSaverReceiver();
      if (saverReceiver != null) {
        broadcastManager.registerReceiver(saverReceiver, filter);
        savingFile = "";
      }
    }
    if (loaderReceiver == null) {
      final IntentFilter filter = new IntentFilter(
          ACTION_AUDIO_CACHE_LOADED);
      filter.addAction(ACTION_AUDIO_CACHE_FILE_NOT_FOUND);
      filter.addAction(ACTION_AUDIO_CACHE_LOAD_CANCELLED);
      filter.addAction(ACTION_AUDIO_CACHE_LOAD_ERROR);
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      loaderReceiver = new AudioCacheLoaderReceiver();
      if (loaderReceiver != null) {
        broadcastManager.registerReceiver(loaderReceiver, filter);
        loadingFile = "";
      }
    }
    if (updaterReceiver == null) {
      final IntentFilter filter = new IntentFilter(
          ACTION_AUDIO_CACHE_DOWNLOADED_SAVED);
      filter.addAction(ACTION_AUDIO_CACHE_DOWNLOADED_CANCELLED);
      filter.addAction(ACTION_AUDIO_CACHE_DOWNLOADED_ERROR);
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      updaterReceiver = new AudioCacheUpdaterReceiver();
      if (updaterReceiver != null) {
        broadcastManager.registerReceiver(updaterReceiver, filter);
      }
    }
  }

  /**
   * Every start intent must carry an action, since getAction().equals is called on it directly.
   * Each known action is routed to one method; any other action falls through with no effect.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    final String action = intent.getAction();
    // ACTION_START only brings the service up; its branch does nothing more.
    if (action.equals(ACTION_START)) {
    } else if (action.equals(ACTION_SAVE_CACHE)) {
      String filename = intent
          .getStringExtra(EXTRA_FILENAME);
      // When the intent names no file, the save goes to currentFile. If both are empty, saveCache
      // returns without starting a save.
      if (filename == null || filename.length() == 0) {
        if (currentFile != null && currentFile.length() > 0) {
          filename = currentFile;
        }
      }
      // EXTRA_ONLY_IF_CHANGED defaults to false, which means an unconditional save. When true, the
      // save runs only if a status change came after the last SAVED reply.
      if (!intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false) /* always save */
          || hasUnsavedChanges()) {
        saveFile(filename);
      }
    } else if (action.equals(ACTION_LOAD_CACHE)) {
      String filename = intent
          .getStringExtra(EXTRA_FILENAME);
      // Same fallback to currentFile as for saving. loadCache ignores an empty name and any name
      // already being loaded.
      if (filename == null || filename.length() == 0) {
        if (currentFile != null && currentFile.length() > 0) {
          filename = currentFile;
        }
      }
      loadCache(filename);
    } else if (action.equals(ACTION_SET_ITEM)) {
    } else if (action.equals(ACTION_DOWNLOAD)) {
      // Missing boolean extras default to false, and a missing autoplay intent arrives as null,
      // which download simply does not forward.
      download(intent.getStringExtra(EXTRA_FROM_URI),
          intent.getBooleanExtra(EXTRA_OVERWRITE, false),
          intent.getBooleanExtra(EXTRA_AUTOPLAY, false),
          (PendingIntent) intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT));
    } else if (action.equals(ACTION_DELETE)) {
      deleteFromCache(intent.getStringExtra(EXTRA_FROM_URI));
    }
    // With START_NOT_STICKY the system does not recreate the service after killing it, so
    // in-flight bookkeeping is lost in that case.
    return Service.START_NOT_STICKY;
  }

  /**
   * Every call raises the active count and reposts the foreground notification under one id. Three
   * downloads in a row therefore give a count of 3 and still show a single notification.
   */
  private void startDownloadForeground(Notification notification) {
    activeDownloads += 1;
    startForeground(R.id.audio_download_notification, notification);
  }

  /**
   * Saves the active map to currentFile only when something changed since the last SAVED reply. It
   * runs when downloads drain and in onDestroy.
   */
  private void saveCurrent() {
    if (hasUnsavedChanges()) {
      System.currentTimeMillis();
      saveCache(currentFile, cache);
    }
  }

  final void saveFile(String filename) {
    saveCache(filename, cache);
  }

  /**
   * Returns without effect for an empty name or a null map. The saver intent carries only the file
   * name; the map itself is placed in the static registry under that name just before the saver
   * starts.
   */
  void saveCache(String filename, AudioCacheMap cache) {
    if (filename == null || filename.length() == 0 || cache == null) {
      return;
    }
    // Holds until the saver receiver resets savingFile on SAVED, CANCELLED or ERROR, so two quick
    // save requests for one file start one save.
    if (filename.equals(savingFile)) {
      /* skip duplicate saving */
      return;
    }
    Intent saveIntent = new Intent(this, AudioCacheSaver.class);
    putMap(filename, cache);
    saveIntent.putExtra(EXTRA_FILENAME, filename);
    savingFile = filename;
    // ContextCompat uses startForegroundService on API 26 and later and plain startService below
    // that.
    ContextCompat.startForegroundService(this, saveIntent);
  }

  /**
   * The result arrives later as a loader broadcast; the map is swapped in only when the LOADED
   * reply is handled, not here.
   */
  final void loadCache(String filename) {
    if (filename == null || filename.length() == 0 || filename.equals(loadingFile)) {
      return;
    }
    Intent loadIntent = new Intent(this, AudioCacheLoader.class);
    loadIntent.putExtra(EXTRA_FILENAME, filename);
    loadingFile = filename;
    startService(loadIntent);
    // A load started directly satisfies any queued request for the same file.
    if (filename.equals(queuedFile)) {
      queuedFile = "";
    }
  }

  /** Drops that map from the registry; a later switchCache to it loads it from its file. */
  final void closeCache(String mapName) {
    putMap(mapName, null);
  }

  /**
   * Registers a map under a name, or removes the entry when map is null. Null or empty names are
   * ignored, which also keeps null keys out of the ConcurrentHashMap, since it rejects them.
   */
  public static void putMap(String mapName, AudioCacheMap map) {
    if (mapName != null && mapName.length() > 0) {
      if (cacheRegistry == null) {
        cacheRegistry = new ConcurrentHashMap<>();
      }
      if (cacheRegistry != null) {
        if (map != null) {
          cacheRegistry.put(mapName, map);
        } else {
          cacheRegistry.remove(mapName);
        }
      }
    }
  }

  /**
   * Returns null for a null or empty name, before any putMap has created the registry, and for
   * names not registered.
   */
  public static AudioCacheMap getMap(String mapName) {
    if (mapName != null && mapName.length() > 0 && cacheRegistry != null) {
      return cacheRegistry.get(mapName);
    }
    return null;
  }

  /**
   * Makes the map registered under newMap the active one. With no registered map, a fresh empty
   * map is registered and a load is started, so the active map stays empty until the LOADED reply
   * calls back here with loaded true.
   */
  final void switchCache(final String newMap, boolean loaded) {
    final AudioCacheMap map = getMap(newMap);
    if (map == null) {
      cache = new AudioCacheMap(DEFAULT_CACHE_SIZE, mapListener);
      cache.statusListener = cacheCallback;
      putMap(newMap, cache);
      loadCache(newMap);
    } else {
      map.deleteListener = mapListener;
      map.statusListener = cacheCallback;
      /* merge old cache data into new map object */
      if (loaded && cache != null && map != cache) {
        map.mergeFrom(cache);
      }
      cache = map;
    }
    // Set in both branches, so replies are matched to the new file from now on.
    currentFile = newMap;
  }

  /**
   * Example: a change stamped at 1000 and a save at 900 give true; a SAVED reply handled at 1200
   * makes it false until the next status change.
   */
  private boolean hasUnsavedChanges() {
    return lastChangeTime > lastSaveTime;
  }

  private void addPending(String id) {
    if (pendingDownloads == null) {
      pendingDownloads = new ArraySet<>();
    }
    pendingDownloads.add(id);
  }

  final boolean isPending(String id) {
    return pendingDownloads != null && id != null && pendingDownloads.contains(id);
  }

  /**
   * Shorthand for a download with no overwrite and no autoplay.
   */
  public final boolean downloadFile(final String fromId) {
    return download(fromId, false, false, null);
  }

  /**
   * setOnlyAlertOnce keeps repeated progress updates from alerting again. setOngoing keeps the
   * notification from being swiped away while it is the foreground notification.
   */
  private NotificationCompat.Builder getNotificationBuilder() {
    if (notificationBuilder == null) {
      notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
          NOTIFICATION_CHANNEL_ID)
          .setContentTitle(getString(R.string.status_downloading))
          .setCategory(NotificationCompat.CATEGORY_SERVICE)
          .setSmallIcon(android.R.drawable.stat_sys_download)
          .setTicker("")
          .setOnlyAlertOnce(true)
          .setOngoing(true)
          .setShowWhen(false);
    }
    return notificationBuilder;
  }

  /**
   * Returns true when the id is already in flight, already cached with its file on disk, or newly
   * started. Returns false for no map, an empty id, or no network.
   */
  public final boolean download(
      final String fromId, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
    // Checked first, so a repeat request for an id in flight neither reposts the notification nor
    // raises the active count a second time.
    if (isPending(fromId)) {
      return true; /* already pending, return successful */
    }
    if (cache == null || fromId == null || fromId.length() <= 0) {
      return false;
    }
    // A cached entry whose file still exists is reported as READY without touching the network. If
    // the entry exists but its file is gone, the code falls through and downloads again.
    if (!overwrite && cache.isCached(fromId)) {
      final String toPathCheck = cache.getFilePath(fromId);
      if (new File(toPathCheck).exists()) {
        cache.setStatus(fromId, CacheItem.CacheState.READY);
        broadcastAlreadyInCache(fromId, toPathCheck);
        return true;
      }
      /* file is gone, continue downloading */
    }
    // The network is checked only after the cache check, so a file already cached is still
    // reported when the device is offline.
    if (!NetworkUtil.isAvailable()) {
      return false;
    }
    /* start notification */
    startDownloadForeground(getNotificationBuilder()
        .setContentText("")
        .build());

    // Going through setStatus fires the status listener, which stamps lastChangeTime and
    // broadcasts QUEUED.
    cache.setStatus(fromId, CacheItem.CacheState.QUEUED);

    final File dir = new File(cache.getDirectory());
    dir.mkdirs(); /* just in case */
    // A new file name is assigned before the intent is built, so EXTRA_TO_PATH below gives the
    // downloader the new path.
    final String tempFile = cache.newFileName(fromId);
    cache.setFileName(fromId, tempFile);
    final Intent downloadIntent = new Intent(this, FileDownloader.class);
    downloadIntent.putExtra(EXTRA_FROM_URI, fromId);
    downloadIntent.putExtra(EXTRA_TO_PATH, cache.getFilePath(fromId));
    downloadIntent.putExtra(EXTRA_ACCEPT_HEADER, HTTP_ACCEPT_HEADER);
    downloadIntent.putExtra(EXTRA_AUTOPLAY, autoplay);
    // Tags the request with the file active now. Replies are then matched against currentFile even
    // if switchCache ran while the download was in flight.
    downloadIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFile);
    downloadIntent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
    if (autoplayIntent != null) {
      downloadIntent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
    }
    downloadIntent.putExtra(EXTRA_OVERWRITE, false);
    final ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
    unacceptableMimeTypes.add(HTTP_CONTENT_TYPE_HTML);
    downloadIntent.putStringArrayListExtra(
        EXTRA_UNACCEPTABLE_MIME_TYPES,
        unacceptableMimeTypes);
    startService(downloadIntent);
    // Marks the id in flight right after the downloader is started, so a repeat call returns
    // through the pending check at the top.
    addPending(fromId);
    return true;
  }

  /**
   * Returns false when there is no map, the id is empty, there is no network, or the id is not
   * cached. Otherwise it returns true at once, before any asynchronous delete has finished.
   */
  public final boolean deleteFromCache(final String fromId) {
    if (cache == null || fromId == null || fromId.length() <= 0 ||
        !NetworkUtil.isAvailable() || !cache.isCached(fromId)) {
      return false;
    }
    final String path = cache.getFilePath(fromId);
    if (path != null && path.length() > 0) {
      final File file = new File(path);
      if (file.exists()) {
        // An existing file is deleted off the calling thread. The entry is updated only when the
        // callback reports success, and a failure is broadcast with the path.
        new FileDeleter(new FileDeleter.DeleteCallback() {
          @Override
          public final void onResult(boolean result) {
            if (result) {
              // The entry stays in the map but is marked not downloaded and READY, so a later
              // download call fetches it again.
              cache.setDownloaded(fromId, false);
              cache.setStatus(fromId, CacheItem.CacheState.READY);
              broadcastDeleted(fromId, path);
            } else {
              broadcastErrorMessage(fromId, getString(R.string.unable_to_delete_file, path));
            }
          }
        }).execute(path);
      } else {
        // When the file is already missing, the entry is reset at once and no DELETED broadcast is
        // sent.
        cache.setDownloaded(fromId, false);
        cache.setStatus(fromId, CacheItem.CacheState.READY);
      }
    }
    return true;
  }

  public final String getCacheDirPath() {
    if (cache != null) {
      return cache.getDirectory();
    }
    return "";
  }

  /**
   * Returns CacheItem.empty() once onDestroy has nulled the map, so callers get an item instead of
   * null.
   */
  public final CacheItem getItem(final String fromId) {
    if (cache != null) {
      return cache.getItem(fromId);
    }
    return CacheItem.empty();
  }

  /**
   * Reports map membership through contains, which is a separate check from isCached below.
   */
  public final boolean isDownloaded(final String fromId) {
    if (cache != null) {
      return cache.contains(fromId);
    }
    return false;
  }

  public final boolean isCached(final String fromId) {
    if (cache != null) {
      return cache.isCached(fromId);
    }
    return false;
  }

  public final void setFlag(final String fromId, boolean flag) {
    if (cache != null) {
      cache.setDownloaded(fromId, flag);
    }
  }

  public final void setPriority(final String fromId, int priority) {
    if (cache != null) {
      cache.setPriority(fromId, priority);
    }
  }

  public final void setStatus(final String fromId, CacheItem.CacheState status) {
    if (cache != null) {
      cache.setStatus(fromId, status);
    }
  }

  public final void setStatusWithPriority(
      final String fromId, int priority, CacheItem.CacheState status) {
    if (cache != null) {
      cache.setStatusWithPriority(fromId, priority, status);
    }
  }

  public final String getFilePath(final String fromId) {
    if (cache != null) {
      return cache.getFilePath(fromId);
    }
    return "";
  }

  public final String getTempPath(final String fromId) {
    if (cache != null) {
      return cache.getTempPath(fromId);
    }
    return "";
  }

  /**
   * Unregisters the receivers first, so helper replies that arrive during teardown are not applied
   * to a map being torn down.
   */
  @Override
  public void onDestroy() {
    if (downloaderReceiver != null) {
      broadcastManager.unregisterReceiver(downloaderReceiver);
      downloaderReceiver = null;
    }
    if (saverReceiver != null) {
      broadcastManager.unregisterReceiver(saverReceiver);
      saverReceiver = null;
      savingFile = "";
    }
    if (loaderReceiver != null) {
      broadcastManager.unregisterReceiver(loaderReceiver);
      loaderReceiver = null;
      loadingFile = "";
    }
    if (updaterReceiver != null) {
      broadcastManager.unregisterReceiver(updaterReceiver);
      updaterReceiver = null;
    }
    /* save just in case */
    saveCurrent();
    // The map may still be held by the static registry, so its listeners are detached to stop it
    // calling back into a destroyed service.
    if (cache != null) {
      cache.statusListener = null;
      cache.deleteListener = null;
    }
    cache = null;
    super.onDestroy();
  }

  @Override
  public void onTaskRemoved(Intent rootIntent) {
    super.onTaskRemoved(rootIntent);
  }

  @Override
  public void onLowMemory() {
    super.onLowMemory();
  }

  /**
   * Hands binders a fresh ServiceBinder wrapping this instance on each bind.
   */
  @Override
  public IBinder onBind(Intent intent) {
    return new ServiceBinder<>(this);
  }

  /**
   * Returning true asks the framework to call onRebind, rather than onBind, when clients bind
   * again later.
   */
  @Override
  public boolean onUnbind(Intent intent) {
    return true;
  }

  /**
   * All broadcast helpers send through LocalBroadcastManager, so only receivers in this process
   * see them. Each adds CATEGORY_DEFAULT, and the download and delete broadcasts carry both the id
   * and the file path.
   */
  final void broadcastDownloaded(final String id, final String toPath) {
    Intent intent = new Intent();
    intent.setAction(ACTION_DOWNLOADED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FROM_URI, id);
    intent.putExtra(EXTRA_TO_PATH, toPath);
    broadcastManager.sendBroadcast(intent);
  }

  private void broadcastDownloading(final String fromUri, final String toPath) {
    Intent intent = new Intent();
    intent.setAction(ACTION_DOWNLOADING);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FROM_URI, fromUri);
    intent.putExtra(EXTRA_TO_PATH, toPath);
    broadcastManager.sendBroadcast(intent);
  }

  private void broadcastAlreadyInCache(final String fromUri, final String toPath) {
    Intent intent = new Intent();
    intent.setAction(ACTION_ALREADY_IN_CACHE);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FROM_URI, fromUri);
    intent.putExtra(EXTRA_TO_PATH, toPath);
    broadcastManager.sendBroadcast(intent);
  }

  private void broadcastSaved(final String filename) {
    Intent intent = new Intent();
    intent.setAction(ACTION_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * LOADED and CANCELLED carry the cache file name in EXTRA_FILENAME, whereas the download
   * broadcasts use EXTRA_FROM_URI.
   */
  final void broadcastLoaded(final String fromUri) {
    Intent intent = new Intent();
    intent.setAction(ACTION_LOADED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, fromUri);
    broadcastManager.sendBroadcast(intent);
  }

  final void broadcastCancelled(final String fromUri) {
    Intent intent = new Intent();
    intent.setAction(ACTION_CANCELLED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, fromUri);
    broadcastManager.sendBroadcast(intent);
  }

  final void broadcastDeleted(final String fromId, final String toPath) {
    Intent intent = new Intent();
    intent.setAction(ACTION_DELETED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FROM_URI, fromId);
    intent.putExtra(EXTRA_TO_PATH, toPath);
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * Sends an ERROR broadcast with an empty EXTRA_FILE and no message extra. Listeners can tell it
   * from broadcastErrorMessage by the missing EXTRA_ERROR_MESSAGE.
   */
  final void broadcastError() {
    Intent intent = new Intent();
    intent.setAction(ACTION_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILE, "");
    broadcastManager.sendBroadcast(intent);
  }

  final void broadcastErrorMessage(final String fromUri, final String message) {
    Intent intent = new Intent();
    intent.setAction(ACTION_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_ERROR_MESSAGE, message);
    intent.putExtra(EXTRA_FILE, fromUri);
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * Records in private preferences that a cache file should be treated as absent. apply writes
   * asynchronously, and empty names are ignored.
   */
  private static void markNotFound(Context context, String filename) {
    if (filename == null || filename.length() <= 0) {
      return;
    }
    SharedPreferences sharedPref = context.getSharedPreferences(
        SHARED_PREF_NAME, Context.MODE_PRIVATE);
    if (sharedPref == null) {
      return;
    }
    SharedPreferences.Editor prefEditor = sharedPref.edit();
    if (prefEditor == null) {
      return;
    }
    prefEditor.putBoolean(NOTFOUND_KEY_PREFIX + filename, true);
    prefEditor.apply();
  }

  /**
   * filename must not be null, since its length is read before any other check. An empty name, or
   * a name never marked, yields false.
   */
  static boolean isMarkedNotFound(Context context, String filename) {
    if (filename.length() <= 0) {
      return false;
    }
    SharedPreferences sharedPref = context.getSharedPreferences(
        SHARED_PREF_NAME, Context.MODE_PRIVATE);
    if (sharedPref == null) {
      return false;
    }
    return sharedPref.getBoolean(NOTFOUND_KEY_PREFIX + filename, false);
  }

  static int getDefaultCacheSize() {
    return DEFAULT_CACHE_SIZE;
  }

  /**
   * Actions accepted by onStartCommand, with the extras callers attach to them.
   */
  public static final String ACTION_START =
      "com.vallanor.violininstrumental.AudioCache.action.START";
  public static final String ACTION_SAVE_CACHE =
      "com.vallanor.violininstrumental.AudioCache.action.SAVE_CACHE";
  public static final String EXTRA_ONLY_IF_CHANGED =
      "com.vallanor.violininstrumental.extra.ONLY_IF_CHANGED";
  public static final String ACTION_LOAD_CACHE =
      "com.vallanor.violininstrumental.AudioCache.action.LOAD_CACHE";
  public static final String ACTION_SET_ITEM =
      "com.vallanor.violininstrumental.AudioCache.action.SET_ITEM";
  public static final String ACTION_DOWNLOAD =
      "com.vallanor.violininstrumental.AudioCache.action.DOWNLOAD";
  public static final String ACTION_DELETE =
      "com.vallanor.violininstrumental.AudioCache.action.DELETE";
  public static final String EXTRA_FROM_URI =
      "com.vallanor.violininstrumental.extra.FROM_URI";
  public static final String EXTRA_TO_PATH =
      "com.vallanor.violininstrumental.extra.TO_PATH";
  public static final String EXTRA_AUTOPLAY =
      "com.vallanor.violininstrumental.extra.AUTOPLAY";
  public static final String EXTRA_AUTOPLAY_INTENT =
      "com.vallanor.violininstrumental.extra.AUTOPLAY_INTENT";
  public static final String EXTRA_OVERWRITE =
      "com.vallanor.violininstrumental.extra.OVERWRITE";
  /**
   * Broadcast actions this service sends to listeners in the process.
   */
  public static final String ACTION_STATUS_CHANGE =
      "com.vallanor.violininstrumental.AudioCache.broadcast.STATUS_CHANGE";
  public static final String ACTION_DOWNLOADING =
      "com.vallanor.violininstrumental.AudioCache.broadcast.DOWNLOADING";
  public static final String ACTION_DOWNLOADED =
      "com.vallanor.violininstrumental.AudioCache.broadcast.DOWNLOADED";
  public static final String ACTION_ALREADY_IN_CACHE =
      "com.vallanor.violininstrumental.AudioCache.broadcast.ALREADY_IN_CACHE";
  public static final String ACTION_SAVED =
      "com.vallanor.violininstrumental.AudioCache.broadcast.SAVED";
  public static final String ACTION_LOADED =
      "com.vallanor.violininstrumental.AudioCache.broadcast.LOADED";
  public static final String ACTION_DELETED =
      "com.vallanor.violininstrumental.AudioCache.broadcast.DELETED";
  public static final String ACTION_CANCELLED =
      "com.vallanor.violininstrumental.AudioCache.broadcast.CANCELLED";
  public static final String ACTION_ERROR =
      "com.vallanor.violininstrumental.AudioCache.broadcast.ERROR";
  public static final String EXTRA_STATUS =
      "com.vallanor.violininstrumental.extra.STATUS";
  public static final String EXTRA_FILE =
      "com.vallanor.violininstrumental.extra.FILE";
  public static final String EXTRA_FILENAME =
      "com.vallanor.violininstrumental.extra.FILENAME";

  /**
   * Extras exchanged only with the helper services, never with outside callers.
   */
  private static final String EXTRA_ERROR_MESSAGE =
      "com.vallanor.violininstrumental.extra.ERROR_MESSAGE";
  private static final String EXTRA_ACCEPT_HEADER =
      "com.vallanor.violininstrumental.extra.ACCEPT_HEADER";
  private static final String EXTRA_AUDIO_CACHE_FILENAME =
      "com.vallanor.violininstrumental.extra.AUDIO_CACHE_FILENAME";
  private static final String EXTRA_TIMESTAMP =
      "com.vallanor.violininstrumental.extra.TIMESTAMP";
  private static final String EXTRA_UNACCEPTABLE_MIME_TYPES =
      "com.vallanor.violininstrumental.extra.UNACCEPTABLE_MIME_TYPES";
  private static final String EXTRA_PROGRESS_BYTES =
      "com.vallanor.violininstrumental.extra.PROGRESS_BYTES";
  private static final String EXTRA_TOTAL_BYTES =
      "com.vallanor.violininstrumental.extra.TOTAL_BYTES";
  private static final String EXTRA_MERGE_AND_DELETE =
      "com.vallanor.violininstrumental.extra.MERGE_AND_DELETE";
  private static final String EXTRA_KEY =
      "com.vallanor.violininstrumental.extra.KEY";
  private static final String EXTRA_PATH =
      "com.vallanor.violininstrumental.extra.PATH";

  /**
   * Actions the helper services broadcast back; each receiver's filter in onCreate lists the group
   * it handles.
   */
  private static final String ACTION_FILE_DOWNLOADED =
      "com.vallanor.violininstrumental.FileDownloader.broadcast.DOWNLOADED";
  private static final String ACTION_FILE_DOWNLOADING =
      "com.vallanor.violininstrumental.FileDownloader.broadcast.DOWNLOADING";
  private static final String ACTION_FILE_DOWNLOAD_PROGRESS =
      "com.vallanor.violininstrumental.FileDownloader.broadcast.PROGRESS";
  private static final String ACTION_FILE_DOWNLOAD_CANCELLED =
      "com.vallanor.violininstrumental.FileDownloader.broadcast.CANCELLED";
  private static final String ACTION_FILE_DOWNLOAD_ERROR =
      "com.vallanor.violininstrumental.FileDownloader.broadcast.ERROR";
  private static final String ACTION_AUDIO_CACHE_SAVED =
      "com.vallanor.violininstrumental.AudioCacheSaver.broadcast.SAVED";
  private static final String ACTION_AUDIO_CACHE_SAVE_CANCELLED =
      "com.vallanor.violininstrumental.AudioCacheSaver.broadcast.CANCELLED";
  private static final String ACTION_AUDIO_CACHE_SAVE_ERROR =
      "com.vallanor.violininstrumental.AudioCacheSaver.broadcast.ERROR";
  private static final String ACTION_AUDIO_CACHE_LOADED =
      "com.vallanor.violininstrumental.AudioCacheLoader.broadcast.LOADED";
  private static final String ACTION_AUDIO_CACHE_FILE_NOT_FOUND =
      "com.vallanor.violininstrumental.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
  private static final String ACTION_AUDIO_CACHE_LOAD_CANCELLED =
      "com.vallanor.violininstrumental.AudioCacheLoader.broadcast.CANCELLED";
  private static final String ACTION_AUDIO_CACHE_LOAD_ERROR =
      "com.vallanor.violininstrumental.AudioCacheLoader.broadcast.ERROR";
  private static final String ACTION_AUDIO_CACHE_DOWNLOADED_SAVED =
      "com.vallanor.violininstrumental.AudioCacheUpdater.broadcast.SAVED";
  private static final String ACTION_AUDIO_CACHE_DOWNLOADED_CANCELLED =
      "com.vallanor.violininstrumental.AudioCacheUpdater.broadcast.CANCELLED";
  private static final String ACTION_AUDIO_CACHE_DOWNLOADED_ERROR =
      "com.vallanor.violininstrumental.AudioCacheUpdater.broadcast.ERROR";
  /**
   * Action of the intent that hands a finished download for another cache file to
   * AudioCacheUpdater.
   */
  private static final String ACTION_SET_DOWNLOADED =
      "com.vallanor.violininstrumental.AudioCacheUpdater.action.SET_DOWNLOADED";

  /**
   * Shared by the channel created in onCreate and the notification builder; they must stay equal.
   */
  private static final String NOTIFICATION_CHANNEL_ID = "audio_cache";
  private static final String HTTP_CONTENT_TYPE_HTML = "text/html";
  private static final String HTTP_ACCEPT_HEADER = "audio/*";

  /**
   * The status is sent as its enum constant name, so a listener can turn it back with
   * CacheState.valueOf.
   */
  final void broadcastStatusChange(final CacheItem.CacheState status,
                                   final String filename) {
    Intent intent = new Intent();
    intent.setAction(ACTION_STATUS_CHANGE);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_STATUS, status.name());
    intent.putExtra(EXTRA_FILE, filename);
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * Applies downloader replies to the active map. mainCache is true when a reply is tagged with
   * currentFile. Otherwise a reply is applied only if the active map already holds the id, except
   * that DOWNLOADED is also forwarded to AudioCacheUpdater.
   */
  public class FileDownloaderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
      final String action = intent.getAction();
      final String cacheFile = intent.getStringExtra(
          EXTRA_AUDIO_CACHE_FILENAME);
      boolean mainCache = false;
      // Example: a download started while currentFile was "a", then switchCache moved to "b". A
      // DOWNLOADING reply for it is ignored unless the map for "b" also contains that id.
      if (cacheFile != null && cacheFile.equals(currentFile)) {
        mainCache = true;
      }
      if (ACTION_FILE_DOWNLOADING.equals(action)) {
        final String fromUri = intent
            .getStringExtra(EXTRA_FROM_URI);
        if (fromUri == null || fromUri.length() <= 0 || (!mainCache && !cache.contains(fromUri))) {
          return;
        }
        final String toPath = intent
            .getStringExtra(EXTRA_TO_PATH);

        cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);

        /* make it pending */
        addPending(fromUri);

        /* service scope progress broadcast */
        broadcastDownloading(fromUri, toPath);
      }
      if (ACTION_FILE_DOWNLOADED.equals(action)) {
        final String fromUri = intent
            .getStringExtra(EXTRA_FROM_URI);
        if (fromUri == null || fromUri.length() <= 0) {
          return;
        }
        if (mainCache || cache.contains(fromUri)) {
          final String toPath = intent
              .getStringExtra(EXTRA_TO_PATH);

          // The flag is set before the DOWNLOADED status, so a listener reacting to that status
          // already sees the entry as downloaded.
          cache.setDownloaded(fromUri, true);

          cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);

          /* activity started here */
          if (intent.getBooleanExtra(
              EXTRA_AUTOPLAY, false)) {
            final PendingIntent cb =
                (PendingIntent) intent.getParcelableExtra(
                    EXTRA_AUTOPLAY_INTENT);
            if (cb != null) {
              try {
                // A cancelled PendingIntent is dropped, and the rest of the finish handling still
                // runs.
                cb.send();
              } catch (PendingIntent.CanceledException e) {
                /* ignore */
              }
            }
          }
          // Evaluated before the entry leaves pendingDownloads, because the removal below would
          // make isPending false. The active-download count drops only for downloads this
          // instance counts.
          final boolean downloadPending = mainCache || isPending(fromUri);
          /* pending removal */
          if (pendingDownloads != null) {
            pendingDownloads.remove(fromUri);
            if (pendingDownloads.isEmpty()) {
              pendingDownloads = null;
            }
          }
          /* re-broadcast as service broadcast for UI listeners */
          broadcastDownloaded(fromUri, toPath);
          // Example: with two downloads active, the first finish leaves 1. The second leaves 0,
          // saves the active map if it changed, and removes the notification.
          if (downloadPending) {
            activeDownloads -= 1;

            if (activeDownloads <= 0) {
              activeDownloads = 0;
              saveCurrent();
              /* leave foreground */
              stopForeground(true);
            }
          }
        }
        if (!mainCache) {
          /* will enter to here even when map hasn't been set */
          final String toPath = intent
              .getStringExtra(EXTRA_TO_PATH);
          if (cacheFile == null || cacheFile.isEmpty()) {
            return;
          }
          if (fromUri == null || fromUri.isEmpty()) {
            return;
          }
          if (toPath == null || toPath.isEmpty()) {
            return;
          }
          final Intent finishIntent = new Intent(
              ACTION_SET_DOWNLOADED,
              null,
              getApplicationContext(),
              AudioCacheUpdater.class);
          if (intent != null) {
            // Copies every extra of the downloader's reply, including autoplay, before setting the
            // cache file, key and path the updater reads.
            finishIntent.putExtras(intent.getExtras());
          }
          finishIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, cacheFile);
          finishIntent.putExtra(EXTRA_KEY, fromUri);
          finishIntent.putExtra(EXTRA_PATH, toPath);
          ContextCompat.startForegroundService(AudioCacheService.this, finishIntent);
        }
      }
      // Progress only updates the notification; it changes neither the map nor the counters.
      if (ACTION_FILE_DOWNLOAD_PROGRESS.equals(action)) {
        final String fromUri = intent
            .getStringExtra(EXTRA_FROM_URI);
        if (fromUri == null || fromUri.length() <= 0 || (!mainCache && !cache.contains(fromUri))) {
          return;
        }
        final long progress = intent.getLongExtra(
            EXTRA_PROGRESS_BYTES, 0);
        final long total = intent.getLongExtra(
            EXTRA_TOTAL_BYTES, 0);
        /* update progress notification */
        final String toPath = intent.getStringExtra(
            EXTRA_TO_PATH);

        String toName = "";

        if (toPath != null) {
          // Takes the text after the last '/', or after the last backslash if there is no '/'.
          // "/data/audio/tune.mp3" gives "tune.mp3", a path with neither separator is used whole,
          // and a null path gives "".
          int slash = toPath.lastIndexOf('/');
          if (slash < 0) {
            slash = toPath.lastIndexOf('\\');
          }
          if (slash >= 0) {
            toName = toPath.substring(slash + 1);
          } else {
            toName = toPath;
          }
        }
        final Notification notification = getNotificationBuilder()
            .setContentText(toName)
            .setProgress((int) total, (int) progress, false)
            .build();
        // Uses the foreground notification's id, so each update replaces that notification instead
        // of adding a second one.
        notificationManager.notify(R.id.audio_download_notification, notification);
      }
      if (ACTION_FILE_DOWNLOAD_CANCELLED.equals(action)) {
        final String fromUri = intent
            .getStringExtra(EXTRA_FROM_URI);
        if (fromUri == null || fromUri.length() <= 0 || (!mainCache && !cache.contains(fromUri))) {
          return;
        }

        // The CANCELLED status is recorded for any matching reply, even when the counters below
        // are left alone.
        cache.setStatus(fromUri, CacheItem.CacheState.CANCELLED);

        /* cancel and error shouldn't be ever broadcasted if not in pending */
        if (!mainCache && !isPending(fromUri)) {
          return;
        }

        /* pending removal */
        if (pendingDownloads != null) {
          pendingDownloads.remove(fromUri);
          if (pendingDownloads.isEmpty()) {
            pendingDownloads = null;
          }
        }

        // Same drain rule as a finished download: at zero the map is saved and the service leaves
        // the foreground.
        activeDownloads -= 1;
        if (activeDownloads <= 0) {
          activeDownloads = 0;
          saveCurrent();
          stopForeground(true);
        }
      }
      if (ACTION_FILE_DOWNLOAD_ERROR.equals(action)) {
        final String url = intent
            .getStringExtra(EXTRA_FROM_URI);
        if (url == null || url.length() <= 0 || (!mainCache && !cache.contains(url))) {
          return;
        }

        // Unlike cancellation, the error broadcast is sent before the pending check, so listeners
        // hear about every matching error.
        cache.setStatus(url, CacheItem.CacheState.ERROR);

        /* pass on the downloader's error message if there is one */
        final String error = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
        if (error != null && error.length() > 0) {
          Intent errIntent = new Intent();
          errIntent.setAction(ACTION_ERROR);
          errIntent.addCategory(Intent.CATEGORY_DEFAULT);
          errIntent.putExtra(EXTRA_ERROR_MESSAGE, error);
          errIntent.putExtra(EXTRA_FILE, url);
          broadcastManager.sendBroadcast(errIntent);
        } else {
          broadcastError();
        }
        /* cancel and error shouldn't be ever broadcasted if not in pending */
        if (!mainCache && !isPending(url)) {
          return;
        }

        /* pending removal */
        if (pendingDownloads != null) {
          pendingDownloads.remove(url);
          if (pendingDownloads.isEmpty()) {
            pendingDownloads = null;
          }
        }

        activeDownloads -= 1;
        if (activeDownloads <= 0) {
          activeDownloads = 0;
          saveCurrent();
          stopForeground(true);
        }
      }
    }
  }

  /**
   * Applies loader replies. Ordinary replies only count when they name the current or loading
   * file. Replies carrying EXTRA_MERGE_AND_DELETE fold another file's map into the active one
   * instead.
   */
  public class AudioCacheLoaderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
      final String action = intent.getAction();
      if (ACTION_AUDIO_CACHE_LOADED.equals(action)) {
        final String filename = intent
            .getStringExtra(EXTRA_FILENAME);
        if (filename == null || filename.length() <= 0) {
          return;
        }
        // Example: currentFile "main", reply for "old" registered as map O. O absorbs the active
        // map's entries and becomes active under "main". The file "old" is deleted in the
        // background, marked not found, and dropped from the registry; currentFile stays "main".
        if (intent.getBooleanExtra(
            EXTRA_MERGE_AND_DELETE, false)) {
          boolean loaded = false;
          /* merge and delete from specified filename to current */
          if (filename != null && filename.length() > 0 &&
              !filename.equals(currentFile)) {
            final AudioCacheMap cached = getMap(filename);
            if (cached != null) {
              cached.deleteListener = mapListener;
              cached.statusListener = cacheCallback;
              if (cached != cache && cache != null) {
                cached.mergeFrom(cache);
              }
              cache = cached;
              putMap(currentFile, cache);
              // getFileStreamPath resolves the bare name inside the app's private files directory.
              final File cachedFile = getFileStreamPath(filename);
              final String cachedPath = cachedFile.getAbsolutePath();
              if (cachedFile.exists()) {
                new FileDeleter(new FileDeleter.DeleteCallback() {
                  @Override
                  public final void onResult(boolean result) {
                  }
                }).execute(cachedPath);
              }
              markNotFound(AudioCacheService.this, filename);
              if (filename != null && filename.length() > 0 &&
                  cacheRegistry != null) {
                cacheRegistry.remove(filename);
              }
              loaded = true;
            }
          }
          // LOADED is broadcast only when a merge actually happened, that is, when a registered
          // map existed for that name.
          if (loaded) {
            lastChangeTime = System.currentTimeMillis();
            broadcastLoaded(filename);
          }
        } else {
          // An ordinary LOADED reply is applied only when it names the current file or the file
          // being loaded. Replies for any other file are ignored.
          if (filename.equals(currentFile) || filename.equals(loadingFile)) {
            // loaded is true, so the registered map absorbs the entries of the map it replaces if
            // they are different objects.
            switchCache(filename, true);
            if (filename.equals(queuedFile)) {
              queuedFile = "";
            }
            lastChangeTime = System.currentTimeMillis();
            broadcastLoaded(filename);
            loadingFile = "";
          }
        }
      } else if (ACTION_AUDIO_CACHE_LOAD_CANCELLED.equals(action)) {
        // A cancel is reported only for the load in flight and frees loadingFile for a retry.
        final String filename = intent
            .getStringExtra(EXTRA_FILENAME);
        if (filename != null && filename.equals(loadingFile)) {
          broadcastCancelled(filename);
          loadingFile = "";
        }
      } else if (ACTION_AUDIO_CACHE_FILE_NOT_FOUND.equals(action)) {
        final String filename = intent
            .getStringExtra(EXTRA_FILENAME);
        // A missing merge source is only marked not found; no error is broadcast for it.
        if (intent.getBooleanExtra(
            EXTRA_MERGE_AND_DELETE, false)) {
          markNotFound(AudioCacheService.this, filename);
          return;
        }
        if (filename != null && filename.equals(loadingFile)) {
          broadcastError();
          loadingFile = "";
        }
      } else if (ACTION_AUDIO_CACHE_LOAD_ERROR.equals(action)) {
        final String filename = intent
            .getStringExtra(EXTRA_FILENAME);
        // Errors on a merge source are dropped silently; only the ordinary load in flight reports
        // an error.
        if (intent.getBooleanExtra(
            EXTRA_MERGE_AND_DELETE, false)) {
          return;
        }
        if (filename != null && filename.equals(loadingFile)) {
          broadcastError();
          loadingFile = "";
        }
      }
    }
  }

  /**
   * Applies AudioCacheUpdater replies for downloads that finished under a file other than the
   * active one. The active-download count is adjusted only for ids still pending here.
   */
  public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
      final String action = intent.getAction();
      if (ACTION_AUDIO_CACHE_DOWNLOADED_SAVED.equals(action)) {
        final String key = intent
            .getStringExtra(EXTRA_KEY);
        if (key == null || key.length() <= 0) {
          return;
        }
        final String path = intent
            .getStringExtra(EXTRA_PATH);
        /* activity started here */
        if (intent.getBooleanExtra(
            EXTRA_AUTOPLAY, false)) {
          final PendingIntent cb =
              (PendingIntent) intent.getParcelableExtra(
                  EXTRA_AUTOPLAY_INTENT);
          if (cb != null) {
            try {
              cb.send();
            } catch (PendingIntent.CanceledException e) {
              /* ignore */
            }
          }
        }
        /* delete pending */
        if (isPending(key)) {
          /* pending removal */
          if (pendingDownloads != null) {
            pendingDownloads.remove(key);
            if (pendingDownloads.isEmpty()) {
              pendingDownloads = null;
            }
          }
          /* re-broadcast as service broadcast for UI listeners */
          broadcastDownloaded(key, path);
          activeDownloads -= 1;

          if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveCurrent();
            /* leave foreground */
            stopForeground(true);
          }
        } else {
          broadcastDownloaded(key, path);
        }
      } else if (ACTION_AUDIO_CACHE_DOWNLOADED_CANCELLED.equals(action)) {
        final String key = intent
            .getStringExtra(EXTRA_KEY);
        if (key == null || key.length() <= 0) {
          return;
        }
        /* cancel and error shouldn't be ever broadcasted if not in pending */
        if (isPending(key)) {
          /* pending removal */
          if (pendingDownloads != null) {
            pendingDownloads.remove(key);
            if (pendingDownloads.isEmpty()) {
              pendingDownloads = null;
            }
          }
          activeDownloads -= 1;

          if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveCurrent();
            /* leave foreground */
            stopForeground(true);
          }
        }
      } else if (ACTION_AUDIO_CACHE_DOWNLOADED_ERROR.equals(action)) {
        final String key = intent
            .getStringExtra(EXTRA_KEY);
        if (key == null || key.length() <= 0) {
          return;
        }
        /* cancel and error shouldn't be ever broadcasted if not in pending */
        if (isPending(key)) {
          /* pending removal */
          if (pendingDownloads != null) {
            pendingDownloads.remove(key);
            if (pendingDownloads.isEmpty()) {
              pendingDownloads = null;
            }
          }
          activeDownloads -= 1;

          if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveCurrent();
            /* leave foreground */
            stopForeground(true);
          }
        }
      }
    }
  }

  /**
   * Applies saver replies only when they name the save in flight. Every outcome frees savingFile
   * and then starts any queued load.
   */
  public class AudioCacheSaverReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
      final String action = intent.getAction();
      if (ACTION_AUDIO_CACHE_SAVED.equals(action)) {
        final String filename = intent
            .getStringExtra(EXTRA_FILENAME);
        if (filename != null && filename.equals(savingFile)) {
          // Stamped when the reply is handled, which makes hasUnsavedChanges false until the next
          // status change.
          lastSaveTime = System.currentTimeMillis();
          broadcastSaved(filename);
          savingFile = "";
          if (queuedFile != null && queuedFile.length() > 0) {
            // Runs after savingFile is freed. loadCache itself clears queuedFile when it matches,
            // and the line below clears it in every case.
            loadCache(queuedFile);
            queuedFile = "";
          }
        }
      } else if (ACTION_AUDIO_CACHE_SAVE_CANCELLED.equals(action)) {
        final String filename = intent
            .getStringExtra(EXTRA_FILENAME);
        if (filename != null && filename.equals(savingFile)) {
          broadcastCancelled(filename);
          savingFile = "";
          if (queuedFile != null && queuedFile.length() > 0) {
            loadCache(queuedFile);
            queuedFile = "";
          }
        }
      } else if (ACTION_AUDIO_CACHE_SAVE_ERROR.equals(action)) {
        final String filename = intent
            .getStringExtra(EXTRA_FILENAME);
        if (filename != null && filename.equals(savingFile)) {
          broadcastError();
          savingFile = "";
          if (queuedFile != null && queuedFile.length() > 0) {
            loadCache(queuedFile);
            queuedFile = "";
          }
        }
      }
    }
  }
}
