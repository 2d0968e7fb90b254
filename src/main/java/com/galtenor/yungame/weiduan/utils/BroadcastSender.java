/*
 * Sends three fixed-action broadcasts through the given Context; unlike the message broadcasts
 * built from the package name, these action strings are constant, and only the bitrate change
 * carries data.
 */
package com.galtenor.yungame.weiduan.utils;

import android.content.Context;
import android.content.Intent;

public class BroadcastSender {

    public static void sendStuckTip(Context context) {
        Intent intent = new Intent("com.excellience.yungame.ACTION_STUCK_TIP");
        context.sendBroadcast(intent);
    }

    public static void sendBitrateChange(Context context, int bps) {
        Intent intent = new Intent("com.excellience.yungame.BITRATE_CHANGE");
        intent.putExtra("bitrate", bps);
        context.sendBroadcast(intent);
    }

    public static void sendStuckTipDownload(Context context) {
        Intent intent = new Intent("com.excellience.yungame.STUCK_TIP_DOWNLOAD");
        context.sendBroadcast(intent);
    }
}
