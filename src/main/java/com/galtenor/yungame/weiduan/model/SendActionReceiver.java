/*
 * Listens for two broadcast actions scoped to this app's package and forwards each to a
 * YunGameHost. The activity-result action passes the whole intent, while the customize-message
 * action passes only its extras. The receiver is registered in the constructor, so unregister must
 * be called once the owner is done with it.
 */
package com.galtenor.yungame.weiduan.model;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;

import com.galtenor.yungame.weiduan.YunGameHost;

public class SendActionReceiver {
    private final Context context;
    private final YunGameHost callback;

    public SendActionReceiver(Context context, YunGameHost callback){
        this.context = context;
        this.callback = callback;
        IntentFilter filter = new IntentFilter();
        filter.addAction(context.getPackageName() + ".action.send.activity.result");
        filter.addAction(context.getPackageName() + ".action.send.customize.message");
        // On Android 13 and above the receiver is flagged not exported; older versions instead
        // require senders to hold a permission named after the package.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(actionReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(actionReceiver, filter,
                    context.getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        }
    }

    /**
     * Calling this a second time makes Android throw IllegalArgumentException, because the
     * receiver is no longer registered.
     */
    public void unregister(){
        context.unregisterReceiver(actionReceiver);
    }

    /**
     * Field initializers run before the constructor body, so this receiver already exists when the
     * constructor registers it.
     */
    private final BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String actionString = intent.getAction();
            Log.d("lbclda:YGSendReceiver", "onReceive :" +  actionString);
            // The two action strings differ, so an intent matches at most one of these checks.
            if(actionString != null && actionString.equals(SendActionReceiver.this.context.getPackageName()
                    + ".action.send.activity.result")){
                callback.sendActivityResult(intent);
            }

            if(actionString != null && actionString.equals(SendActionReceiver.this.context.getPackageName()
                    + ".action.send.customize.message")){
                callback.sendCustomizeMessageToYunGame(intent.getExtras());
            }
        }
    };
}
