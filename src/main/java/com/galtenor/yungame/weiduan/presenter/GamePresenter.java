/*
 * Coordinates one cloud game run from the main thread. initialize builds the sub-presenters and
 * receivers, and applyLaunchArgs fills streamParams and logs in with retries. The game session's
 * onGameStart copies the server configuration into streamParams and queues handler message 3.
 * Surface callbacks, rotation refreshes and the pause, resume and destroy calls open, close or
 * rebuild the stream connection through streamController. Two self-rescheduling one-second
 * runnables report frame rate and network status. Stuck levels from stuckDetector drive tips and
 * bitrate drops, and delayed handler messages are queued or cancelled around background and
 * surface changes; initialize must run before the surface, lifecycle and launch methods, which use
 * what it creates.
 */
package com.galtenor.yungame.weiduan.presenter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.alibaba.sdk.android.httpdns.HttpDns;
import com.alibaba.sdk.android.httpdns.HttpDnsService;
import com.galtenor.yungame.client.VideoDecoder2;
import com.galtenor.yungame.ime.ImeInput;
import com.galtenor.yungame.weiduan.YunGameHost;
import com.galtenor.yungame.weiduan.YunGameListener;
import com.galtenor.yungame.weiduan.ab.AbTestManager;
import com.galtenor.yungame.weiduan.ab.AbTestUtils;
import com.galtenor.yungame.weiduan.beans.LogBean;
import com.galtenor.yungame.weiduan.beans.StreamSettings;
import com.galtenor.yungame.weiduan.beans.stuck.StuckInfo;
import com.galtenor.yungame.weiduan.beans.stuck.StuckStatistics;
import com.galtenor.yungame.weiduan.beans.game.FreshGamePort;
import com.galtenor.yungame.weiduan.beans.game.SurfaceInfo;
import com.galtenor.yungame.weiduan.beans.game.YunGameConfiguration;
import com.galtenor.yungame.weiduan.beans.game.YunStreamConfig;
import com.galtenor.yungame.weiduan.beans.network.StuckThreshold;
import com.galtenor.yungame.weiduan.beans.network.YunGameAccount;
import com.galtenor.yungame.weiduan.flags.GlobalFlags;
import com.galtenor.yungame.weiduan.http.Response;
import com.galtenor.yungame.weiduan.http.ResponseListener;
import com.galtenor.yungame.weiduan.model.ActivityMonitor;
import com.galtenor.yungame.weiduan.model.AppStatusListener;
import com.galtenor.yungame.weiduan.model.SendActionReceiver;
import com.galtenor.yungame.weiduan.model.YunGameStatusReporter;
import com.galtenor.yungame.weiduan.report.ReportReceiver;
import com.galtenor.yungame.weiduan.utils.BroadcastSender;
import com.galtenor.yungame.weiduan.utils.DebugPrefs;
import com.galtenor.yungame.weiduan.utils.PrefsStore;
import com.galtenor.yungame.weiduan.utils.SdkUtils;
import com.galtenor.yungame.weiduan.utils.YunGameApi;
import com.galtenor.yungame.weiduan.work.AppExecutor;
import com.galtenor.yungame.weiduan.work.BackgroundExecutor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import tv.danmaku.ijk.media.player.IjkMediaPlayer;

/**
 * 云游戏业务逻辑主控制器
 * 
 * <p>作用：云游戏的核心逻辑控制器</p>
 * <ul>
 *   <li>管理云游戏的生命周期（初始化、播放、暂停、停止）</li>
 *   <li>处理 Surface 生命周期</li>
 *   <li>管理网络状态监控（卡顿检测、码率调整）</li>
 *   <li>协调各个子模块（视频解码、输入处理、状态报告）</li>
 *   <li>处理屏幕旋转、触摸事件等</li>
 * </ul>
 * 
 */
public class GamePresenter {
    private final Context context;
    private final YunGameHost host;
    private YunGameSessionPresenter streamController;
    private YunGamePresenter gameSession;
    private Activity activity;
    /**
     * Created by initialize only when the stored time-over flag is false; otherwise it stays null
     * and startTimeOverTimer does nothing.
     */
    private GameTimer timer;
    private ReportReceiver deviceMonitor;
    private SendActionReceiver eventMonitor;
    private YunGameReceiver receiver;
    private YunHandler handler;
    private SharedPreferences preferences;
    /**
     * Read from preferences in initialize. When true, no timer is created and applyLaunchArgs
     * skips the login, so initialize has to run before applyLaunchArgs for the flag to count.
     */
    private boolean yunGameTimeOver;

    // 游戏启动参数（码率、分辨率、帧率等）
    private final StreamSettings streamParams;
    // 当前 Surface 尺寸（屏幕宽度和高度）
    private int surfaceWidth, surfaceHeight;
    // Surface 信息（SurfaceHolder 和尺寸信息）
    private SurfaceInfo surfaceInfo;
    // 游戏信息
    private YunGameConfiguration gameInfo;
    private YunGameListener listener;
    /**
     * Only stored here; onSurfaceChanged passes it to gameSession.setScreenInfo when the surface
     * grows past the game screen size.
     */
    private int fitMode;
    /**
     * Chooses the touch coordinate mapping in sendTouchEvent. It is written only through
     * setScreenRotation, and refreshScreenRotation returns early when the new value matches it.
     */
    private int displayRotation;
    /**
     * Set to 1 by initialize, 2 by resume, 3 by pause and 4 by markFinished. Checks below use "<
     * 3" for running and "> 2" for paused or finished.
     */
    private int lifeStatus;
    // 第一次卡顿标记（用于控制卡顿提示）
    private boolean firstStuckPending = true;
    // 是否使用远程渲染
    private boolean remoteRender = false;
    // 是否已启动
    private boolean started = false;
    // 是否需要在恢复时刷新游戏信息
    private boolean needSaveGameInfo = false;
    // Surface 已就绪但连接尚待建立
    private boolean surfaceInitPending = false;
    // Surface 状态（-1: 未知，1: 已创建，2: 连接已初始化，3: Surface 就绪）
    private int surfaceStatus = -1;
    // 游戏状态变化报告器（丢包率、码率等）
    private YunGameStatusReporter statsCollector;
    // 卡顿检测器（监控网络卡顿并自动调整码率）
    private StuckStatistics stuckDetector;

    // 是否需要重启云游戏
    private final AtomicBoolean rebootYunGame = new AtomicBoolean(false);
    // 帧计数（用于计算 FPS）
    private int frameCount = 0;
    // 是否为调试模式
    public boolean debugMode = false;
    // 状态统计定时任务（每秒执行一次）
    private final Runnable statsTicker = new Runnable() {
        @Override
        public void run() {
            // This reschedules itself each second on the main looper. pause() removes it and
            // resume() posts it again.
            statsCollector.updateStatus();
            handler.postDelayed(statsTicker, 1000);
        }
    };
    // 丢包率监听器：转发给外部监听器
    private YunGameStatusReporter.StatusListener lossListener = new YunGameStatusReporter.StatusListener() {
        @Override
        public void onLossRateChanged(int rate) {
            if (null != listener) {
                listener.onYunGameLossPacketChange(rate);
            }
        }

        @Override
        public void onBitrateChanged(int rate) {
            if (null != listener) {
                listener.onBitrateChange(rate);
            }
        }
    };
    // 卡顿监听器：根据卡顿级别自动调整码率和显示提示
    private StuckStatistics.StuckListener stuckListener = new StuckStatistics.StuckListener() {
        @Override
        public void onStuckLevelChanged(int level) {
            Log.d("lbclda:Presenter", "onStuck : " + level);
            // 一级卡顿
            if (1 == level) {
                BroadcastSender.sendStuckTip(host.getContext());
                // While firstStuckPending is still true, a level-1 event only shows the tip and
                // sets the detector delay to 6. Later level-1 events reach the bitrate branches.
                if (firstStuckPending) {
                    // 第一次一级卡顿
                    stuckDetector.setDelayTime(6);
                    firstStuckPending = false;
                } else {
                    // 非第一次一级卡顿
                    if (streamParams.getBitrate() <= 1000000) {
                        // 当前码率不高于1M，限制提示次数
                        if (stuckDetector.getTipStuckDownloadAllCount() <= 3
                                && lifeStatus < 3) {
                            // The check is "<= 3", so a tip is still sent when the count already
                            // equals 3. It is also skipped once lifeStatus reaches 3 (paused) or 4
                            // (finished).
                            stuckDetector.incrementTipStuckDownloadAllCount();
                            BroadcastSender.sendStuckTipDownload(host.getContext());
                        }
                    } else {
                        // 当前码率高于1M，降低码率
                        if (stuckDetector.getSwitchLowQualityCount() <= 3) {
                            // Lowers quality by sending a config that holds only a bitrate: under
                            // AB behavior 1 it reads AB_TEST_BITRATE_NORMAL, else BITRATE_NORMAL,
                            // each defaulting to 1000000 (1 Mbps). Message 1 then goes to the
                            // handler, and the counter with its "<= 3" check limits how many
                            // switches happen.
                            YunStreamConfig cache = new YunStreamConfig();
                            cache.setBitrate(AbTestUtils.getAbConfigInt(context,
                                    abTestManager.isCurrentBehavior(1) ? "AB_TEST_BITRATE_NORMAL"
                                            : "BITRATE_NORMAL", 1000000));
                            streamController.updateStreamConfig(cache);
                            handler.sendEmptyMessage(1);
                            stuckDetector.setDelayTime(6);
                            stuckDetector.incrementSwitchLowQualityCount();
                        }
                    }
                }
            }

            if (2 == level) {
                // 二级卡顿
                BroadcastSender.sendStuckTip(host.getContext());
                // Clearing the flag here means a level-1 event after any level-2 event skips the
                // first-event path.
                firstStuckPending = false;
            }
        }

        @Override
        public void onStuckInfo(StuckInfo info) {
            // The current bitrate is stamped onto each stuck report before it is sent through
            // YunGameApi.
            info.setCurrentBitrate(streamParams.getBitrate());
            Log.d("lbclda:Presenter", "onStuckInfoChange:" + info);
            YunGameApi.reportStuck(host.getContext(), info);
        }
    };
    // 启动重试次数
    private int retryCount = 30;
    // FPS 计算和上报任务（每秒执行一次）
    private final Runnable fpsReporter = new Runnable() {
        @Override
        public void run() {
            // getStreamController() is used without a null check, so this runnable may only be
            // posted after initialize, as resume does. The QoS frame count comes from the raw
            // decoder when there is one, else from the player's current frame sequence; with
            // neither, nothing is sent.
            if (null != getStreamController().getSession()) {
                VideoDecoder2 decoder = streamController.getRawVideoDecoder();
                if (null != decoder) {
                    getStreamController().getSession().sendQosEvent(decoder.getFrameCount(), 0,
                            0);
                } else if (null != getMediaPlayer()) {
                    // 没有解码器时采用播放器的帧序号
                    getStreamController().getSession().sendQosEvent(
                            getMediaPlayer().getCurrentVideoFrameSeq(), 0,
                            0);
                }
            }
            // The FPS passed on is the count of countFrame calls since the last tick, then reset.
            // It is passed on only when a listener has been set.
            if (null != listener) {
                listener.onYunGameFpsChange(frameCount);
            }
            if (null != logBean && GlobalFlags.enabled) {
                // 日志开启后，才更新logBean的FPS值
                logBean.setFps(frameCount);
            }
            // Resetting after both reports makes each tick see only the countFrame calls of the
            // past second, e.g. 58 calls report 58.
            frameCount = 0;
            handler.postDelayed(this, 1000L);
        }
    };
    private int playMode;
    private AbTestManager abTestManager;
    // 应用前后台状态监听器（用于处理应用切换到后台的情况）
    private AppStatusListener appStatusListener = new AppStatusListener() {
        @Override
        public void onAppBack() {
            if (streamController.getSession() != null) {
                // 300000 ms is five minutes. Message 8 is queued only while a session exists, and
                // onAppFront or a play-mode-2 resume removes it.
                handler.sendEmptyMessageDelayed(8, 300000L);
            }
        }

        @Override
        public void onAppFront() {
            handler.removeMessages(8);
        }
    };
    private FrameMonitor fpsTracker;
    private final ActivityMonitor activityMonitor;
    // 维测数据（用于日志上报）
    private LogBean logBean = null;

    /**
     * 构造函数（初始化所有子模块）
     * 
     * @param host 宿主接口（提供上下文等）
     * @param playType 播放类型
     */
    public GamePresenter(YunGameHost host, int playType) {
        this.host = host;
        this.context = host.getContext();
        // The handler runs on the main looper, so the tickers, login retries, rotation refreshes
        // and numbered messages all run on the main thread.
        handler = new YunHandler(Looper.getMainLooper(), this);
        statsCollector = new YunGameStatusReporter(this);
        statsCollector.setListener(lossListener);
        streamParams = new StreamSettings();
        if (null == stuckDetector) {
            stuckDetector = new StuckStatistics(host.getContext(), stuckListener);
        }
        this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
        activityMonitor = new ActivityMonitor();
        activityMonitor.addAppStatusListener(appStatusListener);
        this.playMode = playType;

        // Registers the listed host with HttpDns for resolving ahead of use; enabling expired IPs
        // lets a cached address past its lifetime still be returned.
        HttpDnsService httpDns = HttpDns.getService(context.getApplicationContext(),
                "YOUR_HTTPDNS_ACCOUNT_ID");
        final ArrayList<String> hosts = new ArrayList<>(
                Arrays.asList("sdk.cloudgame.example"));
        httpDns.setPreResolveHosts(hosts);
        httpDns.setExpiredIPEnabled(true);
        abTestManager = AbTestManager.getInstance(context);
        fpsTracker = new FrameMonitor();
    }

    /**
     * 尝试启动云游戏（带重试机制）
     * 
     * <p>逻辑：</p>
     * <ol>
     *   <li>调用 login 接口</li>
     *   <li>如果返回连接异常（ConnectException），在重试次数小于 30 时重试，每次间隔 2 秒</li>
     *   <li>重试次数用完或非连接异常时，调用 loginAndStart</li>
     * </ol>
     */
    private void tryStart() {
        // retryCount counts retries already made. applyLaunchArgs resets it to 0, so up to 30
        // retries two seconds apart follow the first try, about a minute in all; with the field's
        // starting value of 30 no retry happens.
        Log.d("lbclda:Presenter", "try start: " + retryCount);
        gameSession.login(new ResponseListener() {
            @Override
            public void onFailure(Response response) {
                // Connection failures are recognised by searching the response text for
                // "ConnectException". Any other failure, or a connection failure after the 30th
                // retry, falls through to loginAndStart; success is not acted on in this callback.
                if (response.toString().contains("ConnectException")) {
                    // 连接异常，重试
                    if (retryCount < 30) {
                        retryCount++;
                        Log.d("lbclda:Presenter", "try start failed: " + retryCount);
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                tryStart();
                            }
                        }, 2000L);
                        return;
                    } else {
                        Log.d("lbclda:Presenter", "try start times failed: " + response);
                    }
                } else {
                    Log.d("lbclda:Presenter", "try start failed: " + response);
                }

                // 重试超过最大次数或非连接异常，启动游戏
                gameSession.loginAndStart();
            }

            @Override
            public void onSuccess(Response response) {

            }
        });
    }

    /**
     * 获取触摸事件的动作码
     * 
     * <p>作用：将 Android 的触摸事件动作转换为云游戏协议的动作码</p>
     * 
     * @param event MotionEvent 事件
     * @return 动作码（'d'=按下，'u'=抬起，'m'=移动，'e'=扩展按下，'v'=扩展抬起，'c'=取消）
     */
    private char getTouchActionCode(MotionEvent event) {
        // Any other masked action, such as a hover or outside event, leaves the code as char 0.
        char code = 0;
        switch (event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            code = 'd';
            break;
        case MotionEvent.ACTION_UP:
            code = 'u';
            break;
        case MotionEvent.ACTION_MOVE:
            code = 'm';
            break;
        case MotionEvent.ACTION_POINTER_DOWN:
            code = 'e';
            break;
        case MotionEvent.ACTION_POINTER_UP:
            code = 'v';
            break;
        case MotionEvent.ACTION_CANCEL:
            code = 'c';
            break;
        default:
            break;
        }

        return code;
    }

    private void sendKey(int code, int button) {
        // Without a session the key is dropped. The call passes code then button, and pause and
        // resume each send code 0 then 1 for one button.
        if (getStreamController().getSession() == null) return;
        getStreamController().getSession().sendKeyEvent(code, button);
    }

    /**
     * 应用待保存的游戏信息
     * 
     * <p>作用：重新查询游戏端口并保存新的游戏信息（IP、端口等）</p>
     */
    private void applyPendingGameInfo() {
        if (needSaveGameInfo) {
            // The flag is cleared before the query starts, so a second resume while the query runs
            // does not start another.
            needSaveGameInfo = false;

            // 重新查询游戏端口; message 3 then restarts with the new parameters.
            refreshGameInfoAsync(3);
        }
    }

    /**
     * 判断 Surface 是否已就绪但连接尚待建立
     * 
     * @return true 表示 Surface 已就绪，但因尚未 started 而未建立连接
     */
    public boolean isSurfaceInitPending() {
        return surfaceInitPending;
    }

    /**
     * 是否使用远程渲染
     * 
     * @return true 表示使用远程渲染，false 表示使用 Surface 渲染
     */
    public boolean isRemoteRender() {
        return remoteRender;
    }

    /**
     * 标记 Surface 已创建
     */
    public void markSurfaceCreated() {
        // Sets the same status 1 that attachSurface sets, without touching surfaceInfo or pending
        // messages.
        this.surfaceStatus = 1;
    }

    /**
     * 销毁资源
     * 
     * <p>作用：释放所有资源，停止所有监听器</p>
     */
    public void destroy() {
        // Depends on initialize having created streamController and the three receivers. The
        // connection is closed with events unregistered before the models stop.
        closeConnection(true);
        streamController.stopModels();
        receiver.unregister();
        deviceMonitor.unregister();
        eventMonitor.unregister();
        activityMonitor.stopMonitor();
    }

    /**
     * 暂停游戏
     * 
     * <p>作用：暂停游戏，停止定时任务</p>
     */
    public void pause() {
        // Removing both runnables stops their one-second self-rescheduling. lifeStatus 3 also
        // blocks stuck statistics and download tips.
        lifeStatus = 3;
        handler.removeCallbacks(statsTicker);
        streamController.pauseModels();
        handler.removeCallbacks(fpsReporter);
        // 模拟按下休眠键
        sendKey(0, 223);
        sendKey(1, 223);
    }

    /**
     * 恢复游戏
     * 
     * <p>作用：恢复游戏，更新档位，重新启动定时任务</p>
     */
    public void resume() {
        lifeStatus = 2;
        // Read before applyPendingGameInfo clears the flag, so the check below knows a port
        // refresh will send message 3 itself.
        boolean refreshingPort = needSaveGameInfo;
        applyPendingGameInfo();
        // 模拟按下唤醒键
        sendKey(0, 224);
        sendKey(1, 224);
        streamController.startModels();
        // A second resume without a pause (the host may call it twice) must not double the tickers.
        handler.removeCallbacks(fpsReporter);
        handler.removeCallbacks(statsTicker);
        handler.post(fpsReporter);
        handler.post(statsTicker);

        // In play mode 2, resuming cancels the background timeout. It also starts the deferred
        // connection if the surface was ready before start, unless the port refresh starts it.
        if (playMode == 2) {
            handler.removeMessages(8);
            if (!refreshingPort && !getStreamController().isSessionActive() && isSurfaceInitPending()
                    && getGameInfo() != null) {
                getHandler().sendEmptyMessage(3);
            }
        }

        // 延迟刷新屏幕旋转状态
        scheduleRotationRefresh(2000L);
    }

    /**
     * 标记游戏结束
     */
    public void markFinished() {
        lifeStatus = 4;
    }

    /**
     * 断开连接
     */
    public void disconnect() {
        closeConnection(true);
    }

    /**
     * 设置适配模式
     */
    public void setFitMode(int mode) {
        fitMode = mode;
    }

    /**
     * 刷新屏幕旋转
     * 
     * <p>作用：当屏幕旋转时，重新配置分辨率并重连</p>
     * 
     * <p>逻辑：</p>
     * <ol>
     *   <li>如果旋转方向没变化，直接返回</li>
     *   <li>保存新的旋转方向</li>
     *   <li>根据屏幕尺寸和旋转方向计算新的分辨率</li>
     *   <li>重新连接云游戏（更新分辨率）</li>
     * </ol>
     * 
     * @param rotation 新的旋转方向
     * @param width 屏幕宽度
     * @param height 屏幕高度
     */
    public void refreshScreenRotation(int rotation, int width, int height) {
        Log.d("lbclda:Presenter", "refreshScreenRotation : " + rotation + ", displayRotation="
                + displayRotation + ", width=" + width + ", height=" + height);
        synchronized (this) {
            // displayRotation is read and written under the instance lock; the same rotation means
            // nothing to reconfigure.
            if (this.displayRotation == rotation) {
                // 旋转方向没变化，不需要重新配置
                return;
            }
        }

        int serverWidth = streamParams.getWidth();
        int serverHeight = streamParams.getHeight();
        Log.d("lbclda:Presenter",
                "refreshScreenRotation, paramWidth=" + serverWidth + ", paramHeight="
                        + serverHeight);
        // The rotation is not saved on this path, so the retry two seconds later is not stopped by
        // the equality check above.
        if (0 == serverWidth || 0 == serverHeight) {
            // 宽高尚未获取，稍后重试
            scheduleRotationRefresh(2000L);
            Log.d("lbclda:Presenter", "refreshScreenRotation delay");
            return;
        }

        int min, max;
        synchronized (this) {
            setScreenRotation(rotation);
        }
        // The server size is sorted into long and short sides and laid out to match the display.
        // For example, a 720x1280 server size with a 2400x1080 display becomes width 1280 and
        // height 720, and with a 1080x2400 display becomes 720x1280.
        if (serverWidth > serverHeight) {
            max = serverWidth;
            min = serverHeight;
        } else {
            max = serverHeight;
            min = serverWidth;
        }
        // width and height are the display's size after the rotation
        int sortWidth = width;
        int sortHeight = height;
        Log.d("lbclda:Presenter",
                "refreshScreenRotation, reduceWidth=" + sortWidth + ", reduceHeight=" + sortHeight);
        // A square display matches neither branch and keeps the server size as it was.
        if (sortWidth > sortHeight) {
            // 横屏
            streamParams.setWidth(max);
            streamParams.setHeight(min);
        } else if (sortHeight > sortWidth) {
            // 竖屏
            streamParams.setWidth(min);
            streamParams.setHeight(max);
        }

        Log.d("lbclda:Presenter", "refreshScreenRotation, serverWidth="
                + streamParams.getWidth() + ", serverHeight=" + streamParams.getHeight());
        // Reconnection happens only once a quality config exists; before that only streamParams
        // changes.
        if (streamParams.getQualityConfig() != null) {
            // 重连
            streamController.reconnectYunGame(streamParams);
        }
    }

    /**
     * 更新网络状态数据
     * 
     * @param nettype 网络类型
     * @param lossRate 丢包率
     * @param ping 延迟
     * @param jitter 抖动
     */
    public void updateNetworkStats(int nettype, int lossRate, int ping, int jitter) {
        statsCollector.setLossData(nettype, lossRate, ping, jitter);
    }

    /**
     * 延迟刷新屏幕旋转状态
     */
    public void scheduleRotationRefresh(long delayMillis) {
        // The runnable reads activity, so it needs initialize to have run. It passes the display's
        // real pixel size, which includes system bars, to refreshScreenRotation.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                int rotation = SdkUtils.getDisplayOrientation(activity);
                Display display = activity.getWindowManager().getDefaultDisplay();
                DisplayMetrics displayMetrics = new DisplayMetrics();
                display.getRealMetrics(displayMetrics);
                refreshScreenRotation(rotation, displayMetrics.widthPixels,
                        displayMetrics.heightPixels);
            }
        }, delayMillis);
    }

    public void startTimeOverTimer(long timeout, YunGameListener listener) {
        // With no timer (time already over at initialize) the timeout is not started and the
        // listener is never called.
        if (null != timer) {
            timer.begin(timeout, new GameTimer.TimeoutListener() {
                @Override
                public void onFinished() {
                    listener.onYunGameTimeOver();
                }
            });
        }
    }

    /**
     * 初始化游戏
     * 
     * <p>作用：创建所有子模块，初始化监听器</p>
     * 
     * <p>流程：</p>
     * <ol>
     *   <li>保存 Activity 引用</li>
     *   <li>初始化渲染方式（Surface 或远程渲染）</li>
     *   <li>创建各个子模块</li>
     *   <li>异步查询卡顿阈值</li>
     *   <li>创建 YunGamePresenter（用于登录和启动游戏）</li>
     *   <li>检查时长是否不足，充足则创建计时器，否则通知时长不足</li>
     * </ol>
     * 
     * @param activity 宿主 Activity（用于转屏等）
     * @param webOperationHandler 输入法输入
     */
    public void initialize(Activity activity, ImeInput webOperationHandler) {
        this.activity = activity;
        // Read once per initialize. It decides between remote rendering and giving the
        // SurfaceHolder to the local player in attachSurface and onSurfaceReady.
        remoteRender = preferences.getBoolean("pref_remote_render", false);
        streamController = new YunGameSessionPresenter(this, webOperationHandler);
        deviceMonitor = new ReportReceiver(context);
        eventMonitor = new SendActionReceiver(context, host);
        receiver = new YunGameReceiver(context, this);
        lifeStatus = 1;
        // 执行一下AB分流，然后再获取卡顿配置，并配置到阈值
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                AbTestManager manager = AbTestManager.getInstance(host.getContext());
                manager.queryServerFixAbGroup();
                Response response = YunGameApi.reportNetStuck(host.getContext());
                if (response.isSuccessful()) {
                    // The response payload is cast to String and parsed as JSON into thresholds.
                    StuckThreshold threshold = StuckThreshold.fromJson((String) response.data());
                    stuckDetector.applyThresholds(threshold);
                } else {
                    Log.w("lbclda:Presenter", "queryGameStuckThreshold fail " + response.toString());
                }
            }
        });

        // 创建游戏会话
        gameSession = new YunGamePresenter(activity) {
            @Override
            public void onGameStart(YunGameConfiguration info) {
                Log.d("lbclda:Presenter", "start game:" + info);
                // The game screen size from the session becomes the baseline surface size that
                // onSurfaceChanged compares against to detect rotations.
                gameInfo = info;
                // 保存游戏分辨率
                surfaceWidth = gameSession.getScreenWidth();
                surfaceHeight = gameSession.getScreenHeight();

                // The user or AB bitrate is applied before streamParams.copyFrom(info) takes the
                // server configuration. Message 3, the same one resume sends for a deferred
                // connection, is then queued.
                applyUserBitrate();
                streamParams.copyFrom(info);
                handler.sendEmptyMessage(3);
            }

            @Override
            public void onError(String message) {
                Log.e("lbclda:Presenter", "sendErrorMsg : " + message);
                if (null != listener) {
                    listener.onError(message);
                }
            }
        };
        // Monitoring starts here, so appStatusListener and the top-activity check in
        // onSurfaceReady only work after initialize.
        activityMonitor.startMonitor(activity);
        // 在初始化的时候判断时长是否不足
        yunGameTimeOver = PrefsStore.getBoolean(context, "play_time_over", false);
        Log.d("lbclda:Presenter", "game_time mYunGameTimeOver:" + yunGameTimeOver);
        // When time is over, the listener is called without a null check, so setListener must come
        // before initialize in that case.
        if (!yunGameTimeOver) {
            // 时长充足
            Log.d("lbclda:Presenter", "game_time not over");
            timer = new GameTimer(context, this);
        } else {
            // 走时长不足的逻辑
            listener.onYunGameTimeOver();
        }
    }

    /**
     * 发送 Activity 结果
     * 
     * <p>作用：调试模式下将结果设置给宿主 Activity，否则交给会话处理</p>
     */
    public void sendActivityResult(Intent result) {
        Log.d("lbclda:Presenter", "sendActivityResult : " + debugMode);
        // In debug mode the result goes straight to the host activity, which is finished when
        // LOCAL_DEBUG_MODE is 1, the default. Otherwise the stream controller forwards it.
        if (debugMode) {
            // 本地测试模式
            preferences.edit().putBoolean("sendOnActivityResult", false).apply();
            activity.setResult(Activity.RESULT_OK, result);
            if (AbTestUtils.getAbConfigInt(context, "LOCAL_DEBUG_MODE", 1) == 1) {
                activity.finish();
            }
        } else {
            streamController.sendActivityResult(result);
        }
    }

    /**
     * 应用启动参数
     * 
     * @param params 参数包（包含码率、帧率等）
     */
    public void applyLaunchArgs(Bundle params) {
        // Missing keys give bitrate -1, bitrate mode 2 and fps -1. applyUserBitrate later treats a
        // non-positive bitrate as unset.
        this.streamParams.setBitrate(params.getInt("bitrate", -1));
        this.streamParams.setBitrateMode(params.getInt("bitrate_mode", 2));
        this.streamParams.setDefaultFps(params.getInt("game_fps", -1));
        // 低延时模式
        if (params.containsKey("low_delay_mode")) {
            this.streamParams.setForceEnabled(params.getBoolean("low_delay_mode", false));
        }

        // Resetting retryCount to 0 gives tryStart its full 30 retries; nothing is started when
        // time is over.
        if (!yunGameTimeOver) {
            Log.d("lbclda:Presenter", "game_time request:" + yunGameTimeOver);
            // 重试计数置为0
            retryCount = 0;
            tryStart();
        }
        rebootYunGame.set(params.getBoolean("reboot_yun_game", false));

        // release_yun_time (default 270) is stored as the max bitrate. It later sets the delay of
        // message 6 to (value + 30) seconds, e.g. 300000 ms.
        this.streamParams.setMaxBitrate(params.getInt("release_yun_time", 270));
    }

    /**
     * 发送携带 taskUUID 的自定义消息
     *
     * @param customizeMessage 自定义消息Bundle
     * @param taskUUID         taskUUID
     */
    public void sendTaskUuidMessage(Bundle customizeMessage, String taskUUID) {
        // The extra is added to the caller's own Bundle, so the caller sees the taskUUID key
        // afterwards.
        customizeMessage.putString("taskUUID", taskUUID);
        sendCustomizeMessage(customizeMessage);
    }

    /**
     * 附加 Surface
     * 
     * <p>作用：保存 Surface 信息，本地渲染时设置给播放器</p>
     * 
     * @param holder Surface holder（用于渲染游戏画面）
     */
    public void attachSurface(SurfaceHolder holder) {
        // A new surface cancels messages 4 and 6, which onSurfaceReady and closeConnection
        // schedule.
        handler.removeMessages(4);
        handler.removeMessages(6);
        surfaceStatus = 1;
        surfaceInfo = new SurfaceInfo(holder, surfaceStatus);

        // 本地渲染
        if (!remoteRender && null != getMediaPlayer()) {
            // Local rendering draws straight into the holder; remote rendering leaves the player
            // without a display.
            getMediaPlayer().setDisplay(holder);
        }
    }

    public void setListener(YunGameListener listener) {
        this.listener = listener;
    }

    /**
     * Surface 就绪
     * 
     * <p>处理流程：</p>
     * <ol>
     *   <li>更新 Surface 状态为 3</li>
     *   <li>保存 Surface 信息（SurfaceHolder 和尺寸）</li>
     *   <li>如果已有会话，按前后台状态关闭连接</li>
     *   <li>30 秒后发送超时检查消息</li>
     * </ol>
     * 
     *
     * @param info Surface 信息（SurfaceHolder 和尺寸）
     */
    public void onSurfaceReady(SurfaceInfo info) {
        surfaceStatus = 3;
        surfaceInfo = info;
        // Message 6 is rescheduled only with a live session, outside auto-test mode and without
        // the game_restart preference. With the default 270 the delay is 300 s.
        if (getStreamController().getSession() != null && !DebugPrefs.isAutoTestMode(context) && !preferences.getBoolean("game_restart", false)) {
            streamController.updateDockerTimeout();
            handler.removeMessages(6);
            // 增加30s的冗余时长
            handler.sendEmptyMessageDelayed(6, (streamParams.getMaxBitrate() + 30) * 1000);
        }
        // The local video player is released on every ready callback, whether or not a session
        // exists.
        streamController.releaseVideoPlayer();

        // Clearing the pending flag means a later resume will not start the deferred connection
        // until onSurfaceChanged sets it again.
        surfaceInitPending = false;
        if (remoteRender && getStreamController().getSession() != null) {
            // 远程渲染的场景下
            getStreamController().getSession().updateDisplay(null, 0, 0);
        }
        // A local-render session is closed with events unregistered when the app is in the
        // background, or when it is paused with this activity still on top. Otherwise the events
        // are kept.
        if (!remoteRender && getStreamController().getSession() != null) {
            // 本地渲染，判断是否需要断连
            if (!activityMonitor.isApplicationBack()) {
                Activity top = activityMonitor.getTopActivity();
                String upperClassName = activity.getLocalClassName();
                if (lifeStatus == 3 && top != null
                        && upperClassName.equals(top.getLocalClassName())) {
                    // 已暂停且当前页面仍在最前
                    closeConnection(true);
                } else {
                    closeConnection(false);
                }
            } else {
                // 在后台
                closeConnection(true);
            }
        }
        // Message 4 is queued 30 s later; attachSurface removes it if a new surface arrives first.
        handler.sendEmptyMessageDelayed(4, 30000L);
    }

    /**
     * Surface 尺寸改变
     * 
     * <p>作用：判断是否需要重新连接（尺寸变化可能需要重建连接）</p>
     * 
     * <p>判断逻辑：</p>
     * <ol>
     *   <li>如果是屏幕旋转（长宽互换），重新配置分辨率</li>
     *   <li>如果已有连接且参数没变化，不需要重连</li>
     *   <li>否则，销毁旧连接，重新初始化</li>
     * </ol>
     * 
     * @param info Surface 信息（SurfaceHolder 和尺寸）
     * @param width 新的 Surface 宽度
     * @param height 新的 Surface 高度
     */
    public void onSurfaceChanged(SurfaceInfo info, int width, int height) {
        Log.d("lbclda:Presenter", String.format("surface changed, %dx%d ==> %dx%d",
                surfaceWidth, surfaceHeight, width, height));
        surfaceInfo = info;
        Log.d("lbclda:Presenter", "LifeStatus:" + lifeStatus + ", SurfaceStatus:" + surfaceStatus);
        // The game screen size only grows: setScreenInfo runs when the new surface is wider or
        // taller than the stored size.
        if (null != gameSession && (gameSession.getScreenWidth() < width || gameSession.getScreenHeight() < height)) {
            // 更新游戏屏幕大小
            gameSession.setScreenInfo(width, height, fitMode);
        }
        // Once paused or finished, an orientation flip is ignored. A portrait surface turning
        // landscape or square is caught here, and a landscape one turning portrait or square is
        // caught below.
        if ((surfaceWidth < surfaceHeight && width >= height) && lifeStatus > 2) {
            Log.i("lbclda:Presenter", "not support surface Rotation Changed");
            return;
        }

        if ((surfaceWidth > surfaceHeight && height >= width) && lifeStatus > 2) {
            Log.i("lbclda:Presenter", "not support surface Rotation Changed");
            return;
        }
        // 是不是横竖屏幕变化造成的回调
        if (surfaceWidth == height && surfaceHeight == width && surfaceWidth != surfaceHeight) {
            // An exact swap, such as 1080x2400 to 2400x1080, counts as rotation. The stored size
            // is updated and streamParams is reoriented instead of rebuilding the surface
            // connection.
            Log.d("lbclda:Presenter", "Surface Rotation Changed");
            surfaceWidth = width;
            surfaceHeight = height;
            int rotate = SdkUtils.getDisplayOrientation(activity);
            Log.d("lbclda:Presenter", "refresh to new rotation=" + rotate + ", width=" + width
                    + ", height=" + height);
            // 重新设置配置
            refreshScreenRotation(rotate, width, height);
            return;
        }

        if (streamController.isSessionActive()) {
            // Same size with surfaceStatus 2 means the running connection already fits. Any other
            // change closes it with events unregistered before a rebuild.
            if (surfaceWidth == width && surfaceHeight == height
                    && surfaceStatus == 2) {
                Log.i("lbclda:Presenter", "connection has been init before, no properties changed, return");
                return;
            }

            Log.i("lbclda:Presenter", "connection has been init before, destroy it");
            closeConnection(true);
        }
        // Status 2 is set before started is checked, so it holds in both branches.
        surfaceStatus = 2;
        // Only when started is the size stored and the connection built. Otherwise the size is not
        // stored, and a play-mode-2 resume sends message 3 for the pending surface.
        if (started) {
            surfaceWidth = width;
            surfaceHeight = height;
            Log.d("lbclda:Presenter", "startGame initConnection displayRotation:" + getDisplayRotation()
                    + ", serverWidth=" + streamParams.getWidth() + ", serverHeight=" + streamParams.getHeight());
            streamController.initConnection(streamParams,  surfaceWidth, surfaceHeight);
        } else {
            // 标记 Surface 已就绪，待 started 后再建立连接
            surfaceInitPending = true;
        }
    }

    /**
     * 关闭连接
     */
    protected void closeConnection(boolean unregisterEvent){
        // The session is destroyed and the timer paused on every call; unregisterEvent is passed
        // through to destroySession.
        streamController.destroySession(false ,unregisterEvent);
        GameTimer.pauseSafely(timer);
        // 重新设置超时消息
        if (playMode == 2 && getStreamController().getSession() != null && unregisterEvent) {
            // In play mode 2, if a session is still reported after destroying and events were
            // unregistered, message 6 restarts at (max bitrate + 30) seconds.
            handler.removeMessages(6);
            handler.sendEmptyMessageDelayed(6, (streamParams.getMaxBitrate() + 30) * 1000);
        }
    }

    /**
     * 异步刷新游戏信息
     * 
     * <p>作用：在后台重新查询游戏端口，更新连接参数（IP、端口等）</p>
     */
    public void refreshGameInfoAsync() {
        // The public form finishes with message 9; applyPendingGameInfo uses message 3 instead.
        refreshGameInfoAsync(9);
    }

    /** The port query runs on a pool thread, and doneMessage then goes to the main handler. */
    private void refreshGameInfoAsync(final int doneMessage) {
        AppExecutor.getAsyncMainExecutor().execute(new Runnable() {
            @Override
            public void run() {
                if (null != gameSession) {
                    FreshGamePort port = gameSession.freshQueryYunGamePort();
                    // A null port leaves streamParams unchanged, but doneMessage is still sent.
                    if (null != port) {
                        streamParams.setIp(port.getFreshIp());
                        streamParams.setPort(port.getFreshPort());
                        streamParams.setServerName(port.getFreshToken());
                        streamParams.setCloudModel(port.getCloudModel());
                        streamParams.setBitrateOffset(port.getBitrateOffset());
                    }
                }
                // This runs off the main thread, so streamParams is written off-thread. The main
                // handler is told through doneMessage.
                handler.sendEmptyMessage(doneMessage);
            }
        });
    }

    public void setScreenRotation(int rotate) {
        Log.d("lbclda:Presenter", "setScreenRotation : " + rotate);
        displayRotation = rotate;
        if (null != gameSession) {
            // When a session exists, the rotation value is passed on to gameSession.setFrameRate
            // as given.
            gameSession.setFrameRate(rotate);
        }
    }

    /**
     * 检查卡顿阈值
     * 
     * <p>作用：检测当前网络状态（丢包率、RTT、抖动），判断是否达到卡顿阈值</p>
     *
     * @param loss 丢包率
     * @param ping RTT
     * @param jitter 抖动
     */
    public void checkResolutionThreshold(int loss, int ping, int jitter) {
        // Loss triggers at or above its threshold, RTT and jitter only above theirs. With a loss
        // threshold of 5, a loss of 5 starts statistics, while a ping equal to the RTT threshold
        // does not.
        if (loss >= stuckDetector.getLossStuckThreshold()
                || ping > stuckDetector.getRttStuckThreshold()
                || jitter > stuckDetector.getRtt2StuckThreshold()) {
            // Statistics start only while running (lifeStatus 1 or 2), but updateStuckInfo below
            // receives every sample.
            if (lifeStatus < 3) {
                stuckDetector.startStatistics();
            }
        }
        stuckDetector.updateStuckInfo(loss, ping, jitter);
    }

    /**
     * 发送自定义消息给游戏
     * 
     * <p>作用：通过 Intent 发送自定义消息给云游戏</p>
     * 
     * <p>消息格式：</p>
     * <ul>
     *   <li>Action: {packageName}.CustomizeMessage</li>
     *   <li>Package: 云游戏包名</li>
     *   <li>Extras: Bundle 中的所有数据</li>
     * </ul>
     * 
     */
    public void sendCustomizeMessage(Bundle customizeMessage) {
        Log.d("lbclda:Presenter", "sendCustomizeMessageToYunGame :" + streamParams.getPackageName() + " mSession:" + getStreamController().getSession() + " DebugMode:" + debugMode);
        // The action is the game package name plus ".CustomizeMessage", and the intent is
        // flattened with toUri(0) so it can travel as a string.
        Intent intent = new Intent(streamParams.getPackageName() + ".CustomizeMessage");
        intent.setPackage(streamParams.getPackageName());
        intent.replaceExtras(customizeMessage);
        final String uri = intent.toUri(0);
        // Debug mode sends a local broadcast with a fixed action and no package instead.
        if (debugMode) {
            Intent localIntent = new Intent("com.yun.local.test.CustomizeMessage");
            localIntent.replaceExtras(customizeMessage);
            context.sendBroadcast(localIntent);
        } else if (streamParams.getPackageName() != null && getStreamController().getSession() != null) {
            // 异步发送
            BackgroundExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    // The session is checked again on the worker because it may be destroyed
                    // between queueing and running.
                    if (getStreamController().getSession() != null) {
                        Log.d("lbclda:Presenter", "real send session broadcast :" + uri);
                        getStreamController().getSession().sendBroadcast(uri);
                    }
                }
            });
        } else {
            // 暂存消息
            Log.w("lbclda:Presenter", "sendCustomizeMessageToYunGame fail session is null or HomePackage is null");
            // Without a session or package name, the URI is kept in a string set preference, where
            // identical URIs collapse into one entry.
            Set<String> messageSet = PrefsStore.getStringSet(context, "CustomizeMessageToYunGame");
            messageSet.add(uri);
            PrefsStore.putStringSet2(context, "CustomizeMessageToYunGame", messageSet);
        }
    }

    /**
     * 发送触摸事件
     * 
     * <p>作用：将 Android 的触摸事件转换为云游戏协议并发送给服务器</p>
     * 
     * <p>流程：</p>
     * <ol>
     *   <li>转换动作码（按下、抬起、移动等）</li>
     *   <li>转换触摸点坐标（根据屏幕旋转方向调整）</li>
     *   <li>计算触摸持续时间</li>
     *   <li>通过 Session 发送触摸事件</li>
     * </ol>
     * 
     */
    public void sendTouchEvent(MotionEvent event) {
        // Touches are dropped without a session. surfaceInfo must be set by then, since the
        // mappings divide by its size.
        if (getStreamController().getSession() == null) return;
        char action = getTouchActionCode(event);
        int actionCode;
        int masked = event.getActionMasked();
        // For pointer down or up, the pointer index is taken from the action bits; e.g. action
        // 0x0105 (second finger down) gives index 1. Other actions send 0.
        if (masked == MotionEvent.ACTION_POINTER_DOWN || masked == MotionEvent.ACTION_POINTER_UP) {
            actionCode = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        } else {
            actionCode = 0;
        }

        // Set pointer channel related information
        int[] pointerIdArray = new int[event.getPointerCount()];
        // Coordinates are sent as fractions of the surface size, and each array slot matches the
        // pointer id at the same index.
        float[] pointXArray = new float[event.getPointerCount()];
        float[] pointYArray = new float[event.getPointerCount()];
        for (int i = 0; i < event.getPointerCount(); i++) {
            pointerIdArray[i] = event.getPointerId(i);
            //转换横竖屏的绝对坐标位置
            switch (getDisplayRotation()) {
            case Surface.ROTATION_90:
                // At 90 degrees the axes swap and x is mirrored. With height 1000, a touch at y
                // 200 gives x 0.8, and with width 500, a touch at x 100 gives y 0.2.
                pointXArray[i] = (surfaceInfo.getHeight() - event.getY(i)) / surfaceInfo.getHeight();
                pointYArray[i] = event.getX(i) / surfaceInfo.getWidth();
                break;
            // 180 degrees uses the same mapping as 0, with no mirroring.
            case Surface.ROTATION_180:
                pointXArray[i] = event.getX(i) / surfaceInfo.getWidth();
                pointYArray[i] = event.getY(i) / surfaceInfo.getHeight();
                break;
            case Surface.ROTATION_270:
                // For 270 degrees the axes swap and y is mirrored, using the surfaceInfo size.
                pointXArray[i] = event.getY(i) / surfaceInfo.getHeight();
                pointYArray[i] = (surfaceInfo.getWidth() - event.getX(i)) / surfaceInfo.getWidth();
                break;
            case Surface.ROTATION_0:
                pointXArray[i] = event.getX(i) / surfaceInfo.getWidth();
                pointYArray[i] = event.getY(i) / surfaceInfo.getHeight();
                break;
            // Any other rotation value leaves the point at 0, 0.
            default:
                break;
            }
        }

        // timeDiff is the milliseconds since the gesture's first down, narrowed to int.
        int timeDiff = (int) (event.getEventTime() - event.getDownTime());
        getStreamController().getSession().sendMotionEvent(action, actionCode, pointerIdArray, pointXArray, pointYArray, timeDiff);
    }

    /**
     * 设置调试模式
     * 
     * @param debug true 表示调试模式，false 表示正常模式
     */
    public void setDebugMode(boolean debug) {
        this.debugMode = debug;
    }

    /**
     * 设置卡顿提示的延迟时间
     * 
     * @param delay 延迟时间（秒）
     */
    public void setStuckThresholdTime(int delay){
        // The value is in seconds and goes straight to the detector, through the same setter the
        // stuck listener calls with 6.
        stuckDetector.setDelayTime(delay);
    }

    public void setNeedSaveGameInfo(boolean b) {
        this.needSaveGameInfo = b;
    }

    public Activity getActivity() {
        return activity;
    }

    public void setStatsMode(int rttMode) {
        statsCollector.setRttMillis(rttMode);
    }

    public void setStarted(boolean started) {
        this.started = started;
    }

    public Context getContext() {
        return context;
    }

    public int getClientBitrate() {
        return streamController.getDocModel().getActiveSessionId();
    }

    public int getDisplayRotation() {
        return displayRotation;
    }

    public int getSurfaceHeight() {
        return surfaceHeight;
    }

    public int getLifeStatus() {
        return lifeStatus;
    }

    public LogBean getLogBean() {
        // The bean is created on the first call and kept. Its fields are refreshed only while
        // GlobalFlags.enabled is set, and fpsReporter writes its FPS under the same flag.
        if (logBean == null) {
            logBean = new LogBean();
        }

        if (GlobalFlags.enabled) {
            StreamSettings streamParams = getStreamParams();
            logBean.setIp(streamParams.getIp());
            logBean.setPort(streamParams.getPort());
            logBean.setYunToken(streamParams.getServerName());

            YunGamePresenter session = getGameSession();
            if (session != null) {
                YunGameAccount account = session.getAccount();
                if (account != null) {
                    logBean.setUuid(account.getUuid());
                    logBean.setServerToken(account.getToken());
                }
            }

            logBean.setBranch(AbTestManager.getInstance(context).getBranchNameListStr());
            logBean.setDeviceSupportH265(streamController.hasHevcSupport());
            logBean.setVideoStreamType(streamController.getMime());
            logBean.setCurrentYunGameStatus(statsCollector.getStatusText());
            logBean.setOriginBitrate(streamParams.getBitrate());
            logBean.setCloudModel(streamParams.getCloudModel());
        }

        return logBean;
    }

    public AtomicBoolean getRebootYunGame() {
        return rebootYunGame;
    }

    /**
     * 按当前屏幕旋转方向从 Surface 宽高中选取一边
     */
    public int getScaledRotation() {
        // Passes both surface sides and SdkUtils.getRotation2(activity) to
        // SdkUtils.selectByParity, so it needs initialize to have set activity.
        return SdkUtils.selectByParity(surfaceWidth,
                surfaceHeight, SdkUtils.getRotation2(activity));
    }

    public SurfaceInfo getSurfaceInfo() {
        return surfaceInfo;
    }

    public IjkMediaPlayer getMediaPlayer() {
        return streamController.getVideoPlayerModel().getPlayer();
    }

    public int getSurfaceWidth() {
        return surfaceWidth;
    }

    public YunGameHost getHost() {
        return host;
    }

    public GameTimer getTimer() {
        return timer;
    }

    public YunGameConfiguration getGameInfo() {
        return gameInfo;
    }

    public YunGameListener getListener() {
        return listener;
    }

    public YunGamePresenter getGameSession() {
        return gameSession;
    }

    public YunGameSessionPresenter getStreamController() {
        return streamController;
    }

    public StreamSettings getStreamParams() {
        return streamParams;
    }

    public YunHandler getHandler() {
        return handler;
    }

    public SharedPreferences getPreferences() {
        return preferences;
    }

    /**
     * 计数帧数（每帧调用一次）
     * 
     * <p>作用：用于计算 FPS（通过 fpsReporter 每秒统计一次）</p>
     * 
     */
    public void countFrame() {
        // fpsReporter zeroes frameCount each second, so it holds the frames since the last tick;
        // fpsTracker keeps its own record.
        frameCount++;
        fpsTracker.recordFrame();
    }

    public void applyUserBitrate() {
        // A stored user_bitrate above 0 wins. Otherwise, under AB behavior 1, a positive launch
        // bitrate is replaced by AB_TEST_BITRATE_ORIGIN (default 5000000), and a launch value of
        // -1 is left as is.
        int userBitrate = preferences.getInt("user_bitrate", 0);
        Log.d("lbclda:Presenter", "play userBitrate:" + userBitrate
                + " playBitrate:" + streamParams.getBitrate());
        if (userBitrate > 0) {
            streamParams.setBitrate(userBitrate);
        }else if (streamParams.getBitrate() > 0 && AbTestManager.getInstance(context).isCurrentBehavior(1)) {
            streamParams.setBitrate(AbTestUtils.getAbConfigInt(getContext(),
                    "AB_TEST_BITRATE_ORIGIN", 5000000));
        }
    }
}
