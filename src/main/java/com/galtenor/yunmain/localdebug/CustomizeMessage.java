/*
 * Relays text messages that another app broadcasts to YunMainActivity. A process-wide singleton
 * registers one receiver on the application context when it is first built. Each matching
 * broadcast hands its msg_content extra to onCustomizeMessageChange of whichever activity is
 * currently stored. setCustomizeReceiver swaps that activity, so a recreated activity can take
 * over without a second registration.
 */
package com.galtenor.yunmain.localdebug;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;

import com.galtenor.yunmain.YunMainActivity;

public class CustomizeMessage {

    private static final String TAG = "CustomizeMessage";
    public static String DOCKER_HELPER_APP_EVENT_REPORT_MSG_ACTION = "android.intent.action.docker.HELPER_REPORT_MSG";
    public static String DOCKER_HELPER_APP_EVENT_REPORT_MSG_CONTENT = "msg_content";

    private static CustomizeMessage instance;
    private YunMainActivity mYunMainActivity;
    private Context mContext;

    private CustomizeMessage(YunMainActivity mainActivity) {
        Log.d(TAG, "CustomizeMessage Instance");
        this.mYunMainActivity = mainActivity;
        // Registering on the application context ties the receiver to the process rather than to
        // one activity.
        mContext = mainActivity.getApplicationContext();
        IntentFilter inf = new IntentFilter();
        inf.addAction(DOCKER_HELPER_APP_EVENT_REPORT_MSG_ACTION);
        // The docker helper is another app, so the receiver is exported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            mContext.registerReceiver(mBroadcastReceiver, inf, Context.RECEIVER_EXPORTED);
        } else {
            mContext.registerReceiver(mBroadcastReceiver, inf);
        }
    }

    /**
     * Only the first call builds the instance and registers the receiver. Later calls ignore
     * mainActivity, so a new activity has to be passed through setCustomizeReceiver.
     */
    public static CustomizeMessage getInstance(YunMainActivity mainActivity) {
        if (instance == null) {
            synchronized (CustomizeMessage.class) {
                if (instance == null) {
                    instance = new CustomizeMessage(mainActivity);
                }
            }
        }
        return instance;
    }

    BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if (DOCKER_HELPER_APP_EVENT_REPORT_MSG_ACTION.equals(action)) {
                if (mYunMainActivity == null) {
                    return;
                }

                // A broadcast without the extra yields null, which is passed on as is.
                String strMsg = intent.getStringExtra(DOCKER_HELPER_APP_EVENT_REPORT_MSG_CONTENT);
                mYunMainActivity.onCustomizeMessageChange(strMsg);

            }
        }
    };

    public void setCustomizeReceiver(YunMainActivity mainActivity) {
        this.mYunMainActivity = mainActivity;
    }
}
