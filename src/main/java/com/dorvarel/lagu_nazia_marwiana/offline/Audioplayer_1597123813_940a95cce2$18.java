package com.dorvarel.lagu_nazia_marwiana.offline;

/**
 * Same reset as the $17 callback but with no details: artist, album, genre and lyrics all become
 * empty. Playback stops before the fields are filled.
 */
final class Audioplayer_1597123813_940a95cce2$18 implements Runnable {
    final Audioplayer_1597123813_940a95cce2 player;
    final AudioItem item;

    Audioplayer_1597123813_940a95cce2$18(Audioplayer_1597123813_940a95cce2 activity, AudioItem item) {
        super();
        this.player = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.player.removeDialog(3);
        Audioplayer_1597123813_940a95cce2.resetTrackState(this.player);
        Audioplayer_1597123813_940a95cce2.stopPlayback(this.player);
        this.player.title = this.item.title;
        this.player.artist = "";
        this.player.album = "";
        this.player.genre = "";
        this.player.lyrics = "";
        this.player.path = this.item.path;
        Audioplayer_1597123813_940a95cce2.refreshTrackFields(this.player);
        this.player.dataLoaded = true;
        this.player.showDialog(2);
    }
}
