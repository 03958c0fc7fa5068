/*
 * Records one finished download in a persisted cache map from a foreground IntentService, handling
 * intents one at a time on its worker thread. It uses the map AudioCacheService has registered
 * under the file name when there is one, so in-memory state and disk stay in step. Otherwise it
 * rebuilds a map from the file, or starts an empty one, then writes the result back.
 */
package com.dorvarel.lagu_nazia_marwiana.offline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.dorvarel.lagu_nazia_marwiana.R;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * SET_DOWNLOADED: records KEY as downloaded at PATH in the cache file AUDIO_CACHE_FILENAME (its
 * registered map, else the file's content, else a new map) and saves that file. SAVED carries KEY,
 * PATH and the other extras received (AUTOPLAY, AUTOPLAY_INTENT); ERROR carries KEY.
 */
public class AudioCacheUpdater extends IntentService {
    static final String ACTION_SET_DOWNLOADED = "com.example.lagu_nazia_marwiana.offline.AudioCacheUpdater.action.SET_DOWNLOADED";
    static final String EXTRA_PREFIX = "com.example.lagu_nazia_marwiana.offline.extra.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_download_notification, AudioCacheSaver.foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Null intents and any other action are dropped without a broadcast.
        if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction()))
            return;
        String fileName = intent.getStringExtra(EXTRA_PREFIX + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA_PREFIX + "KEY");
        Intent broadcast;
        try {
            AudioCacheMap cacheMap = AudioCacheService.getCacheMap(fileName);
            // The map read here has no delete listener. Items beyond the default capacity are
            // evicted during readFrom, with their files deleted and no one told.
            if (cacheMap == null) {
                cacheMap = new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
                try (InputStream in = openFileInput(fileName)) {
                    cacheMap.readFrom(in);
                } catch (FileNotFoundException e) {
                    // a new cache file
                }
            }
            // The path and the flag are set before the state, so the status listener that setState
            // calls finds them already in place. A null PATH extra is stored as is.
            cacheMap.setPath(key, intent.getStringExtra(EXTRA_PREFIX + "PATH"));
            cacheMap.setDownloaded(key, true);
            cacheMap.setState(key, CacheItem.CacheState.DOWNLOADED);
            try (OutputStream out = openFileOutput(fileName, MODE_PRIVATE)) {
                cacheMap.writeTo(out);
            }
            broadcast = new Intent("com.example.lagu_nazia_marwiana.offline.AudioCacheUpdater.broadcast.SAVED");
            // putExtras copies every extra of the request, so SAVED also carries
            // AUDIO_CACHE_FILENAME.
            broadcast.putExtras(intent);
        } catch (IOException e) {
            // Read, parse and write failures all land here. If only the write failed, the map
            // already holds the new values.
            e.printStackTrace();
            broadcast = new Intent("com.example.lagu_nazia_marwiana.offline.AudioCacheUpdater.broadcast.ERROR");
            broadcast.putExtra(EXTRA_PREFIX + "KEY", key);
        }
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
