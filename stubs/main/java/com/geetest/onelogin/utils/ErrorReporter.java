package com.geetest.onelogin.utils;

import android.util.Log;

/**
 * Stand-in for the GeeTest OneLogin SDK's error reporter (sign-in service, not in this build);
 * there is no report server here, so errors go to the log.
 */
public class ErrorReporter {
    public static void report(Exception e) {
        Log.e("OneLogin", "error", e);
    }
}
