/*
 * Broadcasts message-change events whose action names are prefixed with the app's package name.
 * One method forwards all extras of a given intent, the other sends a single "content" string
 * extra.
 */
package com.galtenor.yungame.weiduan.utils;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class YunGameMessenger {

    public static void sendMessageChange(Context context, Intent intent) {
        Log.d("lbclda:YGB", "sendYunGameMessageChange");
        Intent dataIntent = new Intent(context.getPackageName() + ".yun.game.YUN_GAME_MESSAGE_CHANGE");
        // Only the extras are carried over; the caller's action, data and flags are not.
        dataIntent.replaceExtras(intent.getExtras());
        context.sendBroadcast(dataIntent);
    }

    public static void sendCustomizeMessageChange(Context context, String content) {
        Log.d("lbclda:YGB", "sendYunGameCustomizeMessageChange");
        Intent intent = new Intent(context.getPackageName() + ".yun.game.YUN_CUSTOMIZE_MESSAGE_CHANGE");
        intent.putExtra("content", content);
        context.sendBroadcast(intent);
    }
}
