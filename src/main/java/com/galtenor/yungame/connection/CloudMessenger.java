/*
 * Entry point for sending and routing CloudMessages; transport, pending results and the init
 * handshake are delegated to a CloudMessengerImpl. Each send method builds a message with the
 * right type and mode and returns its result Observable, which receives the reply once it arrives.
 * Incoming messages go through dispatchCloudMessage, which consumes replies and init messages and
 * hands everything else back to the caller.
 */
package com.galtenor.yungame.connection;

import android.os.Bundle;
import android.util.Log;

import com.galtenor.yungame.connection.observable.Observable;

public class CloudMessenger {

    private final CloudMessengerImpl messenger;

    /**
     * Returns null for messages consumed here, which are replies and init messages. A send-mode
     * message is answered at once with an empty reply. A result-mode message only gets this
     * messenger attached, so its receiver can reply later with a real answer.
     */
    CloudMessage dispatchCloudMessage(CloudMessage cloudMessage) {
        Log.e("lbclda", "dispatchCloudMessage: receive event" + cloudMessage);

        if (cloudMessage.isReply()) {
            messenger.onReply(cloudMessage);
            return null;
        }

        if (cloudMessage.type() == CloudMessage.TYPE_INIT) {
            messenger.init(cloudMessage);
            return null;
        }

        if (cloudMessage.mode() == CloudMessage.MODE_RESULT) {
            cloudMessage.attachCloudMessenger(this);
        } else if (cloudMessage.mode() == CloudMessage.MODE_SEND) {
            cloudMessage.attachCloudMessenger(this);
            cloudMessage.reply("", null);
        }
        return cloudMessage;
    }

    public CloudMessenger(CloudMessageSender sender, RemoteConnection connection) {
        this.messenger = new CloudMessengerImpl(sender, connection);
    }

    Observable<CloudMessage> sendSystemMessage(String message) {
        CloudMessage cloudMessage = new CloudMessage(message, null, CloudMessage.TYPE_SYSTEM,
                CloudMessage.MODE_SEND);
        return sendCloudMessage(cloudMessage);
    }

    /**
     * Sends in MODE_SEND, which CloudMessengerImpl does not keep waiting for a reply.
     */
    public void sendMessage(String message) {
        sendCloudMessage(new CloudMessage(message, null));
    }

    public void sendMessage(String message, Bundle bundle) {
        sendCloudMessage(new CloudMessage(message, bundle));
    }

    /**
     * Result-mode messages stay pending in CloudMessengerImpl until the reply with the same token
     * arrives, and that reply fills the returned Observable.
     */
    public Observable<CloudMessage> sendMessageForResult(String message, Bundle bundle) {
        return sendCloudMessage(new CloudMessage(message, bundle, CloudMessage.TYPE_CUSTOM,
                CloudMessage.MODE_RESULT));
    }

    public Observable<CloudMessage> login(String message, Bundle bundle) {
        return sendCloudMessage(new CloudMessage(message, bundle, CloudMessage.TYPE_LOGIN,
                CloudMessage.MODE_RESULT));
    }

    public Observable<CloudMessage> pay(String message, Bundle bundle) {
        return sendCloudMessage(new CloudMessage(message, bundle, CloudMessage.TYPE_PAY,
                CloudMessage.MODE_RESULT));
    }

    Observable<CloudMessage> sendCloudMessage(CloudMessage cloudMessage) {
        messenger.send(cloudMessage);
        return cloudMessage.result();
    }

    public static CloudMessenger create(CloudMessageSender sender, RemoteConnection connection) {
        return new CloudMessenger(sender, connection);
    }

    void destroy() {
        messenger.destroy();
    }
}
