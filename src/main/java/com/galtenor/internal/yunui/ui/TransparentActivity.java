/*
 * Hosts the download, network and mobile-data dialogs on a translucent activity and reacts to
 * broadcasts while it lives. onCreate registers one receiver for download progress, download
 * errors, restart, overlay install, connectivity, update-info and connection-state actions, asks
 * for an update check and turns high-speed download on. onResume builds the download dialog from
 * the launching intent's extras and checks the network. Broadcasts feed progress into the download
 * dialog, show or hide the network and mobile-data dialogs, and schedule restarts through
 * mHandler. onDestroy unregisters the receiver, may turn high-speed download off again and
 * dismisses the download and network dialogs.
 */
package com.galtenor.internal.yunui.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.WindowManager;

import com.galtenor.internal.yunui.ui.dialog.YunCustomDialog;
import com.galtenor.internal.yunui.ui.dialog.YunDownloadingDialog;
import com.galtenor.internal.yunui.utils.YunUtils;
import com.galtenor.yungame.weiduan.ab.AbTestManager;
import com.galtenor.yungame.weiduan.ab.AbTestUtils;
import com.galtenor.yunmain.R;

/**
 * @ClassName: TransparentActivity
 * @Description: 可玩sdk透明activity(用于显示各种dialog，提供context上下文)
 */
public class TransparentActivity extends Activity {

    private static final String TAG = "lbclda:TranActivity";
    /**
     * Message codes handled by mHandler: MSG_RESTART calls restartGame, MSG_HIGH_SPEED_DOWNLOAD
     * re-applies high-speed download.
     */
    public static final int MSG_RESTART = 1;
    public static final int MSG_HIGH_SPEED_DOWNLOAD = 2;
    public static final String EXTRA_DOWNLOAD_DIALOG_STATUS = "download_dialog_status";

    /**
     * Created in showDownloadDialog; the progress branch updates it only once it exists.
     */
    private YunDownloadingDialog keWanDownloadingDialog;

    /**
     * Replaced by a new instance each time the disconnected dialog is shown while none is visible.
     */
    private YunCustomDialog mKeWanNetworkDialog;
    /**
     * Created once and reused: shown on mobile data when the test or config allows it, dismissed
     * on Wi-Fi.
     */
    private YunCustomDialog mMobileDateTipDialog;
    /**
     * Assigned at the end of onCreate; read by the connectivity branch and in onDestroy.
     */
    private AbTestManager mAbTestManager;
    /**
     * One receiver serves every action registered in onCreate; the branches are separate ifs
     * rather than else-ifs, and each null-checks the action itself.
     */
    private BroadcastReceiver mHotUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null && action.equals(getPackageName() + ".action.downloadcomponent.downloaded")) {
                //下载进度数据
                long downloadSize = intent.getLongExtra("downloaded", 0);
                long totalSize = intent.getLongExtra("size", 0);
                int progress = 0;
                if (downloadSize > 0 && totalSize > 0) {
                    // Percentage from bytes, e.g. 25 MB of 100 MB gives 25; dividing by a float
                    // keeps the fraction that long division would cut to 0 before the download
                    // completes.
                    progress = (int) (100 * (downloadSize / (float) totalSize));
                }
                if (keWanDownloadingDialog != null) {
                    keWanDownloadingDialog.setDownload(downloadSize);
                    keWanDownloadingDialog.setTotal(totalSize);
                    keWanDownloadingDialog.setProgress(progress);

                }
            }

            if (action != null && action.equals(getPackageName() + "com.galtenor.open.action.restart")) {
                Log.d(TAG, "receive : " + action);
                // Removing before sending debounces restarts: repeated broadcasts within a second
                // lead to a single restartGame call.
                mHandler.removeMessages(MSG_RESTART);
                mHandler.sendEmptyMessageDelayed(MSG_RESTART, 1000);
            }

            if (action != null && action.equals(getPackageName() + "com.galtenor.open.action.overlay_install")) {
                Log.d(TAG, "receive : " + action);
            }
            //网络变化的监听
            if (action != null && action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                Log.d(TAG, "receive : " + action);
                // Disconnected shows the network dialog; connected dismisses it and then, on
                // mobile data, either lets the A/B test decide (behaviour 3) or shows the tip only
                // when MOBILE_DATA_TIP_TYPE is 2, which its default of 1 does not meet.
                if (!YunUtils.isNetWorkConnected(getApplicationContext())) {
                    showNetWorkDisconnectedDialog();
                } else {
                    dismissNetWorkDisconnectedDialog();
                    if (!YunUtils.isWifi(getApplicationContext())) {
                        if (AbTestUtils.isEnableAndInAbTestList(TransparentActivity.this.getApplicationContext(),
                                "ENABLE_MOBILE_DATA_POPUP_AB_TEST")) {
                            if (mAbTestManager.isCurrentBehavior(3)) {
                                showMobileDataTipDialog();
                            }
                        } else {
                            int dataType = AbTestUtils.getAbConfigInt(context, "MOBILE_DATA_TIP_TYPE", 1);
                            if (dataType == 2) {
                                showMobileDataTipDialog();
                            }
                        }
                    } else {
                        dismissMobileDataTipDialogIfNeed();
                    }

                }
            }
            // 存储空间不足
            if (action != null && action.equals("com.galtenor.open.action.updateInfo")) {
                // Only result 5 leads to the space-not-enough message; a missing extra reads as -1
                // and is ignored.
                int code = intent.getIntExtra("result", -1);
                if (code == 5) {
                    YunUtils.reportDialogClick(TransparentActivity.this.getApplicationContext(), 2, 0);
                    keWanDownloadingDialog.setDownloadPrepare(getString(R.string.yun_dialog_space_not_enough));
                }
            }

            //下载错误的提醒弹窗
            if (action != null && action.equals(getPackageName() + "com.galtenor.open.downloadcomponent.error")) {
                Log.d(TAG, "receive : " + action);
                Log.d(TAG, "isNetWorkConnected : " +
                        "" + YunUtils.isNetWorkConnected(TransparentActivity.this.getApplicationContext()));
                // A download error while offline shows nothing here; the disconnected state is
                // handled by the connectivity branch.
                if (YunUtils.isNetWorkConnected(getApplicationContext())) {
                    showHotDownloadFailDialog();
                }
            }

            //接收连接状态广播,关闭掉自己
            if (action != null && action.equals("com.excellience.yungame.ACTION_YUN_GAME_CONN_STATE")) {
                int state = intent.getIntExtra("connState", 0);
                // State 1 finishes the activity and first cancels any pending MSG_RESTART, since a
                // message queued on the main looper would still fire after finish.
                if (state == 1) {
                    mHandler.removeMessages(MSG_RESTART);
                    finish();
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_TRANSLUCENT_STATUS exists from API 19 on, so older systems keep the default status
        // bar.
        if (Build.VERSION.SDK_INT >= 19) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }

        //隐藏两键
        YunUtils.hideSystemUi(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction(getPackageName() + ".action.downloadcomponent.downloaded");//下载进度
        filter.addAction(getPackageName() + "com.galtenor.open.downloadcomponent.error");//下载失败
        filter.addAction(getPackageName() + "com.galtenor.open.action.restart");
        filter.addAction(getPackageName() + "com.galtenor.open.action.overlay_install");
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction("com.galtenor.open.action.updateInfo");//存储空间不足
        filter.addAction("com.excellience.yungame.ACTION_YUN_GAME_CONN_STATE");
        // The receiver is unregistered in onDestroy, and the two calls need to stay paired. From
        // API 33 on, a receiver of app-defined actions must declare its exported flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mHotUpdateReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mHotUpdateReceiver, filter);
        }

        // High-speed download is switched on now and again 2 seconds later through
        // MSG_HIGH_SPEED_DOWNLOAD.
        YunUtils.queryUpdate(getApplicationContext());
        YunUtils.setHighSpeedDownload(getApplicationContext(), true);

        mHandler.sendEmptyMessageDelayed(MSG_HIGH_SPEED_DOWNLOAD, 2000);
        mAbTestManager = AbTestManager.getInstance(getApplicationContext());
    }

    /**
     * Bound to the main looper, so messages run on the UI thread and survive finish() unless
     * removed; the finish paths remove MSG_RESTART and onDestroy removes MSG_HIGH_SPEED_DOWNLOAD.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_RESTART) {
                YunUtils.restartGame(getApplicationContext());
            }
            if (msg.what == MSG_HIGH_SPEED_DOWNLOAD) {
                YunUtils.setHighSpeedDownload(getApplicationContext(), true);
            }
        }
    };

    /**
     * 显示控制的dialog
     */
    public void showDownloadDialog(Intent dialog) {
        Log.d(TAG, "showDownloadDialog");
        // A new dialog is built only when none is showing, so repeated onResume calls do not stack
        // dialogs; a hidden old one is replaced rather than reused.
        if (keWanDownloadingDialog == null || (keWanDownloadingDialog != null && !keWanDownloadingDialog.isShowing())) {
            keWanDownloadingDialog = new YunDownloadingDialog(TransparentActivity.this);

            long size = dialog.getLongExtra("size", 0);//下载大小
            long downloaded = dialog.getLongExtra("downloaded", 0);//下载长度
            // An absent extra reads as 1.
            int enableReturnGame = dialog.getIntExtra("enableReturnGame", 1);//返回游戏按钮是否可用
            String errorMessage = dialog.getStringExtra("errorMsg");
            String errorDetailMessage = dialog.getStringExtra("errorDetailMsg");
            if (errorMessage != null) {
                keWanDownloadingDialog.setErrorMsg(errorMessage);
            }
            if (errorDetailMessage != null) {
                keWanDownloadingDialog.setErrorDetailMsg(errorDetailMessage);
            }
            keWanDownloadingDialog.setTotal(size);
            keWanDownloadingDialog.setDownload(downloaded);

            // Casting to float before dividing keeps the fraction, e.g. 30 of 120 gives 0.25 and
            // so 25.
            int progress = 0;
            // The progress stays 0 unless something has been downloaded of a known size.
            if (downloaded > 0 && size > 0)
                progress = (int) (100 * ((float) downloaded / size));
            keWanDownloadingDialog.setProgress(progress);
            keWanDownloadingDialog.setBackGameBtnStatus(enableReturnGame);
            // Returning to the game cancels a pending restart first, so a queued MSG_RESTART
            // cannot undo it a second later.
            keWanDownloadingDialog.setClickListener(new YunDownloadingDialog.onBackGameClickListener() {
                @Override
                public void onBackGameClick() {
                    //返回游戏
                    mHandler.removeMessages(MSG_RESTART);
                    finish();
                }
            });
            keWanDownloadingDialog.show();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Any exception while reading extras or building the dialog is logged and swallowed, so
        // the network check below still runs.
        try {
            showDownloadDialog(getIntent());
        } catch (Exception e) {
            Log.e(TAG, "showDownloadDialog fail");
        }

        checkNetWork();
    }

    /**
     * 显示使用流量的dialog
     */
    public void showMobileDataTipDialog() {
        Log.d(TAG, "showMobileDataTipDialog");
        // Built once with cancelling disabled; later calls only show it again if it is hidden.
        if (mMobileDateTipDialog == null) {
            mMobileDateTipDialog = new YunCustomDialog(this);
            mMobileDateTipDialog.setCancelable(false);
            mMobileDateTipDialog.setMessage(getString(R.string.yun_tip_use_mobile_data));
            mMobileDateTipDialog.setPositionMsg(getString(R.string.yun_use_mobile_data_continue_game));
            mMobileDateTipDialog.setNegativeMsg(getString(R.string.yun_use_mobile_data_exit_game));
            mMobileDateTipDialog.setDialogListener(new YunCustomDialog.DialogClickListener() {
                @Override
                public void onPositiveClick() {
                    //继续游戏
                }

                // Exiting finishes this activity first and then asks YunUtils to quit the game.
                @Override
                public void onNegativeClick() {
                    //退出游戏
                    finish();
                    YunUtils.quitGame(getApplicationContext());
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

    /**
     * 检查网络状态
     */
    private void checkNetWork() {
        // Runs on every resume, so coming back from the Wi-Fi settings with a connection dismisses
        // the dialog.
        if (!YunUtils.isNetWorkConnected(getApplicationContext())) {
            showNetWorkDisconnectedDialog();
        } else {
            dismissNetWorkDisconnectedDialog();
        }
    }

    /**
     * 显示下载失败的对话框
     */
    public void showHotDownloadFailDialog() {
        // Each call builds a fresh dialog; its positive button finishes the activity and restarts
        // the game, and its negative listener does nothing itself.
        YunCustomDialog dialog = new YunCustomDialog(TransparentActivity.this);
        dialog.setCancelable(false);
        dialog.setMessage(getResources().getString(R.string.yun_download_error));
        dialog.setPositionMsg(getResources().getString(R.string.yun_restart_yun_game));
        dialog.setNegativeMsg(getResources().getString(R.string.yun_no));
        dialog.setDialogListener(new YunCustomDialog.DialogClickListener() {
            @Override
            public void onPositiveClick() {
                //重启游戏
                finish();
                YunUtils.restartGame(getApplicationContext());
            }

            @Override
            public void onNegativeClick() {

            }
        });

        if (!dialog.isShowing()) {
            dialog.show();
        }
    }

    private void dismissNetWorkDisconnectedDialog() {
        if (mKeWanNetworkDialog != null && mKeWanNetworkDialog.isShowing()) {
            mKeWanNetworkDialog.dismiss();
        }
    }

    private void showNetWorkDisconnectedDialog() {
        // Built only when none is visible; the previous instance is replaced rather than reused.
        if (mKeWanNetworkDialog == null || !mKeWanNetworkDialog.isShowing()) {
            Log.d(TAG, "showNetWorkDisconnectedDialog");
            mKeWanNetworkDialog = new YunCustomDialog(TransparentActivity.this);
            mKeWanNetworkDialog.setMessage(getResources().getString(R.string.yun_network_disconnected_msg));
            mKeWanNetworkDialog.setPositionMsg(getResources().getString(R.string.yun_network_disconnected_check_msg));
            mKeWanNetworkDialog.setCancelable(false);
            mKeWanNetworkDialog.setDialogListener(new YunCustomDialog.DialogClickListener() {
                @Override
                public void onPositiveClick() {
                    //跳转系统设置界面
                    Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                    // NEW_TASK opens the Wi-Fi settings in their own task; when the user returns,
                    // onResume runs checkNetWork again.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }

                @Override
                public void onNegativeClick() {
                }
            });

            mKeWanNetworkDialog.show();
        }
    }


    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels the pending re-enable so it cannot switch high-speed download back on after the
        // switch-off below.
        mHandler.removeMessages(MSG_HIGH_SPEED_DOWNLOAD);
        //只有不处于行为6的才会在TransparentActivity关闭高速下载模式
        if (!mAbTestManager.isCurrentBehavior(6)) {
            YunUtils.setHighSpeedDownload(getApplicationContext(), false);
        }
        unregisterReceiver(mHotUpdateReceiver);

        // Dialogs still showing are dismissed so their windows do not stay attached to the
        // destroyed activity.
        if (keWanDownloadingDialog != null && keWanDownloadingDialog.isShowing()) {
            keWanDownloadingDialog.dismiss();
        }

        if (mKeWanNetworkDialog != null && mKeWanNetworkDialog.isShowing()) {
            mKeWanNetworkDialog.dismiss();
        }
    }
}
