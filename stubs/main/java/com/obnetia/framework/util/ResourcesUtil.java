package com.obnetia.framework.util;

import android.content.Context;

/**
 * Stand-in for the channel SDK's resource lookup by name, in the app's own package.
 */
public class ResourcesUtil {
    public static int getLayoutId(Context context, String name) {
        return context.getResources().getIdentifier(name, "layout", context.getPackageName());
    }

    public static int getViewID(Context context, String name) {
        return context.getResources().getIdentifier(name, "id", context.getPackageName());
    }
}
