/*
 * Decides whether the app runs in an emulator by combining system properties, Build fields, the
 * CPU ABI and the presence of specific files. checkEmulator recomputes eleven static flags on
 * every call, then returns true for an x86 ABI, a found libhoudini.so, or any set flag.
 * getEmulatorName calls it and maps the first set flag, in a fixed order, to a label. System
 * properties are read through a SystemProperties.get method looked up by reflection and cached in
 * a static field.
 */
package com.galtenor.yungame.weiduan.utils;

import android.os.Build;
import android.util.Log;

import java.io.File;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.regex.Pattern;

public class EmulatorDetector {

    private static Method systemPropertiesGet;

    private static final HashMap<String, String> BUILD_PROPS = new HashMap<String, String>();

    private static boolean isYiwan = false;
    private static boolean isDroid4x = false;
    private static boolean isTencent = false;
    private static boolean isYeshen = false;
    private static boolean isBluestacks = false;
    private static boolean isItools = false;
    private static boolean isMumu = false;
    private static boolean is51 = false;
    private static boolean isTiantian = false;
    private static boolean isDuowan = false;
    private static boolean isXiaoyao = false;

    /**
     * Calling checkEmulator here is required because only it refreshes the flags; when the result
     * is true only because of the ABI or library check, every flag is false and the fallback label
     * is returned. If several flags are set, the earliest branch wins.
     */
    public static String getEmulatorName() {
        if (checkEmulator()) {
            if (isYiwan) {
                return "YiwanEmulator";
            } else if (isDroid4x) {
                return "Droid4xEmulator";
            } else if (isTencent) {
                return "TencentEmulator";
            } else if (isBluestacks) {
                return "BlueStackEmulator";
            } else if (isItools) {
                return "iToolsEmulator";
            } else if (isMumu) {
                return "MUMUEmulator";
            } else if (is51) {
                return "51Emulator";
            } else if (isYeshen) {
                return "YeshenEmulator";
            } else if (isTiantian) {
                return "TiantianEmulator";
            } else if (isDuowan) {
                return "DuowanEmulator";
            } else if (isXiaoyao) {
                return "XiaoyaoEmulator";
            }
        }
        return "UnknownEmulator";
    }

    /**
     * Returns defaultValue both when the property is unset and when the reflective call fails, so
     * callers cannot tell the two apart; the Method is looked up only while the cache is null.
     */
    public static String getSystemProperty(String propName, String defaultValue) {
        String value = defaultValue;
        try {
            // 取得 SystemProperties 的 get 方法
            if (systemPropertiesGet == null) {
                Class c = Class.forName("android.os.SystemProperties");
                systemPropertiesGet = c.getDeclaredMethod("get", String.class, String.class);
                systemPropertiesGet.setAccessible(true);
            }
            value = (String) systemPropertiesGet.invoke(null, propName, defaultValue);
        } catch (Exception e) {
            Log.w("HKUtil", "getSystemProperties failed", e);
        }
        return value;
    }

    static {
        Object.class.getClassLoader();
        ClassLoader.getSystemClassLoader();
        try {
            Class.forName("dalvik.system.PathClassLoader");
        } catch (Exception e) {
        }
        try {
            Class.forName("dalvik.system.BaseDexClassLoader");
        } catch (Exception e) {
        }
        //仅基本字符正则表达式
        Pattern basicCharRe = Pattern.compile("[\\w%+,./=_-]+");
    }

    public static boolean checkEmulator() {
        // Every flag is assigned before any early return, so a later getEmulatorName sees values
        // from this call even when the x86 branch returns first.
        isYiwan = "Yiwan".equals(android.os.Build.BRAND) && "Yiwan".equals(android.os.Build.DEVICE);
        String device = getSystemProperty("ro.product.device", "");
        String brand = getSystemProperty("ro.product.brand", "");
        String product = getSystemProperty("ro.product.name", "");
        String pkg = getSystemProperty("ro.product.oem", "");
        Log.d("HKUtil", "isEmulator: device= " + device + ",brand= " + brand + ",name=" + product);
        isDroid4x = "Droid4X".equalsIgnoreCase(device);
        isTencent = "tencent".equalsIgnoreCase(brand);
        // && binds tighter than ||, so this is the file check, or one device/name pair, or the
        // other pair.
        isBluestacks = checkBluestacks() || "hlteatt".equalsIgnoreCase(device) && "hlteuc".equalsIgnoreCase(product)
                || "t03g".equalsIgnoreCase(device) && "t03gxx".equalsIgnoreCase(product);
        // Unlike the neighbouring comparisons, this prefix match is case-sensitive, and both
        // device and name must match.
        isItools = device.startsWith("iTools") && product.startsWith("iTools");
        isMumu = "cancro".equalsIgnoreCase(product) || "MuMu".equals(Build.MODEL)
                || "cancro".equals(Build.PRODUCT);
        is51 = "51mnq".equalsIgnoreCase(pkg);
        isYeshen = checkYeshen();
        isTiantian = checkTiantian();
        isDuowan = checkDuowan();
        isXiaoyao = checkXiaoyao();

        // Falls back to Build.CPU_ABI when the property is unset or unreadable; an exact "x86" on
        // its own counts as an emulator.
        String propABI = getSystemProperty("ro.product.cpu.abi", Build.CPU_ABI);
        if ("x86".equals(propABI)) {
            return true;
        }

        boolean check1 = false;
        try {
            // Either library path is enough, and any Throwable from the file checks counts as not
            // found.
            check1 = (new File("/system/lib/libhoudini.so").exists() || new File("/system/lib/arm/libhoudini.so").exists());
        } catch (Throwable e) {
            check1 = false;
        }
        return check1 ? true : (isYiwan || isDroid4x || isTencent || isBluestacks || isItools || isMumu || is51 || isYeshen || isTiantian || isDuowan || isXiaoyao);
    }

    private static boolean checkBluestacks() {
        // File.lastModified returns 0 for a missing file, so this and the checks below treat a
        // positive time as the file existing; here any one of the three paths is enough.
        long time1 = (new File("/system/bin/bstshutdown")).lastModified();
        long time2 = (new File("/system/bin/bstsyncfs")).lastModified();
        long time3 = (new File("/storage/emulated/0/Android/data/com.bluestacks.home")).lastModified();
        Log.d("HKUtil", "is_bluestacks_emulator: time1:" + time1 + " time2:" + time2 + " time3:" + time3);
        if (time1 <= 0 && time2 <= 0 && time3 <= 0) {
            return false;
        }
        Log.d("HKUtil", "is bluestacks");
        return true;
    }

    private static boolean checkDuowan() {
        long time1 = (new File("/system/bin/VBoxGuestProperty")).lastModified();
        Log.d("HKUtil", "r time:" + time1);
        if (time1 > 0) {
            Log.d("HKUtil", "is duowan");
            return true;
        }
        return false;
    }

    private static boolean checkTiantian() {
        long r = (new File("/dev/vboxpci")).lastModified();
        if (r > 0) {
            Log.d("HKUtil", "is tiantian");
            return true;
        }
        return false;
    }

    private static boolean checkXiaoyao() {
        long r1 = (new File("/system/bin/microvirt-prop")).lastModified();
        long r2 = (new File("/system/bin/microvirt-vbox-sf")).lastModified();
        // Both files must exist, as in the next check.
        if (r1 > 0 && r2 > 0) {
            Log.d("HKUtil", "is xiaoyao");
            return true;
        }
        return false;
    }

    private static boolean checkYeshen() {
        long r1 = (new File("/system/bin/noxspeedup")).lastModified();
        long r2 = (new File("/dev/vboxguest")).lastModified();
        if (r1 > 0 && r2 > 0) {
            Log.d("HKUtil", "is yeshen");
            return true;
        }
        return false;
    }
}
