/*
 * Builds a debug window for trying out a cloud messenger connection by hand. Its buttons tell the
 * shared CloudMessengerHolder to connect with the bound sender and receiver, to disconnect, or to
 * send test messages through the holder's current messenger. Replies and incoming custom messages
 * are shown in a text view. Remote-connection callbacks from the holder are forwarded to whatever
 * RemoteConnection was last set.
 */
package com.galtenor.yungame.debug;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galtenor.yungame.connection.CloudMessage;
import com.galtenor.yungame.connection.CloudMessageReceiver;
import com.galtenor.yungame.connection.CloudMessageSender;
import com.galtenor.yungame.connection.CloudMessenger;
import com.galtenor.yungame.connection.CloudMessengerHolder;
import com.galtenor.yungame.connection.RemoteConnection;
import com.galtenor.yungame.connection.observable.Observer;

public class ConnectionWindow extends BaseWindow {

    private CloudMessengerHolder holder = new CloudMessengerHolder(new RemoteConnection() {
        @Override
        public boolean onRemoteConnected(String remote, boolean lan) {
            // Answers false while no RemoteConnection has been set, and otherwise returns that
            // listener's decision.
            return remoteConnection != null && remoteConnection.onRemoteConnected(remote, lan);
        }
    });
    private TextView textView;
    private TextView title;
    private ConnectionView connectionView;
    /**
     * Shared by both send buttons and read before it is incremented, so a first async press sends
     * "async message0" and a following sync press sends "sync message1".
     */
    private int count;
    private CloudMessageReceiver receiver;
    private CloudMessageSender sender;
    private RemoteConnection remoteConnection;


    public ConnectionWindow(Context context) {
        super(context);
    }

    public void setRemoteConnection(RemoteConnection remoteConnection) {
        this.remoteConnection = remoteConnection;
    }

    /**
     * Must run before the connect button is pressed, since the click passes these fields as they
     * are at that moment, null if bind was never called.
     */
    public void bind(CloudMessageSender sender, CloudMessageReceiver receiver) {
        this.receiver = receiver;
        this.sender = sender;
    }

    /**
     * Has no effect before onCreate, because the title view is only created there.
     */
    public void setTitle(String title) {
        if (this.title != null) {
            this.title.setText(title);
        }
    }

    @Override
    protected void onCreate() {
        super.onCreate();
        LinearLayout linearLayout = new LinearLayout(getContext());
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        title = new TextView(getContext());
        linearLayout.addView(title, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        connectionView = new ConnectionView(getContext());
        // Fixed at 500 pixels high, whatever number of buttons is added.
        connectionView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 500));

        connectionView.addColumnItem("连接", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                holder.connect(sender, receiver);
            }
        });
        connectionView.addColumnItem("断开", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                holder.disconnect();
            }
        });
        connectionView.addColumnItem("send async", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sends nothing, and leaves count unchanged, while the holder's messenger value is
                // null.
                if (holder.messenger().getValue() != null) {
                    ((CloudMessenger) holder.messenger().getValue()).sendMessage("async message" + count++);
                }
            }
        });
        connectionView.addColumnItem("send sync", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each result arriving for the sync message replaces the text view's content with
                // that result prefixed by "receive: ".
                if (holder.messenger().getValue() != null) {
                    ((CloudMessenger) holder.messenger().getValue()).sendMessageForResult("sync message" + count++, null)
                            .observe(new Observer<CloudMessage>() {
                                @Override
                                public void onChanged(CloudMessage cloudMessage) {
                                    textView.setText("receive: " +cloudMessage);
                                }
                            });
                }
            }
        });

        linearLayout.addView(connectionView);

        textView = new TextView(getContext());
        linearLayout.addView(textView);
        linearLayout.setBackgroundColor(Color.WHITE);

        setContentView(linearLayout);

        // Registered after textView exists, because the observer writes into it; a message that
        // expects a result is answered with "xx".
        holder.customMessage(new Observer<CloudMessage>() {
            @Override
            public void onChanged(CloudMessage message) {
                textView.setText(message.message());
                if (message.isResult()) {
                    message.reply("xx", null);
                }
            }
        });
    }
}
