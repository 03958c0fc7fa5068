package com.dorvarel.lagu_nazia_marwiana.offline;

/**
 * Swaps dialog 3 for dialog 2 around the update. Null details give empty artist, album and genre
 * rather than nulls. Lyrics is cleared either way, and path comes from the item.
 */
final class Audioplayer_1597123813_940a95cce2$17 implements InfoCallback {
    final Audioplayer_1597123813_940a95cce2 player;
    final AudioItem item;

    Audioplayer_1597123813_940a95cce2$17(Audioplayer_1597123813_940a95cce2 activity, AudioItem item) {
        super();
        this.player = activity;
        this.item = item;
    }

    @Override
    public final void onInfo(TrackDetails details) {
        this.player.removeDialog(3);
        Audioplayer_1597123813_940a95cce2.resetTrackState(this.player);
        this.player.title = this.item.title;
        if(details != null) {
            this.player.artist = details.artist;
            this.player.album = details.album;
            this.player.genre = details.genre;
        }
        else {
            this.player.artist = "";
            this.player.album = "";
            this.player.genre = "";
        }

        this.player.lyrics = "";
        this.player.path = this.item.path;
        Audioplayer_1597123813_940a95cce2.refreshTrackFields(this.player);
        this.player.dataLoaded = true;
        Audioplayer_1597123813_940a95cce2.stopPlayback(this.player);
        this.player.showDialog(2);
    }
}
