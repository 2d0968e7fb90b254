package com.obnetia.framework.plugin;

import android.util.Log;

/**
 * Stand-in for the channel SDK's OAID reader, which asks the device makers' OAID service (MSA SDK,
 * not available here). This device has no such service, so the OAID stays empty.
 */
public class DcOaid {
    private static final DcOaid sInstance = new DcOaid();
    private String oaid = "";

    public static DcOaid getInstance() {
        return sInstance;
    }

    public void startRun() {
        Log.d("DcOaid", "no OAID service on this device");
    }

    public String getOaid() {
        return oaid;
    }
}
