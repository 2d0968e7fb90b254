package com.obnetia.framework.util;

import android.content.Context;

/**
 * Stand-in for the channel SDK's resource lookup by name, in the app's own package.
 */
public class DcResUtil {
    public static int getIdByName(String name, String type) {
        Context context = x.app();
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    public static int getStyleId(String name) {
        return getIdByName(name, "style");
    }

    public static int getId(String name) {
        return getIdByName(name, "id");
    }

    public static int getColorId(String name) {
        return getIdByName(name, "color");
    }
}
