package com.geetest.onelogin.utils;

import android.util.Log;

/** Stand-in for the GeeTest OneLogin SDK's debug log (sign-in service, not in this build). */
public class DebugLog {
    public static void log(String msg) {
        Log.d("OneLogin", msg);
    }
}
