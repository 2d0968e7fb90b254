package com.obnetia.framework.host;

import com.obnetia.framework.callback.DcResultCallback;
import com.plugin.standard.ISdkInner;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the channel SDK's host core, which hands the host's side to the plugin core
 * (DcwanCoreImpl): the host's services (ProxyImpl), the game's result callback and the SDK config.
 */
public class DcCore {
    private static ClassLoader sDexClassLoader;
    private static ISdkInner sSdkInner;
    private static DcResultCallback sUserCallBack;
    private static final Map<String, String> sSdkConfig = new HashMap<String, String>();

    public static void setDexClassLoader(ClassLoader classLoader) {
        sDexClassLoader = classLoader;
    }

    public static void registerSdkInner() {
        sSdkInner = new ProxyImpl();
    }

    public static ISdkInner getSdkInner() {
        return sSdkInner;
    }

    /** The plugin core's answers go to the game's result callback. */
    public static void registerUserCallBackInner() {
        sUserCallBack = new DcResultCallback() {
            @Override
            public void onResult(int code, JSONObject data) {
                DcUserCallback.onResult(code, data);
            }
        };
    }

    public static DcResultCallback getUserCallBack() {
        return sUserCallBack;
    }

    // The user-data, statistics and GeeTest bridges serve the plugin APK's own screens, which the
    // core stand-in doesn't have.
    public static void registerSdkUserDateInner() {
    }

    public static void registerSdkStatisticInner() {
    }

    public static void registerSdkJiYanInner() {
    }

    public static void setSdkConfig(Map<String, String> config) {
        sSdkConfig.putAll(config);
    }

    public static Map<String, String> getSdkConfig() {
        return sSdkConfig;
    }
}
