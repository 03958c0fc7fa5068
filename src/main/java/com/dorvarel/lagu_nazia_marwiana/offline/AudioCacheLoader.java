package com.dorvarel.lagu_nazia_marwiana.offline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the app-private cache file FILENAME into a new map and registers it with
 * AudioCacheService.putCacheMap, then broadcasts LOADED; FILE_NOT_FOUND when there is no such
 * file, ERROR when it can't be read. Each broadcast carries FILENAME and MERGE_AND_DELETE as
 * received.
 */
public class AudioCacheLoader extends IntentService {
    static final String EXTRA_FILENAME = "com.example.lagu_nazia_marwiana.offline.extra.FILENAME";
    static final String EXTRA_MERGE_AND_DELETE = "com.example.lagu_nazia_marwiana.offline.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        String result;
        AudioCacheMap cacheMap = new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
        try (InputStream in = openFileInput(fileName)) {
            cacheMap.readFrom(in);
            AudioCacheService.putCacheMap(fileName, cacheMap);
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.example.lagu_nazia_marwiana.offline.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, fileName);
        broadcast.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
