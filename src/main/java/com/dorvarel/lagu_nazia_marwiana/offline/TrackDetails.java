package com.dorvarel.lagu_nazia_marwiana.offline;

/**
 * The tags read from a track's file; a tag the file lacks is "".
 */
final class TrackDetails {
    final String artist;
    final String album;
    final String genre;

    TrackDetails(String artist, String album, String genre) {
        this.artist = artist == null ? "" : artist;
        this.album = album == null ? "" : album;
        this.genre = genre == null ? "" : genre;
    }
}
