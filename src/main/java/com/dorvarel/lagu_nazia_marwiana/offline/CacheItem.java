package com.dorvarel.lagu_nazia_marwiana.offline;

/**
 * One entry of the audio cache: where its file is, whether the file was downloaded, its state and
 * its download progress.
 */
public class CacheItem {

    public enum CacheState {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    public String path = "";
    public boolean downloaded;
    public CacheState state = CacheState.READY;
    public int progress;

    static CacheItem empty() {
        return new CacheItem();
    }
}
