package com.dorvarel.lagu_nazia_marwiana.offline;

import android.media.MediaMetadataRetriever;

import java.io.File;
import java.io.IOException;

/**
 * Reads a cached track's artist, album and genre. The callback gets the result, or an error with
 * code -1 when the file is missing and -3 when it can't be read.
 */
final class TrackRequest implements Runnable {

    interface Callback {
        void onResult(TrackInfo result);

        void onError(String err, int code);
    }

    private final String filePath;
    private final Callback callback;

    TrackRequest(String filePath, Callback callback) {
        this.filePath = filePath;
        this.callback = callback;
    }

    @Override
    public void run() {
        if (!new File(filePath).isFile()) {
            callback.onError("File not found: " + filePath, -1);
            return;
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        TrackInfo info;
        try {
            retriever.setDataSource(filePath);
            String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            String genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
            boolean none = artist == null && album == null && genre == null;
            info = new TrackInfo(none ? null : new TrackDetails(artist, album, genre));
        } catch (RuntimeException e) {
            callback.onError(String.valueOf(e.getMessage()), -3);
            return;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                // nothing is left to free
            }
        }
        callback.onResult(info);
    }
}
