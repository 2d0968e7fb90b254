/*
 * Two Robolectric tests of the player controller. The first runs the documented example: a proxy
 * callback counts frame events and a session to a local address is created. The test then waits up
 * to 5 s for 30 video frames, sends a tap and the BACK key and destroys the session. Finally it
 * asks ShadowZMCAPlayerController's last device what arrived. The second test shows that an empty
 * token is rejected before any device is made.
 */
package com.galtenor.cloudapp.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import android.view.KeyEvent;

import com.galtenor.cloudapp.player.ZMCAPlayerController.Session;
import com.galtenor.cloudapp.player.ZMCAPlayerController.SessionParams;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The README's ZMCAPlayerController example, run as written, and createSession's own check. */
@RunWith(RobolectricTestRunner.class)
public class ZMCAPlayerControllerTest {

    @Test
    public void readmeExample() throws Exception {
        // --- README example start ---
        final CountDownLatch videoFrames = new CountDownLatch(30);
        // Sorted by name for a stable printout; locked because the callback may be called off the
        // test thread.
        final Map<String, Integer> frameCounts = new TreeMap<>();
        // A dynamic proxy answers every Callback method without naming each one, and returns null
        // from all of them.
        Session.Callback callback = (Session.Callback) Proxy.newProxyInstance(
                Session.Callback.class.getClassLoader(), new Class<?>[] {Session.Callback.class},
                new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        String name = method.getName();
                        // Methods whose names end in Frame are counted by name; every other
                        // callback is printed with its arguments.
                        if (name.endsWith("Frame")) {
                            synchronized (frameCounts) {
                                Integer n = frameCounts.get(name);
                                frameCounts.put(name, n == null ? 1 : n + 1);
                            }
                            if (name.equals("onVideoFrame")) {
                                // Only onVideoFrame releases the latch, so await returns early
                                // once 30 of them have come.
                                videoFrames.countDown();
                            }
                        } else {
                            System.out.println(name + " " + Arrays.toString(args));
                        }
                        return null;
                    }
                });

        SessionParams params = new SessionParams();
        params.serverAddr = "127.0.0.1";
        params.serverPort = 12345;
        params.token = "example-token";
        params.displayWidth = 720;
        params.displayHeight = 1280;
        params.displayDpi = 320;
        params.homePackage = "com.example.game";
        params.transportType = 1;
        params.supportedVideoMimes = Arrays.asList("video/avc");
        params.supportedAudioMimes = Arrays.asList(ZMCAPlayerController.TRANSPORT_AUDIO_MIME_OPUS);

        Session session = ZMCAPlayerController.getInstance().createSession(params, callback);
        // The boolean result is ignored; a shortfall shows up in the getCount assertion instead.
        videoFrames.await(5, TimeUnit.SECONDS);
        synchronized (frameCounts) {
            System.out.println("frames received " + frameCounts);
        }

        // A tap in the middle of the screen (coordinates 0..1), then BACK (action first, as the app's screens call it).
        session.sendMotionEvent('d', 0, new int[] {0}, new float[] {0.5f}, new float[] {0.5f}, 0);
        session.sendMotionEvent('u', 0, new int[] {0}, new float[] {0.5f}, new float[] {0.5f}, 60);
        // KEYCODE_BACK is 4, so the up event becomes the fourth recorded entry, "key up 4", after
        // the two motion events and the key down.
        session.sendKeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        session.sendKeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
        session.destroy();
        // --- README example end ---

        ShadowZMCAPlayerController.Device device = ShadowZMCAPlayerController.lastDevice();
        assertEquals(0, videoFrames.getCount());
        assertEquals(4, device.received().size());
        assertEquals("key up 4", device.received().get(3));
    }

    @Test
    public void createSessionWithAnEmptyTokenFails() {
        // Remembered so that the final assertSame proves the refused call created no device.
        ShadowZMCAPlayerController.Device before = ShadowZMCAPlayerController.lastDevice();
        SessionParams params = new SessionParams();
        params.serverAddr = "127.0.0.1";
        params.serverPort = 12345;
        params.token = "";
        params.displayWidth = 720;
        params.displayHeight = 1280;
        try {
            // The call must throw on the token before the null callback matters.
            ZMCAPlayerController.getInstance().createSession(params, null);
            fail("an empty token must be refused");
        } catch (IllegalArgumentException expected) {
            assertEquals("Invalid sessionParams!", expected.getMessage());
        }
        assertSame(before, ShadowZMCAPlayerController.lastDevice());
    }
}
