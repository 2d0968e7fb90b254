/*
 * A ReceiverObservable set by default to the connectivity-change broadcast, with static helpers
 * that read that broadcast's extras.
 */
package com.galtenor.yungame.connection.observable;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

public class ConnectivityObservable extends ReceiverObservable {

    public ConnectivityObservable(Context context) {
        super(context, ConnectivityManager.CONNECTIVITY_ACTION);
    }

    public ConnectivityObservable(Context context, String... actions) {
        super(context, actions);
    }

    public static boolean isConnected(Intent intent) {
        // An Intent without the no-connectivity extra counts as connected.
        return !intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
    }

    public static int getNetworkType(Intent intent) {
        // A missing network type defaults to TYPE_WIFI, so for such an Intent isWifi is true and
        // isMobile is false.
        return intent.getIntExtra(ConnectivityManager.EXTRA_NETWORK_TYPE, ConnectivityManager.TYPE_WIFI);
    }

    public static boolean isWifi(Intent intent) {
        return getNetworkType(intent) == ConnectivityManager.TYPE_WIFI;
    }

    public static boolean isMobile(Intent intent) {
        return getNetworkType(intent) == ConnectivityManager.TYPE_MOBILE;
    }
}
