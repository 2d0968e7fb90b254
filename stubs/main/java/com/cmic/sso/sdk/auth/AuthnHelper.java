package com.cmic.sso.sdk.auth;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.UUID;

/**
 * Stand-in for the entry of China Mobile's quick-login SDK (sign-in service, not in this build):
 * sends a token request over the phone's active network.
 */
public class AuthnHelper {
    private static AuthnHelper instance;

    private final c core = new c();
    private Context context;

    public static synchronized AuthnHelper getInstance(Context context) {
        if (instance == null) {
            instance = new AuthnHelper();
        }
        instance.context = context.getApplicationContext();
        return instance;
    }

    public void getToken(String appId, String appKey, TokenListener listener) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        int networkType = info != null && info.isConnected() ? info.getType() : -1;
        core.a(new com.cmic.sso.sdk.a(), appId, appKey, UUID.randomUUID().toString(), networkType, listener);
    }
}
