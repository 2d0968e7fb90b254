/*
 * Listens for broadcasts whose action is this app's package name plus ".CustomizeMessage", the
 * action that ClientMessageSender targets. isCloudMessage recognizes such an intent by its
 * "_wd_uuid" extra.
 */
package com.galtenor.yungame.connection;

import android.content.Context;
import android.content.Intent;

import com.galtenor.yungame.connection.observable.ReceiverObservable;

public class ClientObservable extends ReceiverObservable {

    public ClientObservable(Context context) {
        super(context, getAction(context));
    }

    private static String getAction(Context context) {
        return context.getPackageName() + ".CustomizeMessage";
    }

    public static boolean isCloudMessage(Intent intent) {
        return intent != null && intent.hasExtra("_wd_uuid");
    }
}
