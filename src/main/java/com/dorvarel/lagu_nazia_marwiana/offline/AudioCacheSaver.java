/*
 * Persists one named cache map on the IntentService worker thread, with the service in the
 * foreground while it runs. The map comes from AudioCacheService's registry by file name, so it
 * must be registered there first, for example by AudioCacheLoader, or the save reports ERROR
 * without touching the file.
 */
package com.dorvarel.lagu_nazia_marwiana.offline;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.dorvarel.lagu_nazia_marwiana.R;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the cache map registered under FILENAME (AudioCacheService.getCacheMap) to that
 * app-private file, then broadcasts SAVED, or ERROR when there is no such map or the write fails.
 */
public class AudioCacheSaver extends IntentService {
    static final String EXTRA_FILENAME = "com.example.lagu_nazia_marwiana.offline.extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** The notification of a cache service started with startForegroundService. */
    static Notification foregroundNotification(Context context) {
        // Channel id "audio_cache". AudioCacheUpdater uses this same notification for its own
        // foreground start.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Called on every start, before the intent is queued, so startForeground comes promptly
        // after a startForegroundService call. Each start reuses the same notification id.
        startForeground(R.id.audio_download_notification, foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(fileName);
        // This stays ERROR unless writeTo completes, which covers both a missing map and an
        // IOException.
        String result = "ERROR";
        if (cacheMap != null) {
            // MODE_PRIVATE truncates the file, so afterwards it holds only this map.
            try (OutputStream out = openFileOutput(fileName, MODE_PRIVATE)) {
                cacheMap.writeTo(out);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent("com.example.lagu_nazia_marwiana.offline.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
