/*
 * Turns in-app broadcasts into server reports: the constructor registers a receiver for five
 * actions prefixed with the package name, and each matching intent's extras are forwarded to a
 * YunGameApi reporting call. Registration lasts until unregister is called on the same stored
 * context, so each instance should be paired with one unregister call. The constructor also sends
 * any stored maximum network speed once.
 */
package com.galtenor.yungame.weiduan.report;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import com.galtenor.yungame.weiduan.utils.PrefsStore;
import com.galtenor.yungame.weiduan.utils.SdkUtils;
import com.galtenor.yungame.weiduan.utils.YunGameApi;

public class ReportReceiver {
    private final Context context;
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Each action is checked separately; since the names differ, at most one branch runs
            // per intent. Missing extras default to 0 or null.
            if (action != null && action.equals(ReportReceiver.this.context.getPackageName() + ".action.dialog.behavior")) {
                int dialogType = intent.getIntExtra("dialogType", 0);
                int clickType = intent.getIntExtra("clickType", 0);
                YunGameApi.reportDialogStatistic(ReportReceiver.this.context, dialogType, clickType);
            }

            if (action != null && action.equals(ReportReceiver.this.context.getPackageName() + ".action.sdk.behavior")) {
                int type = intent.getIntExtra("type", 0);
                String data = intent.getStringExtra("data");
                Intent newIntent = SdkUtils.putCommonExtras(ReportReceiver.this.context, intent, type);
                YunGameApi.reportSdkBehaviour(ReportReceiver.this.context, type, newIntent, data);
            }

            if (action != null && action.equals(ReportReceiver.this.context.getPackageName() + ".action.game.behavior")) {
                int type = intent.getIntExtra("type", 0);
                YunGameApi.reportGameMoment(ReportReceiver.this.context, type);
            }

            if (action != null && action.equals(ReportReceiver.this.context.getPackageName() + ".action.downloadcomponent.speed.max")) {
                long max = intent.getLongExtra("max", 0);
                // The extra is divided by 1024 before reporting, e.g. 5120 becomes 5; the stored
                // maximum is then cleared.
                YunGameApi.reportUserSpeed(ReportReceiver.this.context, max / 1024);
                SdkUtils.clearMaxSpeed(context);
            }

            if (action != null && action.equals(ReportReceiver.this.context.getPackageName() + ".action.downloadcomponent.downloaded")) {
                long downloaded = intent.getLongExtra("downloaded", 0);
                long size = intent.getLongExtra("size", 0);
                // Percentage of size, truncated by the int cast; e.g. 3,700 of 10,000 gives 37.
                int progress = (int) (((float)downloaded / size) * 100);
                // report progress in steps of 10 percent
                if (Math.abs((progress - PrefsStore.getInt(context, "key_pre_report_progress", 0))) >= 10) {
                    progress = progress / 10 * 10;
                    YunGameApi.reportDownloadProgress(context, progress,
                            PreferenceManager.getDefaultSharedPreferences(ReportReceiver.this.context).getInt("downloadTime", 0)
                            , size);
                    PrefsStore.put(context, "key_pre_report_progress", progress);
                }

                // Set after the first positive size, so reportNameSize runs at most once per
                // instance.
                if (!speedReported && size > 0) {
                    YunGameApi.reportNameSize(ReportReceiver.this.context, size);
                    speedReported = true;
                }
            }
        }
    };
    private boolean speedReported = false;

    public ReportReceiver(Context context1) {
        this.context = context1;
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(context1.getPackageName() + ".action.dialog.behavior");
        intentFilter.addAction(context1.getPackageName() + ".action.game.behavior");
        intentFilter.addAction(context1.getPackageName() + ".action.downloadcomponent.speed.max");
        intentFilter.addAction(context1.getPackageName() + ".action.downloadcomponent.downloaded");
        intentFilter.addAction(context1.getPackageName() + ".action.sdk.behavior");
        // From Android 13 a receiver registered at runtime must declare whether it is exported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context1.registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            // Below Android 13, senders must hold this package-specific permission for their
            // broadcast to reach the receiver.
            context1.registerReceiver(receiver, intentFilter,
                    context1.getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        }
        reportNetSpeedIfNeed(context1);
    }

    public void unregister() {
        context.unregisterReceiver(receiver);
    }

    /**
     * Reports only a positive stored speed, divided by 1024, then clears it so the same value is
     * not sent twice.
     */
    public void reportNetSpeedIfNeed(Context context1) {
        long maxSpeed = SdkUtils.getNetSpeed(context1);
        Log.d("lbclda:ReportReceiver", "reportNetSpeedIfNeed : "+maxSpeed);
        if (maxSpeed > 0) {
            YunGameApi.reportUserSpeed(context, maxSpeed / 1024);
            SdkUtils.clearMaxSpeed(context1);
        }
    }

}
