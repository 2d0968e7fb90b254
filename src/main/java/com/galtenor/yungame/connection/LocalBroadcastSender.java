/*
 * Sends CloudMessages through Context.sendBroadcast with a fixed action and the message bundle as
 * extras. The default onSendCloudMessage always returns true, so sends through it never trigger a
 * resend; subclasses can override it to change delivery.
 */
package com.galtenor.yungame.connection;

import android.content.Context;
import android.content.Intent;

public class LocalBroadcastSender implements CloudMessageSender {
    private Context context;
    private String action;

    public LocalBroadcastSender(Context context, String action) {
        this.context = context;
        this.action = action;
    }

    public Context getContext() {
        return context;
    }

    @Override
    public final boolean sendCloudMessage(CloudMessage message) {
        Intent intent = new Intent(action);
        intent.replaceExtras(message.toBundle());
        return onSendCloudMessage(intent);
    }

    protected boolean onSendCloudMessage(Intent intent) {
        context.sendBroadcast(intent);
        return true;
    }
}
