/*
 * Runs the handshake, delivery and reply tracking for one CloudMessenger. On construction it sends
 * an init message carrying its own random token. When the peer's init arrives, init records the
 * peer token and answers a first contact with another init; after a token change it resends every
 * result message still waiting. Result-mode messages are kept by token until onReply removes them
 * and passes on the reply. Ordinary sends run on a SenderExecutor, while init messages run on
 * AsyncTask's pool and call prepared() on the executor once sent.
 */
package com.galtenor.yungame.connection;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.galtenor.yungame.connection.observable.SenderExecutor;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class CloudMessengerImpl {

    private final CloudMessageSender sender;
    private final RemoteConnection connection;

    /**
     * Result-mode messages awaiting a reply, keyed by token; every access locks the map itself.
     */
    private final Map<String, CloudMessage> messages = new HashMap<>();
    private final SenderExecutor sendExecutor = new SenderExecutor(4);

    private final String token;
    /**
     * Null until the first peer init arrives, which lets init tell a first contact from a
     * reconnection.
     */
    private volatile String remoteToken;

    CloudMessengerImpl(CloudMessageSender sender, RemoteConnection connection) {
        this.token = UUID.randomUUID().toString();
        this.sender = sender;
        this.connection = connection;
        sendInitEvent();
    }

    public void send(CloudMessage cloudMessage) {
        if (cloudMessage.isResult()) {
            synchronized (messages) {
                messages.put(cloudMessage.token(), cloudMessage);
            }
        }

        sendExecutor.execute(new MessageWrapper(cloudMessage));
    }

    public void init(CloudMessage cloudMessage) {
        String token = cloudMessage.message();

        Log.e("lbclda", "run:   " + token + "  " + remoteToken);

        // An init carrying the stored token is ignored, which ends the handshake. Example: A sends
        // init(tA); B has no peer token, so it stores tA and sends init(tB); A stores tB and sends
        // init(tA) again; B already holds tA and stops.
        if (!TextUtils.equals(remoteToken, token)) {
            boolean firstConnect = remoteToken == null;
            remoteToken = token;
            boolean connected = true;
            if (connection != null) {
                connected = connection.onRemoteConnected(token, firstConnect);
            }
            if (firstConnect) {
                sendInitEvent();
            }
            // A different token after the first one means the peer came back with a new token, so
            // pending result messages are resent if onRemoteConnected accepted the connection.
            if (!firstConnect && connected) {
                synchronized (messages) {
                    for (CloudMessage message : messages.values()) {
                        resendMessage(message);
                    }
                }
            }
        }
    }

    private void sendInitEvent() {
        CloudMessage cloudMessage = new CloudMessage(token, null, CloudMessage.TYPE_INIT,
                CloudMessage.MODE_ASYNC);
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new MessageWrapper(cloudMessage));
    }

    /**
     * Sends synchronously on the calling thread. Once getCount() exceeds 3 it calls prepared()
     * instead of sending; the count rises only in CloudMessage.toMessage.
     */
    public void resendMessage(CloudMessage cloudMessage) {
        if (cloudMessage.getCount() > 3) {
            sendExecutor.prepared();
        } else {
            sender.sendCloudMessage(cloudMessage);
        }
    }

    /**
     * Removing the entry means a second reply with the same token is only logged as not found.
     */
    public void onReply(CloudMessage reply) {
        synchronized (messages) {
            CloudMessage message = messages.remove(reply.token());
            if (message != null) {
                Log.e("lbclda", "onReply: " + message);
                message.dispatchResult(reply);
            } else {
                Log.e("lbclda", "onReply: not found " + reply);
            }
        }
    }

    public void destroy() {
        sendExecutor.destroy();
    }

    private class MessageWrapper implements Runnable {
        private CloudMessage message;

        public MessageWrapper(CloudMessage message) {
            this.message = message;
        }

        @Override
        public void run() {
            // A failed ordinary send gets one more try through resendMessage. A failed init is not
            // retried and leaves prepared() uncalled.
            final boolean init = message.type() == CloudMessage.TYPE_INIT;
            if (!init) {
                if (!sender.sendCloudMessage(message)) {
                    resendMessage(message);
                }
            } else {
                if (sender.sendCloudMessage(message)) {
                    sendExecutor.prepared();
                }
            }

        }
    }
}
