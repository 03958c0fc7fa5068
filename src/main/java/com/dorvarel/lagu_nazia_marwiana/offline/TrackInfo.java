package com.dorvarel.lagu_nazia_marwiana.offline;

/**
 * What a TrackRequest read: the file's details, or null when it has none of those tags.
 */
final class TrackInfo {
    final TrackDetails details;

    TrackInfo(TrackDetails details) {
        this.details = details;
    }
}
