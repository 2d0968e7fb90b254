package com.obnetia.framework.host;

import com.plugin.standard.ISdkInner;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the channel SDK's host core, which hands the host's services to the plugin APK.
 * There is no plugin APK here, so it only keeps what it is given.
 */
public class DcCore {
    private static ClassLoader sDexClassLoader;
    private static ISdkInner sSdkInner;
    private static final Map<String, String> sSdkConfig = new HashMap<String, String>();

    public static void setDexClassLoader(ClassLoader classLoader) {
        sDexClassLoader = classLoader;
    }

    public static void registerSdkInner() {
        sSdkInner = new ProxyImpl();
    }

    // The user-data, statistics, GeeTest and user-callback bridges live in the plugin APK.
    public static void registerSdkUserDateInner() {
    }

    public static void registerSdkStatisticInner() {
    }

    public static void registerSdkJiYanInner() {
    }

    public static void registerUserCallBackInner() {
    }

    public static void setSdkConfig(Map<String, String> config) {
        sSdkConfig.putAll(config);
    }
}
