/*
 * Starts a cloud game session on a background thread. It logs in, fetches every region's IP group,
 * measures latency to each IP, and reports the latencies to get a fastest IP. It then requests a
 * port for that IP, loads the remote config, and hands the finished YunGameConfiguration to the
 * subclass. Each stage calls the next one directly when it succeeds; in loginAndStart and the
 * later stages a failure goes to reportFailure and the chain stops there. The stages share the
 * account, portConfig, fastIpResult and reportParams fields, and they chain their timings through
 * lastTimestamp. setScreenInfo and setFrameRate must run before the start, and
 * freshQueryYunGamePort can later reuse the stored account and fast IP to get a new port and
 * token.
 */
package com.galtenor.yungame.weiduan.presenter;

import android.app.Activity;
import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import com.galtenor.yungame.weiduan.ab.AbTestManager;
import com.galtenor.yungame.weiduan.beans.game.FreshGamePort;
import com.galtenor.yungame.weiduan.beans.game.UserLocation;
import com.galtenor.yungame.weiduan.beans.game.YunGameConfiguration;
import com.galtenor.yungame.weiduan.beans.network.FastRegion;
import com.galtenor.yungame.weiduan.beans.network.IpRegions;
import com.galtenor.yungame.weiduan.beans.network.NetworkLatency;
import com.galtenor.yungame.weiduan.beans.network.RemoteConfig;
import com.galtenor.yungame.weiduan.beans.network.Region;
import com.galtenor.yungame.weiduan.beans.network.YunGame;
import com.galtenor.yungame.weiduan.beans.network.YunGameAccount;
import com.galtenor.yungame.weiduan.beans.request.PingResult;
import com.galtenor.yungame.weiduan.beans.request.PortRequest;
import com.galtenor.yungame.weiduan.beans.request.TokenRequest;
import com.galtenor.yungame.weiduan.extension.SdkExtension;
import com.galtenor.yungame.weiduan.flags.GlobalFlags;
import com.galtenor.yungame.weiduan.http.ApiRequest;
import com.galtenor.yungame.weiduan.http.Response;
import com.galtenor.yungame.weiduan.http.ResponseListener;
import com.galtenor.yungame.weiduan.model.LocationModel;
import com.galtenor.yungame.weiduan.report.ReportManager;
import com.galtenor.yungame.weiduan.utils.AesUtils;
import com.galtenor.yungame.weiduan.utils.DebugPrefs;
import com.galtenor.yungame.weiduan.utils.PrefsStore;
import com.galtenor.yungame.weiduan.utils.SdkUtils;
import com.galtenor.yungame.weiduan.utils.YunGameApi;
import com.galtenor.yungame.weiduan.utils.YunGameUtils;
import com.galtenor.yungame.weiduan.work.AppExecutor;
import com.galtenor.yungame.weiduan.work.BackgroundExecutor;
import com.galtenor.yungame.weiduan.work.LatencyTask;
import com.galtenor.yungame.weiduan.work.PingTask;
import com.galtenor.yungame.weiduan.work.ResultCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Subclasses receive the outcome through onGameStart, called at most once, and onError, called
 * from reportFailure. Both are called directly on the thread that reached them, without the
 * main-executor post that requestBenefits uses.
 */
public abstract class YunGamePresenter {

    private static final String TAG = "lbclda:GameReq";

    private static final String KEY_UUID = "uuid";
    private static final String KEY_DEBUG = "debug";
    private static final String KEY_LATITUDE = "latitude";
    private static final String KEY_LONGITUDE = "longitude";

    /**
     * AB behavior ids checked in the port request to pick a video size limit of 1080 or 720; when
     * neither is current, no limit is set.
     */
    private static final int BEHAVIOR_PORT_1080 = 21;
    private static final int BEHAVIOR_PORT_720 = 22;

    /**
     * Behavior ids passed as the first argument to reportDuration, one per stage, each with the
     * time since the previous stage ended. Behavior 7 is used instead to report the server-sent
     * delay value.
     */
    private static final int BEHAVIOR_LOGIN = 0;
    private static final int BEHAVIOR_REQUEST_IPS = 1;
    private static final int BEHAVIOR_PING = 2;
    private static final int BEHAVIOR_QUICK_SERVER = 3;
    private static final int BEHAVIOR_REQUEST_PORT = 4;
    private static final int BEHAVIOR_REQUEST_CONFIG = 5;
    private static final int BEHAVIOR_CONFIG_CHANGE = 7;

    /**
     * Codes passed to reportFailure and on to reportYunMessage; CODE_LOGIN_SUCCESS is the only
     * value for which reportFailure skips the local log file and onError.
     */
    private static final int CODE_LOGIN_SUCCESS = 1000;
    private static final int CODE_LOGIN_FAIL = 2000;
    private static final int CODE_LOGIN_UUID_EMPTY = 2001;
    private static final int CODE_GET_IP_FAIL = 3000;
    private static final int CODE_GET_IP_EMPTY = 3001;
    private static final int CODE_FAST_IP_FAIL = 4000;
    private static final int CODE_FAST_IP_EMPTY = 4001;
    private static final int CODE_GET_PORT = 5000;
    private static final int CODE_GET_CONFIG = 6000;

    private final Activity activity;
    private final Context appContext;
    private final ReportManager statsReporter;
    private final AbTestManager abTestManager;

    /**
     * 云游账号信息
     */
    private YunGameAccount account;
    /**
     * 云游端口配置
     */
    private YunGame portConfig;
    /**
     * 最优IP查询结果
     */
    private FastRegion fastIpResult;
    /**
     * PING 测速任务
     */
    private List<LatencyTask> latencyTasks;

    /**
     * Counts finished latency tasks and also serves as the lock that serializes the task
     * callbacks' map updates and completion check.
     */
    private final AtomicInteger finishedCount = new AtomicInteger();
    //标记云游已经启动
    private final AtomicBoolean gameStarted = new AtomicBoolean();

    //ping cloud

    private int pingCount = 4;
    /**
     * Together with pingCount, these are used only by PingTask in auto-test mode; normal
     * LatencyTasks take each region's ping times and timeout from the server. pingTimeout is
     * recomputed by calcPingTimeout each ping round.
     */
    private int pingTimeout = 6000;
    /**
     * While true, queryLatencyMinimum keeps the current pingTimeout instead of deriving it from
     * the IP count.
     */
    private final AtomicBoolean timeoutLocked = new AtomicBoolean();

    //屏幕信息

    private int screenHeight = 0;
    /**
     * The screen fields are set by setScreenInfo and frameRate by setFrameRate. They feed the
     * bitrate fields of every port request and the display fallback in queryYunGameConfig, and
     * they stay 0 if those setters have not run.
     */
    private int screenWidth = 0;
    private int screenDpi = 0;
    private int frameRate = 0;

    /**
     * Start time of the current stage; each stage reports the time elapsed since it and then
     * resets it. It is volatile because stages can run on different threads.
     */
    private volatile long lastTimestamp = 0;
    /**
     * Ping report built in reportPingResult and kept so attachLocation can resend it with a fresh
     * location; it is null before the first report, which makes attachLocation do nothing.
     */
    private Map<String, String> reportParams;

    /**
     * Location updates are requested at construction so a fix may exist by the time
     * reportPingResult adds latitude and longitude. The application context serves the long-lived
     * calls, while the activity is used only for the location singleton.
     */
    public YunGamePresenter(Activity activity) {
        this.activity = activity;
        this.appContext = activity.getApplicationContext();
        this.statsReporter = ReportManager.getInstance(appContext);
        this.abTestManager = AbTestManager.getInstance(appContext);
        com.galtenor.yungame.weiduan.model.UserLocation.getInstance(activity).requestLocationUpdates();
    }

    /**
     * 计算TCP超时时间
     *
     * @param regions 云手机地区信息
     * @return 任务超时时间
     */
    private int calcPingTimeout(List<Region> regions) {
        // Sums the IP counts over all regions and maps the total to a timeout in ms. 1–3 gives
        // 6000, 4–6 gives 8000, and 7–10 gives 10000. Above 10, integer division keeps only whole
        // tens: 11–19 give 10000, 25 gives 20000 and 35 gives 30000. A total of 0 reaches the
        // final 6000.
        int ipSize = 0;
        for (Region region : regions) {
            ipSize += region.getIps().size();
        }
        Log.d(TAG, "ipSize:" + ipSize);
        if (ipSize > 0 && ipSize <= 3) {
            return 6000;
        } else if (ipSize > 3 && ipSize <= 6) {
            return 8000;
        } else if (ipSize > 6 && ipSize <= 10) {
            return 10000;
        } else if (ipSize > 10) {
            return ipSize / 10 * 10000;
        }
        return 6000;

    }

    /**
     * 生成云解码TOKEN
     *
     * @param tokenId 游戏Token
     */
    private String buildYunToken(String tokenId) {
        // Reads dirId, regionId and token from account, so it must run after login and after the
        // port response has written the new dirId and any new token into account. Both port paths
        // do that update before calling it.
        TokenRequest tokenRequest = new TokenRequest();
        tokenRequest.setDirId(account.getDirId());
        tokenRequest.setRegionId(account.getRegionId());
        tokenRequest.setToken(account.getToken());
        tokenRequest.setTokenId(tokenId);
        // Client id joins the stored cloud id pref and the account uuid with an underscore.
        tokenRequest.setClientId(SdkUtils.getLbCloudIdPref(appContext) + "_" + account.getUuid());
        String yunToken = TokenRequest.toJson(tokenRequest);
        if (GlobalFlags.enabled)
            Log.d(TAG, "yunToken:" + yunToken);
        // The JSON is AES-encrypted via AesUtils, and the result becomes the token in the
        // configuration or fresh port.
        return AesUtils.encrypt(yunToken);
    }

    /**
     * 查询云游端口和IP
     *
     * @param fastIpResult 最优IP查询结果
     */
    private void queryYunGamePort(FastRegion fastIpResult) {
        Log.d(TAG, GlobalFlags.enabled ? "queryYunGamePort : " + fastIpResult : "queryYunGamePort");
        // Stored so freshQueryYunGamePort can repeat the port request later without another ping
        // round.
        this.fastIpResult = fastIpResult;
        PortRequest queryPort = new PortRequest();
        queryPort.setPingIp(fastIpResult.getFastIp());
        queryPort.setPingRegId(fastIpResult.getFastRegionId());
        queryPort.setUuid(account.getUuid());
        queryPort.setRegionId(account.getRegionId());
        queryPort.setDpi(screenDpi);
        // Bitrate and max bitrate are derived from screen width, height and frame rate; without
        // the setters they are computed from zeros.
        queryPort.setBitrate(SdkUtils.calcBitrate(screenWidth, screenHeight, frameRate));
        queryPort.setMaxBitrate(SdkUtils.calcMaxBitrate(screenWidth, screenHeight, frameRate));

        // Behavior 21 is checked first, so if both behaviors were current the limit would be 1080.
        if (abTestManager.isCurrentBehavior(BEHAVIOR_PORT_1080)) {
            queryPort.setVideoSizeLimit(1080);
        } else if (abTestManager.isCurrentBehavior(BEHAVIOR_PORT_720)) {
            queryPort.setVideoSizeLimit(720);
        }

        //获取端口或IP
        Response<String> yunPortResponse = YunGameApi.getPort(appContext, queryPort.toMap());
        // Port stage duration, measured from the end of the ping report.
        statsReporter.reportDuration(BEHAVIOR_REQUEST_PORT, SystemClock.elapsedRealtime() - lastTimestamp);
        lastTimestamp = SystemClock.elapsedRealtime();

        if (yunPortResponse.isSuccessful()) {
            if (GlobalFlags.enabled)
                Log.d(TAG, "queryYunGamePort : " + yunPortResponse);
            portConfig = YunGame.fromJson(yunPortResponse.data());
            Log.e(TAG, "queryYunGamePort: " + portConfig.getTokenId());
            // A non-empty new token replaces the account token, and dirId is always overwritten.
            // This must happen before queryYunGameConfig builds the encrypted token from these
            // account fields.
            if (portConfig.getNewToken() != null && !portConfig.getNewToken().isEmpty()) {
                account.setToken(portConfig.getNewToken());
            }
            account.setDirId(portConfig.getDirId());
            // Config is loaded and the game started before pingCloud, so pingCloud runs on this
            // thread only after startGame has returned.
            queryYunGameConfig(portConfig);
            YunGameApi.pingCloud(appContext, portConfig, account);
        } else {
            Log.e(TAG, "queryYunGamePort response:" + yunPortResponse);
            Log.e(TAG, "queryYunGamePort queryPort:" + queryPort);
            // The chain stops here; reportFailure passes the alert to onError.
            reportFailure(CODE_GET_PORT, yunPortResponse, "get ip/port fail");
        }
    }

    /**
     * TCP ping所有的地区IP组
     *
     * @param regions 全部地区IP组
     */
    private void queryLatencyMinimum(IpRegions regions) {
        Log.d(TAG, GlobalFlags.enabled ? "queryLatencyMinimum : " + regions : "queryLatencyMinimum");
        // New list for this round; the callbacks compare finishedCount against its size to detect
        // the last task.
        latencyTasks = new ArrayList<>();

        List<Region> regionList = regions.getRegions();
        if (!timeoutLocked.get()) {
            pingTimeout = calcPingTimeout(regionList);
        }

        // Maps region id to its successful latencies. Failed tasks add nothing, so a region whose
        // IPs all fail is absent from the map passed to reportPingResult.
        final Map<Integer, List<NetworkLatency>> pingsByRegion = new HashMap<>();
        // In auto-test mode each IP is pinged synchronously by PingTask with pingCount and the
        // computed pingTimeout, and no LatencyTask is created. Otherwise one LatencyTask per IP is
        // created with the region's own ping times and timeout.
        boolean isAutoTestMode = DebugPrefs.isAutoTestMode(appContext);
        for (Region region : regionList) {
            if (isAutoTestMode) {
                List<String> ips = region.getIps();
                List<NetworkLatency> pings = new ArrayList<>();
                for (String ip : ips) {
                    // Each PingTask result is added as returned by call, with no success check as
                    // in the callback path.
                    pings.add(new PingTask(ip, region.getRegion(), pingCount, pingTimeout).call());
                }
                pingsByRegion.put(region.getRegion(), pings);
            } else {
                for (String ip : region.getIps()) {
                    LatencyTask latencyTask = new LatencyTask(ip, region.getRegion(),
                            region.getPingTimes(), region.getPingTimeout());
                    latencyTasks.add(latencyTask);
                    latencyTask.setCallback(new ResultCallback<NetworkLatency>() {
                        @Override
                        public void onFinish(Response<NetworkLatency> result) {
                            if (GlobalFlags.enabled)
                                Log.d(TAG, "LatencyTask onFinish : " + result);
                            else
                                Log.d(TAG, "LatencyTask onFinish code: " + result.code() + " msg:" + result.message());
                            // Holding the finishedCount lock makes the map update, increment and
                            // comparison one step. As a result, only the callback that brings the
                            // count to the task total calls reportPingResult.
                            synchronized (finishedCount) {
                                //添加数据
                                if (result.isSuccessful() && result.data() != null) {
                                    NetworkLatency latency = result.data();
                                    List<NetworkLatency> pings;
                                    // Takes the region's existing list or starts a new one; the
                                    // put stores it back, so later IPs of the same region append
                                    // to the same list.
                                    if (pingsByRegion.get(latency.getRegion()) != null) {
                                        pings = pingsByRegion.get(latency.getRegion());
                                        if (pings == null)
                                            pings = new ArrayList<>();
                                    } else {
                                        pings = new ArrayList<>();
                                    }
                                    pings.add(latency);
                                    pingsByRegion.put(latency.getRegion(), pings);
                                }

                                // Failed results are counted too, so a failed ping still lets the
                                // round finish.
                                finishedCount.incrementAndGet();
                                // Tasks start only after every region's loop has added all of
                                // them, so the size is the total number of IPs across all regions.
                                if (finishedCount.get() == latencyTasks.size()) {
                                    // Ping stage duration spans the whole round, from the IP list
                                    // response to the last finished task.
                                    statsReporter.reportDuration(BEHAVIOR_PING,
                                            SystemClock.elapsedRealtime() - lastTimestamp);
                                    lastTimestamp = SystemClock.elapsedRealtime();
                                    reportPingResult(pingsByRegion, regions);
                                }
                            }
                        }
                    });
                }
            }
        }
        // In auto-test mode the list is empty and this loop does nothing. In normal mode, if every
        // region has an empty IP list, no task starts, no callback fires and reportPingResult is
        // never reached.
        for (LatencyTask latencyTask : latencyTasks) {
            latencyTask.start();
        }
        // Auto-test pings have already finished synchronously, so the report runs directly on this
        // thread.
        if (isAutoTestMode) reportPingResult(pingsByRegion, regions);
    }


    /**
     * 查询云游总配置
     *
     * @param portConfig 端口配置结果
     */
    private void queryYunGameConfig(YunGame portConfig) {
        Log.d(TAG, GlobalFlags.enabled ? "queryYunGameConfig ： " + portConfig : "queryYunGameConfig");
        //获取完整云游配置
        Response<String> configResponse = YunGameApi.getGameConf(appContext);
        statsReporter.reportDuration(BEHAVIOR_REQUEST_CONFIG,
                SystemClock.elapsedRealtime() - lastTimestamp);
        lastTimestamp = SystemClock.elapsedRealtime();
        if (configResponse.isSuccessful()) {
            RemoteConfig remoteConfig = RemoteConfig.parse(configResponse.data());

            // The port response's dir value is what goes into the token's tokenId field.
            String yunToken = buildYunToken(portConfig.getDir());

            if (GlobalFlags.enabled) Log.d(TAG, "yunToken64:" + yunToken);

            YunGameConfiguration yunGameConfiguration = new YunGameConfiguration();
            yunGameConfiguration.setRemoteConfig(remoteConfig);
            yunGameConfiguration.setPackageName(remoteConfig.getRealPackageName());
            yunGameConfiguration.setAddress(portConfig.getIp());
            yunGameConfiguration.setPort(portConfig.getPort());
            yunGameConfiguration.setToken(yunToken);
            yunGameConfiguration.setStreamMode(portConfig.getPortStatusNew());
            yunGameConfiguration.setScreenOrientation(remoteConfig.getOrientation());
            yunGameConfiguration.setDelay(portConfig.getDelay());
            yunGameConfiguration.setSceneId(portConfig.getBitrateOffset());
            yunGameConfiguration.setExtra(portConfig.getCloudModel());
            // Reports the server-sent delay under behavior 7 in place of a measured duration.
            statsReporter.reportDuration(BEHAVIOR_CONFIG_CHANGE,
                    portConfig.getDelay());
            // The server's display size and dpi are used only when both width and height are
            // non-zero. For example, width 1280 with height 0 falls back to the local screen
            // width, height and dpi.
            if (portConfig.getWidth() != 0 && portConfig.getHeight() != 0) {
                yunGameConfiguration.setDisplayWidth(portConfig.getWidth());
                yunGameConfiguration.setDisplayHeight(portConfig.getHeight());
                yunGameConfiguration.setDisplayDp(portConfig.getDpi());
            } else {
                yunGameConfiguration.setDisplayWidth(screenWidth);
                yunGameConfiguration.setDisplayHeight(screenHeight);
                yunGameConfiguration.setDisplayDp(screenDpi);
            }
            //去显示
            startGame(yunGameConfiguration);
        } else {
            Log.e(TAG, "queryYunGameConfig:" + configResponse);
            reportFailure(CODE_GET_CONFIG, configResponse, "get config msg fail");
        }
    }

    /**
     * 查询所有集群IP
     *
     * @param account 云游账号
     */
    private void queryYunGameAllIps(YunGameAccount account) {
        Log.d(TAG, GlobalFlags.enabled ? "queryYunGameAllIps : " + account : "queryYunGameAllIps");
        //获取所有的地区IP组
        Response<String> regionResponse = YunGameApi.getAllIp(appContext);
        statsReporter.reportDuration(BEHAVIOR_REQUEST_IPS, SystemClock.elapsedRealtime() - lastTimestamp);
        lastTimestamp = SystemClock.elapsedRealtime();
        if (regionResponse.isSuccessful()) {
            IpRegions ipRegions = IpRegions.fromJson(regionResponse.data());
            // An empty region list is reported as CODE_GET_IP_EMPTY; regions that exist but hold
            // no IPs still pass this check.
            if (ipRegions.getRegions().isEmpty()) {
                Log.e(TAG, "yun game ip list empty uuid:" + account.getUuid());
                reportFailure(CODE_GET_IP_EMPTY, regionResponse, "ip list empty");
            } else {
                queryLatencyMinimum(ipRegions);
            }
        } else {
            Log.e(TAG, "queryYunGameIpList response:" + regionResponse);
            Log.e(TAG, "queryYunGameIpList uuid:" + account.getUuid());
            reportFailure(CODE_GET_IP_FAIL, regionResponse, "get ip list fail");
        }
    }

    /**
     * 上报最快地区IP并查询端口
     *
     * @param pings 地区PING结果
     */
    private void reportPingResult(Map<Integer, List<NetworkLatency>> pings, IpRegions ipRegions) {
        Log.d(TAG, GlobalFlags.enabled ? "reportPingResult：" + pings : "reportPingResult");
        //上报ping结果获取最优IP
        reportParams = PingResult.getCalcuPing(pings);
        reportParams.put(KEY_UUID, account.getUuid());
        if (GlobalFlags.enabled)
            Log.d(TAG, "map : " + reportParams);
        if (DebugPrefs.isAutoTestMode(appContext)) reportParams.put(KEY_DEBUG, String.valueOf(1));
        // The location comes from the singleton started in the constructor, and its values are
        // sent as they are even without a fix.
        UserLocation currentLocation = com.galtenor.yungame.weiduan.model.UserLocation.getInstance(activity).getCurrentUserLocation();
        reportParams.put(KEY_LATITUDE, String.valueOf(currentLocation.getLatitude()));
        reportParams.put(KEY_LONGITUDE, String.valueOf(currentLocation.getLongitude()));

        // The server chooses the fast region from these params and returns it as FastRegion JSON.
        Response<String> pingResult = YunGameApi.firstsetRegion(appContext, reportParams);
        statsReporter.reportDuration(BEHAVIOR_QUICK_SERVER, SystemClock.elapsedRealtime() - lastTimestamp);
        lastTimestamp = SystemClock.elapsedRealtime();

        // Sends the same params again with the current location when both coordinates are
        // non-zero. This runs whether or not the region request succeeded.
        attachLocation();

        if (GlobalFlags.enabled)
            Log.d(TAG, "reportPingResult:" + pingResult);
        else
            Log.d(TAG, "reportPingResult code:" + pingResult.code() + " msg:" + pingResult.message());
        if (pingResult.isSuccessful()) {
            FastRegion fastIpResult = FastRegion.fromJson(pingResult.data());
            // A successful response with a null or empty fast IP still counts as a failure, with
            // CODE_FAST_IP_EMPTY.
            if (fastIpResult.getFastIp() == null || fastIpResult.getFastIp().isEmpty()) {
                Log.e(TAG, "fast ip :" + fastIpResult.getFastIp());
                reportFailure(CODE_FAST_IP_EMPTY, pingResult, "fast ip is empty");
            } else {
                queryYunGamePort(fastIpResult);
            }
        } else {
            Log.e(TAG, "pingResult:" + pingResult);
            // The random UUID makes each failure message distinct; the same text goes to
            // reportFailure and, with the region list and response, to reportTcpPingResult.
            String message = "report ping fail random:" + UUID.randomUUID().toString();
            reportFailure(CODE_FAST_IP_FAIL, pingResult, message);
            statsReporter.reportTcpPingResult(ipRegions, message, pingResult);
        }
    }


    private void requestBenefits() {
        // Requests package/code with the common params; the empty braces make an anonymous
        // ApiRequest subclass. Whatever the outcome, the result is posted to the main executor and
        // handed to onBenefitsResponse.
        new ApiRequest(appContext, "package/code",
                YunGameApi.buildParams(appContext)) {
        }.setCallback(new ResultCallback<String>() {
            @Override
            public void onFinish(Response<String> result) {
                AppExecutor.getMainExecutor().execute(new Runnable() {
                    @Override
                    public void run() {
                        SdkExtension.getCloudCallbackDispatcher().onBenefitsResponse(result);
                    }
                });
            }
        }).start();
    }

    /**
     * Called once, through startGame, with the configuration built in queryYunGameConfig.
     */
    public abstract void onGameStart(YunGameConfiguration config);

    /**
     * 调取登录接口获取账号信息和当前使用的token
     */
    public void login(ResponseListener listener) {
        // The whole chain runs inside this runnable, so listener.onSuccess fires only after
        // queryYunGameAllIps returns. In normal mode that is once the latency tasks have started;
        // in auto-test mode it is after the port, config and startGame stages.
        BackgroundExecutor.runAsync(new Runnable() {
            @Override
            public void run() {
                // Timing for the login stage starts here, before the AB group query and the login
                // request.
                lastTimestamp = SystemClock.elapsedRealtime();
                AbTestManager.getInstance(appContext).queryServerFixAbGroup();
                Response<String> loginResponse = YunGameApi.login(appContext);
                statsReporter.reportDuration(BEHAVIOR_LOGIN,
                        SystemClock.elapsedRealtime() - lastTimestamp);
                lastTimestamp = SystemClock.elapsedRealtime();
                if (loginResponse.isSuccessful()) {
                    account = YunGameAccount.fromJson(loginResponse.data());
                    // With an empty uuid, unlike loginAndStart, there is no dispatcher callback
                    // and no reportFailure. Control falls through to listener.onFailure with the
                    // successful login response.
                    if (account.getUuid() == null || account.getUuid().isEmpty()) {
                        Log.e(TAG, "uuid is null :" + account.getUuid());

                    } else {
                        // A null token is saved as an empty string.
                        String rid = account.getToken() == null ?
                                "" : account.getToken();
                        //登录成功后保存rid
                        YunGameApi.setLoginToken(appContext, rid);
                        int force_speed_limit = account.getSpeedLimit();
                        // The account's speed limit is stored in prefs under force_speed_limit.
                        PrefsStore.put(appContext, "force_speed_limit", force_speed_limit);
                        SdkExtension.getCloudCallbackDispatcher().onLoginResponse(Response.success(account));
                        requestBenefits();//权益
                        queryYunGameAllIps(account);
                        listener.onSuccess(loginResponse);
                        // Returning here keeps listener.onFailure from also running after
                        // onSuccess.
                        return;
                    }
                } else {
                    Log.e(TAG, "yun game login fail");
                }
                listener.onFailure(loginResponse);
            }
        });
    }

    public int getScreenHeight() {
        return screenHeight;
    }

    /**
     * The synchronized method plus the flag let only the first configuration reach onGameStart;
     * any later call is ignored. Nothing in this class clears the flag, so a presenter starts at
     * most one game.
     */
    public synchronized void startGame(YunGameConfiguration intent) {
        if (!gameStarted.get()) {
            gameStarted.set(true);
            Log.d(TAG, "realStartGame : " + intent.getDisplayDp());
            onGameStart(intent);
        }
    }

    /**
     * Receives the alert text from reportFailure for every code except CODE_LOGIN_SUCCESS.
     */
    public abstract void onError(String error);

    public void reportFailure(int code, Response<String> yunPortResponse, String alertMessage) {
        // Unwraps one level: the cause's own cause is used. If that is null, the response message
        // stands in for the detail text.
        Throwable cause = yunPortResponse.getCause();
        if (cause != null) cause = cause.getCause();
        // For failure codes, the detail is appended only when the response message is non-empty,
        // e.g. "login fail:" plus cause or message. Then a log line with the android id, account
        // and portConfig (null before a port response) is saved via saveYunFile, and onError is
        // called.
        if (code != CODE_LOGIN_SUCCESS) {
            if (yunPortResponse.message() != null && !yunPortResponse.message().isEmpty())
                alertMessage += ":" + (cause != null ? cause.toString() : yunPortResponse.message());
            String log = "FAIL_MSG=" + alertMessage + ";UUID:" + YunGameUtils.getAndroidId(appContext)
                    + ";ACCOUNT=" + account
                    + ";GAME=" + portConfig;
            SdkUtils.saveYunFile(appContext, alertMessage + ":" + YunGameUtils.getAndroidId(appContext), log);
            onError(alertMessage);
        }
        // Stats always get the message with the android id and the cause or message appended, so
        // for failure codes the detail can appear twice.
        alertMessage = alertMessage + " uuid :" + YunGameUtils.getAndroidId(appContext) + ":" + (cause != null ? cause.toString() : yunPortResponse.message());
        statsReporter.reportYunMessage(code, alertMessage);
    }

    public int getScreenWidth() {
        return screenWidth;
    }

    /**
     * Must be set before the port request, where it enters the bitrate calculation together with
     * the screen size.
     */
    public void setFrameRate(int frameRate) {
        this.frameRate = frameRate;
    }

    /**
     * Must be called before the port request and queryYunGameConfig; the values feed the bitrate
     * calculation, the request dpi and the display fallback.
     */
    public void setScreenInfo(int width, int height, int dpi) {
        Log.d(TAG, "setScreenInfo width: " + width + " height:" + height + " dpi:" + dpi);
        this.screenWidth = width;
        this.screenDpi = dpi;
        this.screenHeight = height;
    }

    /**
     * Set only by queryYunGamePort; it is null before the first successful port response and is
     * not replaced by freshQueryYunGamePort.
     */
    public YunGame getPortConfig() {
        return portConfig;
    }

    public YunGameAccount getAccount() {
        return account;
    }

    /**
     * The same reportParams map is updated in place and sent again, so each later call carries the
     * latest coordinates. A coordinate of exactly 0.0 is treated as no fix and skips the send.
     */
    public void attachLocation() {
        if (reportParams != null) {
            UserLocation currentLocation = com.galtenor.yungame.weiduan.model.UserLocation.getInstance(activity).getCurrentUserLocation();
            if (currentLocation.getLatitude() != 0.0d && currentLocation.getLongitude() != 0.0d) {
                Map<String, String> param = reportParams;
                param.put(KEY_LATITUDE, String.valueOf(currentLocation.getLatitude()));
                param.put(KEY_LONGITUDE, String.valueOf(currentLocation.getLongitude()));
                YunGameApi.reportPosition(appContext, param);
            }
        }
    }

    public void loginAndStart() {
        // Same stages as login, but with no listener. Login results go to onLoginResponse as
        // success or an error code, and failures also go to reportFailure.
        BackgroundExecutor.runAsync(new Runnable() {
            @Override
            public void run() {
                lastTimestamp = SystemClock.elapsedRealtime();
                AbTestManager.getInstance(appContext).queryServerFixAbGroup();
                Response<String> loginResponse = YunGameApi.login(appContext);
                statsReporter.reportDuration(BEHAVIOR_LOGIN,
                        SystemClock.elapsedRealtime() - lastTimestamp);
                lastTimestamp = SystemClock.elapsedRealtime();
                if (loginResponse.isSuccessful()) {
                    account = YunGameAccount.fromJson(loginResponse.data());
                    if (account.getUuid() == null || account.getUuid().isEmpty()) {
                        // The error code reaches the dispatcher before reportFailure calls
                        // onError.
                        SdkExtension.getCloudCallbackDispatcher().onLoginResponse(Response.error(CODE_LOGIN_UUID_EMPTY));
                        Log.e(TAG, "uuid is null :" + account.getUuid());
                        reportFailure(CODE_LOGIN_UUID_EMPTY, loginResponse, "uuid is null");
                    } else {
                        String rid = account.getToken() == null ?
                                "" : account.getToken();
                        YunGameApi.setLoginToken(appContext, rid);
                        //登陆成功后保存force_speed_limit
                        int force_speed_limit = account.getSpeedLimit();
                        PrefsStore.put(appContext, "force_speed_limit", force_speed_limit);
                        
                        SdkExtension.getCloudCallbackDispatcher().onLoginResponse(Response.success(account));
                        requestBenefits();//权益
                        queryYunGameAllIps(account);
                    }
                } else {
                    Log.e(TAG, "yun game login fail");
                    SdkExtension.getCloudCallbackDispatcher().onLoginResponse(Response.error(CODE_LOGIN_FAIL));
                    reportFailure(CODE_LOGIN_FAIL, loginResponse, "login fail");
                }
            }
        });
    }

    /**
     * Makes a blocking network call on the caller's thread, with no duration report. It returns
     * null until login and a successful ping report have stored account and fastIpResult, and also
     * when the request fails.
     */
    public FreshGamePort freshQueryYunGamePort() {
        if (account == null || fastIpResult == null) {
            return null;
        }
        PortRequest queryPort = new PortRequest();
        queryPort.setPingIp(fastIpResult.getFastIp());
        queryPort.setPingRegId(fastIpResult.getFastRegionId());
        queryPort.setUuid(account.getUuid());
        queryPort.setRegionId(account.getRegionId());
        queryPort.setDpi(screenDpi);
        queryPort.setBitrate(SdkUtils.calcBitrate(screenWidth, screenHeight, frameRate));
        queryPort.setMaxBitrate(SdkUtils.calcMaxBitrate(screenWidth, screenHeight, frameRate));

        if (abTestManager.isCurrentBehavior(BEHAVIOR_PORT_1080)) {
            queryPort.setVideoSizeLimit(1080);
        } else if (abTestManager.isCurrentBehavior(BEHAVIOR_PORT_720)) {
            queryPort.setVideoSizeLimit(720);
        }

        //获取端口或IP
        Response<String> yunPortResponse = YunGameApi.getPort(appContext, queryPort.toMap());
        if (yunPortResponse.isSuccessful()) {
            if (GlobalFlags.enabled)
                Log.d(TAG, "queryYunGamePort : " + yunPortResponse);
            // This local variable shadows the field, so getPortConfig keeps returning the first
            // port config; the account token and dirId are still updated.
            YunGame portConfig  = YunGame.fromJson(yunPortResponse.data());
            Log.e(TAG, "freshQueryYunGamePort: " + portConfig.getTokenId());
            if (portConfig.getNewToken() != null && !portConfig.getNewToken().isEmpty()) {
                account.setToken(portConfig.getNewToken());
            }
            account.setDirId(portConfig.getDirId());

            // The token is built from the account just updated, the same way queryYunGameConfig
            // builds it.
            String yunToken = buildYunToken(portConfig.getDir());
            FreshGamePort freshGamePort = new FreshGamePort();
            freshGamePort.setFreshToken(yunToken);
            freshGamePort.setBitrateOffset(portConfig.getBitrateOffset());
            freshGamePort.setCloudModel(portConfig.getCloudModel());
            freshGamePort.setFreshIp(portConfig.getIp());
            freshGamePort.setFreshPort(portConfig.getPort());
            return freshGamePort;
        } else {
            Log.e(TAG, "freshQueryYunGamePort response:" + yunPortResponse);
            Log.e(TAG, "freshQueryYunGamePort queryPort:" + queryPort);
            // On failure, reportFailure calls onError, and the method then returns null.
            reportFailure(CODE_GET_PORT, yunPortResponse, "get ip/port fail");
        }
        return null;

    }
}
