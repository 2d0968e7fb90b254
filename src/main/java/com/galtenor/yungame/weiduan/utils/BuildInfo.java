/*
 * Static getters read android.os.Build fields, and a system property is looked up through
 * EmulatorDetector with an empty default.
 */
package com.galtenor.yungame.weiduan.utils;

import android.os.Build;

/**
 * 设备信息：品牌、型号、系统版本与系统属性
 */
public class BuildInfo {

    public static String getBrand() {
        return Build.BRAND;
    }

    public static String getModel() {
        return Build.MODEL;
    }

    public static String getAndroidVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * 读取系统属性，不存在时返回空串
     */
    public static String getSystemProperty(String key) {
        return EmulatorDetector.getSystemProperty(key, "");
    }
}
