package com.dorvarel.lagu_nazia_marwiana.offline;

/**
 * Callback for one track request. A result is handed to applyTrackInfo together with the item it
 * was made for.
 */
final class Audioplayer_1597123813_940a95cce2$16 implements TrackRequest.Callback {
    final Audioplayer_1597123813_940a95cce2 player;
    final AudioItem item;

    Audioplayer_1597123813_940a95cce2$16(Audioplayer_1597123813_940a95cce2 activity, AudioItem item) {
        super();
        this.player = activity;
        this.item = item;
    }

    @Override
    public final void onResult(TrackInfo result) {
        Audioplayer_1597123813_940a95cce2.applyTrackInfo(this.player, this.item, result);
    }

    @Override
    public final void onError(String err, int code) {
        // Only codes -3 and -1 keep the message, in pendingMessage. Any other error is dropped
        // with no effect here.
        if(code == -3 || code == -1) {
            this.player.pendingMessage = err;
        }

    }
}
