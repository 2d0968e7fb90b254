/*
 * Returns a per-install token from default shared preferences: a fixed constant when the
 * fixed-token flag is set, otherwise the stored value, creating and saving a random UUID the first
 * time.
 */
package com.galtenor.yungame.token;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.util.UUID;

public class TokenUtil {
    public static String getToken(Context context) {
        if (null == context) {
            throw new IllegalArgumentException("Invalid context: " + context);
        }
        // Locking on the class keeps two concurrent first calls in this process from each
        // generating and storing a different UUID.
        synchronized (TokenUtil.class) {
            String token;
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            if (prefs.getBoolean("pref_fixed_token", false)) {
                token = "123456789";
            } else {
                token = prefs.getString("pref_token", "");
            }

            // Only a missing or empty stored token reaches here; apply() saves it asynchronously,
            // and later calls get the same value back.
            if (TextUtils.isEmpty((token))) {
                token = UUID.randomUUID().toString();
                prefs.edit().putString("pref_token", token).apply();
            }
            return token;
        }
    }
}
