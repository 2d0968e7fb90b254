package com.obnetia.framework.util;

import android.util.Log;

/**
 * Stand-in for the channel SDK's log helper.
 */
public class DcLogUtil {
    public static void d(String msg) {
        Log.d("DcLogUtil", msg);
    }
}
