/*
 * Checks and requests Android runtime permissions from an Activity. Both methods treat API levels
 * below 23 as already granted, since checkSelfPermission and requestPermissions on Activity exist
 * only from that level.
 */
package com.galtenor.yungame.weiduan.utils;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class PermissionUtils {

    private static final String TAG = "PermissionUtils";
    /**
     * Requests only the permissions not yet granted, in one system dialog, and does nothing if all
     * are granted; the outcome arrives in the activity's onRequestPermissionsResult with request
     * code 88, so the activity must handle that code.
     */
    public static void requestPermissions(Activity mActivity, List<String> permissionList) {
        Log.i(TAG, "requestPermission : " + permissionList);
        if (Build.VERSION.SDK_INT >= 23) {
            List<String> permissionUnGranted = new ArrayList<>();
            for (String permission : permissionList) {
                boolean permission_granted = mActivity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
                if (!permission_granted) {
                    Log.d(TAG, "no permission:" + permission);
                    permissionUnGranted.add(permission);
                } else {
                    Log.d(TAG, "have permission:" + permission);
                }
            }
            if (!permissionUnGranted.isEmpty()) {
                String[] permissions = new String[permissionUnGranted.size()];
                for (int idx = 0; idx < permissionUnGranted.size(); idx++) {
                    permissions[idx] = permissionUnGranted.get(idx);
                }
                mActivity.requestPermissions(permissions, 88);
            }
        }
    }

    public static boolean hasPermission(Activity activity, String permission) {
        return Build.VERSION.SDK_INT < 23 || activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

}
