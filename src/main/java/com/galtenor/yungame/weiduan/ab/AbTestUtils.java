/*
 * Decides whether one of three feature-specific A/B tests may run. The answer combines an int
 * switch read by reflection from the app's config class with a check that the test's branch exists
 * in AB_BRANCH_CUR. isEnableAndInAbTestList saves the combined answer in PrefsStore per key, so
 * the config is read at most once per key until that pref is cleared.
 */
package com.galtenor.yungame.weiduan.ab;

import android.content.Context;
import android.util.Log;

import com.galtenor.yungame.weiduan.utils.PrefsStore;

public class AbTestUtils {
    public static final String ENABLE_SCREEN_QUALITY_AB_TEST = "ENABLE_SCREEN_QUALITY_AB_TEST";
    public static final String ENABLE_MOBILE_DATA_POPUP_AB_TEST = "ENABLE_MOBILE_DATA_POPUP_AB_TEST";
    public static final String ENABLE_LOW_SPEED_POPUP_AB_TEST = "ENABLE_LOW_SPEED_POPUP_AB_TEST";

    /**
     * Only the value 1 enables a test; a missing field reads as 0.
     */
    public static boolean enableAbTest(Context context, String keyName) {
        return getAbConfigInt(context, keyName, 0) == 1;
    }


    public static int getAbConfigInt(Context context, String key, int defValue) {
        int value = defValue;
        try {
            // Reads a public static int field named after the key, loading the class through the
            // app's class loader without running its static initializers.
            value = Class.forName("com.galtenor.yunmain.config.YunConfig", false, context.getClassLoader()).getField(key).getInt(null);
            Log.d("lbclda:AbControl", "getYunConfigInt key : " + key + " value:" + value);
        } catch (Exception e) {
            Log.d("lbclda:AbControl", "getYunConfigInt Exception");
            // Any failure, such as a missing class, missing field or wrong type, falls back to the
            // second YunConfig class name. If that also fails, defValue is returned.
            value = getAbOldConfigInt(context, key, defValue);
        }
        return value;
    }

    public static int getAbOldConfigInt(Context context, String key, int defValue) {
        int value = defValue;
        try {
            value = Class.forName("com.excean.yunmain.config.YunConfig", false, context.getClassLoader()).getField(key).getInt(null);
            Log.d("lbclda:AbControl", "getAbOldConfigInt key : " + key + " value:" + value);
        } catch (Exception e) {
            Log.d("lbclda:AbControl", "getAbOldConfigInt Exception");
        }
        return value;
    }

    public static boolean isEnableAndInAbTestList(Context context, String keyName) {
        boolean isSupport = false;
        int result = PrefsStore.getInt(context, "enable_and_list_" + keyName, -1);
        // Stored values are -1 for not yet decided, 1 for supported and 0 for unsupported. Only
        // -1, or any other unexpected value, triggers a config read, and the result is saved as 0
        // or 1.
        if (result != 0) {
            if (result != 1) {
                boolean isEnable = enableAbTest(context, keyName);
                boolean isInList = isInAbTestList(keyName);
                Log.d("lbclda:AbControl", "isEnableAndInAbTestList : " + isEnable + " in:" + isInList);

                if (isEnable && isInList) {
                    isSupport = true;
                }
                PrefsStore.put(context, "enable_and_list_" + keyName, isSupport ? 1 : 0);
            } else {
                isSupport = true;
            }
        }
        Log.d("lbclda:AbControl", "isEnableAndInAbTestList : " + keyName + " res:" + isSupport);
        return isSupport;
    }

    /**
     * 对应AM上的行为是否支持
     */
    public static boolean isInAbTestList(String keyName) {
        boolean isInList = false;
        for (int i = 0; i < AbTestUnit.AB_BRANCH_CUR.length; i++) {
            int iBehaviour = Integer.parseInt(AbTestUnit.AB_BRANCH_CUR[i][0]);
            if (iBehaviour == AbTestUnit.BEHAVIOR_B1_SCREEN_QUALITY && ENABLE_SCREEN_QUALITY_AB_TEST.equals(keyName)) {
                isInList = true;
            }
            if (iBehaviour == AbTestUnit.BEHAVIOR_D1_MOBILE_DATA_POPUP && ENABLE_MOBILE_DATA_POPUP_AB_TEST.equals(keyName)) {
                isInList = true;
            }
            if (iBehaviour == AbTestUnit.BEHAVIOR_J1_AFTER_LOW_SPEED_DIALOG && ENABLE_LOW_SPEED_POPUP_AB_TEST.equals(keyName)) {
                isInList = true;
            }
        }
        return isInList;
    }


}
