package com.cmic.sso.sdk.auth;

import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the core of China Mobile's quick-login SDK (sign-in service, not in this build), in
 * the version that CmSdkChecker asks for. The gateway is reached over the mobile network only: with
 * mobile data a request gets a token, with no network it fails at once, and on Wi-Fi alone it waits
 * for the overtime and then fails. Answers come on the SDK's own thread.
 */
public class c {
    public static final String SDK_VERSION = "quick_login_android_5.9.1";

    public Handler d;
    public a a = new a();
    private volatile long overTime = 8000;
    private volatile boolean debugMode;
    private final Set<TokenListener> pending = Collections.synchronizedSet(new HashSet<TokenListener>());

    c() {
        HandlerThread thread = new HandlerThread("cmic-sso");
        thread.start();
        d = new Handler(thread.getLooper());
    }

    public void setOverTime(long overTime) {
        this.overTime = overTime;
    }

    public void setDebugMode(boolean debugMode) {
        this.debugMode = debugMode;
    }

    /** Sends a token request over the network of the given ConnectivityManager type, -1 for none. */
    public void a(final com.cmic.sso.sdk.a params, String appId, String appKey, String traceId, final int networkType,
                  TokenListener listener) {
        params.appId = appId;
        params.appKey = appKey;
        params.traceId = traceId;
        params.listener = listener;
        pending.add(listener);
        d.post(new Runnable() {
            @Override
            public void run() {
                if (networkType == ConnectivityManager.TYPE_MOBILE) {
                    JSONObject result = new JSONObject();
                    try {
                        result.put("token", a.issueToken(params));
                    } catch (JSONException e) {
                        throw new IllegalStateException(e);
                    }
                    callBackResult("0", "success", params, result);
                } else if (networkType < 0) {
                    callBackResult("1001", "no data network", params, new JSONObject());
                } else {
                    d.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            callBackResult("1002", "no mobile network within the overtime", params, new JSONObject());
                        }
                    }, overTime);
                }
            }
        });
    }

    /** Drops a pending request: its listener gets no answer. */
    public void a(TokenListener listener) {
        pending.remove(listener);
    }

    public void callBackResult(String resultCode, String desc, com.cmic.sso.sdk.a params, JSONObject result) {
        if (!pending.remove(params.listener)) {
            return;
        }
        try {
            result.put("resultCode", resultCode);
            result.put("desc", desc);
            result.put("traceId", params.traceId);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        if (debugMode) {
            Log.d("cmic", "result: " + result);
        }
        params.listener.onTokenResult(result);
    }
}
