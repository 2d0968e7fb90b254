/*
 * Runs VideoActivity against the shadowed player and drives one cloud session per test. start
 * launches the screen with the extras MainActivity would send and blocks until a new shadow device
 * has connected and sent video. The tests then dispatch numbered ops from that device and check
 * the Android side: views, clipboard, notifications, files and dialogs. Traffic back to the cloud
 * is checked by waiting for exact lines in device.received(), and player log lines are read from
 * ShadowLog. tearDown drives any screen still alive through its end of life.
 */
package com.galtenor.yungame.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import com.galtenor.cloudapp.player.ShadowZMCAPlayerController;
import com.galtenor.yungame.R;

import com.galtenor.yungame.MainLoop;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Scanner;

/** One cloud session through VideoActivity, with the player's stand-in as the cloud device. */
@RunWith(RobolectricTestRunner.class)
public class VideoActivityTest {
    /**
     * Set by each test that builds the screen, so tearDown can end it even after a failed
     * assertion.
     */
    private ActivityController<VideoActivity> screen;

    @After
    public void tearDown() {
        // Skips a screen that is already destroyed, so a lifecycle that has ended is not driven a
        // second time.
        if (screen != null && !screen.get().isDestroyed()) {
            screen.pause().stop().destroy();
        }
    }

    /** Starts the screen as MainActivity does and waits until the stand-in device has connected. */
    private ShadowZMCAPlayerController.Device start(Intent intent) throws InterruptedException {
        // The device from before the launch is kept so that the wait below only ends on a newly
        // connected device, not one left by an earlier test.
        final ShadowZMCAPlayerController.Device before = ShadowZMCAPlayerController.lastDevice();
        screen = Robolectric.buildActivity(VideoActivity.class,
                intent.setClass(RuntimeEnvironment.getApplication(), VideoActivity.class)).setup();
        MainLoop.waitFor(new MainLoop.Condition() {
            @Override
            public boolean met() {
                ShadowZMCAPlayerController.Device d = ShadowZMCAPlayerController.lastDevice();
                // Requiring a sent video frame as well as a new device means the session is fully
                // streaming before the test starts dispatching ops.
                return d != before && d.videoFramesSent() > 0;
            }
        });
        return ShadowZMCAPlayerController.lastDevice();
    }

    private ShadowZMCAPlayerController.Device start() throws InterruptedException {
        // No port extra is given, so the activity's default port is used.
        return start(new Intent().putExtra("server_addr", "127.0.0.1").putExtra("session_token", "test-token"));
    }

    /**
     * Returns true only for an exact message match under the player's log tag.
     */
    private static boolean loggedByPlayer(String msg) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("zmcaplayer")) {
            if (item.msg.equals(msg)) {
                return true;
            }
        }
        return false;
    }

    private static void waitForReceived(final ShadowZMCAPlayerController.Device device, final String what)
            throws InterruptedException {
        MainLoop.waitFor(new MainLoop.Condition() {
            @Override
            public boolean met() {
                return device.received().contains(what);
            }
        });
    }

    @Test
    public void theCloudsImeShowOpShowsTheInputAndTypedTextReachesTheSession() throws Exception {
        ShadowZMCAPlayerController.Device device = start();
        View ime = screen.get().findViewById(R.id.ime_input);
        assertEquals(View.INVISIBLE, ime.getVisibility());

        // Dispatching op 9 with a first argument of 1 must make the hidden input view visible, and
        // 0 hides it again below; the main looper is idled so the posted view change runs before
        // the check.
        device.dispatch(9, 1, 0, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, ime.getVisibility());

        // Getting the InputConnection straight from the view stands in for a keyboard, so commit,
        // delete and editor action each reach the session as separate ime messages.
        InputConnection connection = ime.onCreateInputConnection(new EditorInfo());
        connection.commitText("hé", 1);
        connection.deleteSurroundingText(1, 0);
        connection.performEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // The array holds the code points of the committed text: 104 for h and 233 for é.
        waitForReceived(device, "ime 3 [104, 233] \"hé\"");
        waitForReceived(device, "ime 1 [500]");
        // 3 is the value of EditorInfo.IME_ACTION_SEARCH, forwarded as it is.
        waitForReceived(device, "ime 2 [3]");

        device.dispatch(9, 0, 0, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.INVISIBLE, ime.getVisibility());
    }

    @Test
    public void aClipboardChangeGoesBothWaysWithoutEcho() throws Exception {
        ShadowZMCAPlayerController.Device device = start();
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CLIPBOARD_SERVICE);

        // A local clip change must be sent to the device as a clip line carrying the text.
        clipboard.setPrimaryClip(ClipData.newPlainText(null, "copied on the phone"));
        waitForReceived(device, "clip copied on the phone");

        // The text is on the clipboard as soon as dispatch returns, before the looper is idled, so
        // the op sets it synchronously.
        device.dispatch(16, "copied in the cloud");
        assertEquals("copied in the cloud", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // Idling lets any clipboard listener run; if it echoed the cloud's own text back, a clip
        // line with that text would now be in received.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(device.received().contains("clip copied in the cloud"));
    }

    @Test
    public void aNotificationOpPostsOnAChannelAndCancels() throws Exception {
        ShadowZMCAPlayerController.Device device = start();
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        String[] notification = {"{\"key\":\"n1\",\"title\":\"Energy full\",\"text\":\"Come back\",\"tick\":\"t\"}"};

        // The fourth argument is 0 here to post and 1 below to cancel; the key becomes the
        // notification tag, shown by the lookup with id 0x123456.
        device.dispatch(6, "com.example.game", 1, 0, notification);
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
        Notification posted = shadowOf(manager).getNotification("n1", 0x123456);
        assertEquals("Energy full", posted.extras.getString(Notification.EXTRA_TITLE));
        // The notification must name a channel that exists on the manager, otherwise it would not
        // be shown on Android 8 and later.
        assertNotNull(manager.getNotificationChannel(posted.getChannelId()));

        device.dispatch(6, "com.example.game", 1, 1, notification);
        assertEquals(0, shadowOf(manager).getAllNotifications().size());

        // Without a title the package names it, and the ticker stands in for the text.
        device.dispatch(6, "com.example.game", 1, 0, new String[] {"{\"key\":\"n2\",\"tick\":\"Energy full\"}"});
        posted = shadowOf(manager).getNotification("n2", 0x123456);
        assertEquals("docker app: com.example.game", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Energy full", posted.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void aDocumentSentInChunksIsWrittenWholeAndOpenedInAViewer() throws Exception {
        ShadowZMCAPlayerController.Device device = start();
        // Announces document 7 as report.txt with a declared size of 11 bytes; the two chunks
        // below, 6 bytes at offset 0 and 5 bytes at offset 6, add up to exactly that size.
        device.dispatch(18, 7, 1, "report.txt", 11L, "text/plain");
        device.dispatch(19, 7, 1, 0L, false, "hello ".getBytes(StandardCharsets.UTF_8));
        // The true flag marks the last chunk, which is what finishes the file and opens the
        // viewer.
        device.dispatch(19, 7, 1, 6L, true, "world".getBytes(StandardCharsets.UTF_8));
        shadowOf(Looper.getMainLooper()).idle();

        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "docs/report.txt");
        assertEquals("hello world", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        Intent viewer = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("text/plain", viewer.getType());
        // The viewer gets a content URI, not a file path, so the contents are read back through
        // the ContentResolver.
        InputStream in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(viewer.getData());
        // The \A delimiter matches only at the start of input, so next() returns the whole stream
        // as one token.
        assertEquals("hello world", new Scanner(in, "UTF-8").useDelimiter("\\A").next());
        in.close();

        // back from the viewer: the doc view session ends
        screen.pause().resume();
        waitForReceived(device, "doc view end 7 false");
    }

    @Test
    public void aChunkAtTheWrongOffsetEndsTheDocSessionWithAnError() throws Exception {
        ShadowZMCAPlayerController.Device device = start();
        device.dispatch(18, 8, 1, "a.txt", 10L, "text/plain");
        // Document 8 has not received any bytes, so a first chunk at offset 4 leaves a gap and the
        // session ends with the error flag true.
        device.dispatch(19, 8, 1, 4L, false, "late".getBytes(StandardCharsets.UTF_8));
        waitForReceived(device, "doc view end 8 true");
    }

    @Test
    public void aNetworkErrorEndsTheSessionInTheErrorDialog() throws Exception {
        ShadowZMCAPlayerController.Device device = start();
        // a remote decoder in sync mode is torn down with the session too
        device.dispatch(12, 3, 1, 0, 0L, "width=320;height=240;mime=video/avc;isSyncMode=1".getBytes(StandardCharsets.UTF_8));
        // The error op must destroy the session, confirmed by the player's log line with the
        // device's session id, and then show the dialog.
        device.dispatch(32, "udp timeout");
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertNotNull(dialog);
        assertEquals("Network error", shadowOf(dialog).getTitle().toString());
        assertTrue(loggedByPlayer("session " + device.sessionId + " destroyed"));
        // Confirming the dialog finishes the activity rather than staying on a dead session.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.get().isFinishing());
    }

    @Test
    public void aSessionThePlayerRefusesEndsInTheErrorDialog() throws Exception {
        // Port 70000 is above 65535, the highest port number, so the player refuses the session
        // and no device ever connects; the screen is built directly because start would wait for
        // one.
        screen = Robolectric.buildActivity(VideoActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                VideoActivity.class).putExtra("server_addr", "127.0.0.1").putExtra("server_port", 70000)).setup();
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertNotNull(dialog);
        assertEquals("Network error", shadowOf(dialog).getTitle().toString());
    }

    @Test
    public void theQualityButtonSendsTheNextBitrateWithTheSettingsFrameRate() throws Exception {
        // commit writes synchronously, so the values are in place before the activity reads its
        // settings at launch.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt("pref_video_fps", 45).putInt("pref_video_i_frame", 2000).commit();
        ShadowZMCAPlayerController.Device device = start();
        screen.get().findViewById(R.id.btn_video_quality).performClick();
        // fps and iframe must match the preferences written above; size=0x0 is part of the exact
        // line the device must receive.
        waitForReceived(device, "enc cfg mode=2 bitrate=2000000 max=4000000 fps=45 iframe=2000 size=0x0");
    }
}
