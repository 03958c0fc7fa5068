package com.dorvarel.lagu_nazia_marwiana.offline;

/**
 * Keeps the playlist that the playlist managers hand over last.
 */
public final class AudioService {

    static volatile Playlist playlist;

    private AudioService() {
    }

    static void onPlaylistLoaded(Playlist pl) {
        playlist = pl;
    }

    static void onPlaylistExpanded(Playlist pl) {
        playlist = pl;
    }
}
