/*
 * Runs update queries through LebianSdk and retries them. request waits for one connectivity
 * intent and sends the query only if that intent reports a connection. onUpdateResult schedules
 * another request five seconds later whenever the result is below 3.
 */
package com.galtenor.internal.lebian;

import android.content.Intent;
import android.util.Log;

import com.galtenor.lbsdk.IQueryUpdateCallback;
import com.galtenor.lbsdk.LebianSdk;
import com.galtenor.yungame.connection.observable.ConnectivityObservable;
import com.galtenor.yungame.connection.observable.Observer;
import com.galtenor.yungame.weiduan.extension.SdkExtension;
import com.galtenor.yungame.weiduan.work.AppExecutor;

public class UpgradeMonitor implements IQueryUpdateCallback {

    private static String TAG = "lbclda.upgrade";

    /**
     * 更新检查结果回调，结果小于3时延迟5秒重新检查
     */
    @Override
    public void onUpdateResult(int result) {
        Log.d(TAG, "queryUpdate : " + result);
        if (result < 3) {
            // The retry goes through request again, so it also waits for connectivity. This
            // repeats until a result of 3 or more arrives.
            AppExecutor.getMainHandler().postDelayed(missingUpdateMonitor, 5_000);
        }
    }

    private Runnable missingUpdateMonitor = new Runnable() {
        @Override
        public void run() {
            UpgradeMonitor.request(UpgradeMonitor.this);
        }
    };

    private Runnable downloadMonitor = new Runnable() {
        @Override
        public void run() {
            UpgradeMonitor.request(UpgradeMonitor.this);
        }
    };

    public static void request(UpgradeMonitor monitor) {
        SdkExtension.getConnectivityObservable().observeOnce(new Observer<Intent>() {
            @Override
            public void onChanged(Intent changed) {
                if (ConnectivityObservable.isConnected(changed)) {
                    // Passes the given monitor rather than a fixed one, so that monitor's
                    // onUpdateResult receives the answer and drives any retry.
                    LebianSdk.queryUpdate(SdkExtension.getApplication(), monitor, "yun");
                }
            }
        });
    }
}
