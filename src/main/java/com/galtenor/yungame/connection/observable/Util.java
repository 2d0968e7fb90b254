/*
 * Reports local debug mode when any activity answers the local debug action under
 * MATCH_DEFAULT_ONLY, and logs the result.
 */
package com.galtenor.yungame.connection.observable;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.util.Log;

import java.util.List;

public class Util {

    public static boolean isLocalDebugMode(Context context) {
        List<ResolveInfo> resolveInfos = context.getPackageManager().queryIntentActivities(new Intent("com.galtenor.yungame.local.debug"), PackageManager.MATCH_DEFAULT_ONLY);

        // Queried on every call with no caching, so installing or removing a matching app changes
        // the answer at once.
        boolean isLocalDebug = !resolveInfos.isEmpty();
        Log.d("lbclda", "isLocalDebugMode : " + isLocalDebug);
        return isLocalDebug;
    }
}
