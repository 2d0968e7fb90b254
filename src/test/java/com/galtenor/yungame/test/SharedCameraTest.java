/*
 * Drives camera operations into player sessions and checks the app's answers in two ways: through
 * the log lines written under the zmcaplayer tag, and through the RTMP server's counters and logs.
 * setUp starts a local RtmpServer on a free port and stores its URL as the app's custom RTMP
 * address. Each test then either brings up the two-session preview screen through startScreen or
 * builds one RemoteSessionController by hand. cloud feeds an operation in as a CAMERA_OP event,
 * and waitForLog runs the main loop until a matching line appears, so every check waits on a
 * condition rather than a fixed sleep.
 */
package com.galtenor.yungame.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Surface;

import com.galtenor.cloudapp.player.ZMCAPlayerController;
import com.galtenor.yungame.client.CameraProxy;

import host.RtmpServer;

import com.galtenor.yungame.MainLoop;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/**
 * The cloud app's camera requests (CameraOp events of the player's stand-in) served by the phone's
 * camera through CameraProxy: shared over RTMP by the two sessions of the shared-camera test
 * screen, or streamed into one session by a RemoteSessionController of its own.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SharedCameraTest {
    /**
     * Codes as dispatchEvent receives them: cloud packs an operation code, a camera id and a
     * parameter string into one event of type CAMERA_OP.
     */
    private static final int CAMERA_OP = 8;
    private static final int OPEN = 1;
    private static final int CLOSE = 3;
    private static final int START_PREVIEW = 4;
    private static final int SET_PARAMETERS = 6;
    private static final int TAKE_PICTURE = 7;
    private static final int AUTO_FOCUS = 9;
    /**
     * startScreen expects the front camera to be the shared one, so tests use BACK_CAMERA when
     * they need a camera that is not shared.
     */
    private static final int BACK_CAMERA = 0;
    private static final int FRONT_CAMERA = 1;

    private RtmpServer rtmp;
    private String rtmpUrl;
    /**
     * Stays null in tests that build their own controller, which is why tearDown checks it before
     * tearing a screen down.
     */
    private ActivityController<SharedCameraPreviewTestActivity> screen;

    @Before
    public void setUp() throws Exception {
        // the shared CameraProxy lives as long as the process; each test is a new process here
        ReflectionHelpers.setStaticField(CameraProxy.class, "instance", null);
        // Port 0 lets the server take any free port, so the URL has to be built from getPort after
        // the start.
        rtmp = RtmpServer.start(0);
        rtmpUrl = "rtmp://127.0.0.1:" + rtmp.getPort() + "/mystream/1";
        // commit writes synchronously, so the address is stored before any screen or session is
        // built.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("pref_custom_rtmp_server_addr", rtmpUrl).commit();
    }

    @After
    public void tearDown() throws Exception {
        if (screen != null) {
            // Takes the activity down in the framework's order, pause then stop then destroy,
            // instead of jumping straight to destroy.
            screen.pause().stop().destroy();
        }
        rtmp.close();
    }

    /** The test screen with its two sessions, each connected and offered the shared preview URL. */
    private ZMCAPlayerController.Session[] startScreen() throws Exception {
        // One token per session of the screen, and both sessions point at the local host.
        Intent intent = new Intent()
                .putExtra("server_addr", "127.0.0.1")
                .putExtra("session_token0", "token-0")
                .putExtra("session_token1", "token-1");
        screen = Robolectric.buildActivity(SharedCameraPreviewTestActivity.class, intent).setup();
        // The screen keeps its controllers in a private field named sessions, so the field is read
        // by reflection; the loop assumes it holds two.
        RemoteSessionController[] controllers = ReflectionHelpers.getField(screen.get(), "sessions");
        ZMCAPlayerController.Session[] sessions = new ZMCAPlayerController.Session[2];
        for (int i = 0; i < 2; i++) {
            // A session is returned only once its log shows the front camera answered with
            // rtmpUrl. Every test therefore starts from a running shared preview.
            sessions[i] = controllers[i].getSession();
            // the stand-in cloud app opens the front camera and starts its preview by itself
            waitForLog(sessions[i], "camera url " + FRONT_CAMERA + " " + rtmpUrl + " ");
        }
        return sessions;
    }

    @Test
    public void bothSessionsGetTheSharedPreviewUrlOfOneRtmpStream() throws Exception {
        startScreen();
        // More than 10 video messages shows that frames keep arriving, not only a first packet.
        // The sequence header check then confirms the stream's configuration also reached the
        // server.
        MainLoop.waitFor(new MainLoop.Condition() {
            @Override
            public boolean met() {
                return rtmp.getVideoMessages("mystream/1") > 10;
            }
        });
        assertTrue(rtmp.hasSequenceHeader("mystream/1"));
    }

    @Test
    public void aPictureOfTheSharedCameraGoesToTheSessionThatAskedAsJpeg() throws Exception {
        ZMCAPlayerController.Session[] sessions = startScreen();
        // Only session 1 asks for a picture, so session 0 must log no jpeg answer at all.
        cloud(sessions[1], TAKE_PICTURE, FRONT_CAMERA, null);
        String jpeg = waitForLog(sessions[1], "camera jpeg " + FRONT_CAMERA + " ");
        // The answer ends in "<n> bytes" and the regex keeps n. For example, a line ending "2048
        // bytes" parses to 2048, and any size above zero passes.
        assertTrue(jpeg, Integer.parseInt(jpeg.replaceAll(".* (\\d+) bytes", "$1")) > 0);
        assertEquals(0, logs(sessions[0], "camera jpeg").size());
    }

    @Test
    public void theCameraNotSharedIsAnsweredWithAnEmptyUrlAndAnError() throws Exception {
        ZMCAPlayerController.Session[] sessions = startScreen();
        // The back camera is not shared, so its URL field is empty. That is why the expected line
        // has two spaces between the camera id and the length.
        cloud(sessions[0], START_PREVIEW, BACK_CAMERA, null);
        waitForLog(sessions[0], "camera url " + BACK_CAMERA + "  1 bytes");
        // String.valueOf turns a missing toast (null) into the text "null", so the condition stays
        // false instead of throwing until the toast shows up.
        MainLoop.waitFor(new MainLoop.Condition() {
            @Override
            public boolean met() {
                return String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith(
                        "camera " + BACK_CAMERA + " disabled in shared preview mode was used in session 0");
            }
        });
    }

    @Test
    public void theSharedCameraStreamsUntilTheLastSessionClosesIt() throws Exception {
        ZMCAPlayerController.Session[] sessions = startScreen();
        // Closing from session 0 alone must not stop the stream. The count is taken after that
        // close and must still grow by more than 10.
        cloud(sessions[0], CLOSE, FRONT_CAMERA, null);
        final int before = rtmp.getVideoMessages("mystream/1");
        MainLoop.waitFor(new MainLoop.Condition() {
            @Override
            public boolean met() {
                return rtmp.getVideoMessages("mystream/1") > before + 10;
            }
        });
        // Once session 1 closes as well, no session uses the camera any more. The wait ends at the
        // first RtmpServer log line that deletes the stream.
        cloud(sessions[1], CLOSE, FRONT_CAMERA, null);
        MainLoop.waitFor(new MainLoop.Condition() {
            @Override
            public boolean met() {
                for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("RtmpServer")) {
                    if (item.msg.startsWith("deleteStream mystream/1")) {
                        return true;
                    }
                }
                return false;
            }
        });
    }

    @Test
    public void aSessionOfItsOwnGetsEncodedPreviewFramesPicturesAndFocusResults() throws Exception {
        // This path uses neither the screen nor the RTMP address; the controller is built directly
        // with a token of its own.
        Bundle options = new Bundle();
        options.putString("server_addr", "127.0.0.1");
        options.putString("session_token", "token-own");
        RemoteSessionController controller = new RemoteSessionController(0, RuntimeEnvironment.getApplication(),
                320, 480, new Surface(new SurfaceTexture(0)), options, null);
        ZMCAPlayerController.Session session = controller.getSession();
        // The preview size is set between open and start, the order in which the operations arrive
        // here.
        cloud(session, OPEN, FRONT_CAMERA, null);
        cloud(session, SET_PARAMETERS, FRONT_CAMERA, "preview-size=640x480");
        cloud(session, START_PREVIEW, FRONT_CAMERA, null);
        // the encoder's SPS/PPS first, then a key frame, then the rest
        waitForLog(session, "camera frame " + FRONT_CAMERA + " key=true config=false");
        waitForLog(session, "camera frame " + FRONT_CAMERA + " key=false config=true");
        waitForLog(session, "camera frame " + FRONT_CAMERA + " key=false config=false");
        cloud(session, AUTO_FOCUS, FRONT_CAMERA, null);
        // Waits for the message line that the front camera's focus request produces.
        waitForLog(session, "camera msg " + FRONT_CAMERA + " 2 1 0");
        cloud(session, TAKE_PICTURE, FRONT_CAMERA, null);
        String jpeg = waitForLog(session, "camera jpeg " + FRONT_CAMERA + " ");
        assertTrue(jpeg, Integer.parseInt(jpeg.replaceAll(".* (\\d+) bytes", "$1")) > 0);
        // tearDown does not stop this controller, because screen stays null in this test, so the
        // test stops it itself.
        controller.stop();
    }

    /** The cloud side asks for a camera operation, as the player library delivers it. */
    private static void cloud(ZMCAPlayerController.Session session, int op, int cameraId, String params) {
        session.dispatchEvent(CAMERA_OP, new Object[] {op, cameraId, params});
    }

    /** What the player's stand-in kept from the app on this session, starting with prefix. */
    private static List<String> logs(ZMCAPlayerController.Session session, String prefix) {
        // Lines carry the session's private mSessionId, which keeps the lines of the two sessions
        // on one screen apart; the head is cut off each returned line.
        String head = "session " + ReflectionHelpers.getField(session, "mSessionId") + " <- ";
        List<String> found = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("zmcaplayer")) {
            if (item.msg.startsWith(head + prefix)) {
                found.add(item.msg.substring(head.length()));
            }
        }
        return found;
    }

    private static String waitForLog(final ZMCAPlayerController.Session session, final String prefix)
            throws InterruptedException {
        MainLoop.waitFor(new MainLoop.Condition() {
            @Override
            public boolean met() {
                return !logs(session, prefix).isEmpty();
            }
        });
        // Returns the first matching line, so a test reads the earliest answer, not the latest.
        return logs(session, prefix).get(0);
    }
}
