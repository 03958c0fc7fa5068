/*
 * Loads a playlist file, adds tracks from resource string arrays to the current playlist, and
 * saves playlists, reporting each outcome through local broadcasts. LOAD, EXPAND and SAVE intents
 * run one at a time on the IntentService worker thread in onHandleIntent. Each step records a
 * PlaylistStatus both in the status field and in shared preferences, so the static helpers can
 * read it without a service instance. The static currentPlaylist links the jobs: a successful load
 * or expansion replaces it, and EXPAND and SAVE work from it. A CANCEL intent is handled first in
 * onStartCommand on the main thread, where it flags the service and cancels the active loader or
 * expander.
 */
package com.dorvarel.lagu_nazia_marwiana.offline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1597123813_42f125a182_PlaylistManager extends IntentService
{
    /**
     * Static, so it outlives each service instance for the life of the process. When it is null,
     * EXPAND ends in ERROR_EXPANDING and SAVE ends in ERROR_SAVING.
     */
    private static Playlist currentPlaylist = null;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set on the main thread by onStartCommand and read on the worker thread, hence volatile. Once
     * true it stays true for this instance, so later EXPAND jobs on it report CANCELLED_EXPANDING.
     */
    private volatile boolean cancelled;
    /**
     * Reassigned for each job on the worker thread and read from onStartCommand and onDestroy so a
     * running job can be cancelled, hence volatile.
     */
    private volatile Playlist.PlaylistExpander builder;
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Mirrors the last value written by setStatus and supplies the STATUS extra of the error and
     * not-loaded broadcasts.
     */
    private volatile PlaylistStatus status;

    public Audioplayer_1597123813_42f125a182_PlaylistManager() {
        super("Audioplayer_1597123813_42f125a182_PlaylistManager");
        this.status = PlaylistStatus.UNKNOWN;
    }

    /**
     * MAX_AGE_MILLISECS is set to 0, which turns off the age check in loadPlaylist, so a file with
     * any timestamp is accepted. The one-day default in onHandleIntent applies only to LOAD
     * intents built without this extra.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent("com.dorvarel.lagu_nazia_marwiana.offline.Audioplayer_1597123813_42f125a182.PlaylistManager.action.LOAD", null, context, Audioplayer_1597123813_42f125a182_PlaylistManager.class);
        intent.putExtra("com.dorvarel.lagu_nazia_marwiana.offline.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("com.dorvarel.lagu_nazia_marwiana.offline.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * On success status becomes FRESH and AudioService receives the playlist. Stale, missing or
     * unreadable files return null with status STALE, NOT_FOUND or ERROR_LOADING, as does a loader
     * that reports an error after load. It returns null, with status unchanged, when cancelled.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        // Stored in the field before reading so that a CANCEL arriving mid-read can mark this
        // loader as cancelled.
        this.loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (this.loader == null) {
            return null;
        }
        PlaylistStatus failureStatus;
        try {
            // The time is taken before the read, so age is measured from the start of the load.
            // For example, a start time of 100,000,000 and a file timestamp of 20,000,000 give an
            // age of 80,000,000 ms, which is under one day (86,400,000 ms), so the playlist is
            // accepted.
            long currentTimeMillis = System.currentTimeMillis();
            this.loader.readFile(this, fileName);
            // Returns without changing status, which lets onHandleIntent see the cancelled loader
            // and set CANCELLED_LOADING itself.
            if (this.loader.isCancelled()) {
                return null;
            }
            if (this.loader.hasError()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                return null;
            }
            long age = currentTimeMillis - this.loader.timestamp;
            // a playlist older than the allowed age (or dated in the future) is not used
            if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }
            // AudioService hears of the playlist here, before onHandleIntent stores it in
            // currentPlaylist and broadcasts PLAYLIST_LOADED.
            playlist = this.loader.createPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
            return playlist;
        } catch (FileNotFoundException e) {
            failureStatus = PlaylistStatus.NOT_FOUND;
        } catch (IOException e) {
            e.printStackTrace();
            failureStatus = PlaylistStatus.ERROR_LOADING;
        }
        setStatus(failureStatus);
        // The success path returns inside the try, so playlist is still null whenever this line is
        // reached.
        return playlist;
    }

    /**
     * Reads the same preferences file and key that saveStatus writes, giving UNKNOWN when nothing
     * has been stored. valueOf throws IllegalArgumentException if the stored string is not a
     * constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.dorvarel.lagu_nazia_marwiana.offline.Audioplayer_1597123813_42f125a182.PlaylistManager", Context.MODE_PRIVATE);
        return (sharedPreferences == null || !sharedPreferences.contains("STATUS")) ? playlistStatus : PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", playlistStatus.name()));
    }

    /**
     * The action and broadcast strings used in this class all begin with this prefix.
     */
    public static String getActionPrefix() {
        return "com.dorvarel.lagu_nazia_marwiana.offline.Audioplayer_1597123813_42f125a182.PlaylistManager.";
    }

    /**
     * Lets other components supply the playlist that later EXPAND and SAVE intents act on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty name ends in ERROR_SAVING with an error broadcast.
     * Otherwise the status goes SAVING, then SAVED or ERROR_SAVING. The SAVING status also keeps
     * onDestroy from cancelling the loader while it writes.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(fileName, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        this.loader = new Playlist.PlaylistLoader(playlist);
        if (this.loader == null) {
            return;
        }
        try {
            this.loader.writeFile(this, fileName);
            setStatus(PlaylistStatus.SAVED);
            sendPlaylistSavedBroadcast(fileName);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(fileName, null);
        }
    }

    /**
     * commit writes synchronously, so a getStatus call made after this returns sees the new value.
     */
    private void saveStatus(String key, PlaylistStatus playlistStatus) {
        SharedPreferences sharedPreferences = getSharedPreferences("com.dorvarel.lagu_nazia_marwiana.offline.Audioplayer_1597123813_42f125a182.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString(key, playlistStatus.name());
                edit.commit();
            }
        }
    }

    /**
     * The STATUS extra is taken from the field at send time, so callers set the failure status
     * before calling this.
     */
    private void sendErrorBroadcast(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.dorvarel.lagu_nazia_marwiana.offline.Audioplayer_1597123813_42f125a182.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dorvarel.lagu_nazia_marwiana.offline.PlaylistManager.extra.STATUS", this.status.name());
        if (fileName != null) {
            intent.putExtra("com.dorvarel.lagu_nazia_marwiana.offline.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            intent.putExtra("com.dorvarel.lagu_nazia_marwiana.offline.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    private void sendPlaylistSavedBroadcast(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.dorvarel.lagu_nazia_marwiana.offline.Audioplayer_1597123813_42f125a182.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dorvarel.lagu_nazia_marwiana.offline.PlaylistManager.extra.FILENAME", fileName);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Keeps the field and the persisted copy in step. Every status change in this class goes
     * through here.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        this.status = playlistStatus;
        saveStatus("STATUS", playlistStatus);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted status, so they work from any component without a reference
     * to the running service.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled. Every broadcast in this class depends on it.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader is left running so a write in progress is not interrupted. The
        // expander is cancelled in any status.
        if (this.status != PlaylistStatus.SAVING) {
            if (this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (this.builder != null && (this.builder.isPending() || this.builder.isRunning())) {
            this.builder.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        if ("com.dorvarel.lagu_nazia_marwiana.offline.Audioplayer_1597123813_42f125a182.PlaylistManager.action.LOAD".equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String fileName = intent.getStringExtra("com.dorvarel.lagu_nazia_marwiana.offline.PlaylistManager.extra.FILENAME");
            // One day is used only when the intent has no MAX_AGE_MILLISECS extra.
            long maxAgeMillis = intent.getLongExtra("com.dorvarel.lagu_nazia_marwiana.offline.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
            // A missing or empty file name fails at once with ERROR_LOADING and an error
            // broadcast; the file is never read.
            if (fileName == null || "".equals(fileName)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                sendErrorBroadcast(fileName, null);
                return;
            }
            Playlist loadedPlaylist = loadPlaylist(fileName, maxAgeMillis);
            // Cancellation wins over the load result: even a playlist that loaded is discarded,
            // and currentPlaylist is left unchanged. A cancelled expander from an earlier EXPAND
            // on this instance also marks the load as cancelled.
            if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.builder != null && this.builder.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                sendErrorBroadcast(fileName, null);
            } else if (loadedPlaylist != null) {
                Intent loadedIntent = new Intent();
                loadedIntent.setAction("com.dorvarel.lagu_nazia_marwiana.offline.Audioplayer_1597123813_42f125a182.PlaylistManager.broadcast.PLAYLIST_LOADED");
                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // currentPlaylist is replaced only when the load succeeds.
                currentPlaylist = loadedPlaylist;
                loadedIntent.putExtra("com.dorvarel.lagu_nazia_marwiana.offline.PlaylistManager.extra.FILENAME", fileName);
                loadedIntent.putExtra("com.dorvarel.lagu_nazia_marwiana.offline.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.idTag);
                this.broadcastManager.sendBroadcast(loadedIntent);
            } else {
                // Carries the status loadPlaylist left behind (STALE, NOT_FOUND or ERROR_LOADING)
                // so receivers can tell why nothing loaded.
                Intent notLoadedIntent = new Intent();
                notLoadedIntent.setAction("com.dorvarel.lagu_nazia_marwiana.offline.Audioplayer_1597123813_42f125a182.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                notLoadedIntent.putExtra("com.dorvarel.lagu_nazia_marwiana.offline.PlaylistManager.extra.STATUS", this.status.name());
                notLoadedIntent.putExtra("com.dorvarel.lagu_nazia_marwiana.offline.PlaylistManager.extra.FILENAME", fileName);
                this.broadcastManager.sendBroadcast(notLoadedIntent);
            }
        } else if ("com.dorvarel.lagu_nazia_marwiana.offline.Audioplayer_1597123813_42f125a182.PlaylistManager.action.EXPAND".equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = currentPlaylist;
            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                sendErrorBroadcast(null, null);
                return;
            }
            String playlistId = playlist.idTag;
            // A left-out id extra defaults to 0, which is not a valid resource id, so
            // getStringArray would throw Resources.NotFoundException. Callers need to supply all
            // four arrays.
            int filesResId = intent.getIntExtra("com.dorvarel.lagu_nazia_marwiana.offline.PlaylistManager.extra.FILES_RES_ID", 0);
            int titlesResId = intent.getIntExtra("com.dorvarel.lagu_nazia_marwiana.offline.PlaylistManager.extra.TITLES_RES_ID", 0);
            int descriptionsResId = intent.getIntExtra("com.dorvarel.lagu_nazia_marwiana.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int trackTypesResId = intent.getIntExtra("com.dorvarel.lagu_nazia_marwiana.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            String fileName = intent.getStringExtra("com.dorvarel.lagu_nazia_marwiana.offline.PlaylistManager.extra.FILENAME");
            Playlist expandedPlaylist = null;
            // Saving needs both the flag and a name other than the empty string. A null name still
            // passes this test, and savePlaylist then reports ERROR_SAVING.
            boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra("com.dorvarel.lagu_nazia_marwiana.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
            // A CANCEL received before this job started stops it here, before any resources are
            // read.
            if (this.cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                sendErrorBroadcast(null, playlist.idTag);
                return;
            } else if (playlist != null) {
                Resources resources = getResources();
                if (resources != null) {
                    // The expander starts from the current playlist's id, title, path, description
                    // and type. The four parallel arrays then add the tracks.
                    this.builder = new Playlist.PlaylistExpander(playlist.idTag, playlist.title);
                    if (this.builder != null) {
                        this.builder.path = playlist.path;
                        this.builder.title = playlist.title;
                        this.builder.description = playlist.description;
                        this.builder.type = playlist.type;
                        expandedPlaylist = this.builder.addTracks(resources.getStringArray(filesResId), resources.getStringArray(titlesResId), resources.getStringArray(descriptionsResId), resources.getStringArray(trackTypesResId)).build();
                    }
                }
            }
            // As with loading, a cancelled expander wins over any result, and currentPlaylist is
            // kept.
            if (this.builder != null && this.builder.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                sendErrorBroadcast(null, playlistId);
            } else if (expandedPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService receives the expanded playlist before it replaces currentPlaylist
                // and before the broadcast and any save.
                AudioService.onPlaylistExpanded(expandedPlaylist);
                if (expandedPlaylist != null) {
                    Intent expandedIntent = new Intent();
                    expandedIntent.setAction("com.dorvarel.lagu_nazia_marwiana.offline.Audioplayer_1597123813_42f125a182.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = expandedPlaylist;
                    expandedIntent.putExtra("com.dorvarel.lagu_nazia_marwiana.offline.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.idTag);
                    this.broadcastManager.sendBroadcast(expandedIntent);
                }
                // The status then moves on from EXPANDED to SAVING and ends as SAVED or
                // ERROR_SAVING.
                if (saveAfterExpanding) {
                    savePlaylist(expandedPlaylist, fileName);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                sendErrorBroadcast(null, playlistId);
            }
        } else if ("com.dorvarel.lagu_nazia_marwiana.offline.Audioplayer_1597123813_42f125a182.PlaylistManager.action.SAVE".equals(action)) {
            // savePlaylist sets SAVING again, or ERROR_SAVING if currentPlaylist is null or no
            // valid file name was given.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(currentPlaylist, intent.getStringExtra("com.dorvarel.lagu_nazia_marwiana.offline.PlaylistManager.extra.FILENAME"));
        } else if ("com.dorvarel.lagu_nazia_marwiana.offline.Audioplayer_1597123813_42f125a182.PlaylistManager.action.CANCEL".equals(action)) {
            // cancelling is handled in onStartCommand
            return;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a CANCEL reaches the job that
        // onHandleIntent is running now instead of waiting behind it.
        if (intent != null && "com.dorvarel.lagu_nazia_marwiana.offline.Audioplayer_1597123813_42f125a182.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            Playlist.PlaylistLoader playlistLoader = this.loader;
            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            Playlist.PlaylistExpander playlistExpander = this.builder;
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            // Stopping leads to onDestroy, which cancels the loader and expander again and drops
            // intents still waiting in the queue.
            stopSelf();
        }
        // The superclass queues every intent for onHandleIntent, CANCEL included, where CANCEL
        // simply returns.
        return super.onStartCommand(intent, flags, startId);
    }
}
