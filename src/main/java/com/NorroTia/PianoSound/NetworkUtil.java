/*
 * Answers whether the device's active network is connected, either at all or over Wi-Fi or mobile
 * data. Each check asks the ConnectivityManager afresh through activeNetwork. Any gap along the
 * way reads as not connected: no application context, no manager, or no active network.
 */
package com.NorroTia.PianoSound;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network checks through the application context's ConnectivityManager, on the active network.
 */
public class NetworkUtil {

    private static NetworkInfo activeNetwork() {
        Context context = AndromoApplication.getAppContext();
        if (context == null) {
            return null;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager != null ? manager.getActiveNetworkInfo() : null;
    }

    /**
     * Only the active network's type is compared. If Wi-Fi is connected but mobile data is the
     * active network, the TYPE_WIFI check gives false.
     */
    private static boolean isConnected(int type) {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected() && info.getType() == type;
    }

    static boolean isWifiAvailable() {
        return isConnected(ConnectivityManager.TYPE_WIFI);
    }

    static boolean isMobileAvailable() {
        return isConnected(ConnectivityManager.TYPE_MOBILE);
    }

    static boolean isNetworkAvailable() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected();
    }
}
