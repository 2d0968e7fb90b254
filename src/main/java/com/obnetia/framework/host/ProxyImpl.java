/*
 * Implements the plugin-side ISdkInner contract by forwarding to the framework's device, OAID and
 * HTTP helpers. It also reads and writes static fields of the framework config class by field name
 * through reflection.
 */
package com.obnetia.framework.host;

import android.app.Activity;
import android.os.Build;

import com.obnetia.framework.funHttp.httputil.DcHttp;
import com.obnetia.framework.plugin.DcOaid;
import com.obnetia.framework.util.DcDeviceUtil;
import com.plugin.standard.ISdkInner;

import java.lang.reflect.Field;

/**
 * 插件接口的实现。
 */
public class ProxyImpl implements ISdkInner {

    @Override
    public void startOaid() {
        // OAID collection starts only on API level 28 and above; on lower levels the call does
        // nothing.
        if (Build.VERSION.SDK_INT >= 28) {
            DcOaid.getInstance().startRun();
        }
    }

    @Override
    public void initCleanImei26() {
        DcDeviceUtil.initCleanImei26();
    }

    @Override
    public void startService(Activity activity, String className) {
    }

    @Override
    public Object getDcConfig(String valse) {
        // Reads a static field of PrileLorConfig by name through reflection. An unknown class or
        // field, or a denied access, is logged and yields null, so null can mean either missing or
        // a null value.
        try {
            Class<?> clz = Class.forName("com.obnetia.framework.PrileLorConfig");
            Field field2 = clz.getDeclaredField(valse);
            // Makes private static fields reachable as well as public ones.
            field2.setAccessible(true);
            return field2.get(null);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void setDcConfig(String key, Object valse) {
        try {
            Class<?> clz = Class.forName("com.obnetia.framework.PrileLorConfig");
            Field field2 = clz.getDeclaredField(key);
            field2.setAccessible(true);
            field2.set(null, valse);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    @Override
    public String getChannelId() {
        return DcHttp.getChannelId();
    }

    @Override
    public String getGUIDDeviceId() {
        return DcDeviceUtil.getGUIDDeviceId();
    }

    @Override
    public String getImei() {
        return DcDeviceUtil.getImei();
    }

    @Override
    public String getOaid() {
        return DcOaid.getInstance().getOaid();
    }
}
