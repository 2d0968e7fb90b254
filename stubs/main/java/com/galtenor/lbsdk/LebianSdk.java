/*
 * Plain stand-in for the update/download SDK (com.galtenor.lbsdk), whose service downloads the full
 * game from its own server and can't be had here. This one downloads nothing: it counts an update
 * of the size it is set to, from the bytes already downloaded (setUpdateSize, or the system
 * properties lbsdk.update.size and lbsdk.update.downloaded; a size of 0 = no update) at a normal
 * or high speed, capped by a speed limit, and sends the broadcasts the app listens for:
 * updateInfo (6 = download starts, 5 = not enough space), progress (downloaded/size), speed,
 * speed.max, error (errorCode 20003 when the network is gone) and restart (update ready).
 */
package com.galtenor.lbsdk;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class LebianSdk {
    private static final String TAG = "lbsdk";
    public static final long NORMAL_SPEED = 512 * 1024;
    public static final long HIGH_SPEED = 4 * 1024 * 1024;
    private static final long TICK_MS = 1000;

    private static long sUpdateSize = Long.getLong("lbsdk.update.size", 0L);
    private static long sDownloaded = Long.getLong("lbsdk.update.downloaded", 0L);
    private static boolean sHighSpeed;
    private static long sSpeedLimit;
    private static boolean sRunning;
    private static Context sContext;
    private static Handler sHandler;

    /** Size in bytes of the update the service offers and how much of it is already downloaded. */
    public static void setUpdateSize(long size, long downloaded) {
        stop();
        sUpdateSize = size;
        sDownloaded = downloaded;
    }

    public static void queryUpdate(Context context, IQueryUpdateCallback callback, String from) {
        sContext = context.getApplicationContext();
        Log.d(TAG, "queryUpdate from " + from + ", size " + sUpdateSize + ", downloaded " + sDownloaded);
        if (!isConnected(sContext)) {
            callback.onUpdateResult(0);
            return;
        }
        if (sUpdateSize <= 0) {
            callback.onUpdateResult(5);
            return;
        }
        callback.onUpdateResult(3);
        if (sDownloaded >= sUpdateSize) {
            send(sContext.getPackageName() + "com.galtenor.open.action.restart");
        } else if (sContext.getFilesDir().getUsableSpace() < sUpdateSize - sDownloaded) {
            sendUpdateInfo(5);
        } else if (!sRunning) {
            sRunning = true;
            sendUpdateInfo(6);
            Intent max = new Intent(sContext.getPackageName() + ".action.downloadcomponent.speed.max");
            max.putExtra("max", sSpeedLimit > 0 ? Math.min(HIGH_SPEED, sSpeedLimit) : HIGH_SPEED);
            sContext.sendBroadcast(max);
            handler().postDelayed(tick, TICK_MS);
        }
    }

    public static void cancelHotUpdateDownload(Context context) {
        Log.d(TAG, "cancelHotUpdateDownload");
        stop();
    }

    public static void setHighSpeedDownload(Context context, boolean highSpeed) {
        sHighSpeed = highSpeed;
    }

    /** Bytes per second; 0 or less removes the limit. */
    public static void newDownloadSpeedLimit(Context context, long bytesPerSecond) {
        sSpeedLimit = bytesPerSecond;
    }

    private static final Runnable tick = new Runnable() {
        @Override
        public void run() {
            String pkg = sContext.getPackageName();
            if (!isConnected(sContext)) {
                stop();
                Intent error = new Intent(pkg + "com.galtenor.open.downloadcomponent.error");
                error.putExtra("errorCode", 20003);
                error.putExtra("error", "network not connected");
                sContext.sendBroadcast(error);
                return;
            }
            long speed = sHighSpeed ? HIGH_SPEED : NORMAL_SPEED;
            if (sSpeedLimit > 0) {
                speed = Math.min(speed, sSpeedLimit);
            }
            sDownloaded = Math.min(sUpdateSize, sDownloaded + speed * TICK_MS / 1000);
            Intent progress = new Intent(pkg + ".action.downloadcomponent.downloaded");
            progress.putExtra("downloaded", sDownloaded);
            progress.putExtra("size", sUpdateSize);
            sContext.sendBroadcast(progress);
            Intent speedIntent = new Intent(pkg + "com.galtenor.open.action.downloadcomponent.speed");
            speedIntent.putExtra("speed", speed);
            sContext.sendBroadcast(speedIntent);
            if (sDownloaded >= sUpdateSize) {
                stop();
                send(pkg + "com.galtenor.open.action.restart");
            } else {
                handler().postDelayed(this, TICK_MS);
            }
        }
    };

    private static void stop() {
        sRunning = false;
        if (sHandler != null) {
            sHandler.removeCallbacks(tick);
        }
    }

    private static Handler handler() {
        if (sHandler == null) {
            sHandler = new Handler(Looper.getMainLooper());
        }
        return sHandler;
    }

    private static void sendUpdateInfo(int result) {
        Intent intent = new Intent("com.galtenor.open.action.updateInfo");
        intent.putExtra("result", result);
        sContext.sendBroadcast(intent);
    }

    private static void send(String action) {
        sContext.sendBroadcast(new Intent(action));
    }

    private static boolean isConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
