package com.dorvarel.lagu_nazia_marwiana.offline;

import android.widget.Toast;

import com.dorvarel.lagu_nazia_marwiana.R;

final class Audioplayer_1597123813_940a95cce2$19 implements Runnable {
    final Audioplayer_1597123813_940a95cce2 player;

    Audioplayer_1597123813_940a95cce2$19(Audioplayer_1597123813_940a95cce2 activity) {
        super();
        this.player = activity;
    }

    @Override
    public final void run() {
        this.player.removeDialog(3);
        // Only closes dialog 3 and shows the message. 1 is Toast.LENGTH_LONG. Track fields are
        // left untouched.
        Toast.makeText(this.player, R.string.unable_to_get_track_info, 1).show();
    }
}
