/*
 * Thin static helpers for the download shell: some delegate to SdkUtils, SystemUiHelper, LebianSdk
 * and PrefsStore, and others send package-scoped or fixed-action broadcasts or start activities.
 * The methods keep no state of their own; the persistent flags live in PrefsStore under the keys
 * "has_begin_download" and "query_next_time". restartGame and quitGame end the current process, so
 * they must be the last call a caller makes.
 */
package com.galtenor.internal.yunui.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;

import com.galtenor.internal.yunui.ui.TransparentActivity;
import com.galtenor.lbsdk.IQueryUpdateCallback;
import com.galtenor.lbsdk.LebianSdk;
import com.galtenor.yungame.utils.SystemUiHelper;
import com.galtenor.yungame.weiduan.utils.PrefsStore;
import com.galtenor.yungame.weiduan.utils.SdkUtils;

import java.util.Locale;

/**
 * 云游戏下载壳的工具方法：网络状态、系统栏、统计广播、下载弹框与热更控制
 */
public class YunUtils {
    private static final String TAG = "lbclda:YunUtils";

    public static boolean isNetWorkConnected(Context context) {
        return SdkUtils.isNetworkConnected(context);
    }

    public static boolean isWifi(Context context) {
        return SdkUtils.isWifiConnected(context);
    }

    public static void hideSystemUi(Activity activity) {
        SystemUiHelper.enableImmersiveMode(activity);
    }

    public static void hideSystemUi(View decorView) {
        SystemUiHelper.setFullscreenFlags(decorView);
    }

    /**
     * The float result is truncated, not rounded; for example 1.5 dp at density 2.75 gives 4.125
     * and so 4 px.
     */
    public static int dp2Px(float dp, Context context) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics());
    }

    /**
     * 字节转为 MB 文本，例如 1572864 -> "1.5MB"
     */
    public static String byteToMb(long bytes) {
        // Locale.US keeps the decimal point as '.' whatever the device locale is.
        return String.format(Locale.US, "%.1fMB", bytes / (1024f * 1024f));
    }

    /**
     * 弹框统计，由 ReportReceiver 上报
     */
    public static void reportDialogClick(Context context, int dialogType, int clickType) {
        // The action carries the package name, so only receivers registered for this app's own
        // action string get it.
        Intent intent = new Intent(context.getPackageName() + ".action.dialog.behavior");
        intent.putExtra("dialogType", dialogType);
        intent.putExtra("clickType", clickType);
        context.sendBroadcast(intent);
    }

    /**
     * 游戏时刻统计，由 ReportReceiver 上报
     */
    public static void reportGameMoment(Context context, int type) {
        Intent intent = new Intent(context.getPackageName() + ".action.game.behavior");
        intent.putExtra("type", type);
        context.sendBroadcast(intent);
    }

    /**
     * Only logs the code; nothing is sent anywhere.
     */
    public static void reportBenefits(Context context, String code) {
        Log.d(TAG, "benefits code copied: " + code);
    }

    /**
     * The overloads pass null for the error texts they do not take.
     */
    public static void startDownloadDialogActivity(Context context, long downloaded, long total, int enableReturnGame) {
        startDownloadDialogActivity(context, downloaded, total, enableReturnGame, null, null);
    }

    public static void startDownloadDialogActivity(Context context, long downloaded, long total, int enableReturnGame, String errorMsg) {
        startDownloadDialogActivity(context, downloaded, total, enableReturnGame, errorMsg, null);
    }

    public static void startDownloadDialogActivity(Context context, long downloaded, long total, int enableReturnGame,
                                                   String errorMsg, String errorDetailMsg) {
        // FLAG_ACTIVITY_NEW_TASK is needed because the context may be an application or service
        // context rather than an Activity.
        Intent intent = new Intent(context, TransparentActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The total size travels under the key "size", not "total".
        intent.putExtra("size", total);
        intent.putExtra("downloaded", downloaded);
        intent.putExtra("enableReturnGame", enableReturnGame);
        intent.putExtra("errorMsg", errorMsg);
        intent.putExtra("errorDetailMsg", errorDetailMsg);
        context.startActivity(intent);
    }

    /**
     * 重启应用，使用下载完成的完整游戏
     */
    public static void restartGame(Context context) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (intent != null) {
            // The relaunch clears the existing task, so the app starts fresh from its launcher
            // activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(intent);
        }
        // The process is killed even when the package has no launch intent, in which case nothing
        // is restarted.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * 只重启云游戏会话，由 YunGameReceiver 处理
     */
    public static void restartYunGame(Context context) {
        context.sendBroadcast(new Intent("com.galtenor.ACTION_RESTART_YUN_GAME"));
    }

    public static void quitGame(Context context) {
        // Only an Activity context is finished; the process is killed in every case.
        if (context instanceof Activity) {
            ((Activity) context).finish();
        }
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * 调整云游戏码率，由 YunGameReceiver 处理
     */
    public static void updateScreenQuality(Context context, int bitrate) {
        Intent intent = new Intent("com.galtenor.ACTION_UPDATE_SCREEN_QUALITY");
        intent.putExtra("quality", bitrate);
        context.sendBroadcast(intent);
    }

    public static void queryUpdate(Context context) {
        // The update result is only logged and is not passed on to the caller.
        LebianSdk.queryUpdate(context, new IQueryUpdateCallback() {
            @Override
            public void onUpdateResult(int result) {
                Log.d(TAG, "queryUpdate : " + result);
            }
        }, "yun");
    }

    public static void setHighSpeedDownload(Context context, boolean highSpeed) {
        LebianSdk.setHighSpeedDownload(context, highSpeed);
    }

    public static void newDownloadSpeedLimit(Context context, long bytesPerSecond) {
        LebianSdk.newDownloadSpeedLimit(context, bytesPerSecond);
    }

    public static boolean hasBeginDownload(Context context) {
        // Returns false until markBeginDownload has stored true.
        return PrefsStore.getBoolean(context, "has_begin_download", false);
    }

    public static void markBeginDownload(Context context) {
        PrefsStore.put(context, "has_begin_download", true);
    }

    /**
     * 下次启动时请求热更
     */
    public static void queryNextTime(Context context) {
        // Only stores the flag; reading it is left to the next start.
        PrefsStore.put(context, "query_next_time", true);
    }

    /**
     * 下次启动时不请求热更
     */
    public static void doNotQueryNextTime(Context context) {
        PrefsStore.put(context, "query_next_time", false);
    }
}
