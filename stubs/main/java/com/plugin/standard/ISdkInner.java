package com.plugin.standard;

import android.app.Activity;

/**
 * Stand-in for the plugin standard's host-services interface (the channel SDK's plugin contract):
 * what the host offers to the plugin APK.
 */
public interface ISdkInner {
    void startOaid();

    void initCleanImei26();

    void startService(Activity activity, String className);

    Object getDcConfig(String name);

    void setDcConfig(String name, Object value);

    String getChannelId();

    String getGUIDDeviceId();

    String getImei();

    String getOaid();
}
