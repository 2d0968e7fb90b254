/*
 * Returns an identifier for the device, trying sources in order: a debug override, the system
 * ANDROID_ID, then a random UUID generated once and stored.
 */
package com.galtenor.yungame.weiduan.utils;

import android.content.Context;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

import com.galtenor.yungame.weiduan.flags.GlobalFlags;

import java.util.UUID;

public class YunGameUtils {
    private static final String TAG = "YunGameUtils";
    private static final String PREF_ANDROID_ID = "randomAndroidId";

    public static String getAndroidId(Context context) {
        String uuid = null;
        // The pref_uuid override is read only when GlobalFlags.enabled is true, and an empty
        // stored value falls through to the system id.
        if (GlobalFlags.enabled) {
            uuid = PreferenceManager.getDefaultSharedPreferences(context).getString("pref_uuid", null);
            if (uuid != null && !uuid.isEmpty()) {
                return uuid;
            }
        }
        uuid = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (uuid == null) {
            Log.w(TAG, "get system android id is null, random generate uuid as androidId");
            uuid = PrefsStore.getString(context, PREF_ANDROID_ID, null);
            // The random id is saved through PrefsStore, so later calls return the same
            // 32-character hex string, which is the 36-character UUID with its four dashes
            // removed.
            if (uuid == null) {
                uuid = UUID.randomUUID().toString().replace("-", "");
                PrefsStore.put(context, PREF_ANDROID_ID, uuid);
            }
        }
        Log.i(TAG, "uuid : " + uuid);
        return uuid;
    }
}
