/*
 * Plays a game through YunGameView inside GameHostActivity against CloudServer and the shadowed
 * player. Each test checks what the view reports to its listener and what the player's device
 * receives. setUp starts the server and resets the app's static state so one test's session does
 * not carry into the next. runUntil and MainLoop.runFor advance the main loop until an event
 * appears or for a set time. Tests reach the device through ShadowZMCAPlayerController.lastDevice,
 * which moves on each time a new session is made.
 */
package com.galtenor.yungame.weiduan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.galtenor.cloudapp.player.ShadowZMCAPlayerController;
import com.galtenor.yungame.weiduan.utils.PrefsStore;

import com.galtenor.yungame.MainLoop;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.List;

import host.CloudServer;

/** YunGameView hosted as the app's screen hosts it, against the stand-in server and player. */
@RunWith(RobolectricTestRunner.class)
public class YunGameViewTest {

    @Before
    public void setUp() throws Exception {
        CloudServer.start();
        MainLoop.resetAppStatics();
    }

    @After
    public void tearDown() {
        // Only the failing-region test sets this property; clearing it here keeps later tests on
        // the normal region list.
        System.clearProperty("cloud.regions");
    }

    /** Runs until the listener has heard the event. */
    private static void runUntil(final List<String> events, final String prefix) throws InterruptedException {
        // Matches by prefix, so events with text appended, such as error messages, still count.
        MainLoop.waitFor(new MainLoop.Condition() {
            @Override
            public boolean met() {
                for (String event : events) {
                    if (event.startsWith(prefix)) {
                        return true;
                    }
                }
                return false;
            }
        });
    }

    private static GameHostActivity start() {
        // setup runs create, start and resume, so the view's onCreate and onResume have run before
        // a test calls play.
        GameHostActivity activity = Robolectric.buildActivity(GameHostActivity.class).setup().get();
        return activity;
    }

    /** The bundle YunMainActivity plays with. */
    private static Bundle playParams() {
        Bundle params = new Bundle();
        // The same bundle is used by every test: a bitrate of five million at 60 fps.
        params.putInt("bitrate", 5 * 1000000);
        params.putBoolean("reboot_yun_game", true);
        params.putInt("game_fps", 60);
        params.putInt("bitrate_mode", 1);
        return params;
    }

    @Test
    public void playConnectsShowsFramesAndCarriesInputBothWays() throws Exception {
        GameHostActivity activity = start();
        // A custom message sent before play; INIT_CALLBACK is later found among what the device
        // received, so an early message still reaches the session.
        Bundle early = new Bundle();
        early.putString("value", "{\"msgName\":\"INIT_CALLBACK\"}");
        activity.gameView.sendCustomizeMessageToYunGame(early);

        activity.gameView.play(playParams());
        runUntil(activity.events, "success");
        runUntil(activity.events, "connected");
        // 1.5 seconds of loop time gives the fps callback a chance to report. Only the last value
        // is checked, so an early zero does not fail the test.
        MainLoop.runFor(1500);
        int fps = activity.fps.get(activity.fps.size() - 1);
        assertTrue("fps " + activity.fps, fps > 0);

        long now = SystemClock.uptimeMillis();
        // A touch at 40,60 has to arrive at the device as a motion message.
        activity.gameView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 40, 60, 0));
        MainLoop.runFor(100);
        ShadowZMCAPlayerController.Device device = ShadowZMCAPlayerController.lastDevice();
        String received = device.received().toString();
        assertTrue(received, received.contains("motion"));
        assertTrue(received, received.contains("INIT_CALLBACK"));
        assertTrue(device.videoFramesSent() > 0);
        activity.finish();
    }

    @Test
    public void networkErrorsReconnectThreeTimesThenEndInAnError() throws Exception {
        GameHostActivity activity = start();
        activity.gameView.play(playParams());
        runUntil(activity.events, "success");
        // Event 32 with a timeout text is handled as a lost connection. Each of the first three
        // leaves the old device destroyed and a new device with a higher session id.
        for (int attempt = 0; attempt < 3; attempt++) {
            ShadowZMCAPlayerController.Device lost = ShadowZMCAPlayerController.lastDevice();
            lost.dispatch(32, "connection timeout");
            MainLoop.runFor(500);
            assertTrue(lost.isDestroyed());
            assertTrue(ShadowZMCAPlayerController.lastDevice().sessionId > lost.sessionId);
        }
        // The fourth loss brings no new session; the listener hears an error carrying the timeout
        // text instead.
        ShadowZMCAPlayerController.lastDevice().dispatch(32, "connection timeout");
        runUntil(activity.events, "error");
        assertTrue(activity.events.toString(), activity.events.contains("error session network connection error:connection timeout"));
    }

    @Test
    public void fiveMinutesInTheBackgroundEndTheSession() throws Exception {
        ActivityController<GameHostActivity> controller = Robolectric.buildActivity(GameHostActivity.class).setup();
        controller.get().gameView.play(playParams());
        runUntil(controller.get().events, "success");
        ShadowZMCAPlayerController.Device device = ShadowZMCAPlayerController.lastDevice();
        // Sends the activity to the background without destroying it; idleFor then moves the main
        // looper's clock forward.
        controller.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(4));
        // After four minutes the session is still alive, and one more minute, five in total, ends
        // it.
        assertFalse(device.isDestroyed());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertTrue(device.isDestroyed());
    }

    @Test
    public void hostBroadcastsChangeQualityAndCarryNetworkChanges() throws Exception {
        GameHostActivity activity = start();
        activity.gameView.play(playParams());
        runUntil(activity.events, "success");
        // setPackage keeps the broadcast inside the app. A quality of 1500000 must reach the
        // device as bitrate=1500000.
        activity.sendBroadcast(new Intent("com.galtenor.ACTION_UPDATE_SCREEN_QUALITY").putExtra("quality", 1500000)
                .setPackage(activity.getPackageName()));
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        MainLoop.runFor(300);
        String received = ShadowZMCAPlayerController.lastDevice().received().toString();
        assertTrue(received, received.contains("bitrate=1500000"));
        assertTrue(received, received.contains("network changed"));
    }

    @Test
    public void aFailingRegionListEndsInItsError() throws Exception {
        // Makes the region list fail, so play reports get ip list fail and never reports success.
        System.setProperty("cloud.regions", "0");
        GameHostActivity activity = start();
        activity.gameView.play(playParams());
        runUntil(activity.events, "error");
        assertTrue(activity.events.toString(), activity.events.toString().contains("error get ip list fail"));
        assertFalse(activity.events.contains("success"));
    }

    @Test
    public void playTimeRunsOutEndsTheSessionAndKeepsLaterStartsBehindIt() throws Exception {
        GameHostActivity activity = start();
        activity.gameView.play(playParams());
        // Sets a game-time limit of 3. When it runs out, the listener hears timeover, the
        // play_time_over flag is stored and the device is destroyed.
        activity.gameView.setGameTime(3, activity);
        runUntil(activity.events, "success");
        runUntil(activity.events, "timeover");
        assertTrue(PrefsStore.getBoolean(activity, "play_time_over", false));
        ShadowZMCAPlayerController.Device device = ShadowZMCAPlayerController.lastDevice();
        assertTrue(device.isDestroyed());

        // A screen started later finds the stored flag: it reports timeover without success and
        // creates no device, since lastDevice is unchanged.
        GameHostActivity later = start();
        later.gameView.play(playParams());
        MainLoop.runFor(1500);
        assertTrue(later.events.toString(), later.events.contains("timeover"));
        assertFalse(later.events.contains("success"));
        assertEquals(device, ShadowZMCAPlayerController.lastDevice());
    }
}
