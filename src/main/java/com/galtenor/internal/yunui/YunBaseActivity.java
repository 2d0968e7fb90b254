/*
 * Runs a cloud-game hot update from one base activity and decides when the game must restart. A
 * single broadcast receiver takes progress, error, install, restart, speed, bitrate, battle and
 * connection broadcasts and updates shared fields: mHotUpdateStatus, mLifeStatus, mWaitRestart and
 * the cached progress numbers. Delayed work goes through a main-looper Handler keyed by the MSG_
 * and MGS_ codes. onCreate starts an A/B group query on a worker thread, which then posts either
 * an immediate or delayed queryUpdate or a download countdown. queryUpdate reschedules itself from
 * LebianSdk's result code. The restart dialog, the battle-status setter and restartGameIfNeed
 * share mWaitRestart to decide when MSG_RESTART fires.
 */
package com.galtenor.internal.yunui;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import com.galtenor.internal.yunui.benefits.BenefitsCallback;
import com.galtenor.internal.yunui.benefits.BenefitsItem;
import com.galtenor.internal.yunui.ui.BenefitsHelper;
import com.galtenor.internal.yunui.ui.dialog.YunCustomDialog;
import com.galtenor.internal.yunui.ui.dialog.YunRestartDialog;
import com.galtenor.internal.yunui.ui.floatwindow.ProgressFloatWindow;
import com.galtenor.internal.yunui.utils.YunUtils;
import com.galtenor.lbsdk.IQueryUpdateCallback;
import com.galtenor.lbsdk.LebianSdk;
import com.galtenor.yungame.connection.observable.ConnectivityObservable;
import com.galtenor.yungame.connection.observable.Observer;
import com.galtenor.yungame.weiduan.ab.AbTestManager;
import com.galtenor.yungame.weiduan.ab.AbTestUtils;
import com.galtenor.yungame.weiduan.extension.SdkExtension;
import com.galtenor.yungame.weiduan.extension.SimpleCallback;
import com.galtenor.yungame.weiduan.model.ActivityMonitor;
import com.galtenor.yungame.weiduan.model.AppStatusListener;
import com.galtenor.yungame.weiduan.utils.PrefsStore;
import com.galtenor.yunmain.R;


/**
 * Activity 基类
 */
public class YunBaseActivity extends Activity implements BenefitsCallback {
    private static final String TAG = "lbclda:BaseAct";
    /**
     * Constants that begin with a dot are action suffixes; onCreate and the receiver append them
     * to getPackageName() before matching.
     */
    public static final String QUERY_HOT_UPDATE = ".action.QUERY_HOT_UPDATE";
    /**
     * RESTART, ERROR_INTENT, OVERLAY_INSTALL and SPEED_INTENT look like full action names, but
     * they are still prefixed with the package name in both the filter and the receiver, so a
     * sender must use that combined string. ACTION_UPDATE_INFO and the three com.excellience
     * actions are matched without a prefix.
     */
    public static final String RESTART = "com.galtenor.open.action.restart";
    public static final String FIRST_LAUNCH = "first_launch";
    /**
     * Handler message codes. handleMessage tests each code in its own if; the twelve values are
     * distinct, so exactly one branch runs per message.
     */
    public static final int MSG_QUERY_UPDATE = 1;
    public static final int MSG_CHECK_DOWNLOADING = 2;
    public static final int MSG_RESTART = 3;
    public static final int MSG_CONNECT_STATUS = 4;
    public static final int MSG_QUIT_GAME = 5;
    public static final int MGS_AB_QUERY_UPDATE = 6;
    public static final int MGS_HIGH_SPEED = 7;
    public static final int MGS_NEW_LIMIT_DOWNLOAD = 8;
    public static final int MGS_FULL_LIMIT_DOWNLOAD = 9;
    private static final int MSG_SHOW_DOWNLOAD_TIP = 10;
    private static final int MSG_DELAY_DOWNLOAD = 11;
    public static final int MGS_FORCE_LIMIT_DOWNLOAD = 12;
    /**
     * Extra keys read from the SHOW_DOWNLOAD and DOWNLOADED broadcasts.
     */
    public static final String ENABLE_RETURN_GAME = "enableReturnGame";
    public static final String ERROR_MSG = "errorMsg";
    public static final String ERROR_DETAIL_MSG = "errorDetailMsg";
    public static final String SIZE = "size";
    public static final String DOWNLOADED = "downloaded";
    public static final String OVERLAY_INSTALL = "com.galtenor.open.action.overlay_install";
    public static final String DOWNLOADED_INTENT = ".action.downloadcomponent.downloaded";
    public static final String ERROR_INTENT = "com.galtenor.open.downloadcomponent.error";
    public static final String ACTION_UPDATE_INFO = "com.galtenor.open.action.updateInfo";
    public static final String SPEED_MAX_INTENT = ".action.downloadcomponent.speed.max";
    public static final String SHOW_DOWNLOAD = ".action.SHOW_DOWNLOAD";
    public static final String SPEED_INTENT = "com.galtenor.open.action.downloadcomponent.speed";
    public static final String YUN_GAME_BATTLE_STATUS = ".action.YUN_GAME_BATTLE_STATUS";
    /**
     * Key for the battle status persisted in default SharedPreferences. The battle broadcast
     * itself carries its value under "battleStatus", not this key.
     */
    public static final String KEY_BATTLE_STATUS = "battle_status";
    public static final int NO_BATTER = 0;//无战斗状态
    public static final int BATTLING = 1;//战斗中状态
    public static final int FINISH_BATTER = 2;//战斗结束
    public static final String ACTION_STUCK_TIP_DOWNLOAD = "com.excellience.yungame.STUCK_TIP_DOWNLOAD";
    public static final String ACTION_BITRATE_CHANGE = "com.excellience.yungame.BITRATE_CHANGE";
    public static final String ACTION_YUN_GAME_CONN_STATE = "com.excellience.yungame.ACTION_YUN_GAME_CONN_STATE";
    /**
     * Application context, set first in onCreate. Toasts, preferences and SDK calls use it, while
     * dialogs are built with the activity itself.
     */
    private Context mContext;
    private ActivityMonitor mActivityMonitor;
    private ProgressFloatWindow mProgressFloatWindow;
    /**
     * Set when a connectivity check finds the activity stopped on a non-wifi network and cancels
     * the download. checkNetWork clears it and queries again if an update is known.
     */
    private boolean cancelDownload = false;
    /**
     * The receiver marks the status as downloading (1) only while this is true, so progress
     * arriving after a disconnect leaves the waiting-for-network status in place.
     */
    public boolean mNetWorkConnected = false;
    private YunCustomDialog mYunNetworkDialog;
    private int mLifeStatus = -1;//-1未知 0 onCreate 1 onResume  2 onPause 3 onStop
    private int mWaitRestart = 0;//0默认状态  1已弹请求重启框  2已弹框并设置了延时重启  3 已弹框并勾选战斗后重启
    private YunRestartDialog mYunRestartDialog;
    private int mHotUpdateStatus = 0;//0 等待网络连接  1 正在下载  2 下载出错  3 下载完成  4 资源合并完成（准备重启）  5 空间不够  6 等待下载
    /**
     * These last reported progress values are cached so that a float window rebuilt in pfwResume
     * and the download dialog activity both start from current numbers.
     */
    protected long mCurrentDownload = 0;
    protected long mTotal = 0;
    protected int mProgress = 0;
    /**
     * Set from the "max" extra of the speed-max broadcast and divided by 1024 before comparison.
     * The speed-limit messages derive their limits from it.
     */
    protected long mMaxSpeed = 0;
    /**
     * Comes from the SHOW_DOWNLOAD extra, which defaults to 1. A value of 2 makes onResume show
     * the restart dialog without status checks.
     */
    private int enableReturnGame = 0;//游戏是否能返回
    private int mGameBattleStatus = 0;//游戏战斗状态
    /**
     * Becomes true when a query result is 3 or above but not 5. checkNetWork queries again only
     * when this is set.
     */
    private boolean mHasHotUpdate = false;
    /**
     * Counts results below 3; a further query is scheduled only while the count stays under 20.
     * Nothing in this class resets it, so there are at most 19 automatic retries per activity
     * instance.
     */
    private int mQueryUpdateCount = 0;//query-update次数
    private int MAX_QUERY_UPDATE_COUNT = 20;
    /**
     * Counts results that report an update. Only the first four schedule a stalled-download check,
     * because the fifth reaches the limit of 5.
     */
    private int mQueryUpdateDownloadCount = 0;//query-update次数
    private int MAX_QUERY_UPDATE_DOWNLOAD_COUNT = 5;
    private YunCustomDialog mYunSpaceDialog;
    private YunCustomDialog mErrorCustomDialog;
    private YunCustomDialog mYunStuckDialog;
    private YunCustomDialog mMobileDateTipDialog;
    private YunCustomDialog mBeginDownloadDialog;
    /**
     * Set by the onYunGame callbacks. showDownloadTip acts only when this is 1.
     */
    private int yunGameConnState;//云游戏连接状态
    //当前码率
    private int mCurrentBitrate;
    private ConnectivityObservable mConnectObservable;
    private AbTestManager mAbTestManager;
    /**
     * Registered with the cloud callback dispatcher in onCreate and removed in onDestroy.
     * performAbTest reads its static yunLoginState.
     */
    private final GameCallback callback = new GameCallback();
    private String errorMsg;
    /**
     * Read from RESTART_TYPE each time the restart dialog is built and forced to 2 during a
     * battle. The dialog's negative-click listener reads this field when clicked, not the value it
     * had when the dialog was built.
     */
    int mRestartType;
    /**
     * When the app goes to the background after the update has finished or been installed (status
     * 3 or 4), a quit is scheduled after 500 ms. onResume removes MSG_QUIT_GAME, so returning
     * quickly cancels it.
     */
    private AppStatusListener mAppStatusListener = new AppStatusListener() {
        @Override
        public void onAppFront() {
            Log.d(TAG, "onAppFront");
        }


        @Override
        public void onAppBack() {
            Log.d(TAG, "onAppBack");
            if (mHotUpdateStatus == 3 || mHotUpdateStatus == 4) {
                mHandler.removeMessages(MSG_QUIT_GAME);
                // Removing the message before sending keeps only one quit pending when the app
                // goes back and forth.
                mHandler.sendEmptyMessageDelayed(MSG_QUIT_GAME, 500);
            }
        }
    };
    /**
     * Each action is tested in its own if and compared against the same strings onCreate
     * registered. Registered without a handler, it runs on the main thread.
     */
    private BroadcastReceiver mHotUpdateReceiver = new BroadcastReceiver() {//热更新广播接收
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null && action.equals(getPackageName() + DOWNLOADED_INTENT)) {
                // Missing extras read as 0.
                mCurrentDownload = intent.getLongExtra(DOWNLOADED, 0);
                mTotal = intent.getLongExtra(SIZE, 0);
                // When the downloaded count or the size is 0 or absent, mProgress keeps its
                // previous value instead of being reset to 0.
                if (mCurrentDownload > 0 && mTotal > 0) {
                    // Example: 512 of 2048 bytes gives 0.25 and a progress of 25.
                    float f = (float) mCurrentDownload / mTotal;
                    mProgress = (int) (f * 100);
                }

                // Status 1 marks downloading, but only while the last connectivity check saw a
                // network.
                if (mNetWorkConnected) {
                    mHotUpdateStatus = 1;
                }
                // Progress is passed to BenefitsHelper.monitor on every progress broadcast. The
                // restart and install branches pass 100.
                BenefitsHelper.monitor(mProgress);
                if (mProgressFloatWindow != null) {
                    if (mNetWorkConnected) {
                        mProgressFloatWindow.setDownloadStatus(mHotUpdateStatus);
                    }
                    mProgressFloatWindow.setProgress(mProgress);
                    mProgressFloatWindow.setTotal(mTotal);
                    mProgressFloatWindow.setDownload(mCurrentDownload);
                }
            }
            if (action != null && action.equals(getPackageName() + ERROR_INTENT)) {
                // A missing code reads as -1.
                int errorCode = intent.getIntExtra("errorCode", -1);
                Log.d(TAG, "receive : " + action + " for " + errorCode);
                Log.d(TAG, "isNetWorkConnected : " + YunUtils.isNetWorkConnected(mContext));
                if (errorCode == 20003 || errorCode == 20004 || errorCode == 20002) {//网络异常,文件损坏,文件校验错误
                    retryUpdate();
                } else if (errorCode == -1 || errorCode == 20001) {
                    if (!mActivityMonitor.getTopActivity().getLocalClassName().contains("TransparentActivity")) {
                        showHotDownloadFailDialog();
                    }
                }
                // Whatever the code, the status becomes 2 (error), even after a retry has been
                // registered.
                mHotUpdateStatus = 2;
                if (mProgressFloatWindow != null) {
                    mProgressFloatWindow.setDownloadStatus(mHotUpdateStatus);
                }
            }
            if (action != null && action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                Log.d(TAG, "receive : " + action);
                // This debounces connectivity changes: each broadcast restarts a 3-second timer,
                // so a burst of changes leads to one check once the network has settled.
                mHandler.removeMessages(MSG_CONNECT_STATUS);
                mHandler.sendEmptyMessageDelayed(MSG_CONNECT_STATUS, 3000);
            }
            if (action != null && action.equals(getPackageName() + RESTART)) {
                Log.d(TAG, "receive : " + action);
                // The dialog shows only when the activity is created or resumed, and then only if
                // an aha moment is recorded or the group is not behavior 19. Otherwise onResume
                // shows it later, because the status is now 3.
                if (mLifeStatus >= 0 && mLifeStatus <= 1) {
                    if (PrefsStore.getLong(getApplicationContext(), "game_aha_moment", 0) != 0
                            || !mAbTestManager.isCurrentBehavior(19)) {
                        showRestartDialog(true, false, false);
                    }
                }

                mHotUpdateStatus = 3;
                if (mProgressFloatWindow != null) {
                    mProgressFloatWindow.setProgress(100);
                    mProgressFloatWindow.setDownloadStatus(mHotUpdateStatus);
                }
                // If the whole app is in the background, the game quits one second after the
                // update finishes.
                if (mActivityMonitor.isApplicationBack()) {
                    mHandler.sendEmptyMessageDelayed(MSG_QUIT_GAME, 1000);
                }
                BenefitsHelper.monitor(100);
            }
            if (action != null && action.equals(getPackageName() + OVERLAY_INSTALL)) {
                Log.d(TAG, "receive : " + action);
                // Status 4 means merged and ready to restart. onAppBack, showExitDialog and
                // setGameAhaMoment treat it like 3, but onResume does not.
                mHotUpdateStatus = 4;
                if (mProgressFloatWindow != null) {
                    mProgressFloatWindow.dismissDialogIfNeed();
                    mProgressFloatWindow.setProgress(100);
                    mProgressFloatWindow.setDownloadStatus(mHotUpdateStatus);
                }
                //后台则退出游戏
                if (mActivityMonitor.isApplicationBack()) {
                    mHandler.sendEmptyMessageDelayed(MSG_QUIT_GAME, 1000);
                }
                BenefitsHelper.monitor(100);
            }

            if (action != null && action.equals(getPackageName() + SPEED_INTENT)) {//当前下载网速
                // The speed is only logged; a missing extra logs -1.
                long speed = intent.getLongExtra("speed", -1);
                Log.d(TAG, "hot update download speed:" + speed);
            }
            if (action != null && action.equals(getPackageName() + SHOW_DOWNLOAD)) {//通知显示下载进度弹框
                // The value is stored for onResume, and the error message is kept for
                // showGameTimeOverDialog.
                enableReturnGame = intent.getIntExtra(ENABLE_RETURN_GAME, 1);
                errorMsg = intent.getStringExtra(ERROR_MSG);
                String errorDetailMsg = intent.getStringExtra(ERROR_DETAIL_MSG);
                // The mobile-data tip is dismissed before the download dialog activity opens, so
                // it does not remain behind it.
                dismissMobileDataTipDialogIfNeed();
                YunUtils.startDownloadDialogActivity(getApplicationContext(), mCurrentDownload, mTotal, enableReturnGame, errorMsg, errorDetailMsg);
            }

            if (action != null && action.equals(ACTION_UPDATE_INFO)) {
                int result = intent.getIntExtra("result", -1);
                Log.d(TAG, "onReceive ACTION_UPDATE_INFO  result:" + result);
                // Result 5 sets status 5 (space not enough). The dialog appears only while
                // mLifeStatus is below 2, which covers unknown, created and resumed. Status 5
                // later lets checkNetWork retry.
                if (result == 5) {
                    if (mLifeStatus < 2) {
                        showSpaceNoEnoughDialog();
                    }
                    mHotUpdateStatus = 5;
                } else if (result == 6) {
                    if (mNetWorkConnected) {
                        mHotUpdateStatus = 1;
                    }
                    if (YunUtils.isNetWorkConnected(mContext)) {
                        YunUtils.isWifi(mContext);
                    }
                    beginDownload();
                }
            }

            if (action != null && action.equals(ACTION_STUCK_TIP_DOWNLOAD)) {
                showStuckTipDialog();
            }
            //码率调整变化回调
            if (action != null && action.equals(ACTION_BITRATE_CHANGE)) {
                // A missing extra reads as 0. The value is cached so that a rebuilt float window
                // shows the current bitrate.
                mCurrentBitrate = intent.getIntExtra("bitrate", 0);
                if (mProgressFloatWindow != null) {
                    mProgressFloatWindow.setCurrentBitrate(mCurrentBitrate);
                }
            }
            if (action != null && action.equals(ACTION_YUN_GAME_CONN_STATE)) {
                int connState = intent.getIntExtra("connState", 0);
                if (connState == 1) {// 0正在连接  1已连接 2失败或出错 3连接断开
                    onYunGameReconnected();
                }
            }

            // Example: max 819200 gives 800, which is no more than 1000, so the screen quality
            // drops to the configured bitrate and, if the switch is on, the low-speed dialog
            // shows. Max 1536000 gives 1500: no bitrate change, and the dialog shows only under
            // behavior 9. Max 3072000 gives 3000, and only performAbTest runs.
            if (action != null && action.equals(getPackageName() + SPEED_MAX_INTENT)) {
                long max = intent.getLongExtra("max", 0);
                mMaxSpeed = max;
                // Integer division truncates, so 1024999 still gives 1000 and counts as low speed.
                long speedKb = mMaxSpeed / 1024;
                Log.e(TAG, "onReceive: " + action + "  " + mMaxSpeed);
                if (speedKb <= 1000) {//平均速度小于1M降低码率
                    int bitrate;
                    // Behavior 1 selects which config key is read; both keys default to 1000000.
                    if (mAbTestManager.isCurrentBehavior(1)) {
                        bitrate = AbTestUtils.getAbConfigInt(context, "AB_TEST_BITRATE_NORMAL", 1000000);
                    } else {
                        bitrate = AbTestUtils.getAbConfigInt(context, "BITRATE_NORMAL", 1000000);
                    }
                    Log.d(TAG, "low speed, update screen quality: " + bitrate);
                    YunUtils.updateScreenQuality(mContext, bitrate);
                }
                // The switch defaults to 1, so this dialog is enabled unless the config sets
                // another value.
                if (speedKb <= 2000 && AbTestUtils.getAbConfigInt(mContext, "LOW_NETWORK_SPEED_DIALOG_SWITCH", 1) == 1) {//平均网速小于2M
                    if (speedKb <= 1000) {//网络差
                        if (!mActivityMonitor.getTopActivity().getLocalClassName().contains("TransparentActivity")) {
                            showLowNetSpeedDialog();
                        }
                    } else {//网络正常
                        if (mAbTestManager.isCurrentBehavior(9)) {//满速下载实验
                            if (!mActivityMonitor.getTopActivity().getLocalClassName().contains("TransparentActivity")) {
                                showLowNetSpeedDialog();
                            }
                        }
                    }
                }
                // Runs on every speed-max broadcast whatever the speed, so the speed-limit
                // messages use the mMaxSpeed just stored.
                performAbTest();
            }

            if (action != null && action.equals(getPackageName() + QUERY_HOT_UPDATE)) {//是否查询热更新
                queryUpdate();
            }

            if (action != null && action.equals(getPackageName() + YUN_GAME_BATTLE_STATUS)) {//同步游戏战斗状态
                // A missing extra is treated as no battle.
                int battleStatus = intent.getIntExtra("battleStatus", NO_BATTER);
                setGameBattleStatus(battleStatus);
            }
        }
    };


    /**
     * Bound to the main looper, so messages sent from the A/B worker thread or the SDK callbacks
     * are all handled on the UI thread.
     */
    Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Log.d(TAG, "handleMessage: " + msg.what);
            if (msg.what == MSG_QUERY_UPDATE) {
                // arg1 is 1 only when sendQueryUpdateMsg was given a positive delay. Saving the
                // flag makes abQueryUpdate skip the delay on later launches.
                if (msg.arg1 == 1) {
                    PrefsStore.put(getApplicationContext(), "has_after_ninety_download", true);
                }
                // arg2 asks for high-speed download 5 seconds after this query.
                if (msg.arg2 == 1) {
                    mHandler.sendEmptyMessageDelayed(MGS_HIGH_SPEED, 5000);
                }
                queryUpdate();
            }
            if (msg.what == MSG_CHECK_DOWNLOADING) {
                // obj holds the float window's download count taken when the query result arrived.
                // If the window still shows the same count 5 seconds later, the download is taken
                // as stalled and queried again. Example: a snapshot of 0 with the window still at
                // 0 triggers a new query. Without a window, nothing happens.
                long current = (long) msg.obj;
                Log.d(TAG, "check downloading : " + current);
                if (mProgressFloatWindow != null && current == mProgressFloatWindow.getDownload()) {
                    Log.d(TAG, "check getDownload : " + mProgressFloatWindow.getDownload());
                    queryUpdate();
                }
            }
            if (msg.what == MSG_RESTART) {
                YunUtils.restartGame(mContext);
            }
            if (msg.what == MSG_CONNECT_STATUS) {
                if (YunUtils.isNetWorkConnected(mContext)) {
                    if (!YunUtils.isWifi(mContext)) {
                        // With the A/B switch on, behavior 3 gets the dialog and the other groups
                        // get a toast. With it off, MOBILE_DATA_TIP_TYPE chooses: 1 (the default)
                        // gives a toast, 2 gives the dialog, and any other value gives nothing.
                        if (AbTestUtils.isEnableAndInAbTestList(getApplicationContext(), "ENABLE_MOBILE_DATA_POPUP_AB_TEST")) {//AB测试打开
                            if (mAbTestManager.isCurrentBehavior(3)) {//实验组弹框
                                if (mLifeStatus < 2) {
                                    showMobileDataTipDialog();
                                }
                            } else {
                                Toast.makeText(mContext, getString(R.string.yun_wifi_to_mobile), Toast.LENGTH_SHORT).show();
                            }
                        } else {//AB测试关闭,采用配置文件值
                            if (AbTestUtils.getAbConfigInt(mContext, "MOBILE_DATA_TIP_TYPE", 1) == 1) {//提示
                                Toast.makeText(mContext, getString(R.string.yun_wifi_to_mobile), Toast.LENGTH_SHORT).show();
                            } else if (AbTestUtils.getAbConfigInt(mContext, "MOBILE_DATA_TIP_TYPE", 1) == 2) {//弹框
                                if (mLifeStatus < 2) {
                                    showMobileDataTipDialog();
                                }
                            }
                        }
                    } else {//wifi 连接
                        dismissMobileDataTipDialogIfNeed();
                    }
                    mNetWorkConnected = true;
                    //网络已连接但进入后台且不是wifi，则取消热更下载
                    if (mLifeStatus > 2 && !YunUtils.isWifi(mContext)) {
                        Log.w(TAG, "background and not wifi so don't download");
                        LebianSdk.cancelHotUpdateDownload(mContext);
                        cancelDownload = true;
                    }
                    dismissNetWorkDisconnectedDialog();//关闭网络连接中断提示框
                } else {//网络未连接
                    // Losing the network resets the status to 0. The blocking dialog appears only
                    // when the activity is created or resumed.
                    mNetWorkConnected = false;
                    mHotUpdateStatus = 0;
                    if (mProgressFloatWindow != null) {
                        mProgressFloatWindow.setDownloadStatus(mHotUpdateStatus);
                    }
                    if (mLifeStatus >= 0 && mLifeStatus <= 1) {
                        showNetWorkDisconnectedDialog();
                    }
                }
            }
            if (msg.what == MSG_QUIT_GAME) {
                exitGame();
            }

            if (msg.what == MGS_AB_QUERY_UPDATE) {
                abQueryUpdate();
            }
            if (msg.what == MGS_HIGH_SPEED) {
                if (msg.arg1 == 1) {
                    PrefsStore.put(getApplicationContext(), "has_after_ninety_download", true);
                }
                // A missing value reads as -1, so high speed is switched on unless the forced
                // limit is exactly 1.
                int forceLimitSpeed = PrefsStore.getInt(mContext, "force_speed_limit", -1);
                if (forceLimitSpeed != 1) {//没有限速时open高速下载
                    YunUtils.setHighSpeedDownload(getApplicationContext(), true);
                }
            }
            if (msg.what == MGS_NEW_LIMIT_DOWNLOAD) {
                // Limits the download to half the last reported max speed; the next branch uses
                // the full max.
                YunUtils.newDownloadSpeedLimit(getApplicationContext(), mMaxSpeed / 2);
            }
            if (msg.what == MGS_FULL_LIMIT_DOWNLOAD) {
                YunUtils.newDownloadSpeedLimit(getApplicationContext(), mMaxSpeed);
            }
            if (msg.what == MSG_SHOW_DOWNLOAD_TIP) {
                showDownloadTip();
            }
            if (msg.what == MSG_DELAY_DOWNLOAD) {
                startDownloadCountDown();
            }
            if (msg.what == MGS_FORCE_LIMIT_DOWNLOAD) {
                forceLimitDownloadSpeed();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // mContext and mAbTestManager are set before the receiver is registered because its
        // branches use both. Broadcasts arrive on the main thread, so none runs before onCreate
        // returns, even though mActivityMonitor is created after registration.
        super.onCreate(savedInstanceState);
        mContext = getApplicationContext();
        SdkExtension.getCloudCallbackDispatcher().addCloudCallback(callback);
        BenefitsHelper.setBenefitsCallback(this);
        mAbTestManager = AbTestManager.getInstance(getApplicationContext());
        mLifeStatus = 0;
        mConnectObservable = new ConnectivityObservable(mContext);
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction(getPackageName() + DOWNLOADED_INTENT);
        filter.addAction(getPackageName() + ERROR_INTENT);
        filter.addAction(getPackageName() + RESTART);
        filter.addAction(getPackageName() + SPEED_INTENT);
        filter.addAction(getPackageName() + OVERLAY_INSTALL);
        filter.addAction(getPackageName() + SHOW_DOWNLOAD);
        filter.addAction(getPackageName() + SPEED_MAX_INTENT);
        filter.addAction(getPackageName() + QUERY_HOT_UPDATE);
        filter.addAction(getPackageName() + YUN_GAME_BATTLE_STATUS);
        filter.addAction(ACTION_STUCK_TIP_DOWNLOAD);
        filter.addAction(ACTION_BITRATE_CHANGE);
        filter.addAction(ACTION_YUN_GAME_CONN_STATE);
        filter.addAction(ACTION_UPDATE_INFO);
        // From API 33 a runtime receiver must declare whether it is exported; here it is
        // registered as not exported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mHotUpdateReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mHotUpdateReceiver, filter);
        }
        mActivityMonitor = new ActivityMonitor();
        mActivityMonitor.addAppStatusListener(mAppStatusListener);
        mActivityMonitor.startMonitor(this);
        // Restores the persisted battle status; with nothing saved, the current field value of 0
        // is kept.
        mGameBattleStatus = getGameBattleStatus();
        queryAbAndUpdate();
        // Runs on every onCreate, so the stored count grows by one per activity creation and is 1
        // after the first launch.
        updateLunchCount();
    }

    /**
     * Runs queryServerFixAbGroupSync on a new thread, then hands the decision back to the
     * main-looper handler by message, so abQueryUpdate and startDownloadCountDown run on the main
     * thread.
     */
    private void queryAbAndUpdate() {
        Log.d(TAG, "queryAbAndUpdate");
        new Thread() {
            @Override
            public void run() {
                mAbTestManager.queryServerFixAbGroupSync();
                //屏蔽新手礼包
                if (mAbTestManager.isCurrentBehavior(20)) {
                    BenefitsHelper.showBenefits = false;
                }
                // Once a download has been marked as begun, the query path runs directly.
                // Otherwise groups 14 to 18 wait for a countdown before downloading.
                if (YunUtils.hasBeginDownload(getApplicationContext())) {
                    mHandler.sendEmptyMessage(MGS_AB_QUERY_UPDATE);
                } else {
                    if (isDelayDownloadAb()) {
                        mHandler.sendEmptyMessage(MSG_DELAY_DOWNLOAD);
                    } else {
                        mHandler.sendEmptyMessage(MGS_AB_QUERY_UPDATE);
                    }
                }
            }
        }.start();
    }

    /**
     * Sets status 6 (waiting to download) and starts an SDK countdown. The stored value is in
     * minutes, defaulting to 40, and is multiplied by 60, so the default passes 2400.
     */
    private void startDownloadCountDown() {
        mHotUpdateStatus = 6;
        YunUtils.doNotQueryNextTime(getApplicationContext());//标记下次不请求热更
        long timeBeforeDownload = PrefsStore.getLong(mContext, "timeBeforeDownload", 40L);
        Log.d(TAG, "startCountDown: " + timeBeforeDownload);
        SdkExtension.startDownloadCountDown(getApplicationContext(), timeBeforeDownload * 60, new SimpleCallback() {//倒计时结束后下载热更
            @Override
            public void onCallback(String msg) {
                Log.d(TAG, "CountDownCallback: " + timeBeforeDownload);
                // The countdown queries only if nothing else has started the download first, such
                // as the aha-moment or role-created paths. It then queries at high speed with no
                // delay.
                if (!YunUtils.hasBeginDownload(getApplicationContext())) {
                    sendQueryUpdateMsg(true, 0);
                    YunUtils.reportGameMoment(mContext, 5);
                }
            }
        });
    }

    /**
     * True when the current group is any one of behaviors 14 to 18.
     */
    private boolean isDelayDownloadAb() {
        return mAbTestManager.isCurrentBehavior(14) || mAbTestManager.isCurrentBehavior(15)
                || mAbTestManager.isCurrentBehavior(16)
                || mAbTestManager.isCurrentBehavior(17)
                || mAbTestManager.isCurrentBehavior(18);
    }

    public void updateLunchCount() { //记登录次数
        int count = PrefsStore.getInt(getApplicationContext(), FIRST_LAUNCH, 0);
        count += 1;
        PrefsStore.put(getApplicationContext(), FIRST_LAUNCH, count);
    }

    /**
     * Cancels any quit scheduled while in the background. A finished update (status 3) brings the
     * restart dialog back, and enableReturnGame 2 skips the RESTART_TYPE, battle and A/B checks.
     * Every other status, 4 included, goes through checkNetWork.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
        YunUtils.hideSystemUi(this);
        mLifeStatus = 1;
        mHandler.removeMessages(MSG_QUIT_GAME);
        if (mHotUpdateStatus == 3) {
            if (enableReturnGame == 2) {
                showRestartDialog(false, false, false);
            } else {
                showRestartDialog(true, false, false);
            }
        } else {
            checkNetWork();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Values of 2 and above mark paused or stopped. Several dialogs and the background
        // download cancel compare against them.
        mLifeStatus = 2;
    }

    @Override
    protected void onStop() {
        super.onStop();
        mLifeStatus = 3;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The receiver is unregistered after super.onDestroy; pending handler messages, the
        // activity monitor and the connectivity observer go with it.
        SdkExtension.getCloudCallbackDispatcher().removeCloudCallback(callback);
        BenefitsHelper.setBenefitsCallback(null);
        destroyFloatWindow();
        unregisterReceiver(mHotUpdateReceiver);
        mActivityMonitor.stopMonitor();
        mHandler.removeCallbacksAndMessages(null);
        mConnectObservable.remove(mRetryObserver);
    }

    private void retryUpdate() {
        // The observer removes itself after the first connected event, so each retry fires at most
        // once. Several errors before reconnecting share the one observer.
        mConnectObservable.remove(mRetryObserver);
        mConnectObservable.observe(mRetryObserver);
    }

    private final Observer<Intent> mRetryObserver = new Observer<Intent>() {
        @Override
        public void onChanged(Intent arg) {
            // Disconnected events are ignored and leave the observer registered until a connected
            // event arrives.
            boolean isConnected = ConnectivityObservable.isConnected(arg);
            if (isConnected) {
                queryUpdate();
                mConnectObservable.remove(this);
            }
        }
    };

    private void dismissNetWorkDisconnectedDialog() {
        if (mYunNetworkDialog != null && mYunNetworkDialog.isShowing()) {
            mYunNetworkDialog.dismiss();
        }
    }

    /**
     * A new dialog is built only when none is showing. It cannot be cancelled with back, and the
     * connectivity check and checkNetWork dismiss it once the network returns.
     */
    private void showNetWorkDisconnectedDialog() {//显示网络连接中断提示
        if (mYunNetworkDialog == null || !mYunNetworkDialog.isShowing()) {
            Log.d(TAG, "showNetWorkDisconnectedDialog");
            mYunNetworkDialog = new YunCustomDialog(this);
            mYunNetworkDialog.setMessage(getResources().getString(R.string.yun_network_disconnected_msg));
            mYunNetworkDialog.setPositionMsg(getResources().getString(R.string.yun_network_disconnected_check_msg));
            mYunNetworkDialog.setCancelable(false);
            mYunNetworkDialog.setDialogListener(new YunCustomDialog.DialogClickListener() {
                @Override
                public void onPositiveClick() {
                    Intent wifiSettingsIntent = new Intent("android.settings.WIFI_SETTINGS");
                    // The settings screen opens in a new task.
                    wifiSettingsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(wifiSettingsIntent);
                }

                @Override
                public void onNegativeClick() {
                }
            });
            mYunNetworkDialog.show();
        }
    }

    /**
     * checkStatus applies the battle, RESTART_TYPE, aha-moment and A/B rules. immediate makes the
     * dialog cancelable, and needShow bypasses the already-prompted guard. Example with
     * checkStatus true, type 1 and delay 300: the button reads 5 minutes. Clicking it restarts
     * after 300 s, and not clicking restarts after RESTART_POPUP_KEEP_TIME, which defaults to 180
     * s.
     */
    public void showRestartDialog(final boolean checkStatus, boolean immediate, boolean needShow) {//显示重启弹框
        Log.d(TAG, "showRestartDialog ：" + needShow);
        if (mYunRestartDialog == null || !mYunRestartDialog.isShowing()) {
            // Nothing in this class sets mWaitRestart back to 0, so without needShow the dialog
            // appears at most once per activity instance.
            if (mWaitRestart == 0 || needShow) {
                if (mProgressFloatWindow != null) {
                    mProgressFloatWindow.dismissDialogIfNeed();
                }
                mYunRestartDialog = new YunRestartDialog(this);
                mYunRestartDialog.setCancelable(immediate);
                mRestartType = AbTestUtils.getAbConfigInt(mContext, "RESTART_TYPE", 1);
                int delayTime = AbTestUtils.getAbConfigInt(mContext, "RESTART_DELAY_TIME", 300);
                if (checkStatus) {
                    // During a battle, the after-battle option replaces the configured type.
                    if (mGameBattleStatus == BATTLING) {//直接更改为战斗后重启框
                        mRestartType = 2;
                    }
                    long gameAhaMoment = PrefsStore.getLong(getApplicationContext(), "game_aha_moment", 0);
                    if (mRestartType == 1 || (mRestartType == 4 && gameAhaMoment > 0)) {//延时后重启
                        // Integer division turns seconds into whole minutes, so 90 shows 1 and 59
                        // shows 0.
                        int m = delayTime / 60;
                        String negativeMsg = String.format(getResources().getString(R.string.yun_restart_after_time), m);
                        mYunRestartDialog.setNegativeMsg(negativeMsg);
                    }
                    if (mRestartType == 2) {//战斗后重启
                        mYunRestartDialog.setNegativeMsg(getResources().getString(R.string.yun_restart_after_game));
                    }
                    // On these early returns the built dialog is never shown, mWaitRestart stays
                    // unchanged and no auto-restart is scheduled, so a later call can try again.
                    if (mRestartType == 3) {
                        Log.d(TAG, "do not show restartDialog");
                        return;
                    }
                    if (mRestartType == 4 && gameAhaMoment == 0) {
                        Log.d(TAG, "do not set aha moment, not show restartDialog");
                        return;
                    }
                    if (mAbTestManager.isCurrentBehavior(19)) {//Q1 重启实验
                        Log.d(TAG, "Q1 branch, not show restartDialog");
                        return;
                    }
                }
                mYunRestartDialog.setPositionMsg(getResources().getString(R.string.yun_restart_now));
                mYunRestartDialog.setMessage(getResources().getString(R.string.yun_restart_msg));
                mYunRestartDialog.setDialogListener(new YunRestartDialog.DialogClickListener() {
                    @Override
                    public void onPositiveClick() {
                        YunUtils.reportDialogClick(mContext, 1, 2);
                        // This replaces any pending restart, including the keep-time auto-restart,
                        // with a restart in one second.
                        mHandler.removeMessages(MSG_RESTART);
                        mHandler.sendEmptyMessageDelayed(MSG_RESTART, 1000);
                    }

                    @Override
                    public void onNegativeClick() {
                        Log.d(TAG, "RestartDialog : " + mGameBattleStatus);
                        YunUtils.reportDialogClick(mContext, 1, 1);
                        if (!YunUtils.isNetWorkConnected(mContext)) {
                            showNetWorkDisconnectedDialog();
                        }
                        // Removing the pending message cancels the keep-time auto-restart. Type 2
                        // then waits for setGameBattleStatus or restartGameIfNeed. With
                        // checkStatus false a type of 3 can reach here and schedules nothing.
                        mHandler.removeMessages(MSG_RESTART);
                        if (mRestartType == 1 || mRestartType == 4) {
                            mWaitRestart = 2;
                            // Type 4 with an aha moment shows the delay text, so this branch
                            // schedules the delayed restart for it as well as for type 1.
                            mHandler.sendEmptyMessageDelayed(MSG_RESTART, delayTime * 1000);
                        }
                        if (mRestartType == 2) {
                            mWaitRestart = 3;
                            // If the battle had already ended when the user chose after-battle,
                            // the restart follows after 200 ms.
                            if (mGameBattleStatus == FINISH_BATTER) {
                                mHandler.removeMessages(MSG_RESTART);
                                mHandler.sendEmptyMessageDelayed(MSG_RESTART, 200);
                            }
                        }
                    }
                });
                mYunRestartDialog.show();
                // Marks the user as prompted, which blocks later calls that do not pass needShow.
                mWaitRestart = 1;
                mHandler.removeMessages(MSG_RESTART);
                // Without a click, the game restarts after the keep time, which defaults to 180
                // and becomes 180000 ms. Behavior 19 and type 3 get no auto-restart; type 3
                // reaches here only when checkStatus is false.
                if (!mAbTestManager.isCurrentBehavior(19) && mRestartType != 3) {
                    mHandler.sendEmptyMessageDelayed(MSG_RESTART, AbTestUtils.getAbConfigInt(mContext, "RESTART_POPUP_KEEP_TIME", 180) * 1000);
                }
                YunUtils.reportDialogClick(mContext, 1, 0);
            }

        }
    }

    public void queryUpdate() {//手动触发热更
        Log.d(TAG, "queryUpdate");
        // Marking the download as begun changes the hasBeginDownload checks in the countdown,
        // aha-moment and role-created paths, so they no longer start their own queries.
        YunUtils.markBeginDownload(getApplicationContext());//标记开始下载
        YunUtils.queryNextTime(getApplicationContext());//重置下次热更时间
        LebianSdk.queryUpdate(mContext, new IQueryUpdateCallback() {
            @Override
            public void onUpdateResult(int result) {
                Log.d(TAG, "queryUpdate : " + result);
                // Results below 3 retry every 5 seconds up to the count limit, and 5 does nothing
                // more. Any other value marks an update. Example: a first result of 4 sets
                // mHasHotUpdate, raises the count to 1 and schedules a stalled check 5 seconds
                // later.
                if (result < 3) {
                    mQueryUpdateCount++;
                    if (mQueryUpdateCount < MAX_QUERY_UPDATE_COUNT) {
                        mHandler.removeMessages(MSG_QUERY_UPDATE);
                        mHandler.sendEmptyMessageDelayed(MSG_QUERY_UPDATE, 5000);
                    }
                } else if (result != 5) {//非5 表示有热更
                    mHasHotUpdate = true;
                    mQueryUpdateDownloadCount++;
                    if (mQueryUpdateDownloadCount < MAX_QUERY_UPDATE_DOWNLOAD_COUNT) {
                        mHandler.removeMessages(MSG_CHECK_DOWNLOADING);
                        Message msg = Message.obtain();
                        msg.what = MSG_CHECK_DOWNLOADING;
                        // Without a window the snapshot is 0L, and the stalled check then does
                        // nothing because it needs the window.
                        msg.obj = mProgressFloatWindow == null ? 0L : mProgressFloatWindow.getDownload();
                        mHandler.sendMessageDelayed(msg, 5000);
                    }
                    if (mAbTestManager.isCurrentBehavior(11)) {
                        mHandler.sendEmptyMessageDelayed(MGS_HIGH_SPEED, 5000);
                    }
                }
            }
        }, "yun");
    }

    /**
     * The activity argument is not used; this only delegates to pfwResume.
     */
    public void showFloatWindow(Activity activity) {
        pfwResume();
    }

    /**
     * Called from onResume unless the update has finished. It queries again only if an update is
     * known and either the window shows status 0 or 5, or a download was cancelled in the
     * background.
     */
    public void checkNetWork() {
        if (YunUtils.isNetWorkConnected(this)) {
            mNetWorkConnected = true;
            dismissNetWorkDisconnectedDialog();
            if (mProgressFloatWindow != null) {
                Log.d(TAG, "checkNetWork status:" + mProgressFloatWindow.getDownloadStatus());
            }
            // When there is no window, control falls through to the cancelled-download check.
            if (mProgressFloatWindow != null && (mProgressFloatWindow.getDownloadStatus() == 0
                    || mProgressFloatWindow.getDownloadStatus() == 5)) {//等待网络连接或空间不够时可尝试热更
                if (mHasHotUpdate) {//有热更
                    queryUpdate();
                }
            } else if (cancelDownload) {//已取消的热更下载
                cancelDownload = false;
                if (mHasHotUpdate) {//有热更
                    queryUpdate();
                }
            }
        } else {
            showNetWorkDisconnectedDialog();
        }
    }

    /**
     * The new window is seeded from the cached progress and bitrate. The status is applied only
     * while connected, so otherwise the window keeps its own initial status.
     */
    public void pfwResume() {
        Log.d(TAG, "pfwResume");
        if (mProgressFloatWindow == null || !mProgressFloatWindow.isShowing()) {//如果正常显示，暂不新建
            mProgressFloatWindow = new ProgressFloatWindow(mContext, this);
            if (YunUtils.isNetWorkConnected(mContext)) {
                mProgressFloatWindow.setDownloadStatus(mHotUpdateStatus);
            }
            mProgressFloatWindow.setDownload(mCurrentDownload);
            mProgressFloatWindow.setTotal(mTotal);
            mProgressFloatWindow.setProgress(mProgress);
            mProgressFloatWindow.setCurrentBitrate(mCurrentBitrate);
            mProgressFloatWindow.show();
            Log.d(TAG, "mProgressFloatWindow show");
        }
    }

    /**
     * Example: on a first launch under behavior 6, the query fires after 90 s at high speed with
     * status 6. That message's arg1 saves the flag, so the next launch takes the else branch and
     * queries at once. DOWNLOAD_DELAY_TIME values from 1 to 300 are a delay in seconds; 0, the
     * default, or out-of-range values query immediately.
     */
    public void abQueryUpdate() {
        boolean hasDelayDownload = PrefsStore.getBoolean(getApplicationContext(), "has_after_ninety_download", false);
        Log.d(TAG, "hasDelayDownload : " + hasDelayDownload);
        int delayTime = AbTestUtils.getAbConfigInt(mContext, "DOWNLOAD_DELAY_TIME", 0);
        if (!hasDelayDownload) {
            if (mAbTestManager.isCurrentBehavior(6)) {//90s下载热更
                sendQueryUpdateMsg(true, 90 * 1000);
                mHotUpdateStatus = 6;
                if (mProgressFloatWindow != null) {
                    //等待热更
                    mProgressFloatWindow.setDownloadStatus(mHotUpdateStatus);
                }
            } else if (mAbTestManager.isCurrentBehavior(7)) {//拖延下载
                sendQueryUpdateMsg(false, 90 * 1000);
                mHotUpdateStatus = 6;
                if (mProgressFloatWindow != null) {
                    mProgressFloatWindow.setDownloadStatus(mHotUpdateStatus);
                }
            } else if (delayTime > 0 && delayTime <= 300) {
                sendQueryUpdateMsg(true, delayTime * 1000);
                mHotUpdateStatus = 6;
            } else {
                sendQueryUpdateMsg(false, 0);
                if (!mAbTestManager.isCurrentBehavior(7) && !mAbTestManager.isCurrentBehavior(8) && !mAbTestManager.isCurrentBehavior(13)) {
                    // Outside groups 7, 8 and 13, high speed is switched on 90 s after an
                    // immediate query. Its arg1 of 1 also saves the flag.
                    Message delayMsg = mHandler.obtainMessage();
                    delayMsg.what = MGS_HIGH_SPEED;
                    delayMsg.arg1 = 1;
                    mHandler.sendMessageDelayed(delayMsg, 90000);
                }
            }

        } else {
            if (mAbTestManager.isCurrentBehavior(7) || mAbTestManager.isCurrentBehavior(8) || mAbTestManager.isCurrentBehavior(13)) {
                sendQueryUpdateMsg(false, 0);
            } else {
                sendQueryUpdateMsg(true, 0);
            }
        }
    }

    /**
     * Example: (true, 90000) sets arg1 and arg2 to 1 and fires after 90 s; (false, 0) sets neither
     * and fires at once. Earlier query messages are not removed, so several can be queued.
     */
    public void sendQueryUpdateMsg(boolean highSpeedDownload, long delayTime) {
        Message msg = mHandler.obtainMessage();
        msg.what = MSG_QUERY_UPDATE;
        if (delayTime > 0) {
            msg.arg1 = 1;
        }

        if (highSpeedDownload) {
            msg.arg2 = 1;
        }
        mHandler.sendMessageDelayed(msg, delayTime);
    }

    /**
     * The reference is cleared only when the window is showing; a window that is not showing keeps
     * it.
     */
    public void destroyFloatWindow() {
        if (mProgressFloatWindow != null && mProgressFloatWindow.isShowing()) {
            mProgressFloatWindow.dismiss();
            mProgressFloatWindow = null;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.d(TAG, "onConfigurationChanged:" + newConfig);
        // The window is dismissed, its layout rebuilt and shown again so that it fits the new
        // configuration.
        if (mProgressFloatWindow != null && mProgressFloatWindow.isShowing()) {
            mProgressFloatWindow.dismiss();
            mProgressFloatWindow.initFloatWindow();
            mProgressFloatWindow.show();
        }
    }

    public void onBackKeyDown() {
        Log.d(TAG, "onBackKeyDown");
        // Only shows the exit dialog; it does not exit by itself.
        showExitDialog();
    }

    public void showHotDownloadFailDialog() {/*显示错误对话框*/
        // A new dialog is built on every call. Its positive button restarts the game.
        YunCustomDialog yunCustomDialog = new YunCustomDialog(this);
        yunCustomDialog.setCancelable(false);
        yunCustomDialog.setMessage(getResources().getString(R.string.yun_download_error));
        yunCustomDialog.setPositionMsg(getResources().getString(R.string.yun_restart_yun_game));
        yunCustomDialog.setNegativeMsg(getResources().getString(R.string.yun_no));
        yunCustomDialog.setDialogListener(new YunCustomDialog.DialogClickListener() {
            @Override
            public void onPositiveClick() {
                YunUtils.restartGame(getApplicationContext());
            }

            @Override
            public void onNegativeClick() {
            }
        });
        if (!yunCustomDialog.isShowing()) {
            yunCustomDialog.show();
        }
    }


    private void showLowNetSpeedDialog() {/*网络速度慢弹框*/
        YunCustomDialog yunCustomDialog = new YunCustomDialog(this);
        yunCustomDialog.setCancelable(false);
        yunCustomDialog.setMessage(getResources().getString(R.string.yun_net_speed_low));
        yunCustomDialog.setPositionMsg(getResources().getString(R.string.yun_high_speed_download));
        yunCustomDialog.setNegativeMsg(getResources().getString(R.string.yun_no));
        yunCustomDialog.setDialogListener(new YunCustomDialog.DialogClickListener() {
            @Override
            public void onPositiveClick() {
                YunUtils.startDownloadDialogActivity(mContext, mCurrentDownload, mTotal, 0);
            }

            @Override
            public void onNegativeClick() {
            }
        });
        if (!yunCustomDialog.isShowing()) {
            yunCustomDialog.show();
        }
    }

    /**
     * The positive button is labelled no and the negative one yes, so exit runs in
     * onNegativeClick.
     */
    private void showExitDialog() {/*退出应用提示对话框*/
        YunCustomDialog yunCustomDialog = new YunCustomDialog(this);
        yunCustomDialog.setMessage(getResources().getString(R.string.yun_exit_msg));
        yunCustomDialog.setPositionMsg(getResources().getString(R.string.yun_no));
        yunCustomDialog.setNegativeMsg(getResources().getString(R.string.yun_yes));
        yunCustomDialog.setDialogListener(new YunCustomDialog.DialogClickListener() {
            @Override
            public void onPositiveClick() {
            }

            @Override
            public void onNegativeClick() {
                // A pending query is cancelled so that it does not start after the user leaves.
                mHandler.removeMessages(MSG_QUERY_UPDATE);
                if (mHotUpdateStatus == 3 || mHotUpdateStatus == 4) {//热更已完成
                    exitGame();
                } else {
                    if (mProgressFloatWindow != null) {
                        mHotUpdateStatus = 0;
                        mProgressFloatWindow.setDownloadStatus(mHotUpdateStatus);
                    }
                    // On wifi, an unfinished update sends the task to the back instead of
                    // quitting; on mobile data or offline, the game quits.
                    if (YunUtils.isNetWorkConnected(mContext) && YunUtils.isWifi(mContext)) {
                        moveTaskToBack(true);
                    } else {
                        exitGame();
                    }

                }
            }
        });
        if (!yunCustomDialog.isShowing()) {
            yunCustomDialog.show();
        }

    }

    public void showSpaceNoEnoughDialog() {
        Log.d(TAG, "showSpaceNoEnoughDialog");
        // Built once and reused, so the listeners are set a single time.
        if (mYunSpaceDialog == null) {
            mYunSpaceDialog = new YunCustomDialog(this);
            mYunSpaceDialog.setMessage(getString(R.string.yun_error_space_not_enough));
            mYunSpaceDialog.setPositionMsg(getString(R.string.yun_clean_later));
            mYunSpaceDialog.setNegativeMsg(getString(R.string.yun_clean_space));
            mYunSpaceDialog.setDialogListener(new YunCustomDialog.DialogClickListener() {
                @Override
                public void onPositiveClick() {
                    mYunSpaceDialog.dismiss();
                    YunUtils.reportDialogClick(mContext, 2, 1);
                }

                @Override
                public void onNegativeClick() {
                    Intent intent = new Intent("android.settings.INTERNAL_STORAGE_SETTINGS");
                    startActivity(intent);
                    YunUtils.reportDialogClick(mContext, 2, 2);
                }
            });
            mYunSpaceDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // When the dialog closes while the float window is blocked, the multifunction
                    // dialog is shown instead.
                    if (mProgressFloatWindow != null && mProgressFloatWindow.isBlocked()) {//悬浮窗被屏蔽
                        mProgressFloatWindow.showMultifunctionDialog();
                    }
                }
            });
        }

        if (mYunSpaceDialog != null && !mYunSpaceDialog.isShowing()) {
            mYunSpaceDialog.show();
            YunUtils.reportDialogClick(mContext, 2, 0);
        }
    }

    public void showStuckTipDialog() {
        Log.d(TAG, "showStuckTipDialog");
        // Built once and reused. Only the positive full-speed button does anything; it opens the
        // download dialog activity.
        if (mYunStuckDialog == null) {
            mYunStuckDialog = new YunCustomDialog(this);
            mYunStuckDialog.setMessage(getString(R.string.yun_tip_game_stuck));
            mYunStuckDialog.setPositionMsg(getString(R.string.yun_tip_full_speed_download));
            mYunStuckDialog.setDialogListener(new YunCustomDialog.DialogClickListener() {
                @Override
                public void onPositiveClick() {
                    //满速下载按钮
                    YunUtils.reportDialogClick(mContext, 4, 1);
                    YunUtils.startDownloadDialogActivity(mContext, mCurrentDownload, mTotal, 0);
                }

                @Override
                public void onNegativeClick() {

                }
            });

        }

        if (mYunStuckDialog != null && !mYunStuckDialog.isShowing()) {
            mYunStuckDialog.show();
            YunUtils.reportDialogClick(mContext, 4, 0);
        }
    }

    public void showMobileDataTipDialog() {
        Log.d(TAG, "showMobileDataTipDialog");
        // Built once and cannot be cancelled. Continuing on mobile data may show the
        // begin-download toast, and the other button exits the game.
        if (mMobileDateTipDialog == null) {
            mMobileDateTipDialog = new YunCustomDialog(this);
            mMobileDateTipDialog.setCancelable(false);
            mMobileDateTipDialog.setMessage(getString(R.string.yun_tip_use_mobile_data));
            mMobileDateTipDialog.setPositionMsg(getString(R.string.yun_use_mobile_data_continue_game));
            mMobileDateTipDialog.setNegativeMsg(getString(R.string.yun_use_mobile_data_exit_game));
            mMobileDateTipDialog.setDialogListener(new YunCustomDialog.DialogClickListener() {
                @Override
                public void onPositiveClick() {
                    showBeginDownloadTipToast();
                }

                @Override
                public void onNegativeClick() {
                    exitGame();
                }
            });
        }
        if (mMobileDateTipDialog != null && !mMobileDateTipDialog.isShowing()) {
            mMobileDateTipDialog.show();
        }
    }

    public void dismissMobileDataTipDialogIfNeed() {
        if (mMobileDateTipDialog != null && mMobileDateTipDialog.isShowing()) {
            mMobileDateTipDialog.dismiss();
        }
    }

    public void showBeginDownloadDialog() {
        Log.d(TAG, "showBeginDownloadDialog");
        // Built once. The positive button queries at normal speed while playing, and the negative
        // one opens the full-speed download dialog activity.
        if (mBeginDownloadDialog == null) {
            mBeginDownloadDialog = new YunCustomDialog(this);
            mBeginDownloadDialog.setMessage(getString(R.string.yun_tip_begin_update));
            mBeginDownloadDialog.setPositionMsg(getString(R.string.yun_playing_download));
            mBeginDownloadDialog.setNegativeMsg(getString(R.string.yun_tip_full_speed_download));
            mBeginDownloadDialog.setDialogListener(new YunCustomDialog.DialogClickListener() {
                @Override
                public void onPositiveClick() {
                    //不满速 主动请求更新
                    mBeginDownloadDialog.dismiss();
                    queryUpdate();
                    YunUtils.reportDialogClick(mContext, 5, 1);
                }

                @Override
                public void onNegativeClick() {
                    //满速下载按钮
                    YunUtils.startDownloadDialogActivity(mContext, mCurrentDownload, mTotal, 0);
                    YunUtils.reportDialogClick(mContext, 5, 2);
                }
            });
        }
        if (mBeginDownloadDialog != null && !mBeginDownloadDialog.isShowing()) {
            mBeginDownloadDialog.show();
            YunUtils.reportDialogClick(mContext, 5, 0);
        }
    }

    public void showGameTimeOverDialog() {//游戏时间结束 重启或显示下载弹框
        // When the update is finished, the restart dialog shows without status checks. Otherwise
        // the download dialog activity opens with 2 and the last error message.
        if (mHotUpdateStatus == 3) {//finish
            showRestartDialog(false, false, false);
        } else {
            YunUtils.startDownloadDialogActivity(getApplicationContext(), mCurrentDownload, mTotal, 2, errorMsg);
        }
    }

    public void showErrorDialog(String error) {
        Log.d(TAG, "showErrorDialog : " + error);
        // Any showing error dialog is dismissed first so that it is shown again in front. It
        // cannot be cancelled, and its only button quits the game.
        dismissErrorDialog();
        if (mErrorCustomDialog == null) {
            mErrorCustomDialog = new YunCustomDialog(this);
            mErrorCustomDialog.setCancelable(false);
            mErrorCustomDialog.setMessageViewGravity(Gravity.CENTER);
            mErrorCustomDialog.setMessage(getString(R.string.yun_error_title) + "\n" + error);
            mErrorCustomDialog.setPositionMsg(getResources().getString(R.string.yun_yes));
            mErrorCustomDialog.setDialogListener(new YunCustomDialog.DialogClickListener() {
                @Override
                public void onPositiveClick() {
                    YunUtils.quitGame(getApplicationContext());
                }

                @Override
                public void onNegativeClick() {
                }
            });
        }
        if (mErrorCustomDialog != null && !mErrorCustomDialog.isShowing()) {
            mErrorCustomDialog.show();
        }
    }

    public void dismissErrorDialog() {
        if (mErrorCustomDialog != null && mErrorCustomDialog.isShowing()) {
            mErrorCustomDialog.dismiss();
        }
    }

    public void showBeginDownloadTipToast() {
        // The toast is shown at most once per install, under behavior 10, while downloading
        // (status 1) and while the mobile-data dialog is not showing. The flag is saved only when
        // the toast actually runs.
        boolean hasShowedTip = PrefsStore.getBoolean(getApplicationContext(), "has_showed_begin_download_tip", false);
        Log.d(TAG, "hasShowedTip:" + hasShowedTip + ", hotUpdateStatus:" + mHotUpdateStatus);
        if (hasShowedTip) {
            return;
        }
        if (mAbTestManager.isCurrentBehavior(10)) {
            if (mHotUpdateStatus == 1) {//开始下载
                if (mMobileDateTipDialog == null || !mMobileDateTipDialog.isShowing()) {
                    // Posting through the main-looper handler lets callers use this from any
                    // thread.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(mContext, getString(R.string.yun_tip_begin_download), Toast.LENGTH_LONG).show();
                            PrefsStore.put(getApplicationContext(), "has_showed_begin_download_tip", true);
                        }
                    });
                }
            }

        }
    }

    public void showDownloadTip() {
        // The toast is attempted only while the cloud-game connection is up (state 1).
        if (yunGameConnState == 1) {
            showBeginDownloadTipToast();
        }
    }

    public void restartGameIfNeed() {
        Log.d(TAG, "restartGameIfNeed :" + mWaitRestart);
        // Only the after-battle choice (3) triggers a restart here, 200 ms later.
        if (mWaitRestart == 3) {
            mHandler.removeMessages(MSG_RESTART);
            mHandler.sendEmptyMessageDelayed(MSG_RESTART, 200);
        }
    }

    private void exitGame() {
        // finish runs first, then the game quits through the utility call with this activity.
        finish();
        YunUtils.quitGame(YunBaseActivity.this);
    }

    public int getHotUpdateStatus() {
        return mHotUpdateStatus;
    }

    public void setGameBattleStatus(int battleStatus) {
        Log.d(TAG, "setGameBattleStatus:" + battleStatus);
        // apply writes asynchronously; getGameBattleStatus reads the same key back.
        PreferenceManager.getDefaultSharedPreferences(mContext)
                .edit()
                .putInt(KEY_BATTLE_STATUS, battleStatus)
                .apply();

        mGameBattleStatus = battleStatus;
        // When a battle ends and the user had chosen to restart after the battle, the restart
        // fires 200 ms later.
        if (battleStatus == FINISH_BATTER) {
            if (mWaitRestart == 3) {//延时启动
                mHandler.removeMessages(MSG_RESTART);
                mHandler.sendEmptyMessageDelayed(MSG_RESTART, 200);
            }
        }
    }

    public int getGameBattleStatus() {
        // The current field value is the default, so before anything is saved this returns the
        // in-memory status.
        return PreferenceManager.getDefaultSharedPreferences(mContext)
                .getInt(KEY_BATTLE_STATUS, mGameBattleStatus);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.d(TAG, "onRequestPermissionsResult : " + requestCode);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request code 88 is handled. A package-prefixed result broadcast is sent when both
        // location permissions are listed.
        if (requestCode == 88) {
            if (haveLocationPermission(permissions)) {
                Intent intent = new Intent(getPackageName() + ".request.permission.result");
                mContext.sendBroadcast(intent);
            }
        }
    }

    /**
     * Example: {COARSE, FINE} gives true, {FINE} alone gives false and null gives false.
     */
    public boolean haveLocationPermission(String[] permissions) {
        boolean coarseLocationPermission = false;
        boolean fineLocationPermission = false;
        if (permissions != null) {
            for (String str : permissions) {
                if (str.equals(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    coarseLocationPermission = true;
                }
                if (str.equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
                    fineLocationPermission = true;
                }
            }
        }
        Log.d(TAG, "haveLocationPermission coarseLocationPermission:"
                + coarseLocationPermission + " fineLocationPermission:" + fineLocationPermission);
        return coarseLocationPermission && fineLocationPermission;
    }

    /**
     * Hook called when the update-info result is 6; by default it only tries the download tip.
     */
    protected void beginDownload() {
        showDownloadTip();
    }

    private void performAbTest() {
        // Behavior 8 limits the download to half the max speed and behavior 13 to the full max.
        // The forced-limit check follows in any group, after 5 s when yunLoginState is 0 and after
        // 1 s otherwise.
        if (mAbTestManager.isCurrentBehavior(8)) {
            mHandler.sendEmptyMessage(MGS_NEW_LIMIT_DOWNLOAD);
        } else if (mAbTestManager.isCurrentBehavior(13)) {
            mHandler.sendEmptyMessage(MGS_FULL_LIMIT_DOWNLOAD);
        }
        if (GameCallback.yunLoginState == 0) {
            mHandler.sendEmptyMessageDelayed(MGS_FORCE_LIMIT_DOWNLOAD, 5000);
        } else {
            mHandler.sendEmptyMessageDelayed(MGS_FORCE_LIMIT_DOWNLOAD, 1000);
        }
    }

    private void forceLimitDownloadSpeed() {
        int forceLimitSpeed = PrefsStore.getInt(mContext, "force_speed_limit", -1);
        Log.d(TAG, "forceLimitDownloadSpeed: " + forceLimitSpeed);
        if (forceLimitSpeed == 1) {//强制限速
            // Example: 5000000 is above 4096000, so the limit is 5000000 − 2048000 = 2952000;
            // 3000000 is not, so it is halved to 1500000.
            if (mMaxSpeed > 4000 * 1024) {//大于4000KB
                YunUtils.newDownloadSpeedLimit(getApplicationContext(), mMaxSpeed - 2000 * 1024);
            } else {
                YunUtils.newDownloadSpeedLimit(getApplicationContext(), mMaxSpeed / 2);
            }
        }
    }

    protected void onYunGameSuccess() {
        Log.d(TAG, "onSuccess");
        // Marks the cloud game as connected and tries the download tip 2 seconds later.
        yunGameConnState = 1;
        mHandler.sendEmptyMessageDelayed(MSG_SHOW_DOWNLOAD_TIP, 2000);
    }

    protected void onYunGameError(final String error) {
        Log.d(TAG, "onError: " + error);
        yunGameConnState = 2;
        // Posted to the main-looper handler so the dialog is built on the UI thread; a null error
        // shows the generic unknown-error text.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (error != null) {
                    showErrorDialog(error);
                } else {
                    showErrorDialog(getResources().getString(R.string.yun_error_unknown));
                }
            }
        });
    }

    protected void onYunGameDestroyed() {
        Log.d(TAG, "onYunGameDestroy");
        yunGameConnState = 3;
    }

    protected void onYunGameReconnected() {
        Log.d(TAG, "onYunGameReconnected");
        // A reconnect restores state 1 and clears the error dialog that onYunGameError may have
        // shown.
        yunGameConnState = 1;
        dismissErrorDialog();
    }

    protected void setGameAhaMoment() {
        Log.d(TAG, "setGameAhaMoment");
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // The stored time unblocks the restart dialog for RESTART_TYPE 4 and the
                // receiver's restart branch under behavior 19.
                long gameAhaMoment = System.currentTimeMillis();
                PrefsStore.put(getApplicationContext(), "game_aha_moment", gameAhaMoment);
                // Behavior 18 offers the begin-download dialog. Otherwise behaviors 15 and 16
                // start a high-speed query directly, in both cases only if no download has begun.
                if (mAbTestManager.isCurrentBehavior(18)) {
                    YunUtils.reportGameMoment(mContext, 3);
                    if (!YunUtils.hasBeginDownload(mContext)) {
                        showBeginDownloadDialog();
                    }
                } else {
                    YunUtils.reportGameMoment(mContext, 1);
                    if (!YunUtils.hasBeginDownload(mContext) && (mAbTestManager.isCurrentBehavior(16) || mAbTestManager.isCurrentBehavior(15))) {//热更
                        sendQueryUpdateMsg(true, 0);
                    }

                }
                // A finished or installed update brings up the restart dialog now that the moment
                // is recorded.
                if (mHotUpdateStatus == 3 || mHotUpdateStatus == 4) {
                    showRestartDialog(true, false, false);
                }
            }
        });
    }

    protected void setGameRoleCreatedMoment() {
        Log.d(TAG, "setGameRoleCreatedMoment");
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                long gameCreateRoleMoment = System.currentTimeMillis();
                PrefsStore.put(getApplicationContext(), "game_create_role_moment", gameCreateRoleMoment);
                // Behavior 17 offers the begin-download dialog, and behavior 15 starts a
                // high-speed query; neither acts once a download has begun.
                if (mAbTestManager.isCurrentBehavior(17)) {
                    YunUtils.reportGameMoment(mContext, 4);
                    if (!YunUtils.hasBeginDownload(mContext)) {
                        showBeginDownloadDialog();
                    }
                } else {
                    YunUtils.reportGameMoment(mContext, 2);
                    if (!YunUtils.hasBeginDownload(mContext) && mAbTestManager.isCurrentBehavior(15)) {
                        sendQueryUpdateMsg(true, 0);
                    }
                }
            }
        });
    }

    @Override
    public boolean onGrabBenefitItem(BenefitsItem item) {
        return true;
    }


}
