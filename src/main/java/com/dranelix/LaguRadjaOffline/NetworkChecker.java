/*
 * Static helpers that query the active network through ConnectivityManager. setContext must be
 * called first, because until then both queries return false.
 */
package com.dranelix.LaguRadjaOffline;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Asks ConnectivityManager about the active network. Without a context set it reports none.
 */
final class NetworkChecker {
    /**
     * One context shared by every call, set through setContext.
     */
    private static Context context;

    private NetworkChecker() {
    }

    static void setContext(Context appContext) {
        context = appContext;
    }

    private static NetworkInfo activeNetwork() {
        if (context == null)
            return null;
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // When there is no manager or no active network, both checks answer false.
        return manager != null ? manager.getActiveNetworkInfo() : null;
    }

    static boolean isAvailable() {
        NetworkInfo info = activeNetwork();
        // A network can be available without being connected.
        return info != null && info.isAvailable();
    }

    static boolean isConnected() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected();
    }
}
