package com.cyrivel.sounds.cow;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

final class NetworkUtil {
    /** The application's context, set when the app starts. */
    static Context context;

    private NetworkUtil() {
    }

    static ConnectivityManager connectivity() {
        return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /** True while a network is connected. */
    static boolean isAvailable() {
        NetworkInfo info = connectivity().getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
