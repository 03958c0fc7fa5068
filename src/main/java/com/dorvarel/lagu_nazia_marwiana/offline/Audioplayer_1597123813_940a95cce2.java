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

import com.dorvarel.lagu_nazia_marwiana.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The player screen: a grid of the current playlist's track titles. A tap downloads the track into
 * the audio cache and plays it; a long press shows the track's fields (dialog 2), read from its
 * cached file while dialog 3 shows progress. Its anonymous classes must stay fewer than 16:
 * Audioplayer_1597123813_940a95cce2$16 to $19 are the callbacks beside it.
 */
public class Audioplayer_1597123813_940a95cce2 extends Activity {
    static final String PLAYLIST_FILE = "playlist";
    static final String CACHE_FILE = "audio_cache";
    private static final String CACHE_PREFIX = "com.example.lagu_nazia_marwiana.offline.AudioCache.";
    private static final String EXTRA_PREFIX = "com.example.lagu_nazia_marwiana.offline.extra.";

    String pendingMessage;
    String title = "";
    String artist = "";
    String album = "";
    String genre = "";
    String lyrics = "";
    String path = "";
    boolean dataLoaded;

    private AudioCacheManager cacheManager;
    private final List<AudioItem> tracks = new ArrayList<>();
    private RecyclerView.Adapter<RecyclerView.ViewHolder> adapter;
    private MediaPlayer mediaPlayer;
    /** The URL of the track last tapped, played once the cache has its file. */
    private String playRequest;
    private AlertDialog trackDialog;

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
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
                showTracks();
            } else if (playRequest != null && playRequest.equals(intent.getStringExtra(EXTRA_PREFIX + "FROM_URI"))) {
                // DOWNLOADED or ALREADY_IN_CACHE for the track last tapped
                playRequest = null;
                play(intent.getStringExtra(EXTRA_PREFIX + "TO_PATH"));
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);
        RecyclerView list = findViewById(R.id.track_list);
        list.setLayoutManager(new ColumnGridLayoutManager(this, 2));
        adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(getLayoutInflater().inflate(R.layout.track_cell, parent, false)) {
                };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                AudioItem item = tracks.get(position);
                ((TextView) holder.itemView).setText(item.title);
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
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);

        Intent cacheIntent = new Intent(CACHE_PREFIX + "action.START", null, this, AudioCacheService.class);
        startService(cacheIntent);
        bindService(cacheIntent, cacheConnection, BIND_AUTO_CREATE);
        startService(Audioplayer_1597123813_940a95cce2_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        unbindService(cacheConnection);
        stopPlayback(this);
        super.onDestroy();
    }

    /** No playlist saved yet: the bundled one, from res/values/arrays.xml, is expanded and saved. */
    private void expandBundledPlaylist() {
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
        tracks.clear();
        if (pl != null)
            tracks.addAll(pl.tracks);
        adapter.notifyDataSetChanged();
    }

    private void downloadAndPlay(AudioItem item) {
        if (cacheManager != null) {
            playRequest = item.path;
            cacheManager.downloadFile(item.path);
        }
    }

    private void play(String filePath) {
        stopPlayback(this);
        mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setDataSource(filePath);
            mediaPlayer.prepare();
            mediaPlayer.start();
        } catch (IOException e) {
            e.printStackTrace();
            stopPlayback(this);
        }
    }

    private void showTrackInfo(AudioItem item) {
        showDialog(3);
        if (cacheManager == null || !cacheManager.isInCache(item.path)) {
            new Audioplayer_1597123813_940a95cce2$18(this, item).run();
            return;
        }
        String filePath = cacheManager.getFilePath(item.path);
        new Thread(() -> {
            pendingMessage = null;
            new TrackRequest(filePath, new Audioplayer_1597123813_940a95cce2$16(this, item)).run();
            if (pendingMessage != null)
                runOnUiThread(new Audioplayer_1597123813_940a95cce2$19(this));
        }).start();
    }

    private String trackFields() {
        return getString(R.string.track_fields, title, artist, album, genre, path);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 2) {
            trackDialog = new AlertDialog.Builder(this)
                    .setMessage(trackFields())
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
            return trackDialog;
        }
        if (id == 3) {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.reading_track_info));
            return progress;
        }
        return super.onCreateDialog(id);
    }

    static void applyTrackInfo(Audioplayer_1597123813_940a95cce2 player, AudioItem item, TrackInfo info) {
        player.runOnUiThread(() -> new Audioplayer_1597123813_940a95cce2$17(player, item).onInfo(info.details));
    }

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
        if (player.trackDialog != null)
            player.trackDialog.setMessage(player.trackFields());
    }

    /** release() stops the player too. */
    static void stopPlayback(Audioplayer_1597123813_940a95cce2 player) {
        if (player.mediaPlayer != null) {
            player.mediaPlayer.release();
            player.mediaPlayer = null;
        }
    }
}
