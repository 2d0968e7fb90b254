/*
 * Holds the current CloudMessenger and wires it between a sender and a receiver. connect replaces
 * any earlier messenger and publishes the new one. It also forwards strings given to sendMessage
 * to that messenger, and subscribes this holder to the receiver. Each incoming message runs
 * through the messenger's dispatch, and messages not consumed there go to customMessage
 * subscribers. disconnect undoes this wiring and destroys the messenger. debugServer and
 * debugClient connect over broadcasts in opposite directions.
 */
package com.galtenor.yungame.connection;

import android.content.Context;

import com.galtenor.yungame.connection.observable.Observable;
import com.galtenor.yungame.connection.observable.Observer;
import com.galtenor.yungame.connection.observable.PromiseObservable;

public class CloudMessengerHolder implements Observer<CloudMessage> {

    private final PromiseObservable<String> sendQueue = new PromiseObservable<>();
    private final Observable<CloudMessenger> messengerObservable = new Observable<>();
    private final PromiseObservable<CloudMessage> customReceiver = new PromiseObservable<>();

    private CloudMessageReceiver receiver;
    private RemoteConnection connection;

    public CloudMessengerHolder(RemoteConnection connection) {
        this.connection = connection;
    }

    public Observable<CloudMessenger> messenger() {
        return messengerObservable;
    }

    public CloudMessengerHolder customMessage(Observer<CloudMessage> agent) {
        customReceiver.subscribe(agent);
        return this;
    }

    public CloudMessenger getMessenger() {
        return messengerObservable.getFuture().getValue();
    }

    public CloudMessenger connect(CloudMessageSender sender, CloudMessageReceiver receiver) {
        // Tears down any previous messenger first, so only the new one receives and sends.
        disconnect();

        final CloudMessenger messenger = CloudMessenger.create(sender, connection);
        messengerObservable.setValue(messenger);
        this.receiver = receiver;
        sendQueue.subscribe(new Observer<String>() {
            @Override
            public void onChanged(String message) {
                messenger.sendMessage(message);
            }
        });
        this.receiver.subscribe(this);
        return messenger;
    }

    public void sendMessage(String message) {
        sendQueue.setValue(message);
    }

    public void disconnect() {
        CloudMessenger messenger = messengerObservable.getValue();

        // Does nothing when no messenger is set, which lets connect call it unconditionally.
        if (messenger != null) {
            sendQueue.unsubscribe();
            receiver.remove(this);
            messenger.destroy();
            messengerObservable.reset();
        }
    }

    @Override
    public void onChanged(CloudMessage cloudMessage) {
        CloudMessenger messenger = messengerObservable.getValue();

        if (messenger != null) {
            cloudMessage = messenger.dispatchCloudMessage(cloudMessage);
            if(cloudMessage != null) {
                customReceiver.setValue(cloudMessage);
            }
        }
    }

    public static CloudMessengerHolder debugServer(Context context, RemoteConnection connection) {
        final CloudMessengerHolder holder = new CloudMessengerHolder(connection);
        holder.connect(new LocalBroadcastSender(context, ServerMessageSender.LOCAL_SERVER_TO_CLIENT),
                LocalMessageReceiver.remote(context));
        return holder;
    }

    public static CloudMessengerHolder debugClient(Context context, RemoteConnection connection) {
        final CloudMessengerHolder holder = new CloudMessengerHolder(connection);
        holder.connect(new LocalBroadcastSender(context, ServerMessageSender.LOCAL_CLIENT_TO_SERVER),
                LocalMessageReceiver.client(context));
        return holder;
    }
}
