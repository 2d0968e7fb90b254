/*
 * Exchanges broadcasts with other components of the same app, using action strings prefixed with
 * the app's package name. The constructor registers a receiver for the two incoming actions, and
 * onDestroy unregisters it. Message-change intents are passed whole to the listener;
 * customize-message intents pass only their "content" extra. The two send methods broadcast the
 * outgoing actions limited to this package with setPackage.
 */
package com.galtenor.yungame.weiduan.model;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;

import com.galtenor.yungame.weiduan.beans.CustomMessage;

/**
 * @Description
 *  消息发送和接受管理器.
 **/

public class YunGameMessage{
    /**
     * Suffixes only; each is joined to getPackageName() at use, so package "a.b" gives
     * "a.b.yun.game.YUN_GAME_MESSAGE_CHANGE".
     */
    public static final String YUN_MESSAGE_CHANGE  = ".yun.game.YUN_GAME_MESSAGE_CHANGE";
    public static final String YUN_CUSTOMIZE_MESSAGE_CHANGE  = ".yun.game.YUN_CUSTOMIZE_MESSAGE_CHANGE";

    public static final String SEND_ACTIVITY_RESULT  = ".action.send.activity.result";
    public static final String SEND_CUSTOMIZE_MESSAGE  = ".action.send.customize.message";

    private YunGameMessageListener listener;
    private final Context context;
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d("lbclda:YGMessage", "onReceive : " + action);
            // The two checks run independently; a null action matches neither, and with no
            // listener set, matching intents are dropped.
            if(action != null && action.equals(YunGameMessage.this.context.getPackageName() + YUN_MESSAGE_CHANGE)){
                if(listener != null){
                    listener.onYunGameMessageChange(intent);
                }
            }
            if(action != null && action.equals(YunGameMessage.this.context.getPackageName() + YUN_CUSTOMIZE_MESSAGE_CHANGE)){
                if(listener != null){
                    String content = intent.getStringExtra("content");
                    listener.onCustomizeMessageChange(content);
                }
            }
        }
    };

    public YunGameMessage(Context context){
        this.context = context;
        IntentFilter mapFilter = new IntentFilter();
        mapFilter.addAction(context.getPackageName() + YUN_MESSAGE_CHANGE);
        mapFilter.addAction(context.getPackageName() + YUN_CUSTOMIZE_MESSAGE_CHANGE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From API 33 on, RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out.
            context.registerReceiver(receiver, mapFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            // Before API 33 the flag is unavailable, so senders must instead hold the
            // package-scoped permission named here. A null scheduler runs onReceive on the main
            // thread.
            context.registerReceiver(receiver, mapFilter,
                    context.getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        }
    }

    public void onDestroy(){
        // A second call makes unregisterReceiver throw IllegalArgumentException, because the
        // receiver is already removed.
        context.unregisterReceiver(receiver);
    }

    public void sendActivityResult(Intent data){
        Log.d("lbclda:YGMessage", "sendActivityResult");
        // The caller's intent is changed in place: its action and package are overwritten before
        // the broadcast.
        data.setAction(context.getPackageName() + SEND_ACTIVITY_RESULT);
        data.setPackage(context.getPackageName());
        context.sendBroadcast(data);
    }

    public void sendCustomizeMessageToYunGame(CustomMessage customMessage){
        Log.d("lbclda:YGMessage", "sendCustomizeMessageToYunGame");
        Intent intent = new Intent(context.getPackageName() + SEND_CUSTOMIZE_MESSAGE);
        // replaceExtras drops any extras already on the intent and uses the message data as the
        // full set.
        intent.replaceExtras(customMessage.data());
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }

    public void setYunGameMessageListener(YunGameMessageListener listener){
        // Only one listener is kept, and null stops delivery.
        this.listener = listener;
    }
}
