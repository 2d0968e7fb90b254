/*
 * Each server endpoint gets a static method that builds a parameter map and sends it through an
 * anonymous ApiRequest subclass, or through a ZipRequest for log upload. Most calls pass their own
 * fields through buildParams, which adds channel, uuid, cloud ID, package name, SDK version and,
 * except for the A/B list queries, the current A/B branches. Report methods call execute() and
 * ignore the outcome, while query methods return execute().getResult(). The static cachedUuid
 * keeps one uuid so repeated requests in test or new-user modes send the same one, and the login
 * token stored in PrefsStore decides whether login sends first_time.
 */
package com.galtenor.yungame.weiduan.utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;

import com.galtenor.yungame.weiduan.ab.AbTestManager;
import com.galtenor.yungame.weiduan.beans.network.NetworkLatency;
import com.galtenor.yungame.weiduan.beans.network.YunGame;
import com.galtenor.yungame.weiduan.beans.network.YunGameAccount;
import com.galtenor.yungame.weiduan.beans.stuck.StuckInfo;
import com.galtenor.yungame.weiduan.flags.GlobalFlags;
import com.galtenor.yungame.weiduan.extension.SdkExtension;
import com.galtenor.yungame.weiduan.http.ApiRequest;
import com.galtenor.yungame.weiduan.http.Response;
import com.galtenor.yungame.weiduan.http.ZipRequest;
import com.galtenor.yungame.weiduan.work.PingTask;
import com.galtenor.yungame.weiduan.work.ResultCallback;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * API 层高层封装，集中管理 SDK 服务端的请求方法
 *
 * <p>每个方法内部创建 {@link ApiRequest} 匿名子类发起请求</p>
 *
 * <p>参数经 {@link #buildParams} 注入 chid、cloud_id、uuid 等公共字段</p>
 */
public class YunGameApi {

    /**
     * Holds the uuid chosen by buildParams; it is shared by all modes, so a value cached under one
     * mode is reused after a mode change unless the normal old-user path overwrites it.
     */
    private static String cachedUuid;

    /** 查询 A/B 分支，直接请求并返回结果 */
    public static Response<String> fetchAbListRaw(Context context, String branchName) {
        Map<String, String> extras = new HashMap<>();
        // An empty or null branch name leaves abList out; new_format is always sent.
        if (branchName != null && !branchName.isEmpty()) {
            extras.put("abList", branchName);
        }
        extras.put("new_format", "1");
        // includeAb is false because the A/B branch list is what this request fetches.
        return new ApiRequest(context, "api/ab-list", buildParams(context, extras, false)) {}
                .executeDirect();
    }

    /**
     * Query A/B test branches from server.
     *
     * @param context    应用上下文
     * @param branchName abList 参数，可为 null
     * @return 服务端响应结果
     *
     * <p>请求路径: api/ab-list</p>
     */
    public static Response<String> fetchAbList(Context context, String branchName) {
        Map<String, String> extras = new HashMap<>();
        if (branchName != null && !branchName.isEmpty()) {
            extras.put("abList", branchName);
        }
        extras.put("new_format", "1");
        // Same request as fetchAbListRaw, but sent through execute() and unwrapped with
        // getResult().
        return new ApiRequest(context, "api/ab-list", buildParams(context, extras, false)) {}
                .execute().getResult();
    }

    /**
     * 构建通用请求参数，自动注入渠道号、UUID、云 ID、包名、SDK 版本与 A/B 分支
     *
     * @param context 应用上下文
     * @return 包含 chid / cloud_id / uuid / package_name / sdkver / ab 的参数 Map
     */
    public static Map<String, String> buildParams(Context context) {
        // Passing null makes the three-argument overload allocate a fresh map.
        return buildParams(context, null, true);
    }

    /**
     * 构建通用请求参数并合并额外参数
     *
     * @param context 应用上下文
     * @param extras  调用方自定义参数 Map，为 null 时自动创建
     * @return 包含 chid / cloud_id / uuid / package_name / sdkver / ab 及 extras 的参数 Map
     */
    public static Map<String, String> buildParams(Context context, Map<String, String> extras) {
        return buildParams(context, extras, true);
    }

    /**
     * @param includeAb whether to include the "ab" field (set false for fetchAbList)
     */
    public static Map<String, String> buildParams(Context context, Map<String, String> extras, boolean includeAb) {
        // A non-null extras map is filled in place and returned, so the caller's map gains the
        // common fields.
        Map<String, String> params = extras != null ? extras : new HashMap<String, String>();
        int chidPref = SdkUtils.getMainChIdPref(context);
        // Uses the debug-overridable channel ID; in a normal build this is the manifest MainChId
        // and throws if that is missing.
        params.put("chid", String.valueOf(chidPref));

        String customUid = SdkExtension.getCustomChannel();
        if (customUid != null) {
            params.put("customChId", customUid);
        }

        // 按测试模式与新/老用户模式选择 uuid，并缓存到 cachedUuid
        String uuid;
        // Auto-test old users get an ID from the saved fake pool, and new users in either mode get
        // a random ID; both are kept for the process. A normal old user sends the Android ID, read
        // again on every call.
        if (DebugPrefs.isAutoTestMode(context)) {
            if (!DebugPrefs.isNewUserMode(context)) {
                if( cachedUuid == null ) {
                    uuid = SdkUtils.getOrCreateUuid(context);
                    cachedUuid = uuid;
                } else {
                    uuid = cachedUuid;
                }
            } else {
                if (cachedUuid == null) {
                    uuid = SdkUtils.randomId();
                    cachedUuid = uuid;
                }else{
                    uuid = cachedUuid;
                }
            }
        }else {
            if (!DebugPrefs.isNewUserMode(context)) {
                uuid = YunGameUtils.getAndroidId(context);
                cachedUuid = uuid;
            }else{
                if( cachedUuid == null ) {
                    uuid = SdkUtils.randomId();
                    cachedUuid = uuid;
                } else {
                    uuid = cachedUuid;
                }
            }
        }

        // Both the channel and the cloud ID come from the Pref variants, so debug overrides reach
        // every request.
        int cloudId = SdkUtils.getLbCloudIdPref(context);
        params.put("uuid", uuid);
        params.put("cloud_id", String.valueOf(cloudId));
        Log.d("lbclda", "uuid:" + uuid + " chid:" + chidPref + " cloud_id:" + cloudId);
        String realPackageName = context.getPackageName();
        // In debug builds pref_package_name can replace the real package name; an unset preference
        // keeps the real one.
        if (GlobalFlags.enabled) {
            realPackageName = PreferenceManager.getDefaultSharedPreferences(context)
                    .getString("pref_package_name", realPackageName);
        }
        params.put("package_name", realPackageName);
        params.put("sdkver", String.valueOf(80000));
        if (includeAb) {
            // The branch list from AbTestManager is sent on every request except the A/B list
            // queries.
            params.put("ab", AbTestManager.getInstance(context).getBranchNameListStr());
        }
        return params;
    }


    /**
     * 上报下载耗时（秒）
     *
     * <p>接口路径: api/download-time</p>
     */
    public static void reportDownloadTime(Context context, int second) {
        HashMap<String, String> params = new HashMap<>();
        params.put("download_time", String.valueOf(second));
        // The response is neither awaited nor checked; the other report methods below behave the
        // same way.
        new ApiRequest(context, "api/download-time", YunGameApi.buildParams(context, params)) {}.execute();
    }



    /**
     * 上报对话框弹窗行为
     *
     * <p>接口路径: api/dialog-statistic</p>
     *
     * @param dialogType 弹窗类型
     * @param clickType  点击类型
     */
    public static void reportDialogStatistic(Context context, int dialogType, int clickType) {
        HashMap<String, String> params = new HashMap<>();
        params.put("dialog_type", String.valueOf(dialogType));
        params.put("click_type", String.valueOf(clickType));
        new ApiRequest(context, "api/dialog-statistic", YunGameApi.buildParams(context, params)) {}.execute();
    }

    /**
     * 上报下载进度
     *
     * <p>接口路径: api/download-progress</p>
     *
     * @param progress 下载进度
     * @param time     已下载耗时
     * @param total    文件总大小
     */
    public static void reportDownloadProgress(Context context, int progress, int time, long total) {
        HashMap<String, String> params = new HashMap<>();
        params.put("progress", String.valueOf(progress));
        params.put("time", String.valueOf(time));
        params.put("total", String.valueOf(total));
        new ApiRequest(context, "api/download-progress", YunGameApi.buildParams(context, params)) {}.execute();
    }

    public static void reportSdkBehaviour(Context context, int actionType, Intent intent) {
        reportSdkBehaviour(context,actionType,intent,null);
    }


    /**
     * 上报 SDK 行为日志
     *
     * <p>接口路径: api/sdk-behaviour</p>
     *
     * @param actionType ActionType 常量
     * @param intent     当前 Intent 携带的额外参数
     * @param data       自定义数据，为空时使用 Intent 的 Base64 编码
     */
    public static void reportSdkBehaviour(Context context, int actionType, Intent intent, String data) {
        HashMap<String, String> params = new HashMap<>();
        params.put("action_type", String.valueOf(actionType));
        // Without custom data, the whole intent is sent as its URI string, Base64-encoded.
        params.put("data",
                data == null || data.length() == 0 ?
                        Base64.encodeToString(intent.toUri(0).getBytes(),Base64.DEFAULT) : data);
        // A missing "code" extra is reported as error_code "0".
        params.put("error_code", "" + intent.getIntExtra("code", 0));
        params.put("client_chid", intent.getStringExtra("client_chid"));
        params.put("cloud_id", intent.getStringExtra("cloud_id"));
        new ApiRequest(context, "api/sdk-behaviour", YunGameApi.buildParams(context, params)) {}.execute();
    }

    /**
     * 上报名称与大小信息
     *
     * <p>接口路径: api/report-name-size</p>
     *
     * @param size 大小
     */
    public static void reportNameSize(Context context, long size) {
        HashMap<String, String> params = new HashMap<>();
        String name = SdkUtils.getAppLabel(context);
        // An empty app label is sent as a single space so that game_name is never an empty string.
        if (name.isEmpty()) {
            name = " ";
        }
        params.put("game_name", name);
        params.put("size", String.valueOf(size));
        new ApiRequest(context, "api/report-name-size", YunGameApi.buildParams(context, params)) {}.execute();
    }

    /**
     * 上报安装日志
     *
     * <p>接口路径: api/install-log</p>
     *
     * @param yunGame 当前云游戏服务器信息
     */
    public static void reportInstallLog(Context context, YunGame yunGame) {
        // A null server object means nothing is reported.
        if (yunGame != null) {
            HashMap<String, String> params = new HashMap<>();
            params.put("dir", yunGame.getDir());
            params.put("dirid", String.valueOf(yunGame.getDirId()));
            new ApiRequest(context, "api/install-log", YunGameApi.buildParams(context, params)) {}.execute();
        }
    }



    /**
     * Ping 云服务器并上报结果
     *
     *
     * <p>接口路径: api/play-ping</p>
     *
     * @param yunGame 云参数
     */
    public static void pingCloud(Context context, final YunGame yunGame, YunGameAccount yunUser) {
        // Here 3 and 400 are passed as the PingTask count and timing arguments.
        PingTask pinger =
            new PingTask(
                yunGame.getIp(),
                yunUser.getRegionId(), 3, 400);

        // The callback runs when the ping task finishes and only then sends the report, so this
        // method returns before any request is made.
        pinger.setCallback(new ResultCallback<NetworkLatency>() {
            @Override
            public void onFinish(Response<NetworkLatency> statistics) {
                HashMap<String, String> params = new HashMap<>();
                NetworkLatency statistics1 = statistics.data();
                params.put("cloud_ip", yunGame.getIp());
                params.put("cloud_port", String.valueOf(yunGame.getPort()));
                // 获取 ping 值列表
                List<?> value = statistics1.getPings();
                StringBuilder averageStr = new StringBuilder(); // 用于拼接 ping 值字符串
                for(int i=0; i < value.size(); i++){
                    Log.d("lbclda","value:"+value.get(i));
                    // 如果是最后一个元素，则不加逗号
                    if( i == value.size()-1 ) {
                        averageStr.append(value.get(i));
                    }else{
                        averageStr.append(value.get(i)).append(",");
                    }
                    Log.d("lbclda", "ping : " + averageStr.toString());
                }
                params.put("ping",averageStr.toString());
                new ApiRequest(context, "api/play-ping", YunGameApi.buildParams(context, params)) {}.execute();
            }
        }).start();
    }


    /**
     * 上报卡顿数据
     *
     * <p>接口路径: api/report-stuck</p>
     *
     * @param bean 卡顿数据 Bean
     */
    public static void reportStuck(Context context, StuckInfo bean) {
        if (bean != null) {
            HashMap<String, String> params = new HashMap<>();
            params.put("bitrate", String.valueOf(bean.getCurrentBitrate()));
            params.put("avgrtt", String.valueOf(bean.getAvgRtt()));
            params.put("avgloss", String.valueOf(bean.getAvgLoss()));
            params.put("avgrtt2", String.valueOf(bean.getAvgRtt2()));
            params.put("stucktype", String.valueOf(bean.getStuckType()));
            new ApiRequest(context, "api/report-stuck", YunGameApi.buildParams(context, params)) {}.execute();
        }
    }

    public static void reportDownloadSuspend(Context context, String error, int errType) {
        HashMap<String, String> params = new HashMap<>();
        if (error != null && !error.isEmpty()) {
            // Long messages are truncated to their first 252 characters; shorter ones are sent as
            // they are.
            params.put("error", error.length() > 253 ? error.substring(0, 252) : error);
        }
        // -1 means no error type, and the field is left out.
        if (errType != -1) {
            params.put("err_type", String.valueOf(errType));
        }
        new ApiRequest(context, "api/download-suspend", YunGameApi.buildParams(context, params)) {}.execute();
    }

    /**
     * 上报临时 ping 统计
     *
     * <p>接口路径: api/report-tmp-ping</p>
     *
     * @param params 自定义参数 Map
     * @return 服务端响应结果
     */
    public static Response<String> reportTmpPing(Context context, Map<String, String> params) {
        // The caller's map is filled in place by buildParams before sending.
        return new ApiRequest(context, "api/report-tmp-ping", YunGameApi.buildParams(context, params)) {}
                .execute().getResult();
    }

    /**
     * 上传日志文件
     *
     * <p>接口路径: upload/logcat</p>
     *
     * @param logFile 日志文件
     * @return 服务端响应结果
     */
    public static Response<String> uploadLogcat(Context context, File logFile) {
        // Sends the file as an upload without the common parameters from buildParams.
        return new ZipRequest(context, "upload/logcat", logFile)
                .execute()
                .getResult();
    }

    /**
     * 上报用户网络速度
     *
     * <p>接口路径: api/user-speed</p>
     *
     * @param networkSpeed 网络速度值
     */
    public static void reportUserSpeed(Context context, long networkSpeed) {
        HashMap<String, String> params = new HashMap<>();
        params.put("net_speed", String.valueOf(networkSpeed));
        new ApiRequest(context, "api/user-speed", YunGameApi.buildParams(context, params)) {}.execute();
    }





    /**
     * 请求云服务器信息获取接口
     *
     * <p>接口路径: api/get-port</p>
     *
     * @param params 自定义参数 Map（调试模式下注入 debugip / debug_room）
     * @return 服务端响应结果
     */
    public static Response<String> getPort(Context context, Map<String, String> params) {
        // Debug fields are added after the common ones, so they are part of the request in debug
        // builds only.
        Map<String, String> fullParams = YunGameApi.buildParams(context, params);
        if (GlobalFlags.enabled) {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            String debugIp = sp.getString("pref_debug_ip", null);
            if (debugIp != null && !debugIp.isEmpty()) {
                fullParams.put("debugip", debugIp);
            }
            // debug_room is always present in debug builds, as "1" or "0".
            fullParams.put("debug_room", String.valueOf(sp.getBoolean("pref_debug_room", false) ? 1 : 0));
        }
        return new ApiRequest(context, "api/get-port", fullParams) {}
                .execute()
                .getResult();
    }

    /**
     * 上报游戏精彩时刻统计
     *
     * <p>接口路径: api/cool-moment-statistic</p>
     *
     * @param reportType 上报类型
     */
    public static void reportGameMoment(Context context, int reportType) {
        Log.d("lbclda", "reportGameMoment " + reportType);
        HashMap<String, String> params = new HashMap<>();
        params.put("report_type", String.valueOf(reportType));
        new ApiRequest(context, "api/cool-moment-statistic", YunGameApi.buildParams(context, params)) {}.execute();
    }


    /**
     * 上报位置信息
     *
     * <p>接口路径: api/position</p>
     *
     * @param positionData 位置数据 Map
     */
    public static void reportPosition(Context context, Map<String, String> positionData) {
        // The caller's position map is sent directly and is extended with the common fields.
        new ApiRequest(context, "api/position", YunGameApi.buildParams(context, positionData)) {}.execute();
    }

    /**
     * 上报网络卡顿
     *
     * <p>接口路径: api/net-stuck</p>
     *
     * @return 服务端响应结果
     */
    public static Response<String> reportNetStuck(Context context) {
        return new ApiRequest(context, "api/net-stuck", YunGameApi.buildParams(context)) {}
                .execute()
                .getResult();
    }




    /**
     * 首次区域选择接口
     *
     * <p>接口路径: api/firstset-region</p>
     *
     * @param params 自定义参数 Map
     * @return 服务端响应结果
     */
    public static Response<String> firstsetRegion(Context context, Map<String, String> params) {
        return new ApiRequest(context, "api/firstset-region", YunGameApi.buildParams(context, params)) {}.execute().getResult();
    }

    /**
     * 获取临时 IP 信息
     *
     * <p>接口路径: api/get-tmp-ip</p>
     *
     * @return 服务端响应结果
     */
    public static Response<String> getTmpIp(Context context) {
        return new ApiRequest(context, "api/get-tmp-ip", YunGameApi.buildParams(context)) {}.execute().getResult();
    }

    /**
     * 获取所有服务器 IP
     *
     * <p>接口路径: api/get-all-ip</p>
     *
     * @return 服务端响应结果
     */
    public static Response<String> getAllIp(Context context) {
        return new ApiRequest(context, "api/get-all-ip", YunGameApi.buildParams(context)) {}.execute().getResult();
    }

    /**
     * 登录请求
     *
     * <p>接口路径: api/login</p>
     * <p>参数: brand / model / androidVer / netType / first_time</p>
     *
     * @return 登录响应结果
     */
    public static Response<String> login(Context context) {
        Log.d("lbclda", "loginYunGame");
        Map<String, String> loginParams = new HashMap<>();
        // On emulators, brand and model are both replaced by the detected emulator name.
        if (EmulatorDetector.checkEmulator()) {
            loginParams.put("brand", EmulatorDetector.getEmulatorName());
            loginParams.put("model", EmulatorDetector.getEmulatorName());
        } else {
            loginParams.put("brand", BuildInfo.getBrand());
            loginParams.put("model", BuildInfo.getModel());
        }
        loginParams.put("androidVer", BuildInfo.getAndroidVersion());
        String netType;
        // netType is "1" for Wi-Fi, "2" for any other connected network and "0" when offline.
        if (SdkUtils.isNetworkConnected(context)) {
            netType = SdkUtils.isWifiConnected(context) ? String.valueOf(1) : String.valueOf(2);
        } else {
            netType = String.valueOf(0);
        }
        loginParams.put("netType", netType);
        String loginToken = getLoginToken(context);
        // No saved token marks the first login; once setLoginToken has stored one, first_time is
        // no longer sent.
        if (loginToken == null) {
            loginParams.put("first_time", String.valueOf(1));
        }
        return new ApiRequest(context, "api/login", YunGameApi.buildParams(context, loginParams)) {}
                .execute()
                .getResult();
    }

    /**
     * 获取游戏配置
     *
     * <p>接口路径: api/get-game-conf</p>
     *
     * @return 服务端响应结果
     */
    public static Response<String> getGameConf(Context context) {
        HashMap<String, String> params = new HashMap<>();
        return new ApiRequest(context, "api/get-game-conf", YunGameApi.buildParams(context, params)) {}
                .execute()
                .getResult();
    }

    /**
     * 上报下载日志
     *
     * <p>接口路径: api/download-log</p>
     */
    public static void reportDownloadLog(Context context) {
        HashMap<String, String> params = new HashMap<>();
        new ApiRequest(context, "api/download-log", YunGameApi.buildParams(context, params)) {}.execute();
    }

    /**
     * 获取登录 token
     *
     * @return 登录 token 字符串，不存在时返回 null
     */
    public static String getLoginToken(Context context) {
        // Reads the same key that setLoginToken writes, and returns null when no token has been
        // stored.
        return PrefsStore.getString(context, "yun_game_login_token", (String) null);
    }

    /**
     * 设置登录 token
     *
     * @param loginToken 登录 token 字符串
     */
    public static void setLoginToken(Context context, String loginToken) {
        PrefsStore.put(context, "yun_game_login_token", (Object) loginToken);
    }
}
