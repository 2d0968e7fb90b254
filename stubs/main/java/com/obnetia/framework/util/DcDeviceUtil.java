package com.obnetia.framework.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.util.UUID;

/**
 * Stand-in for the channel SDK's device ids: the IMEI where the system gives it, else a GUID
 * made once and kept in the app's settings.
 */
public class DcDeviceUtil {
    private static final String PREFS = "dc_device";
    private static String sImei;

    public static String getGUIDDeviceId() {
        SharedPreferences prefs = x.app().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String guid = prefs.getString("guid", null);
        if (guid == null) {
            guid = UUID.randomUUID().toString();
            prefs.edit().putString("guid", guid).apply();
        }
        return guid;
    }

    public static String getImei() {
        if (sImei == null) {
            try {
                TelephonyManager tm = (TelephonyManager) x.app().getSystemService(Context.TELEPHONY_SERVICE);
                sImei = tm.getDeviceId();
            } catch (SecurityException e) {
                sImei = null;
            }
            if (sImei == null || sImei.isEmpty()) {
                sImei = getGUIDDeviceId();
            }
        }
        return sImei;
    }

    /** From Android 8 apps can no longer read the IMEI, so the GUID takes its place. */
    public static void initCleanImei26() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            sImei = getGUIDDeviceId();
        }
    }
}
