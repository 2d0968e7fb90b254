/*
 * Reads debug settings from the app's default SharedPreferences. The two mode switches return true
 * only when the stored flag is set and GlobalFlags.enabled is true, while the two numeric getters
 * return the stored value, or 1000 and 270 when it is absent, regardless of that flag.
 */
package com.galtenor.yungame.weiduan.utils;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Log;

import com.galtenor.yungame.weiduan.flags.GlobalFlags;

// 调试点设置的东西
public class DebugPrefs {
    public static boolean isAutoTestMode(Context context) {
        boolean autoDebug = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pref_auto_test_mode", false);
        Log.d("DebugUtils", "autoDebug:" + autoDebug);
        return autoDebug && GlobalFlags.enabled;
    }

    public static boolean isNewUserMode(Context context) {
        boolean newUserModel = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pref_new_user_mode", false);
        Log.d("DebugUtils", "newUserMode:" + newUserModel);
        return newUserModel && GlobalFlags.enabled;
    }

    public static int getOldUserNumber(Context context) {
        int oldUserModel = PreferenceManager.getDefaultSharedPreferences(context).getInt("pref_old_user_number", 1000);
        Log.d("DebugUtils", "oldUserNumber:" + oldUserModel);
        return oldUserModel;
    }

    public static int getReleaseTime(Context context) {
        return  PreferenceManager.getDefaultSharedPreferences(context).getInt("pref_release_time", 270);
    }
}
