/*
 * Catches crashes that nothing else handled, reports them and passes them on. The single instance
 * registers itself as the default uncaught-exception handler when created, keeping whatever
 * handler was set before. On a crash it sends a message with code 10000 and calls
 * SpaceMonitor.onReportLog(4). It then hands the exception to the earlier handler, or ends the
 * process itself when there was none.
 */
package com.galtenor.yungame.weiduan.crash;

import android.content.Context;
import android.util.Log;

import com.galtenor.yungame.weiduan.report.ReportManager;
import com.galtenor.yungame.weiduan.report.SpaceMonitor;

/**
 * 捕获未处理异常并上报，之后交给原有的处理器
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    public static final String TAG = "lbclda:CrashHandler";
    private static volatile CrashHandler sInstance;
    private final Context context;

    private final Thread.UncaughtExceptionHandler defaultHandler;

    private CrashHandler(Context context) {
        Log.d(TAG, "CrashHandler instance");
        // The application context is kept when one exists, so the singleton does not keep a
        // shorter-lived context; a null context is stored as given.
        this.context = (context == null || context.getApplicationContext() == null)
                ? context : context.getApplicationContext();
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        // Registration happens here, so crash capture begins with the first getInstance call;
        // later calls return the same instance whatever context they pass.
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    public static CrashHandler getInstance(Context context) {
        if (sInstance == null) {
            synchronized (CrashHandler.class) {
                if (sInstance == null) {
                    sInstance = new CrashHandler(context);
                }
            }
        }
        return sInstance;
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        Log.d(TAG, "uncaughtException : " + t.getName() + " throwable:" + e);
        reportCrash(t, e);
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(t, e);
        } else {
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(1);
        }
    }

    private void reportCrash(Thread t, Throwable e) {
        ReportManager reportManager = ReportManager.getInstance(context);
        String crashMsg = "threadName : " + t.getName() + "; EXCEPTION : " + e.toString();
        Log.e(TAG, "crashMsg ： " + crashMsg);
        reportManager.reportYunMessage(10000, crashMsg);

        SpaceMonitor.getInstance(context).onReportLog(4);
    }
}
