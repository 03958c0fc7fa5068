/*
 * Drives the player screen from two services: it binds the cache service for downloads and
 * lookups, and starts the playlist manager, then reacts to their local broadcasts. The receiver is
 * registered before either service starts, so no reply can slip past. A tap stores playRequest and
 * asks the cache for the file, and the matching cache broadcast starts playback. Long-press info
 * lives in activity fields that the callback classes fill on the UI thread before dialog 2 shows
 * them.
 */
package com.dorvarel.lagu_nazia_marwiana.offline;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.dorvarel.lagu_nazia_marwiana.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The player screen: a grid of the current playlist's track titles. A tap downloads the track into
 * the audio cache and plays it; a long press shows the track's fields (dialog 2), read from its
 * cached file while dialog 3 shows progress.
 */
public class Audioplayer_1597123813_940a95cce2 extends Activity {
    /**
     * The playlist manager loads this file name, and expansion saves to it.
     */
    static final String PLAYLIST_FILE = "playlist";
    /**
     * Handed to the cache service as its current file as soon as it binds.
     */
    static final String CACHE_FILE = "audio_cache";
    /**
     * These prefixes must match the action and extra names the cache service and downloader use.
     */
    private static final String CACHE_PREFIX = "com.example.lagu_nazia_marwiana.offline.AudioCache.";
    private static final String EXTRA_PREFIX = "com.example.lagu_nazia_marwiana.offline.extra.";

    /**
     * Cleared before each track request and set by TrackRequestCallback.onError for codes -3 and
     * -1. Non-null after the request means the error toast is shown.
     */
    String pendingMessage;
    /**
     * These are the fields dialog 2 shows through trackFields. lyrics is kept here but is not part
     * of that text.
     */
    String title = "";
    String artist = "";
    String album = "";
    String genre = "";
    String lyrics = "";
    String path = "";
    /**
     * Set true once the fields describe a track. resetTrackState clears it.
     */
    boolean dataLoaded;

    /**
     * Null until the service connects and again after it disconnects. Every use in this class
     * checks for null first.
     */
    private AudioCacheManager cacheManager;
    private final List<AudioItem> tracks = new ArrayList<>();
    private RecyclerView.Adapter<RecyclerView.ViewHolder> adapter;
    private MediaPlayer mediaPlayer;
    /** The URL of the track last tapped, played once the cache has its file. */
    private String playRequest;
    /**
     * Kept so refreshTrackFields can update the message of the dialog showDialog reuses.
     */
    private AlertDialog trackDialog;

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder hands back the service object itself, which is then used only through the
            // AudioCacheManager interface.
            cacheManager = ((ServiceBinder<AudioCacheService>) binder).getService();
            cacheManager.setCurrentFile(CACHE_FILE);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheManager = null;
        }
    };

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Audioplayer_1597123813_940a95cce2_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
                expandBundledPlaylist();
            } else if (Audioplayer_1597123813_940a95cce2_PlaylistManager.BROADCAST_PLAYLIST_LOADED.equals(action)
                    || Audioplayer_1597123813_940a95cce2_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED.equals(action)) {
                // Both cases redraw from the manager's current playlist, so an expanded bundled
                // list appears the same way a loaded one does.
                showTracks();
            } else if (playRequest != null && playRequest.equals(intent.getStringExtra(EXTRA_PREFIX + "FROM_URI"))) {
                // DOWNLOADED or ALREADY_IN_CACHE for the track last tapped
                playRequest = null;
                // Clearing playRequest first means a later broadcast for the same URL starts
                // nothing. A tap on another track in the meantime replaces the request, so only
                // the last tap plays.
                play(intent.getStringExtra(EXTRA_PREFIX + "TO_PATH"));
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);
        RecyclerView list = findViewById(R.id.track_list);
        // 2 is the initial span count.
        list.setLayoutManager(new ColumnGridLayoutManager(this, 2));
        adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                // onBindViewHolder casts the cell's root view to TextView, so track_cell's root
                // must be a TextView.
                return new RecyclerView.ViewHolder(getLayoutInflater().inflate(R.layout.track_cell, parent, false)) {
                };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                AudioItem item = tracks.get(position);
                ((TextView) holder.itemView).setText(item.title);
                // The item is captured at each bind, so a recycled cell acts on the track it
                // currently shows.
                holder.itemView.setOnClickListener(v -> downloadAndPlay(item));
                holder.itemView.setOnLongClickListener(v -> {
                    showTrackInfo(item);
                    return true;
                });
            }

            @Override
            public int getItemCount() {
                return tracks.size();
            }
        };
        list.setAdapter(adapter);

        IntentFilter filter = new IntentFilter(Audioplayer_1597123813_940a95cce2_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
        filter.addAction(Audioplayer_1597123813_940a95cce2_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
        filter.addAction(Audioplayer_1597123813_940a95cce2_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
        filter.addAction(CACHE_PREFIX + "broadcast.DOWNLOADED");
        filter.addAction(CACHE_PREFIX + "broadcast.ALREADY_IN_CACHE");
        // Every broadcast these services send adds CATEGORY_DEFAULT. An intent matches only if the
        // filter lists all of its categories, so this line is required.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before any service is started, so early replies from the playlist manager or
        // the cache are not lost.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);

        Intent cacheIntent = new Intent(CACHE_PREFIX + "action.START", null, this, AudioCacheService.class);
        // The service is started as well as bound, so it keeps running after unbindService in
        // onDestroy.
        startService(cacheIntent);
        bindService(cacheIntent, cacheConnection, BIND_AUTO_CREATE);
        // Its reply is expected as one of the playlist broadcasts handled by the receiver.
        startService(Audioplayer_1597123813_940a95cce2_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
    }

    @Override
    protected void onDestroy() {
        // Unregistering first keeps a late cache broadcast from calling play during teardown.
        // stopPlayback then releases any player.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        unbindService(cacheConnection);
        stopPlayback(this);
        super.onDestroy();
    }

    /** No playlist saved yet: the bundled one, from res/values/arrays.xml, is expanded and saved. */
    private void expandBundledPlaylist() {
        // A playlist named PLAYLIST_FILE and titled with the app name is set as current before the
        // expand intent is sent.
        Audioplayer_1597123813_940a95cce2_PlaylistManager.setCurrentPlaylist(
                new Playlist.PlaylistExpander(PLAYLIST_FILE, getString(R.string.app_name)).build());
        Intent expand = new Intent(Audioplayer_1597123813_940a95cce2_PlaylistManager.ACTION_EXPAND, null, this,
                Audioplayer_1597123813_940a95cce2_PlaylistManager.class);
        expand.putExtra(Audioplayer_1597123813_940a95cce2_PlaylistManager.EXTRA_FILES_RES_ID, R.array.track_files);
        expand.putExtra(Audioplayer_1597123813_940a95cce2_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.track_titles);
        expand.putExtra(Audioplayer_1597123813_940a95cce2_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.track_descriptions);
        expand.putExtra(Audioplayer_1597123813_940a95cce2_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.track_types);
        expand.putExtra(Audioplayer_1597123813_940a95cce2_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE);
        expand.putExtra(Audioplayer_1597123813_940a95cce2_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
        startService(expand);
    }

    private void showTracks() {
        Playlist pl = Audioplayer_1597123813_940a95cce2_PlaylistManager.getCurrentPlaylist();
        // The list is replaced wholesale. With no current playlist the grid simply empties.
        tracks.clear();
        if (pl != null)
            tracks.addAll(pl.tracks);
        adapter.notifyDataSetChanged();
    }

    private void downloadAndPlay(AudioItem item) {
        if (cacheManager != null) {
            // Only the latest tap is remembered. Its URL is later compared with FROM_URI on the
            // cache broadcasts.
            playRequest = item.path;
            // The boolean result is ignored, and playback waits for the broadcast instead.
            cacheManager.downloadFile(item.path);
        }
    }

    private void play(String filePath) {
        // Any earlier player is released first, so at most one MediaPlayer exists.
        stopPlayback(this);
        mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setDataSource(filePath);
            // prepare() is synchronous and runs on the main thread, since play is called from the
            // receiver.
            mediaPlayer.prepare();
            mediaPlayer.start();
        } catch (IOException e) {
            e.printStackTrace();
            // On failure the half-set-up player is released and the field cleared.
            stopPlayback(this);
        }
    }

    private void showTrackInfo(AudioItem item) {
        // Dialog 3 is shown before the branch. ShowUncachedTrack, ShowTrackDetails and
        // ShowTrackInfoError each remove it.
        showDialog(3);
        if (cacheManager == null || !cacheManager.isInCache(item.path)) {
            // With no service bound, or the file not downloaded, the info shows at once on the UI
            // thread with the title and URL only.
            new ShowUncachedTrack(this, item).run();
            return;
        }
        // The path is looked up on the UI thread before the worker starts, so the worker never
        // touches cacheManager.
        String filePath = cacheManager.getFilePath(item.path);
        new Thread(() -> {
            // Clearing it per request keeps a message from an earlier request from triggering this
            // toast.
            pendingMessage = null;
            // The request runs synchronously on this worker thread, given the cached file's path
            // and a callback that carries the activity and the item.
            new TrackRequest(filePath, new TrackRequestCallback(this, item)).run();
            // Read only after run() returns, so an error reported after that point is not seen
            // here.
            if (pendingMessage != null)
                runOnUiThread(new ShowTrackInfoError(this));
        }).start();
    }

    private String trackFields() {
        // Formats title, artist, album, genre and path, in that order, into the track_fields
        // string.
        return getString(R.string.track_fields, title, artist, album, genre, path);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // showDialog builds dialog 2 only once and then reuses it. Later field changes reach it
        // through refreshTrackFields.
        if (id == 2) {
            trackDialog = new AlertDialog.Builder(this)
                    .setMessage(trackFields())
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
            return trackDialog;
        }
        if (id == 3) {
            // Dialog 3 is closed with removeDialog rather than dismissed, so each long press
            // builds a fresh one.
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.reading_track_info));
            return progress;
        }
        return super.onCreateDialog(id);
    }

    static void applyTrackInfo(Audioplayer_1597123813_940a95cce2 player, AudioItem item, TrackInfo info) {
        // All work is posted to the UI thread because it touches dialogs and fields. Only
        // info.details is used.
        player.runOnUiThread(() -> new ShowTrackDetails(player, item).onInfo(info.details));
    }

    /**
     * The two show callbacks call this before filling the fields again.
     */
    static void resetTrackState(Audioplayer_1597123813_940a95cce2 player) {
        player.title = "";
        player.artist = "";
        player.album = "";
        player.genre = "";
        player.lyrics = "";
        player.path = "";
        player.dataLoaded = false;
    }

    static void refreshTrackFields(Audioplayer_1597123813_940a95cce2 player) {
        // Null until dialog 2 is first built. That first build reads the fields itself through
        // trackFields.
        if (player.trackDialog != null)
            player.trackDialog.setMessage(player.trackFields());
    }

    /** release() stops the player too. */
    static void stopPlayback(Audioplayer_1597123813_940a95cce2 player) {
        // Does nothing when no player exists, so callers need not check.
        if (player.mediaPlayer != null) {
            player.mediaPlayer.release();
            player.mediaPlayer = null;
        }
    }

    /**
     * Callback for one track request. A result is handed to applyTrackInfo together with the item
     * it was made for.
     */
    static final class TrackRequestCallback implements TrackRequest.Callback {
        final Audioplayer_1597123813_940a95cce2 player;
        final AudioItem item;

        TrackRequestCallback(Audioplayer_1597123813_940a95cce2 activity, AudioItem item) {
            super();
            this.player = activity;
            this.item = item;
        }

        @Override
        public final void onResult(TrackInfo result) {
            // Runs on whatever thread the request reports on. applyTrackInfo moves the work to the
            // UI thread.
            Audioplayer_1597123813_940a95cce2.applyTrackInfo(this.player, this.item, result);
        }

        @Override
        public final void onError(String err, int code) {
            // Only codes -3 and -1 keep the message, in pendingMessage. Any other error is dropped
            // with no effect here.
            if(code == -3 || code == -1) {
                this.player.pendingMessage = err;
            }

        }
    }

    /**
     * Swaps dialog 3 for dialog 2 around the update. Null details give empty artist, album and
     * genre rather than nulls. Lyrics is cleared either way, and path comes from the item.
     */
    static final class ShowTrackDetails implements InfoCallback {
        final Audioplayer_1597123813_940a95cce2 player;
        final AudioItem item;

        ShowTrackDetails(Audioplayer_1597123813_940a95cce2 activity, AudioItem item) {
            super();
            this.player = activity;
            this.item = item;
        }

        @Override
        public final void onInfo(TrackDetails details) {
            this.player.removeDialog(3);
            Audioplayer_1597123813_940a95cce2.resetTrackState(this.player);
            this.player.title = this.item.title;
            if(details != null) {
                // The values are copied as they are, so a null field inside details stays null
                // here.
                this.player.artist = details.artist;
                this.player.album = details.album;
                this.player.genre = details.genre;
            }
            else {
                this.player.artist = "";
                this.player.album = "";
                this.player.genre = "";
            }

            this.player.lyrics = "";
            this.player.path = this.item.path;
            // Refreshed before showDialog, so a dialog 2 built earlier shows this track and not
            // the previous one.
            Audioplayer_1597123813_940a95cce2.refreshTrackFields(this.player);
            this.player.dataLoaded = true;
            // Showing track info also stops whatever is playing.
            Audioplayer_1597123813_940a95cce2.stopPlayback(this.player);
            this.player.showDialog(2);
        }
    }

    /**
     * Same reset as the ShowTrackDetails callback but with no details: artist, album, genre and
     * lyrics all become empty. Playback stops before the fields are filled.
     */
    static final class ShowUncachedTrack implements Runnable {
        final Audioplayer_1597123813_940a95cce2 player;
        final AudioItem item;

        ShowUncachedTrack(Audioplayer_1597123813_940a95cce2 activity, AudioItem item) {
            super();
            this.player = activity;
            this.item = item;
        }

        @Override
        public final void run() {
            this.player.removeDialog(3);
            Audioplayer_1597123813_940a95cce2.resetTrackState(this.player);
            Audioplayer_1597123813_940a95cce2.stopPlayback(this.player);
            this.player.title = this.item.title;
            this.player.artist = "";
            this.player.album = "";
            this.player.genre = "";
            this.player.lyrics = "";
            this.player.path = this.item.path;
            Audioplayer_1597123813_940a95cce2.refreshTrackFields(this.player);
            this.player.dataLoaded = true;
            this.player.showDialog(2);
        }
    }

    /**
     * Posted through runOnUiThread when a request left a message in pendingMessage.
     */
    static final class ShowTrackInfoError implements Runnable {
        final Audioplayer_1597123813_940a95cce2 player;

        ShowTrackInfoError(Audioplayer_1597123813_940a95cce2 activity) {
            super();
            this.player = activity;
        }

        @Override
        public final void run() {
            this.player.removeDialog(3);
            // Only closes dialog 3 and shows the message. Track fields are left untouched.
            Toast.makeText(this.player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
