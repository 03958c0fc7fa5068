package com.dorvarel.lagu_nazia_marwiana.offline;

import android.content.Context;
import android.util.DisplayMetrics;

import com.dorvarel.lagu_nazia_marwiana.R;

final class DisplayUtils {

    private DisplayUtils() {
    }

    static boolean useAdaptiveColumns(Context ctx) {
        return ctx.getResources().getBoolean(R.bool.adaptive_columns);
    }

    /** The display's shorter side in pixels: the width the initial span count is meant for. */
    static int getReferenceWidth(Context ctx) {
        DisplayMetrics metrics = ctx.getResources().getDisplayMetrics();
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }
}
