/*
 * Turns update broadcasts into download progress and results, using one shared instance from
 * getDefault. monit registers an intent observer on an UpgradeObservable. Each download intent
 * updates the cached counts and percentage and sends them to the SDK download callback dispatcher
 * and to the progress observable. Each error intent finishes the dispatcher with its error code.
 * requestUpgrade replays the cached progress, resets the response observable and starts an update
 * query through the shared UpgradeMonitor.
 */
package com.galtenor.internal.lebian;

import android.content.Intent;
import android.util.Log;

import com.galtenor.yungame.connection.observable.Observable;
import com.galtenor.yungame.connection.observable.Observer;
import com.galtenor.yungame.weiduan.extension.SdkExtension;
import com.galtenor.yungame.weiduan.http.Response;

public class LBUpgradeOperation {

    private static final String TAG = "lbclda:BaseAct";
    /**乐变操作*/
    private static final LBUpgradeOperation operation = new LBUpgradeOperation();
    private static final UpgradeMonitor monitor = new UpgradeMonitor();
    
    /**
     * Built with the application when the singleton is created. Building it reads LBIntent, which
     * runs LBIntent's static block and so fixes the prefixed action filters.
     */
    private final UpgradeObservable observable = new UpgradeObservable(SdkExtension.getApplication());
    private final Observable<LBProgress> progressObservable = new Observable<>();
    private final Observable<Response<?>> responseObservable = new Observable<>();

    public Observable<Response<?>> response() {
        return responseObservable;
    }

    public Observable<LBProgress> progress() {
        return progressObservable;
    }

    public static LBUpgradeOperation getDefault() {
        return operation;
    }

    private long handled;
    private long total;
    private int progress;
    
    /**
     * Sends the cached progress first, which is all 0 before any download intent arrives. It then
     * resets the response observable and asks the shared monitor to query on the next connectivity
     * event.
     */
    public void requestUpgrade() {
        // 更新回调
        SdkExtension.getDownloadCallbackDispatcher().onProgress(progress, handled, total);
        progressObservable.setValue(new LBProgress(progress, handled, total));
        
        responseObservable.reset();

        UpgradeMonitor.request(monitor);
    }

    public long getHandled() {
        return handled;
    }

    public long getTotal() {
        return total;
    }

    public int getProgress() {
        return progress;
    }
    
    private final Observer<Intent> observer = new Observer<Intent>() {
        @Override
        public void onChanged(Intent changed) {
            final String action = changed.getAction();
            if (UpgradeObservable.isDownloadIntent(changed)) {
                handled = changed.getLongExtra(LBIntent.EXTRA_DOWNLOADED, 0);
                total = changed.getLongExtra(LBIntent.EXTRA_SIZE, 0);
                if (handled > 0 && total > 0) {
                    // Computed in long before the cast, and only when both counts are positive;
                    // otherwise the previous percentage stays. Example: 1023 of 2048 gives 102300
                    // / 2048 = 49, because the division truncates.
                    progress = (int) (handled * 100 / total);
                }

                // 更新回调
                SdkExtension.getDownloadCallbackDispatcher().onProgress(progress, handled, total);
                progressObservable.setValue(new LBProgress(progress, handled, total));
            } else if (UpgradeObservable.isDownloadFinish()) { // 下载完成回调
                SdkExtension.getDownloadCallbackDispatcher()
                        .onFinish(Response.success(null));
            } else if (LBIntent.ERROR_INTENT.equals(action)) { // 错误回调
                // The default of -1 equals LBErrorCode.UNKNOWN_ERROR when the intent carries no
                // code.
                final int errorCode = changed.getIntExtra("errorCode", -1);
                Log.d(TAG, "receive : " + action + " for " + errorCode);

                SdkExtension.getDownloadCallbackDispatcher().onFinish(Response.error(errorCode));
            } else if (LBIntent.SPEED_INTENT.equals(action)) { // 下载速度
                final long speed = changed.getLongExtra("speed", -1);
                Log.d(TAG, "hot update download speed:" + speed);
            } else if (LBIntent.SPEED_MAX_INTENT.equals(action)) {
                // 速度峰值，不做处理
            }
        }
    };

    /**
     * The dispatcher and the progress observable get no updates until this registers the observer.
     */
    public void monit() {
        observable.observe(observer);
    }
}
