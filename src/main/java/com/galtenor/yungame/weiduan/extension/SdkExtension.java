/*
 * Static holder for SDK-wide state: the Application, a connectivity observable, the two callback
 * dispatchers and a custom channel string. intialize must run first, because app and the
 * connectivity observable stay null until it does, and getOpenId, sendMessage and
 * getConnectivityObservable depend on them. The dispatchers are created when the class loads, so
 * listeners can register before initialization. startDownloadCountDown wraps a ReportTimer so the
 * caller hears back when the delay has passed.
 */
package com.galtenor.yungame.weiduan.extension;

import android.app.Application;
import android.content.Context;
import android.widget.Toast;

import com.galtenor.yungame.connection.observable.ConnectivityObservable;
import com.galtenor.yungame.weiduan.crash.CrashHandler;
import com.galtenor.yungame.weiduan.presenter.ReportTimer;
import com.galtenor.yungame.weiduan.utils.YunGameUtils;

public class SdkExtension {

    public static Application app;
    private static ConnectivityObservable connectivityObservable;
    private static CloudCallbackDispatcher cloudCallbackDispatcher = new CloudCallbackDispatcher();
    private static DownloadCallbackDispatcher downloadCallbackDispatcher = new DownloadCallbackDispatcher();
    private static String customChannel;

    public static Application getApplication() {
        return app;
    }

    public static CloudCallbackDispatcher getCloudCallbackDispatcher() {
        return cloudCallbackDispatcher;
    }

    public static ConnectivityObservable getConnectivityObservable() {
        return connectivityObservable;
    }

    public static String getCustomChannel() {
        return customChannel;
    }

    public static DownloadCallbackDispatcher getDownloadCallbackDispatcher() {
        return downloadCallbackDispatcher;
    }

    public static String getOpenId() {
        return YunGameUtils.getAndroidId(app);
    }

    /**
     * synchronized serializes concurrent calls. A later call replaces the stored app and builds a
     * new ConnectivityObservable.
     */
    public static synchronized void intialize(Application app) {
        SdkExtension.app = app;
        connectivityObservable = new ConnectivityObservable(app);
        CrashHandler.getInstance(app);
    }

    public static void sendMessage(String msg) {
        // Android shows a Toast only from a thread with a Looper, usually the main thread.
        Toast.makeText(app, msg, Toast.LENGTH_SHORT).show();
    }

    public static void sendMessage(int msg) {
        // This overload takes a string resource id, not a number to display.
        Toast.makeText(app, msg, Toast.LENGTH_SHORT).show();
    }

    public static void setCustomChannel(String v) {
        customChannel = v;
    }

    public static void startDownloadCountDown(Context context, long millis, final SimpleCallback callback) {
        ReportTimer timer = new ReportTimer(context);
        timer.begin(millis, "timeBeforDownload", new ReportTimer.CompleteListener() {
            @Override
            public void onFinished() {
                // Always reports the fixed status "time up". A null callback would throw here,
                // when the timer fires rather than at the call.
                callback.onCallback("time up");
            }
        });
        timer.resume();
    }

}
