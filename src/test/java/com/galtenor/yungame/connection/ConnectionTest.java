/*
 * Plays the connection library's documented example with a debug server and a debug client in one
 * process, connected by broadcasts and checked through ShadowLog. Plain messages reach the
 * server's customMessage observer. Messages sent for a result, and logins, get a reply that comes
 * back to the client's observer. After a disconnect, a message is held and delivered only once
 * connect is called with a new sender and receiver. awaitLogs keeps idling the main looper until
 * the expected number of log lines appears.
 */
package com.galtenor.yungame.connection;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.util.Log;

import com.galtenor.yungame.connection.observable.Observer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void readmeExample() throws Exception {
        // The README's example, line for line.
        CloudMessengerHolder server = CloudMessengerHolder.debugServer(context, null)
                .customMessage(new Observer<CloudMessage>() {
                    @Override
                    public void onChanged(CloudMessage message) {
                        Log.d("demo", "server got " + message.message());
                        if (message.isResult()) {
                            message.reply("answer to " + message.message(), null);
                        }
                    }
                });
        Observer<CloudMessage> printReply = new Observer<CloudMessage>() {
            @Override
            public void onChanged(CloudMessage reply) {
                Log.d("demo", "client got " + reply.message());
            }
        };
        CloudMessengerHolder client = CloudMessengerHolder.debugClient(context, null);
        client.sendMessage("hello");
        client.getMessenger().sendMessageForResult("ping", null).observe(printReply);
        client.getMessenger().login("user", null).observe(printReply);
        // The five lines are compared as a set, because the order in which server and client lines
        // arrive is not fixed.
        assertEquals(new HashSet<>(Arrays.asList("server got hello", "server got ping",
                "server got user", "client got answer to ping", "client got answer to user")),
                new HashSet<>(awaitLogs(5)));

        client.disconnect();
        // Sent while disconnected, this message must be held and not lost.
        client.sendMessage("sent before connect");
        shadowOf(Looper.getMainLooper()).idle();
        // Still five lines after idling, so nothing was delivered while disconnected.
        assertEquals(5, ShadowLog.getLogsForTag("demo").size());
        // Reconnecting uses the client-to-server broadcast action for sending and the client-side
        // receiver, and that flushes the held message as the sixth line.
        client.connect(new LocalBroadcastSender(context, ServerMessageSender.LOCAL_CLIENT_TO_SERVER),
                LocalMessageReceiver.client(context));
        assertEquals("server got sent before connect", awaitLogs(6).get(5));
    }

    /** Runs the main looper until count lines are logged under "demo", at most 5 s. */
    private static List<String> awaitLogs(int count) throws InterruptedException {
        List<String> logs = new ArrayList<>();
        // Each pass idles the main looper, rebuilds the list from ShadowLog and sleeps 10 ms; on
        // timeout it returns the shorter list so the caller's assertion shows what arrived.
        for (long end = System.currentTimeMillis() + 5000; logs.size() < count
                && System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            logs.clear();
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("demo")) {
                logs.add(item.msg);
            }
        }
        return logs;
    }
}
