/*
 * Static helpers shared by the SDK read channel and cloud IDs from the app's manifest meta-data,
 * with debug overrides from default preferences when GlobalFlags.enabled is set. They also work
 * out screen orientation from display size and rotation, add common extras to intents, send the
 * download-dialog broadcast, and estimate video bitrates. They keep fake device IDs in
 * preferences, pick one as a per-process uuid, and write log files. The only shared state is the
 * static cachedUuid: once getOrCreateUuid fills it, later calls return it without reading
 * preferences.
 */
package com.galtenor.yungame.weiduan.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;

import com.galtenor.yungame.weiduan.flags.GlobalFlags;
import com.galtenor.yungame.weiduan.report.SpaceMonitor;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

/**
 * SDK 通用工具类
 *
 * <p>该类包含 SDK 中广泛使用的通用工具方法，如渠道信息、UUID、网络状态等
 * 所有方法均为 static 形式
 *
 */

public class SdkUtils {

    /**
     * Filled on the first getOrCreateUuid call and returned unchanged for the rest of the process;
     * it is separate from YunGameApi's field of the same name.
     */
    private static String cachedUuid;

    /**
     * 获取当前界面显示方向
     *
     * @param activity 当前 Activity
     * @return 0=竖屏, 1=横屏
     */
    public static int getDisplayOrientation(Activity activity) {
        // Real metrics include system bars, so the width and height logged below can differ from
        // display.getWidth()/getHeight(), which drive the decision.
        final Display display = activity.getWindowManager().getDefaultDisplay();
        final DisplayMetrics dm = new DisplayMetrics();
        display.getRealMetrics(dm);
        int displayRotation = 0;
        int displayWidth = 0;
        int displayHeight = 0;
        int displayDensityDpi = 0;
        int deviceHeight = 0;
        int deviceWidth = 0;
        displayRotation = getRotation2(activity);
        displayWidth = dm.widthPixels;
        displayHeight = dm.heightPixels;
        displayDensityDpi = dm.densityDpi;
        // Rotation 1 or 3 means the display is turned a quarter, so swapping width and height
        // gives the size in the natural orientation: at rotation 1 with 1920x1080 reported,
        // deviceHeight is 1920 and deviceWidth is 1080.
        deviceHeight = SdkUtils.selectByParity(
                display.getWidth(),
                display.getHeight(),
                displayRotation);
        deviceWidth = SdkUtils.selectByParityInverse(
                display.getWidth(),
                display.getHeight(),
                displayRotation);
        Log.d("lbclda:Utils",
                "displayRotation="
                        + displayRotation
                        + ", displayWidth="
                        + displayWidth
                        + ", displayHeight="
                        + displayHeight
                        + ", displayDensityDpi="
                        + displayDensityDpi
                        + ", deviceWidth="
                        + deviceWidth
                        + ", deviceHeight="
                        + deviceHeight);
        // On emulators below Android M the method always reports portrait, before any size check.
        if( Build.VERSION.SDK_INT < Build.VERSION_CODES.M && EmulatorDetector.checkEmulator() ) {
            return 0;
        }
        // A device whose natural orientation is portrait (height >= width) maps rotation to
        // orientation by parity: 0 or 2 give 0 (portrait), 1 or 3 give 1 (landscape).
        if (deviceHeight >= deviceWidth) {
            return getRotation2(activity) % 2;
        }
        Log.i("lbclda:Utils", "device is tablet ? ");
        // A device whose natural orientation is landscape ignores rotation and compares the
        // current display size directly; a square display counts as landscape.
        return display.getHeight()<=display.getWidth() ? 1 : 0;
    }

    /**
     * 填充合并 Intent，附加 action_type、包名、渠道号、uuid 等字段
     *
     * @param context    当前上下文
     * @param theBundle  原始 Intent
     * @param actionType 行为类型
     * @return 填充后的 Intent
     */
    public static Intent putCommonExtras(Context context, Intent theBundle, int actionType) {

        // Writes into the caller's intent and returns that same instance, so the caller's object
        // changes too.
        theBundle.putExtra("action_type", actionType);

        theBundle.putExtra("package_name", context.getPackageName());
        // getMainChId throws a RuntimeException when the MainChId meta-data cannot be read, and
        // that exception propagates from here.
        theBundle.putExtra("main_chid", String.valueOf(getMainChId(context)));
        theBundle.putExtra("client_chid", getClientChId(context));
        theBundle.putExtra("cloud_id", String.valueOf(getLbCloudId(context)));
        theBundle.putExtra("uuid", YunGameUtils.getAndroidId(context));
        return theBundle;
    }

    /**
     * 重置最大网络速度
     *
     * @param context 当前上下文
     */
    public static void clearMaxSpeed(Context context) {
        // Stores -1, the same default getNetSpeed returns when nothing is saved, so after a reset
        // the speed reads as never measured.
        context.getSharedPreferences("lebian_max_speed", Context.MODE_MULTI_PROCESS).edit().putLong("net_speed", -1).apply();
    }

    /**
     * Returns the manifest's LBCloudId, or the main channel ID when the value is missing,
     * unreadable or 0; a missing meta-data bundle throws inside the try and ends up on the same
     * fallback.
     */
    public static int getLbCloudId(Context context) {
        int lbCloudId = 0;
        try {
            Bundle metaData = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), 128)
                    .metaData;
            lbCloudId = metaData.getInt("LBCloudId");
            Log.d("lbclda:Utils","getLBCloudId:"+lbCloudId);
        } catch (Exception e) {
            Log.d("lbclda:Utils","getLBCloudId e:"+e);
        }
        if (lbCloudId == 0) {
            // This fallback can itself throw if MainChId is also missing.
            return getMainChId(context);
        }
        return lbCloudId;
    }

    /**
     * 获取运行时云 ID，调试模式下优先读取 pref_cloud
     *
     * @param context 当前上下文
     * @return 云 ID
     */
    public static int getLbCloudIdPref(Context context) {
        Log.d("lbclda:Utils","getLBCloudId");
        // The preference override applies only when debug flags are enabled, and a stored 0 counts
        // as unset.
        if( GlobalFlags.enabled ){
            int newCd = PreferenceManager.getDefaultSharedPreferences(context).getInt("pref_cloud", 0);
            if( newCd != 0 ){
                return newCd;
            }
        }
        return getLbCloudId(context);
    }

    public static int getMainChId(Context context) {
        // 通过 AndroidManifest.xml 中 MainChId 获取主渠道 ID
        int chid;
        // Unlike the other manifest readers, any failure here becomes an unchecked exception
        // rather than a default value.
        try {
            Bundle metaData = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), 128)
                    .metaData;
            chid = metaData.getInt("MainChId");
            return chid;
        } catch (Exception e) {
            throw new RuntimeException("No meta-data MainChId found in manifest");
        }
    }

    /**
     * 获取运行时主渠道 ID
     *
     * @param context 当前上下文
     * @return 主渠道 ID
     */
    public static int getMainChIdPref(Context context) {
        // Same override rule as getLbCloudIdPref, using the pref_chid key.
        if( GlobalFlags.enabled ){
            int newCd = PreferenceManager.getDefaultSharedPreferences(context).getInt("pref_chid", 0);
            if( newCd != 0 ){
                return newCd;
            }
        }
        return getMainChId(context);
    }

    /**
     * 获取最大网络速度
     *
     * @param context 当前上下文
     * @return 最大网络速度
     */
    public static long getNetSpeed(Context context) {
        // MODE_MULTI_PROCESS is used here and in clearMaxSpeed, so the reader and writer share the
        // same preference file setting.
        SharedPreferences config = context.getSharedPreferences("lebian_max_speed", Context.MODE_MULTI_PROCESS);
        return config.getLong("net_speed", -1);
    }

    public static String getClientChId(Context context) {
        String clientChId = null;
        try {
            Bundle metaData = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), 128)
                    .metaData;
            // String.valueOf on a missing key yields the text "null", not a null reference; the
            // "0" default below applies only when reading the meta-data throws.
            clientChId = String.valueOf(metaData.get("ClientChId"));
        } catch (Exception e) {
            Log.d("lbclda:Utils","getClientChId e:"+e);
        }
        if (clientChId == null) {
            clientChId = "0";
        }
        // Trims whitespace so that a numeric or padded manifest value compares as a clean string.
        return clientChId.trim();
    }

    public static void showDownloadDialog(Context context, String errorMsg) {
        Log.d("lbclda:Utils","enterDownloadDialog:"+errorMsg);
        Intent intent = new Intent();
        // The action is scoped by package name, so only receivers registered for this app's action
        // get the request.
        intent.setAction(context.getPackageName()+".action.SHOW_DOWNLOAD");
        intent.putExtra("enableReturnGame", 2);
        // The timestamp has no year; a message "timeout" at 14:05:09 on 3 March becomes
        // "timeout:03月03日14:05:09".
        String date = new SimpleDateFormat("MM月dd日HH:mm:ss").format(new Date());
        intent.putExtra("errorMsg", (errorMsg + ":" + date).trim());
        context.sendBroadcast(intent);
        // Every dialog request also reports a log of type 1 through SpaceMonitor.
        SpaceMonitor.getInstance(context).onReportLog(1);
    }

    public static void showDownloadDialogWithDetail(Context context, String errorMsg, String errorDetailMsg) {
        Log.d("lbclda:Utils","enterDownloadDialog:"+errorMsg);
        Intent intent = new Intent();
        intent.setAction(context.getPackageName()+".action.SHOW_DOWNLOAD");
        intent.putExtra("enableReturnGame", 2);
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MM月dd日HH:mm:ss");
        String date = simpleDateFormat.format(new Date());
        intent.putExtra("errorMsg", (errorMsg + ":" + date).trim());
        // The detail gets its own second timestamp, formatted by a separate call, so it can be one
        // second later than the one in errorMsg.
        intent.putExtra("errorDetailMsg", errorDetailMsg + ";TIME="+simpleDateFormat.format(new Date()));
        context.sendBroadcast(intent);
        SpaceMonitor.getInstance(context).onReportLog(1);
    }

    /**
     * 获取应用 label 名称
     *
     * @param context 当前上下文
     * @return 应用 label 名称
     */
    public static String getAppLabel(Context context) {
        return context.getPackageManager().getApplicationLabel(context.getApplicationInfo()).toString();
    }

    /**
     * 以当前时间为种子生成随机 ID
     */
    public static String randomId() {
        // Seeded with the clock, so two calls in the same millisecond return the same ID.
        return String.valueOf(new Random(System.currentTimeMillis()).nextLong());
    }

    /**
     * Returns the first argument for odd rotations (1, 3) and the second for even ones (0, 2);
     * selectByParityInverse is the mirror image.
     */
    public static int selectByParity(int even, int odd, int rotation) {
        return rotation % 2 == 1 ? even : odd;
    }

    /**
     * Returns the Surface.ROTATION_* value, 0 to 3, that the parity helpers expect.
     */
    public static int getRotation2(Activity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        return display.getRotation();
    }

    public static int selectByParityInverse(int even, int odd, int rotation) {
        return rotation % 2 == 1 ? odd : even;
    }

    public static String getReportUrl(Context context) {
        // Only debug builds can switch to the internal report host, through the
        // pref_use_inner_network preference.
        if (GlobalFlags.enabled) {
            boolean useInner = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pref_use_inner_network", false);
            if (useInner) {
                return "http://10.0.0.117:9091/";
            }
        }
        return "https://sdk.cloudplay.example/";
    }

    public static String getApiHostUrl(Context context) {
        return "https://api.cloudplay.example/";
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // A null active network, such as airplane mode, counts as not connected.
        return networkInfo != null && networkInfo.isConnected();
    }

    public static boolean isWifiConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null
                && networkInfo.isConnected()
                && networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static Set<String> getFakeIdSet(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // A new empty HashSet is the default, so callers get a set rather than null when nothing
        // is stored.
        return sp.getStringSet("fake_android_id_list", new HashSet<String>());
    }

    public static void saveFakeIds(Context context, Set<String> ids) {
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putStringSet("fake_android_id_list", ids)
                .apply();
    }

    /**
     * Picks by position in a list copied from the set; an index at or past the set size throws
     * IndexOutOfBoundsException.
     */
    public static String getFakeAndroidId(Context context, int index) {
        Set<String> ids = getFakeIdSet(context);
        List<String> list = new ArrayList<>(ids);
        return list.get(index);
    }

    /**
     * Turns "[a,b,c]" or "a,b,c" into its comma-separated parts; null or empty input gives an
     * empty list, and parts are not trimmed, so "a, b" yields "a" and " b".
     */
    public static List<String> splitList(String target) {
        List<String> result = new ArrayList<>();
        if (target != null && !target.isEmpty()) {
            String trimmed = target.trim();
            // The brackets are dropped by removing the first and last characters once the input is
            // longer than 3 characters and contains "[": "[x,y]" becomes "x,y".
            String content = (target.length() > 3 && target.contains("["))
                    ? target.substring(1, target.length() - 1).trim()
                    : trimmed;
            result.addAll(Arrays.asList(content.split(",")));
        }
        return result;
    }

    /**
     * 从已保存的假 ID 集合中随机取一个作为 uuid，集合不足时补充随机 ID
     */
    public static String getOrCreateUuid(Context context) {
        if(cachedUuid != null){
            return cachedUuid;
        }
        Set<String> set = getFakeIdSet(context);
        // The expected pool size comes from the debug preferences; the random index below is taken
        // from 0 to needed - 1.
        int needed = DebugPrefs.getOldUserNumber(context);
        if (set.size() < needed) {
            // If the pool holds fewer IDs than needed, random IDs are added to it and the set is
            // saved; with 2 stored and 5 needed, times is 3 and the loop runs 4 times.
            int times = needed - set.size();
            Random random = new Random(System.currentTimeMillis() + 1_000_000);
            for (int i = 0; i <= times; i++) {
                String hex = String.valueOf(random.nextLong());
                set.add(hex);
            }
            saveFakeIds(context, set);
        }
        // The seed mixes in needed so it differs from the filling generator above when both run in
        // the same millisecond.
        Random random = new Random(System.currentTimeMillis() + needed);
        int idx = random.nextInt(needed);
        String ret = SdkUtils.getFakeAndroidId(context, idx);
        cachedUuid = ret;
        return ret;
    }
    /**
     * 按分辨率和帧率估算码率：约每像素每帧 0.07 bit，帧率限定在 20-60，
     * 例如 1280x720@30 约 2 Mbps，上限 5 Mbps
     */
    public static int calcBitrate(int width, int height, int fps) {
        // Frame rate is clamped to 20..60, so fps 10 counts as 20 and fps 120 as 60.
        int frameRate = Math.max(20, Math.min(60, fps));
        // Uses long arithmetic to avoid int overflow: 1280x720 at 30 fps gives 921600 * 30 * 7 /
        // 100 = 1935360, while 1920x1080 at 60 fps gives 8709120 and is capped to 5000000.
        return (int) Math.min(5000000L, (long) width * height * frameRate * 7 / 100);
    }

    /**
     * 最大码率：calcBitrate 的 1.5 倍，上限 5 Mbps
     */
    public static int calcMaxBitrate(int width, int height, int fps) {
        // For 1280x720 at 30 fps this is 1935360 * 3 / 2 = 2903040; because calcBitrate is already
        // capped, large inputs also end at 5000000.
        return (int) Math.min(5000000L, calcBitrate(width, height, fps) * 3L / 2);
    }

    /**
     * 把失败日志写到 files/yunlog/ 下，文件名取自 name 中的字母数字
     */
    public static void saveYunFile(Context context, String name, String content) {
        File dir = new File(context.getFilesDir(), "yunlog");
        dir.mkdirs();
        // Each run of characters other than letters, digits, underscore, dot or hyphen becomes one
        // underscore: "net err/01" gives "net_err_01.txt". Any earlier file with the same name is
        // overwritten.
        File file = new File(dir, name.replaceAll("[^\\w.-]+", "_") + ".txt");
        try {
            FileWriter writer = new FileWriter(file);
            writer.write(content);
            writer.close();
        } catch (IOException e) {
            // Write failures are only logged, so callers never see an exception.
            Log.w("lbclda:Utils", "saveYunFile e:" + e);
        }
    }
}
