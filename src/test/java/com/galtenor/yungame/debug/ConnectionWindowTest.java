/*
 * Opens the debug connection window bound to the client side of a local debug server that replies
 * "ok" to every message. The test finds buttons and the reply line in the dialog's view tree by
 * their text prefix, clicks to connect and then to send synchronously. It then idles the main
 * looper until a line starting with "receive: " appears. The reply is checked by its formatted
 * text, which must contain message='ok'.
 */
package com.galtenor.yungame.debug;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galtenor.yungame.connection.CloudMessage;
import com.galtenor.yungame.connection.CloudMessengerHolder;
import com.galtenor.yungame.connection.LocalBroadcastSender;
import com.galtenor.yungame.connection.LocalMessageReceiver;
import com.galtenor.yungame.connection.ServerMessageSender;
import com.galtenor.yungame.connection.observable.Observer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ConnectionWindowTest {

    @Test
    public void sendSyncShowsThePeersAnswer() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        CloudMessengerHolder.debugServer(context, null).customMessage(new Observer<CloudMessage>() {
            @Override
            public void onChanged(CloudMessage message) {
                // The server answers every message with "ok", whatever it contains, so the
                // window's one send is enough for a reply.
                message.reply("ok", null);
            }
        });
        ConnectionWindow window = new ConnectionWindow(context);
        // The window is bound to the client-to-server broadcast sender and the client receiver,
        // the same pair ConnectionTest uses to reconnect.
        window.bind(new LocalBroadcastSender(context, ServerMessageSender.LOCAL_CLIENT_TO_SERVER),
                LocalMessageReceiver.client(context));
        window.show();
        // The dialog's decor view is the root of the search, since the window builds its views
        // inside that dialog.
        View root = ShadowDialog.getLatestDialog().getWindow().getDecorView();

        // Buttons are found by the start of their label text; the connect click has to come before
        // the send.
        find(root, "连接").performClick();
        find(root, "send sync").performClick();
        TextView shown = null;
        // Polls every 10 ms for up to 5 seconds, idling the main looper each time so the broadcast
        // reply can reach the view.
        for (long end = System.currentTimeMillis() + 5000; shown == null
                && System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            shown = find(root, "receive: ");
        }
        assertTrue(String.valueOf(shown), shown != null && shown.getText().toString().contains("message='ok'"));
    }

    /**
     * Depth-first search in child order that returns the first TextView whose text starts with
     * prefix, including Button, which extends TextView; it returns null when nothing matches.
     */
    private static TextView find(View view, String prefix) {
        if (view instanceof TextView && ((TextView) view).getText().toString().startsWith(prefix)) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), prefix);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
