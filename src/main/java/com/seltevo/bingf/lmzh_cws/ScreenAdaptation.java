/*
 * Lets the window draw into the display cutout and reads the cutout's safe insets. It sends them,
 * together with the screen size in pixels, to the game as one JSON message.
 */
package com.seltevo.bingf.lmzh_cws;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.view.DisplayCutout;
import android.view.WindowInsets;
import android.view.WindowManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 刘海屏适配：让游戏画面铺进刘海区域，并把安全区域告诉游戏
 */
public class ScreenAdaptation {
    private static final String TAG = "ScreenAdaptation";

    public static void StartScreenAdapation(Activity activity, Context context) {
        // These stay 0 below Android P and when no cutout is reported, so the game still gets a
        // full message.
        int left = 0, top = 0, right = 0, bottom = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            activity.getWindow().setAttributes(lp);
            // Null until the decor view is attached to a window, in which case the insets also
            // stay 0.
            WindowInsets insets = activity.getWindow().getDecorView().getRootWindowInsets();
            DisplayCutout cutout = insets == null ? null : insets.getDisplayCutout();
            if (cutout != null) {
                left = cutout.getSafeInsetLeft();
                top = cutout.getSafeInsetTop();
                right = cutout.getSafeInsetRight();
                bottom = cutout.getSafeInsetBottom();
            }
        }
        JSONObject data = new JSONObject();
        try {
            data.put("left", left);
            data.put("top", top);
            data.put("right", right);
            data.put("bottom", bottom);
            // Display metrics in pixels from the given context, not the window's own size.
            data.put("width", context.getResources().getDisplayMetrics().widthPixels);
            data.put("height", context.getResources().getDisplayMetrics().heightPixels);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.d(TAG, "safe area: " + data);
        // Sent even if filling the JSON failed, with whatever keys were put.
        MainActivity.SendMessage("SCREEN_ADAPATION_INFO_CALLBACK", data);
    }
}
