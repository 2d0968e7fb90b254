/*
 * Listens for connectivity, restart, stream-quality, download-progress, download-error and
 * permission-result broadcasts while a cloud game runs, and turns each one into calls on the host
 * presenter, its stream controller and the reporting helpers. The receiver registers itself in the
 * constructor and must be released with unregister. Download progress also drives a one-second
 * ticker on the host handler that adds up the download time in preferences, and the restart
 * broadcast later reports that total.
 */
package com.galtenor.yungame.weiduan.presenter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;
import android.util.Log;

import com.galtenor.yungame.weiduan.beans.game.YunStreamConfig;
import com.galtenor.yungame.weiduan.model.UserLocation;
import com.galtenor.yungame.weiduan.report.ReportManager;
import com.galtenor.yungame.weiduan.report.SpaceMonitor;
import com.galtenor.yungame.weiduan.utils.YunGameApi;

public class YunGameReceiver extends BroadcastReceiver {
    private final Context context;
    private final GamePresenter host;
    /**
     * Set once the first download-start result is reported, so repeated progress broadcasts
     * neither report again nor reset the ticker; nothing in this class clears it.
     */
    public boolean downloadReported = false;

    /**
     * Adds one second to the persisted "downloadTime" counter every second. It stays scheduled on
     * the host handler until its callbacks are removed, either by a download error, by a fresh
     * download start or by unregister.
     */
    private final Runnable downloadTicker = new Runnable() {
        @Override
        public void run() {
            int elapsed = host.getPreferences().getInt("downloadTime", 0);
            host.getPreferences().edit().putInt("downloadTime", elapsed + 1).apply();
            host.getHandler().postDelayed(this, 1000L);
        }
    };

    public YunGameReceiver(Context context, GamePresenter host) {
        this.context = context;
        this.host = host;
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction("com.galtenor.ACTION_RESTART_YUN_GAME");
        filter.addAction("com.galtenor.ACTION_UPDATE_SCREEN_QUALITY");
        // These actions are the package name joined directly to a fixed string with no separator,
        // so senders must build them the same way.
        filter.addAction(context.getPackageName() + "com.galtenor.open.action.restart");
        filter.addAction(context.getPackageName() + "com.galtenor.open.downloadcomponent.error");
        filter.addAction(context.getPackageName() + "com.galtenor.open.action.overlay_install");
        filter.addAction("com.galtenor.open.action.updateInfo");
        filter.addAction(context.getPackageName() + ".request.permission.result");
        // From Android 13 the not-exported flag stops other apps from delivering these broadcasts;
        // older versions instead require senders to hold a permission named after the package.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(this, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(this, filter,
                    context.getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        }
    }

    public void unregister() {
        // The ticker is removed first because it reposts itself. Unregistering a receiver that is
        // not registered throws IllegalArgumentException, so this must run only once.
        host.getHandler().removeCallbacks(downloadTicker);
        context.unregisterReceiver(this);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Connectivity changes arrive as a sticky broadcast, so registering delivers the last one
        // at once; skipping it keeps that replay from being treated as a new network change.
        if (isInitialStickyBroadcast()) return;
        if (intent == null || intent.getAction() == null) {
            Log.e("lbclda:YunGameReceiver", "YunReceiver action is null or intent is null");
            return;
        }
        YunGameSessionPresenter controller = host.getStreamController();

        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
            if (controller.getSession() != null) {
                controller.getSession().noteNetworkChanged();
            }
        }
        if ("com.galtenor.ACTION_RESTART_YUN_GAME".equals(intent.getAction())) {
            host.getStreamController().restartYunGame(host.getStreamParams());
        }
        if ("com.galtenor.ACTION_UPDATE_SCREEN_QUALITY".equals(intent.getAction())) {
            int bitRate = intent.getIntExtra("quality", 0);
            // Only a positive quality extra changes the stream, since a missing extra reads as 0
            // and is ignored. The new config carries only the bitrate.
            if (bitRate > 0) {
                YunStreamConfig config = new YunStreamConfig();
                config.setBitrate(bitRate);
                controller.updateStreamConfig(config);
                host.setStuckThresholdTime(6);
            }
        }
        if (intent.getAction().equals(this.context.getPackageName() + "com.galtenor.open.action.restart")) {
            if (controller.getSession() != null) {
                Log.d("lbclda:YunGameReceiver", "updateDockerStateTimeout:1");
                // The flag is written before the session timeout is changed. The install log and
                // the accumulated download seconds are reported even when no session exists.
                host.getPreferences().edit().putBoolean("game_restart", true).apply();
                controller.getSession().updateDockerStateTimeout(1);
            }
            if (host.getGameSession() != null) {
                YunGameApi.reportInstallLog(this.context, host.getGameSession().getPortConfig());
            }
            int elapsed = host.getPreferences().getInt("downloadTime", 0);
            YunGameApi.reportDownloadTime(this.context, elapsed);
        }
        if (intent.getAction().equals("com.galtenor.open.action.updateInfo")) {
            int result = intent.getIntExtra("result", -1);
            // Results 6 and 3 both count as the download starting. The ticker is removed before it
            // is posted again so that only one copy runs.
            if (result == 6 || result == 3) {
                if (!downloadReported) {
                    Log.d("lbclda:YunGameReceiver", "report start download");
                    YunGameApi.reportDownloadLog(this.context);
                    host.getHandler().removeCallbacks(downloadTicker);
                    host.getHandler().postDelayed(downloadTicker, 1000L);
                    Log.d("lbclda:YunGameReceiver", "start download delay 10s statistic");
                    host.setStuckThresholdTime(10);
                    downloadReported = true;
                }
            }
            if (result == 5) {
                // 下载空间不足, 上报错误
                ReportManager.getInstance(this.context).reportYunMessage(9000, "download space not enough");
            }
        }
        if (intent.getAction().equals(this.context.getPackageName() + "com.galtenor.open.downloadcomponent.error")) {
            // Stops the download-time counter so the total stays fixed at the moment of the error.
            host.getHandler().removeCallbacks(downloadTicker);
            String error = intent.getStringExtra("error");
            int errType = intent.getIntExtra("errorCode", -1);
            YunGameApi.reportDownloadSuspend(this.context, error, errType);
            SpaceMonitor.getInstance(context).onReportLog(3);
        }
        if (intent.getAction().equals(this.context.getPackageName() + ".request.permission.result")) {
            // Location updates are requested on every permission result, and the location is
            // attached only when a game session exists.
            UserLocation.getInstance(host.getActivity()).requestLocationUpdates();
            if (host.getGameSession() != null) {
                host.getGameSession().attachLocation();
            }
        }
    }
}
