package com.gardedex.ncsmusic2018;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network state for the download cache. AudioCacheService.onCreate hands over the app Context
 * through setContext; the cache folder of AudioCacheMap comes from the same Context.
 */
public final class NetworkUtils {

    /**
     * Null until setContext; the methods below need it set first.
     */
    static Context context;

    private NetworkUtils() {
    }

    public static void setContext(Context context) {
        // The application context is kept, so the static field never holds an Activity or Service.
        NetworkUtils.context = context.getApplicationContext();
    }

    private static NetworkInfo activeNetwork() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null when there is no network, and then all three checks give false.
        return manager.getActiveNetworkInfo();
    }

    public static boolean isAvailable() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected();
    }

    public static boolean isWifiConnected() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static boolean isMobileConnected() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }
}
