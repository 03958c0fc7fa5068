/*
 * Keeps one in-memory AudioCacheMap of audio download items for the current named cache file and
 * drives helper services that load, save, update and download. Requests arrive as onStartCommand
 * actions or as AudioCacheManager calls on the bound service. Downloads are handed to
 * FileDownloader; FileDownloaderReceiver then updates item states, keeps pendingDownloads and
 * activeDownloads, and drops foreground status once the count reaches zero. Loads and saves of map
 * files go to AudioCacheLoader and AudioCacheSaver, whose results return through the matching
 * receivers, which clear loadingFileName or savingFileName. Outcomes are re-broadcast locally, and
 * a static name-to-map table is filled before a saver starts and is read when a loader reports
 * LOADED.
 */
package com.dorvarel.lagu_nazia_marwiana.offline;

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

import com.dorvarel.lagu_nazia_marwiana.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Service that handles the downloading of audio files into specific directories for quicker access.
 */
public class AudioCacheService extends Service implements AudioCacheManager {

    /**
     * Capacity given to each AudioCacheMap this service constructs: in the field initialiser, in
     * onCreate and in switchToFile, so a change here affects all three.
     */
    static int defaultCapacity() {
        return 1024;
    }

    /**
     * Static, so it outlives any one service instance. It stays null until the first putCacheMap,
     * which is why getCacheMap checks it for null before reading.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Name of the file whose map is held in cacheMap. It starts empty and is changed only by
     * switchToFile. SAVE_CACHE and LOAD_CACHE fall back to it when their FILENAME extra is
     * missing, and FileDownloaderReceiver compares each broadcast's AUDIO_CACHE_FILENAME with it.
     */
    private String currentFileName = "";
    /**
     * Name of the load in flight. loadFile will not restart a load for the same name. It is null
     * until onCreate sets it to "", and it is reset to "" by a non-merge LOADED, CANCELLED,
     * FILE_NOT_FOUND or ERROR result for that name.
     */
    private String loadingFileName;
    /**
     * Name of the save in flight. startSaver skips a second save of the same name, and
     * AudioCacheSaverReceiver ignores broadcasts whose FILENAME differs from it.
     */
    private String savingFileName;
    /**
     * A file waiting to be loaded once the running save ends. The saver receiver loads it after
     * SAVED, CANCELLED or ERROR. loadFile empties it when it starts loading that same name, so the
     * file is not loaded twice.
     */
    private String pendingFileName = "";
    /**
     * Optional extra listener; broadcastStatusListener forwards every status change to it after
     * broadcasting.
     */
    private StatusListener statusListener;
    /**
     * Attached to each map the service adopts. It turns the map's delete results into a DELETED
     * broadcast, or into an ERROR broadcast carrying the unable_to_delete_file text with the path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleted(String key, String filePath, boolean success) {
            if (success) {
                broadcastDeleted(key, filePath);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, filePath));
            }
        }
    };
    /**
     * Java runs field initialisers in source order, so deleteListener must stay declared above
     * this line or the map would be built with a null listener. This gives cacheMap a value from
     * construction onward; onCreate replaces it only if it is null or EMPTY.
     */
    private AudioCacheMap cacheMap = new AudioCacheMap(defaultCapacity(), deleteListener);
    /**
     * Set to the current time by broadcastStatusListener and forced forward after a load;
     * hasChangedSinceSave compares it with lastSavedTime.
     */
    private long lastChangeTime;
    /**
     * Updated only when AudioCacheSaver reports SAVED for the file in savingFileName.
     */
    private long lastSavedTime;
    /**
     * URIs queued or downloading, kept as an ArraySet. Every removal site sets it back to null
     * once it is empty, so readers must treat null as "nothing pending".
     */
    private Set<String> pendingDownloads;
    /**
     * Raised once per startForegroundNotification call and lowered when a pending download
     * finishes, is cancelled or fails. It is clamped at 0, and reaching 0 triggers a save and
     * stopForeground.
     */
    private int activeDownloads;
    /**
     * Built lazily and reused, so the progress updates and the foreground start all edit one
     * notification.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Assigned in onCreate. Every broadcast helper and receiver registration uses it, so none of
     * them can run before onCreate.
     */
    LocalBroadcastManager localBroadcastManager;
    private NotificationManager notificationManager;
    /**
     * The four receivers are created and registered in onCreate and unregistered and nulled in
     * onDestroy; the null checks keep them from being registered twice.
     */
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Installed as the statusListener of each adopted map. Stamping lastChangeTime here is what
     * makes hasChangedSinceSave true after any item state change.
     */
    private StatusListener broadcastStatusListener = new StatusListener() {
        @Override
        public void onStatusChanged(String fileName, CacheItem.CacheState state) {
            lastChangeTime = System.currentTimeMillis();
            AudioCacheService.this.broadcastStatusChange(fileName, state);
            if (statusListener != null) {
                statusListener.onStatusChanged(fileName, state);
            }
        }
    };

    /**
     * Null or empty names are ignored. A null map removes the entry instead of storing it, because
     * ConcurrentHashMap rejects null values. The table is created on first use.
     */
    public static void putCacheMap(String fileName, AudioCacheMap cacheMap) {
        if (fileName != null && fileName.length() > 0) {
            if (cacheMaps == null)
                cacheMaps = new ConcurrentHashMap<>();
            if (cacheMaps != null) {
                if (cacheMap != null) {
                    cacheMaps.put(fileName, cacheMap);
                } else {
                    cacheMaps.remove(fileName);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any putCacheMap, or for a name that was never
     * registered or has been removed.
     */
    public static AudioCacheMap getCacheMap(String fileName) {
        AudioCacheMap result = null;
        if (fileName != null && fileName.length() > 0 && cacheMaps != null)
            result = cacheMaps.get(fileName);
        return result;
    }

    /**
     * Stores "notfound_" plus the file name as true in the private "AudioCacheService"
     * preferences. mergeAndDelete reads the same key and skips names flagged this way. apply()
     * writes in the background, so the call does not block.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            final String PREF_SECTION = "AudioCacheService";
            SharedPreferences prefs = context.getSharedPreferences(PREF_SECTION, MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Starts the saver service for the given cache map.
     *
     * @param fileName the file name to save to
     */
    private void startSaver(String fileName, AudioCacheMap cacheMap) {
        // The map is registered under fileName before the service starts, and savingFileName is
        // recorded, so a repeat call for the same name does nothing until the saver receiver
        // clears it. ContextCompat.startForegroundService uses startForegroundService on Android O
        // and later, and startService before that.
        if ((fileName != null && fileName.length() > 0)) {
            if (cacheMap != null) {
                if (!fileName.equals(savingFileName)) {
                    Intent saverServiceIntent = new Intent(this, AudioCacheSaver.class);
                    putCacheMap(fileName, cacheMap);
                    saverServiceIntent.putExtra("com.example.lagu_nazia_marwiana.offline.extra.FILENAME", fileName);
                    savingFileName = fileName;
                    ContextCompat.startForegroundService(this, saverServiceIntent);
                }
            }
        }
    }

    /**
     * Skips null or empty names and a name already loading. It records loadingFileName so the
     * loader receiver can match CANCELLED and error results to this request.
     */
    final void loadFile(String fileName) {
        if ((fileName != null && fileName.length() > 0) && (!fileName.equals(loadingFileName))) {
            Intent loaderServiceIntent = new Intent(this, AudioCacheLoader.class);
            loaderServiceIntent.putExtra("com.example.lagu_nazia_marwiana.offline.extra.FILENAME", fileName);
            loadingFileName = fileName;
            startService(loaderServiceIntent);
            // The requested file is now being loaded, so a pending request for it is dropped to
            // avoid a second load after the next save.
            if (fileName.equals(pendingFileName))
                pendingFileName = "";
        }
    }

    /**
     * Makes fileName current in two ways. If no map is registered for it, a fresh empty map
     * replaces the current one (the old map is not merged), is registered, and a load starts; the
     * LOADED result later calls this again with save true. If a map is registered, it gets this
     * service's listeners, takes in the current map through mergeFrom when save is true and it is
     * a different object, and becomes current.
     */
    private void switchToFile(String fileName, boolean save) {
        AudioCacheMap cacheMap = getCacheMap(fileName);
        if (cacheMap == null) {
            this.cacheMap = new AudioCacheMap(AudioCacheService.defaultCapacity(), deleteListener);
            this.cacheMap.statusListener = broadcastStatusListener;
            putCacheMap(fileName, this.cacheMap);
            loadFile(fileName);
        } else {
            cacheMap.deleteListener = deleteListener;
            cacheMap.statusListener = broadcastStatusListener;
            if (save && this.cacheMap != null) {
                if (cacheMap != this.cacheMap) {
                    cacheMap.mergeFrom(this.cacheMap);
                }
            }
            this.cacheMap = cacheMap;
        }
        currentFileName = fileName;
    }

    /**
     * The state travels as its enum constant name, a String, under STATUS, with the item key under
     * FILE.
     */
    private void broadcastStatusChange(String fileName, CacheItem.CacheState status) {
        Intent intent = new Intent();
        intent.setAction("com.example.lagu_nazia_marwiana.offline.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.lagu_nazia_marwiana.offline.extra.STATUS", status.name());
        intent.putExtra("com.example.lagu_nazia_marwiana.offline.extra.FILE", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent after a load or a merge succeeds, with the file name under FILENAME.
     */
    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.example.lagu_nazia_marwiana.offline.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.lagu_nazia_marwiana.offline.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }


    /**
     * Sent when a pending save or load of this file is cancelled.
     */
    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.example.lagu_nazia_marwiana.offline.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.lagu_nazia_marwiana.offline.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Generic error with an empty FILE extra and no ERROR_MESSAGE, used when there is no message
     * to pass on.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.example.lagu_nazia_marwiana.offline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.lagu_nazia_marwiana.offline.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The item key goes under FILE and the readable text under ERROR_MESSAGE; both the delete
     * listener and deleteCached send it.
     */
    final void broadcastErrorMessage(String key, String message) {
        Intent intent = new Intent();
        intent.setAction("com.example.lagu_nazia_marwiana.offline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.lagu_nazia_marwiana.offline.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.example.lagu_nazia_marwiana.offline.extra.FILE", key);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Key under FROM_URI and removed file path under TO_PATH.
     */
    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.example.lagu_nazia_marwiana.offline.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.lagu_nazia_marwiana.offline.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.lagu_nazia_marwiana.offline.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent by download when the item is already cached, is not to be overwritten, and its file
     * still exists on disk.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.example.lagu_nazia_marwiana.offline.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.lagu_nazia_marwiana.offline.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.lagu_nazia_marwiana.offline.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Called directly by AudioCacheUpdaterReceiver, and by FileDownloaderReceiver through its
     * wrapper of the same name.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.example.lagu_nazia_marwiana.offline.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.lagu_nazia_marwiana.offline.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.lagu_nazia_marwiana.offline.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Strict comparison: a change stamped in the same millisecond as the save counts as saved.
     * Both values start at 0, so this is false until the first status change or forced stamp.
     */
    private boolean hasChangedSinceSave() {
        return lastChangeTime > lastSavedTime;
    }

    /**
     * Called from onDestroy and whenever activeDownloads drops to 0, so a run of downloads ends
     * with a single save of the current map.
     */
    private void saveCurrentIfChanged() {
        if (hasChangedSinceSave())
            saveCache(currentFileName);
    }

    /**
     * Uses the "audio_cache" channel created in onCreate on Android O and later. setOnlyAlertOnce
     * and setOngoing let the frequent progress updates replace the notification without alerting
     * again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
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
     * Uses the same notification id as the PROGRESS handler's notify, so progress updates redraw
     * the foreground notification. It runs once per queued download, and each run adds one to
     * activeDownloads.
     */
    private void startForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Saves the current cacheMap under whatever name is passed, even a name other than
     * currentFileName. setCurrentFile relies on this to write the old map under its old name
     * before switching.
     */
    private void saveCache(String fileName) {
        startSaver(fileName, cacheMap);
    }

    /**
     * The set is created on first add. Adding a URI already present leaves the set unchanged, so
     * the repeated add from a DOWNLOADING broadcast is harmless.
     */
    private void addPendingDownload(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    /**
     * False for a null key or when nothing is pending.
     */
    final boolean isPending(String key) {
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder built around this service; clients then call the
        // AudioCacheManager methods directly.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        // localBroadcastManager must be set before the receivers below are registered. The cache
        // directory is handed to AudioCacheMap before any map builds file paths.
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        AudioCacheMap.setCacheDirectory(getCacheDir().getPath());
        NetworkUtils.setContext(this);

        // NotificationChannel exists only from API 26. On those versions the channel must exist
        // before startForeground posts a notification on "audio_cache". It is low importance,
        // hidden on the lock screen, and has no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The field initialiser does not attach a status listener, so it is attached here. An
        // EMPTY map is replaced so it is never edited.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(defaultCapacity(), deleteListener);
        }
        cacheMap.statusListener = broadcastStatusListener;
        // Listens for the downloader's five result actions. Only broadcasts carrying
        // CATEGORY_DEFAULT match, and every sender in this service adds that category.
        if ((fileDownloaderReceiver == null)) {
            IntentFilter intentFilter = new IntentFilter("com.example.lagu_nazia_marwiana.offline.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.example.lagu_nazia_marwiana.offline.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.example.lagu_nazia_marwiana.offline.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.example.lagu_nazia_marwiana.offline.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.example.lagu_nazia_marwiana.offline.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, intentFilter);
            }
        }
        // After registration savingFileName is set to "" rather than null, so the equals checks in
        // startSaver and the receiver start from a known value.
        if ((saverReceiver == null)) {
            IntentFilter intentFilter = new IntentFilter("com.example.lagu_nazia_marwiana.offline.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.example.lagu_nazia_marwiana.offline.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.example.lagu_nazia_marwiana.offline.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
                savingFileName = "";
            }
        }
        // Likewise, loadingFileName starts as "" once the loader receiver is registered.
        if ((loaderReceiver == null)) {
            IntentFilter intentFilter = new IntentFilter("com.example.lagu_nazia_marwiana.offline.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.example.lagu_nazia_marwiana.offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.example.lagu_nazia_marwiana.offline.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.example.lagu_nazia_marwiana.offline.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
                loadingFileName = "";
            }
        }
        // Receives AudioCacheUpdater's results for downloads that FileDownloaderReceiver forwarded
        // to another cache file.
        if ((updaterReceiver == null)) {
            IntentFilter intentFilter = new IntentFilter("com.example.lagu_nazia_marwiana.offline.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.example.lagu_nazia_marwiana.offline.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.example.lagu_nazia_marwiana.offline.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    /**
     * Receivers are removed first so no broadcast reaches the map during teardown. The save must
     * come before cacheMap is nulled, because saveCache hands cacheMap to the saver. Listeners are
     * detached because the map may stay in the static table and must not call into this destroyed
     * instance.
     */
    @Override
    public void onDestroy() {
        if (fileDownloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveCurrentIfChanged();
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true; // return true to receive the call to onRebind
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Dispatches on the intent action. START and SET_ITEM only cause the service to be started.
     * START_NOT_STICKY means the system does not recreate the service after killing it unless
     * start intents are still pending.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startid) {
        String action = intent.getAction();

        if (action.equals("com.example.lagu_nazia_marwiana.offline.AudioCache.action.START")) {
            // nothing to do
        } else if (action.equals("com.example.lagu_nazia_marwiana.offline.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.example.lagu_nazia_marwiana.offline.extra.FILENAME");
            // An empty FILENAME falls back to the current file. If both are empty, startSaver
            // ignores the empty name.
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            // With ONLY_IF_CHANGED true, the save is skipped when nothing changed. For example,
            // lastChangeTime 500 and lastSavedTime 700 gives no save.
            if (!intent.getBooleanExtra("com.example.lagu_nazia_marwiana.offline.extra.ONLY_IF_CHANGED", false) ||
                    hasChangedSinceSave()) {
                saveCache(fileName);
            }
        } else if (action.equals("com.example.lagu_nazia_marwiana.offline.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.example.lagu_nazia_marwiana.offline.extra.FILENAME");
            // Same fallback as SAVE_CACHE; loadFile then skips a name that is empty or already
            // loading.
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            loadFile(fileName);
        } else if (action.equals("com.example.lagu_nazia_marwiana.offline.AudioCache.action.SET_ITEM")) {
            // nothing to do
        } else if (action.equals("com.example.lagu_nazia_marwiana.offline.AudioCache.action.DOWNLOAD")) {
            // OVERWRITE and AUTOPLAY default to false; the PendingIntent may be absent.
            String fromUri = intent.getStringExtra("com.example.lagu_nazia_marwiana.offline.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.example.lagu_nazia_marwiana.offline.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra("com.example.lagu_nazia_marwiana.offline.extra.AUTOPLAY", false);
            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.example.lagu_nazia_marwiana.offline.extra.AUTOPLAY_INTENT");
            download(fromUri, overwrite, autoPlay, autoPlayIntent);
        } else if (action.equals("com.example.lagu_nazia_marwiana.offline.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.example.lagu_nazia_marwiana.offline.extra.FROM_URI");
            deleteCached(fromUri);
        }
        return START_NOT_STICKY;
    }

    /**
     * Queues a download of the given URI into the cache, unless it is already pending
     * or already cached and not to be overwritten.
     */
    public final boolean download(String fromUri, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent) {
        boolean result;
        if (isPending(fromUri)) {
            result = true;
        } else {
            if (cacheMap != null) {
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (!overwrite && cacheMap.isInCache(fromUri)) {
                        String toPath = cacheMap.getFilePath(fromUri);
                        File itemFile = new File(toPath);
                        if (itemFile.exists()) {
                            cacheMap.setState(fromUri, CacheItem.CacheState.READY);
                            broadcastAlreadyInCache(fromUri, toPath);
                            result = true;
                        } else {
                            result = doDownload(fromUri, overwrite, autoPlay, autoPlayIntent);
                        }
                    } else {
                        result = doDownload(fromUri, overwrite, autoPlay, autoPlayIntent);
                    }
                } else {
                    result = false;
                }
            } else {
                result = false;
            }
        }
        return result;
    }

    /**
     * The state is set to QUEUED before the downloader starts. setPath is applied before
     * getFilePath is read, so TO_PATH carries the freshly created path. AUDIO_CACHE_FILENAME lets
     * FileDownloaderReceiver tell whether the result belongs to the file that is current when it
     * arrives. Without a network it returns false and leaves the item's state alone.
     */
    private boolean doDownload(String fromUri, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent) {
        boolean result;
        if (NetworkUtils.isAvailable()) {
            cacheMap.setState(fromUri, CacheItem.CacheState.QUEUED);
            File cacheDir = new File(cacheMap.getCacheDirectory());
            // The directory is created if missing; the mkdirs result is not checked.
            cacheDir.mkdirs();

            String cachePath = cacheMap.createFilePath(fromUri);
            cacheMap.setPath(fromUri, cachePath);

            Intent downloaderServiceIntent = new Intent(this, FileDownloader.class);
            downloaderServiceIntent.putExtra("com.example.lagu_nazia_marwiana.offline.extra.FROM_URI", fromUri);
            downloaderServiceIntent.putExtra("com.example.lagu_nazia_marwiana.offline.extra.TO_PATH", cacheMap.getFilePath(fromUri));
            downloaderServiceIntent.putExtra("com.example.lagu_nazia_marwiana.offline.extra.ACCEPT_HEADER", "audio/*");
            downloaderServiceIntent.putExtra("com.example.lagu_nazia_marwiana.offline.extra.AUTOPLAY", autoPlay);
            downloaderServiceIntent.putExtra("com.example.lagu_nazia_marwiana.offline.extra.AUDIO_CACHE_FILENAME", currentFileName);
            downloaderServiceIntent.putExtra("com.example.lagu_nazia_marwiana.offline.extra.TIMESTAMP", System.currentTimeMillis());
            if (autoPlayIntent != null)
                downloaderServiceIntent.putExtra("com.example.lagu_nazia_marwiana.offline.extra.AUTOPLAY_INTENT", autoPlayIntent);
            downloaderServiceIntent.putExtra("com.example.lagu_nazia_marwiana.offline.extra.OVERWRITE", false);
            ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
            unacceptableMimeTypes.add("text/html");
            downloaderServiceIntent.putStringArrayListExtra("com.example.lagu_nazia_marwiana.offline.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

            // The foreground notification is started, and activeDownloads raised, only for a
            // download that is really queued.
            startForegroundNotification(getNotificationBuilder()
                    .setContentText("").build());
            // The URI is added to pendingDownloads after the service is started; a second download
            // call before completion then returns early through isPending.
            startService(downloaderServiceIntent);
            addPendingDownload(fromUri);
            result = true;
        } else {
            result = false;
        }
        return result;
    }

    @Override
    public final boolean downloadFile(String fullURL) {
        return download(fullURL, false, false, null);
    }

    @Override
    public final void cancelDownload(String uri) {
        if (cacheMap != null && uri != null && uri.length() > 0) {
            CacheItem.CacheState itemState = cacheMap.getState(uri);
            if (itemState == CacheItem.CacheState.QUEUED ||
                    itemState == CacheItem.CacheState.DOWNLOADING) {
                Intent downloaderServiceIntent = new Intent("com.example.lagu_nazia_marwiana.offline.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                downloaderServiceIntent.putExtra("com.example.lagu_nazia_marwiana.offline.extra.FROM_URI", uri);
                downloaderServiceIntent.putExtra("com.example.lagu_nazia_marwiana.offline.extra.TIMESTAMP", System.currentTimeMillis());
                downloaderServiceIntent.putExtra("com.example.lagu_nazia_marwiana.offline.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(downloaderServiceIntent);
            }
        }
    }

    @Override
    public final boolean deleteCached(String uri) {
        boolean result;
        if (cacheMap != null && uri != null && uri.length() > 0) {
            if (NetworkUtils.isAvailable()) {
                if (cacheMap.isInCache(uri)) {
                    final String path = cacheMap.getFilePath(uri);
                    if (path != null && path.length() > 0) {
                        File filePath = new File(path);
                        if (filePath.exists()) {
                            FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                @Override
                                public void onFinished(boolean result) {
                                    if (result) {
                                        // The item stays tracked but is marked not downloaded and
                                        // READY, so a later download fetches it again.
                                        cacheMap.setDownloaded(uri, false);
                                        cacheMap.setState(uri, CacheItem.CacheState.READY);
                                        broadcastDeleted(uri, path);
                                    } else {
                                        broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            });
                            task.execute(path);
                        } else {
                            cacheMap.setDownloaded(uri, false);
                            cacheMap.setState(uri, CacheItem.CacheState.READY);
                        }
                    }
                    result = true;
                } else {
                    result = false;
                }
            } else {
                result = false;
            }
        } else {
            result = false;
        }
        return result;
    }

    @Override
    public final CacheItem getCacheItem(String key) {
        CacheItem result;
        if (cacheMap != null)
            result = cacheMap.getItem(key);
        else
            result = CacheItem.empty();
        return result;
    }

    @Override
    public final boolean isTracked(String key) {
        boolean result = false;
        if (cacheMap != null)
            result = cacheMap.isTracked(key);
        return result;
    }

    @Override
    public final boolean isInCache(String key) {
        boolean result = false;
        if (cacheMap != null)
            result = cacheMap.isInCache(key);
        return result;
    }

    @Override
    public final String getFilePath(String key) {
        String result = "";
        if (cacheMap != null)
            result = cacheMap.getFilePath(key);
        return result;
    }

    @Override
    public final String getTempPath(String key) {
        String result = "";
        if (cacheMap != null)
            result = cacheMap.getTempPath(key);
        return result;
    }

    @Override
    public final String getCacheDirectory() {
        String result = "";
        if (cacheMap != null)
            result = cacheMap.getCacheDirectory();
        return result;
    }

    @Override
    public final void setCurrentFile(String fileName) {
        if (fileName.length() > 0) {
            if (cacheMap != null) {
                if (!fileName.equals(currentFileName)) {
                    if (currentFileName != null && currentFileName.length() > 0) {
                        AudioCacheService.putCacheMap(currentFileName, cacheMap);
                        saveCache(currentFileName);
                    } else {
                        switchToFile(fileName, true);
                        return;
                    }
                } else
                    return;
            }
            switchToFile(fileName, false);
        }
    }

    @Override
    public final void setItemFlag(String key, boolean flag) {
        // The setters below write to the current map only and do nothing after onDestroy.
        if (cacheMap != null) {
            cacheMap.setDownloaded(key, flag);
        }
    }

    @Override
    public final void setItemState(String key, CacheItem.CacheState state) {
        if (cacheMap != null) {
            cacheMap.setState(key, state);
        }
    }

    @Override
    public final void setProgressAndState(String key, int progress, CacheItem.CacheState state) {
        if (cacheMap != null) {
            // Updates progress and state together for one key.
            cacheMap.setProgressAndState(key, progress, state);
        }
    }

    @Override
    public final void setProgress(String key, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(key, progress);
        }
    }

    @Override
    public final void mergeAndDelete(String fileName) {
        if (fileName.length() > 0) {
            boolean isNotFound = false;
            {
                if (fileName.length() > 0) {
                    final String PREF_SECTION = "AudioCacheService";
                    SharedPreferences prefs = getSharedPreferences(PREF_SECTION, MODE_PRIVATE);
                    if (prefs != null) {
                        isNotFound = prefs.getBoolean("notfound_" + fileName, false);
                    }
                }
            }
            if (!isNotFound && !fileName.equals(currentFileName)) {
                Intent loaderServiceIntent = new Intent(this, AudioCacheLoader.class);
                loaderServiceIntent.putExtra("com.example.lagu_nazia_marwiana.offline.extra.FILENAME", fileName);
                loaderServiceIntent.putExtra("com.example.lagu_nazia_marwiana.offline.extra.MERGE_AND_DELETE", true);
                startService(loaderServiceIntent);
            }
        }
    }

    /**
     * Reacts only to results for savingFileName, so a late result from an earlier save is ignored.
     * Each of SAVED, CANCELLED and ERROR clears savingFileName and starts any waiting
     * pendingFileName load, so a queued load never stalls behind a failed save.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        public AudioCacheSaverReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.lagu_nazia_marwiana.offline.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.example.lagu_nazia_marwiana.offline.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    // Stamping lastSavedTime makes hasChangedSinceSave false until the next status
                    // change.
                    lastSavedTime = System.currentTimeMillis();
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.example.lagu_nazia_marwiana.offline.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.example.lagu_nazia_marwiana.offline.extra.FILENAME", fileName);
                    localBroadcastManager.sendBroadcast(savedIntent);
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadFile(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.example.lagu_nazia_marwiana.offline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.example.lagu_nazia_marwiana.offline.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadFile(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.example.lagu_nazia_marwiana.offline.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.example.lagu_nazia_marwiana.offline.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadFile(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater's results for downloads forwarded to another cache file. When the
     * current map does not track the URI and the file does not match, FileDownloaderReceiver
     * leaves the URI pending, and it is released here.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        public AudioCacheUpdaterReceiver() {
        }
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.lagu_nazia_marwiana.offline.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.example.lagu_nazia_marwiana.offline.extra.KEY");
                if (key != null && key.length() > 0) {
                    String toPath = intent.getStringExtra("com.example.lagu_nazia_marwiana.offline.extra.PATH");

                    boolean autoPlay = intent.getBooleanExtra("com.example.lagu_nazia_marwiana.offline.extra.AUTOPLAY", false);
                    if (autoPlay) {
                        PendingIntent autoPlayIntent = intent.getParcelableExtra("com.example.lagu_nazia_marwiana.offline.extra.AUTOPLAY_INTENT");
                        if (autoPlayIntent != null) {
                            try {
                                // A cancelled PendingIntent throws CanceledException, which is
                                // caught so the rest of the bookkeeping still runs.
                                autoPlayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // Only a pending key lowers activeDownloads, so duplicate results cannot push
                    // the count down twice; a key that is not pending is still announced as
                    // DOWNLOADED.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, toPath);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, toPath);
                    }
                }
            } else if ("com.example.lagu_nazia_marwiana.offline.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // On ERROR and CANCELLED, nothing is broadcast; only the pending set and the count
                // are adjusted.
                String key = intent.getStringExtra("com.example.lagu_nazia_marwiana.offline.extra.KEY");
                if (key != null && key.length() > 0)
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentIfChanged();
                            stopForeground(true);
                        }
                    }
            } else if ("com.example.lagu_nazia_marwiana.offline.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.example.lagu_nazia_marwiana.offline.extra.KEY");
                if (key != null && key.length() > 0)
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentIfChanged();
                            stopForeground(true);
                        }
                    }
            }
        }
    }

    /**
     * LOADED with MERGE_AND_DELETE merges another file's map into the current one. Plain LOADED
     * adopts the loaded map only if its file is still current. FILE_NOT_FOUND on a merge flags the
     * name so mergeAndDelete will not retry it. An ERROR on a merge is ignored.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        public AudioCacheLoaderReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.lagu_nazia_marwiana.offline.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.example.lagu_nazia_marwiana.offline.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.example.lagu_nazia_marwiana.offline.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        boolean success = false;
                        if ((fileName.length() > 0) && (!fileName.equals(currentFileName))) {
                            // The map under fileName takes in the current map's entries, becomes
                            // current, and is registered under currentFileName. The merged file is
                            // deleted from app storage, flagged not found, and removed from the
                            // static table.
                            AudioCacheMap merge = AudioCacheService.getCacheMap(fileName);
                            if (merge != null) {
                                merge.deleteListener = deleteListener;
                                merge.statusListener = broadcastStatusListener;
                                if ((cacheMap != null) && (merge != cacheMap)) {
                                    merge.mergeFrom(cacheMap);
                                }
                                cacheMap = merge;
                                AudioCacheService.putCacheMap(currentFileName, cacheMap);
                                File cacheFile = getFileStreamPath(fileName);
                                String path = cacheFile.getAbsolutePath();
                                if (cacheFile.exists()) {
                                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onFinished(boolean result) {
                                            // the outcome of deleting the merged file is not used
                                        }
                                    });
                                    task.execute(path);
                                }
                                AudioCacheService.markNotFound(AudioCacheService.this, fileName);
                                if ((fileName.length() > 0) && (cacheMaps != null)) {
                                    cacheMaps.remove(fileName);
                                }
                                success = true;
                            }
                        }
                        if (success) {
                            // The forced stamp makes the next saveCurrentIfChanged write the
                            // merged map; the LOADED broadcast names the merged file, not the
                            // current one.
                            lastChangeTime = System.currentTimeMillis(); // Force save
                            broadcastLoaded(fileName);
                        }
                    } else {
                        // A load result for a file that is no longer current is dropped;
                        // switchToFile with save true merges the placeholder map into the loaded
                        // one.
                        if (fileName.equals(currentFileName)) {
                            switchToFile(fileName, true);
                            if (fileName.equals(pendingFileName))
                                pendingFileName = "";
                            lastChangeTime = System.currentTimeMillis(); // Force save
                            broadcastLoaded(fileName);
                            loadingFileName = "";
                        }
                    }
                }
            } else if ("com.example.lagu_nazia_marwiana.offline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.example.lagu_nazia_marwiana.offline.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            } else if ("com.example.lagu_nazia_marwiana.offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.example.lagu_nazia_marwiana.offline.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.example.lagu_nazia_marwiana.offline.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    AudioCacheService.markNotFound(AudioCacheService.this, fileName);
                } else if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            } else if ("com.example.lagu_nazia_marwiana.offline.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.example.lagu_nazia_marwiana.offline.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.example.lagu_nazia_marwiana.offline.extra.MERGE_AND_DELETE", false);
                if (!mergeAndDelete && fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * match is computed once per broadcast: whether the download was tagged with the file that is
     * current now. Each action is handled when it matches or when the current map tracks the URI.
     * Results for other files are passed to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        public FileDownloaderReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fileName = intent.getStringExtra("com.example.lagu_nazia_marwiana.offline.extra.AUDIO_CACHE_FILENAME");
            boolean match = fileName != null && fileName.equals(currentFileName);
            if ("com.example.lagu_nazia_marwiana.offline.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.lagu_nazia_marwiana.offline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                    if (match || cacheMap.isTracked(fromUri)) {
                        String toPath = intent.getStringExtra("com.example.lagu_nazia_marwiana.offline.extra.TO_PATH");
                        cacheMap.setState(fromUri, CacheItem.CacheState.DOWNLOADING);
                        // Adds the URI to the pending set (a no-op if already there), so downloads
                        // started for the current file are counted as pending.
                        addPendingDownload(fromUri);
                        broadcastDownloading(fromUri, toPath);
                    }
            }
            if ("com.example.lagu_nazia_marwiana.offline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.lagu_nazia_marwiana.offline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                    if (match || cacheMap.isTracked(fromUri)) {
                        String toPath = intent.getStringExtra("com.example.lagu_nazia_marwiana.offline.extra.TO_PATH");
                        cacheMap.setDownloaded(fromUri, true);
                        cacheMap.setState(fromUri, CacheItem.CacheState.DOWNLOADED);
                        boolean autoPlay = intent.getBooleanExtra("com.example.lagu_nazia_marwiana.offline.extra.AUTOPLAY", false);

                        if (autoPlay) {
                            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.example.lagu_nazia_marwiana.offline.extra.AUTOPLAY_INTENT");
                            if (autoPlayIntent != null) {
                                try {
                                    autoPlayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        // wasPending must be read before the URI is removed from the set below;
                        // otherwise isPending would always be false and activeDownloads would
                        // never fall.
                        boolean wasPending = ((match) || (isPending(fromUri)));

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(fromUri, toPath);
                        if (wasPending) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                // When a URI tracked by the current map arrives with another file's tag, both
                // happen: the current map is updated above and the updater is started here.
                if (!match) {
                    String toPath = intent.getStringExtra("com.example.lagu_nazia_marwiana.offline.extra.TO_PATH");

                    // the download belongs to another cache file: let the updater record it there
                    if ((fileName != null && !fileName.isEmpty() && fromUri != null && !fromUri.isEmpty()) &&
                            (toPath != null && !toPath.isEmpty())) {
                        Intent setterServiceIntent = new Intent("com.example.lagu_nazia_marwiana.offline.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                getApplicationContext(), AudioCacheUpdater.class);
                        if (intent != null) {
                            // All of the downloader's extras are copied, including AUTOPLAY and
                            // AUTOPLAY_INTENT. The three puts that follow then set the target
                            // file, key and path the updater needs.
                            setterServiceIntent.putExtras(intent.getExtras());
                        }
                        setterServiceIntent.putExtra("com.example.lagu_nazia_marwiana.offline.extra.AUDIO_CACHE_FILENAME", fileName);
                        setterServiceIntent.putExtra("com.example.lagu_nazia_marwiana.offline.extra.KEY", fromUri);
                        setterServiceIntent.putExtra("com.example.lagu_nazia_marwiana.offline.extra.PATH", toPath);
                        ContextCompat.startForegroundService(AudioCacheService.this, setterServiceIntent);
                    }
                }
            } else if ("com.example.lagu_nazia_marwiana.offline.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.lagu_nazia_marwiana.offline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                    if (match || cacheMap.isTracked(fromUri)) {
                        long progressBytes = intent.getLongExtra("com.example.lagu_nazia_marwiana.offline.extra.PROGRESS_BYTES", 0L);
                        long totalBytes = intent.getLongExtra("com.example.lagu_nazia_marwiana.offline.extra.TOTAL_BYTES", 0L);
                        String toPath = intent.getStringExtra("com.example.lagu_nazia_marwiana.offline.extra.TO_PATH");
                        // Only the last path segment is shown. For example, "/data/cache/a1.mp3"
                        // gives "a1.mp3", and a path with no '/' is cut at the last '\\' instead.
                        String shortToPath = "";
                        if (toPath != null) {
                            shortToPath = toPath;
                            int pos = shortToPath.lastIndexOf('/');
                            if (pos < 0)
                                pos = shortToPath.lastIndexOf('\\');
                            if (pos >= 0) {
                                shortToPath = shortToPath.substring(pos + 1);
                            }
                        }
                        // The long byte counts are cast to int, which keeps only the low 32 bits,
                        // so sizes above Integer.MAX_VALUE do not come through intact. The same id
                        // as startForeground makes this update the foreground notification.
                        Notification notification = getNotificationBuilder()
                                .setContentText(shortToPath)
                                .setProgress((int) totalBytes, (int) progressBytes, false)
                                .build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
            } else if ("com.example.lagu_nazia_marwiana.offline.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.lagu_nazia_marwiana.offline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                    if (match || cacheMap.isTracked(fromUri)) {
                        // Marked CANCELLED first; the pending set and count change only when the
                        // download matched or was pending.
                        cacheMap.setState(fromUri, CacheItem.CacheState.CANCELLED);
                        if (match || isPending(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
            } else if ("com.example.lagu_nazia_marwiana.offline.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.lagu_nazia_marwiana.offline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                    if (match || cacheMap.isTracked(fromUri)) {
                        // Marked ERROR. The downloader's message is passed on when present,
                        // otherwise a generic error is sent.
                        cacheMap.setState(fromUri, CacheItem.CacheState.ERROR);
                        String errorMessage = intent.getStringExtra("com.example.lagu_nazia_marwiana.offline.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0)
                            broadcastErrorMessage(errorMessage);
                        else
                            broadcastError();
                        if (match || isPending(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
            }
        }

        /**
         * The message travels in ERROR_MESSAGE, as in the service's two-argument version.
         */
        final void broadcastErrorMessage(String message) {
            Intent intent = new Intent();
            intent.setAction("com.example.lagu_nazia_marwiana.offline.AudioCache.broadcast.ERROR");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Unlike the two-argument version, no FILE extra is added, so listeners get no item
            // key with this error.
            intent.putExtra("com.example.lagu_nazia_marwiana.offline.extra.ERROR_MESSAGE", message);
            localBroadcastManager.sendBroadcast(intent);
        }



        /**
         * The only sender of the DOWNLOADING broadcast, with the key under FROM_URI and the target
         * path under TO_PATH.
         */
        void broadcastDownloading(String fromUri, String toPath) {
            Intent intent = new Intent();
            intent.setAction("com.example.lagu_nazia_marwiana.offline.AudioCache.broadcast.DOWNLOADING");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.example.lagu_nazia_marwiana.offline.extra.FROM_URI", fromUri);
            intent.putExtra("com.example.lagu_nazia_marwiana.offline.extra.TO_PATH", toPath);
            localBroadcastManager.sendBroadcast(intent);
        }

        /**
         * Forwards to the service's method so the receiver's calls read the same as the service's.
         */
        void broadcastDownloaded(String fromUri, String toPath) {
            AudioCacheService.this.broadcastDownloaded(fromUri, toPath);
        }

        /**
         * Forwards to the service's generic error broadcast, which has an empty FILE extra.
         */
        void broadcastError() {
            AudioCacheService.this.broadcastError();

        }
    }
}
