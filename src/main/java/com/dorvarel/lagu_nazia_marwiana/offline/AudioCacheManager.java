/*
 * Declares the operations a bound cache client calls, plus a per-key state listener. The player
 * screen reaches the cache only through it, using setCurrentFile, downloadFile, isInCache and
 * getFilePath.
 */
package com.dorvarel.lagu_nazia_marwiana.offline;

/**
 * What a bound client may ask of the audio cache. AudioCacheService implements it.
 */
public interface AudioCacheManager {

    /**
     * AudioCacheMap.setState calls this outside the map's lock, and only when the state actually
     * changed.
     */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheState state);
    }

    boolean downloadFile(String fullURL);

    void cancelDownload(String uri);

    boolean deleteCached(String uri);

    CacheItem getCacheItem(String key);

    boolean isTracked(String key);

    boolean isInCache(String key);

    String getFilePath(String key);

    String getTempPath(String key);

    String getCacheDirectory();

    void setCurrentFile(String fileName);

    void setItemFlag(String key, boolean flag);

    void setItemState(String key, CacheItem.CacheState state);

    void setProgressAndState(String key, int progress, CacheItem.CacheState state);

    void setProgress(String key, int progress);

    void mergeAndDelete(String fileName);
}
