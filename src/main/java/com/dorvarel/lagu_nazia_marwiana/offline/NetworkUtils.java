package com.dorvarel.lagu_nazia_marwiana.offline;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class NetworkUtils {

    private static Context context;

    private NetworkUtils() {
    }

    static void setContext(Context ctx) {
        context = ctx.getApplicationContext();
    }

    /**
     * True when the system reports a connected network. False before a Context was handed in.
     */
    static boolean isAvailable() {
        if (context == null)
            return false;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
