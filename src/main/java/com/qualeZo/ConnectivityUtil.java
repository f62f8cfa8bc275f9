/*
 * Answers whether an active network is connected, using a context stored once by init.
 */
package com.qualeZo;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device is online. AudioCacheService hands it the application context.
 */
public class ConnectivityUtil {
    private static Context appContext;

    static void init(Context context) {
        // Keeps the application context, not the caller, in the static field.
        appContext = context.getApplicationContext();
    }

    @SuppressWarnings("deprecation")
    static boolean isOnline() {
        // Before init, or with no connectivity service or active network, the device counts as
        // offline.
        if (appContext == null) {
            return false;
        }
        ConnectivityManager cm = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }
}
