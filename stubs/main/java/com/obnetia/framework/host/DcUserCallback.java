package com.obnetia.framework.host;

import android.os.Handler;
import android.os.Looper;

import com.obnetia.framework.callback.DcResultCallback;

import org.json.JSONObject;

/**
 * Stand-in for the channel SDK's holder of the game's result callback. Results are delivered on
 * the main thread, after the call that caused them has returned, as a server answer would be.
 */
public class DcUserCallback {
    private static DcResultCallback sCallback;
    private static final Handler sHandler = new Handler(Looper.getMainLooper());

    public static void setResultCallback(DcResultCallback callback) {
        sCallback = callback;
    }

    public static void onResult(final int code, final JSONObject data) {
        sHandler.post(new Runnable() {
            @Override
            public void run() {
                if (sCallback != null) {
                    sCallback.onResult(code, data);
                }
            }
        });
    }
}
