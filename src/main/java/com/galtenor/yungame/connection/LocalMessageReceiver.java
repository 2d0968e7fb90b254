/*
 * Turns broadcast Intents into CloudMessage values published through setValue. A receiver is built
 * by client or remote, and each listens for one direction action through its own
 * ReceiverObservable. The observer is attached in onActive and removed, with the observable reset,
 * in onInActive. For the report action, the content extra is parsed as JSON; for the two direction
 * actions, the message is built from the Intent's extras.
 */
package com.galtenor.yungame.connection;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.galtenor.yungame.connection.observable.Observer;
import com.galtenor.yungame.connection.observable.ReceiverObservable;

import org.json.JSONObject;

public class LocalMessageReceiver extends CloudMessageReceiver {

    /**
     * Handles three actions; an Intent with any other action is ignored and nothing is published.
     */
    private final Observer<Intent> observer = new Observer<Intent>() {
        @Override
        public void onChanged(Intent intent) {
            String action = intent.getAction();
            if (TextUtils.equals(ServerMessageSender.DOCKER_HELPER_APP_EVENT_REPORT_MSG_ACTION, action)) {
                String data = intent.getStringExtra(ServerMessageSender.DOCKER_HELPER_APP_EVENT_REPORT_MSG_CONTENT);
                try {
                    JSONObject jsonObject = new JSONObject(data);
                    CloudMessage cloudMessage = new CloudMessage(jsonObject);
                    // A report whose message has a null token is dropped, and parse errors,
                    // including missing content, end in the catch, so nothing is published for
                    // them either.
                    if (cloudMessage.token() != null) {
                        setValue(cloudMessage);
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            } else if (TextUtils.equals(ServerMessageSender.LOCAL_CLIENT_TO_SERVER, action)) {
                CloudMessage cloudMessage = new CloudMessage(intent.getExtras());
                setValue(cloudMessage);
            } else if (TextUtils.equals(ServerMessageSender.LOCAL_SERVER_TO_CLIENT, action)) {
                CloudMessage cloudMessage = new CloudMessage(intent.getExtras());
                setValue(cloudMessage);
            }
        }
    };
    private final ReceiverObservable observable;

    /**
     * Private, so receivers come only from client or remote; the second argument is one action
     * string handed to ReceiverObservable.
     */
    private LocalMessageReceiver(Context context, String intentFilter) {
        observable = new ReceiverObservable(context, intentFilter);
    }

    /**
     * @return receiver for messages the server sends to the client
     */
    public static LocalMessageReceiver client(Context context) {
        return new LocalMessageReceiver(context, ServerMessageSender.LOCAL_SERVER_TO_CLIENT);
    }

    /**
     * @return receiver for messages the client sends to the server
     */
    public static LocalMessageReceiver remote(Context context) {
        return new LocalMessageReceiver(context, ServerMessageSender.LOCAL_CLIENT_TO_SERVER);
    }

    @Override
    protected void onActive() {
        super.onActive();
        observable.observe(observer);
    }

    @Override
    protected void onInActive() {
        super.onInActive();
        observable.remove(observer);
        observable.reset();
    }

    /**
     * True only for a non-null Intent carrying the "_wd_uuid" extra, whatever that extra's value
     * is.
     */
    public static boolean isCloudMessage(Intent intent) {
        return intent != null && intent.hasExtra("_wd_uuid");
    }
}
