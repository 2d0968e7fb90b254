package com.geetest.onelogin.utils;

import android.util.Log;

/** Stand-in for the GeeTest OneLogin SDK's logger (sign-in service, not in this build). */
public class Logger {
    private static final String TAG = "OneLogin";

    public static void error(String msg) {
        Log.e(TAG, msg);
    }

    public static void info(String msg) {
        Log.i(TAG, msg);
    }

    public static void debug(String msg) {
        Log.d(TAG, msg);
    }
}
