/*
 * Connects sessions through ZMCAPlayerController, under a Robolectric shadow, and feeds their
 * callbacks into the client's media classes so the decoded output can be counted. Each test builds
 * a session with connect, whose dynamic proxy sends every Session.Callback method to one
 * InvocationHandler. The handler creates the decoder on the config callback and passes it each
 * later frame. Codec and audio output go to Robolectric's ShadowMediaCodec and ShadowAudioTrack,
 * where they are counted. Work runs on the session's own thread, so the tests poll shared atomic
 * counters with waitFor. They end the session before stopping the decoder it feeds.
 */
package com.galtenor.yungame.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.location.Location;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.os.SystemClock;
import android.view.Surface;

import com.galtenor.cloudapp.player.ShadowZMCAPlayerController;
import com.galtenor.cloudapp.player.ZMCAPlayerController;
import com.galtenor.cloudapp.player.ZMCAPlayerController.Session;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaCodec;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

/** The client's media classes fed by a session of the player's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SessionMediaTest {

    /** Opens a session on the stand-in; handler gets every callback on the session's thread. */
    private static Session connect(String videoMime, String audioMime, InvocationHandler handler) {
        // A fixed 320x240 display and token are enough for the shadow player to accept the
        // session; only the offered mime lists change between tests.
        ZMCAPlayerController.SessionParams params = new ZMCAPlayerController.SessionParams();
        params.serverAddr = "127.0.0.1";
        params.serverPort = 12345;
        params.token = "test-token";
        params.displayWidth = 320;
        params.displayHeight = 240;
        params.homePackage = "com.example.game";
        // A null mime gives a null list rather than an empty one, so a video-only test offers no
        // audio mime at all.
        params.supportedVideoMimes = videoMime == null ? null : Arrays.asList(videoMime);
        params.supportedAudioMimes = audioMime == null ? null : Arrays.asList(audioMime);
        // Every callback method, whatever its name, lands in handler.invoke; methods the handler
        // does not match fall through to its final return null.
        Session.Callback callback = (Session.Callback) Proxy.newProxyInstance(
                Session.Callback.class.getClassLoader(), new Class<?>[] {Session.Callback.class}, handler);
        return ZMCAPlayerController.getInstance().createSession(params, callback);
    }

    /**
     * Polls every 20 ms until counter reaches atLeast or 5 seconds pass, and returns quietly on
     * timeout, so the caller's own assertion reports a shortfall with the reached count.
     */
    private static void waitFor(AtomicInteger counter, int atLeast) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 5000;
        while (counter.get() < atLeast && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
    }

    @Test
    public void rawStreamFramesAreDecodedByVideoDecoder2IntoASurface() throws Exception {
        final AtomicInteger decoded = new AtomicInteger();
        // Registers a fake avc decoder with 512-byte buffers that copies each input buffer to
        // output unchanged and counts one decode per call, so the count measures frames that went
        // through MediaCodec.
        ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(512, 512,
                new ShadowMediaCodec.CodecConfig.Codec() {
                    @Override
                    public void process(ByteBuffer in, ByteBuffer out) {
                        out.put(in);
                        decoded.incrementAndGet();
                    }
                }));
        // A texture-backed Surface gives the decoder a real output target without a view on
        // screen.
        final Surface surface = new Surface(new SurfaceTexture(0));
        // Anonymous classes can only capture effectively final locals, so the decoder is held in a
        // one-slot array that the handler fills later.
        final VideoDecoder2[] decoder = new VideoDecoder2[1];
        Session session = connect("video/avc", null, new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) {
                if (method.getName().equals("onDisplayConfigChanged")) {
                    decoder[0] = new VideoDecoder2(surface, null);
                    // The callback's arguments come in a different order from onConfigChanged's
                    // parameters: args[3] goes first, then args[0], args[1] and args[2].
                    decoder[0].onConfigChanged((Integer) args[3], (Integer) args[0], (Integer) args[1], (String) args[2]);
                } else if (method.getName().equals("onVideoFrame")) {
                    // Frames are queued only after the config callback has made the decoder, so
                    // this relies on the session reporting its display config before its first
                    // frame.
                    decoder[0].queueFrame((byte[]) args[0], (Boolean) args[1], (Boolean) args[2]);
                }
                return null;
            }
        });
        // Twenty decoded frames show a continuous stream rather than a single config frame.
        waitFor(decoded, 20);
        // The session ends before the decoder so that frame callbacks stop before the decoder is
        // torn down.
        session.destroy();
        decoder[0].destroy();

        assertTrue("decoded " + decoded.get(), decoded.get() >= 20);
        // The decoder's own frame count must be at least the codec's count, because each frame the
        // fake codec processed was queued through VideoDecoder2.
        assertTrue(decoder[0].getFrameCount() >= decoded.get());
        // Decoding alone is not enough; the surface must also have been painted at least once, as
        // counted per surface by ShadowVideoDisplay.
        assertTrue("painted", host.ShadowVideoDisplay.paintedFrames(surface) > 0);
    }

    @Test
    public void audioDecodersPlayTheStreamAfterItsConfigFrame() throws Exception {
        final AtomicInteger pcmBytes = new AtomicInteger();
        // The listener is registered once for the whole test and sums the PCM bytes written to any
        // AudioTrack, so the counter is reset for each mime below.
        ShadowAudioTrack.addAudioDataListener(new ShadowAudioTrack.OnAudioDataWrittenListener() {
            @Override
            public void onAudioDataWritten(AudioTrack track, byte[] data, AudioFormat format) {
                pcmBytes.addAndGet(data.length);
            }
        });
        final Context context = RuntimeEnvironment.getApplication();
        // Each mime gets its own session and decoder, so the AAC and Opus paths are checked
        // separately against the same byte threshold.
        for (final String mime : new String[] {"audio/aac-lc", "audio/opus"}) {
            pcmBytes.set(0);
            final AudioCodec[] decoder = new AudioCodec[1];
            Session session = connect(null, mime, new InvocationHandler() {
                @Override
                public Object invoke(Object proxy, Method method, Object[] args) {
                    // The decoder is built only when the output config arrives: Opus at 48000 Hz,
                    // any other mime at 44100 Hz, both stereo 16-bit PCM.
                    if (method.getName().equals("onAudioOutputConfigChanged")) {
                        // As VideoActivity.startAudioDecoder picks them.
                        decoder[0] = "audio/opus".equals(args[0])
                                ? new OpusAudioDecoder(context, (String) args[0], 48000, AudioFormat.CHANNEL_OUT_STEREO,
                                        AudioFormat.ENCODING_PCM_16BIT)
                                : new AudioDecoder(context, (String) args[0], 44100, AudioFormat.CHANNEL_OUT_STEREO,
                                        AudioFormat.ENCODING_PCM_16BIT);
                        // start must run before the first enqueueFrame, since frames arrive on the
                        // next callbacks.
                        decoder[0].start();
                    } else if (method.getName().equals("onAudioFrame")) {
                        decoder[0].enqueueFrame((byte[]) args[0], (Boolean) args[1]);
                    }
                    return null;
                }
            });
            // 2000 bytes of 16-bit stereo PCM is 500 sample frames, enough to show that decoding
            // went on past the config frame.
            waitFor(pcmBytes, 2000);
            session.destroy();
            decoder[0].stop();

            // getMimeType must report the mime passed from the callback, so the loop also proves
            // the right decoder class received the right stream.
            assertEquals(mime, decoder[0].getMimeType());
            assertTrue(mime + " wrote " + pcmBytes.get(), pcmBytes.get() >= 2000);
        }
    }

    /**
     * Checks that a seeded LocationMocker produces a random walk that stays near the seed, always
     * moves, and carries current timestamps.
     */
    @Test
    public void locationMockerGivesFreshMovingFixesNearItsSeed() {
        Location seed = new Location("fused");
        seed.setLatitude(31.2397);
        seed.setLongitude(121.4976);
        LocationMocker mocker = new LocationMocker(seed);
        Location previous = seed;
        // 600 fixes at under 3 m a step could drift up to 1800 m, so the 150 m bound checks that
        // the walk is held near the seed and not just that each step is short.
        for (int i = 0; i < 600; i++) {
            Location fix = mocker.nextLocation();
            assertTrue(fix.distanceTo(seed) < 150);
            float step = fix.distanceTo(previous);
            // A step of exactly 0 fails too, so every fix has to move from the one before.
            assertTrue("step " + step, step > 0 && step < 3);
            assertTrue(Math.abs(System.currentTimeMillis() - fix.getTime()) < 1000);
            // Exact equality needs the elapsed-realtime clock to stand still between nextLocation
            // and this check.
            assertEquals(SystemClock.elapsedRealtimeNanos(), fix.getElapsedRealtimeNanos());
            previous = fix;
        }
    }

    /**
     * Plays the cloud side of remote decoding: a decoder of each mode queues one frame and a blit,
     * and the shadow device must hear back a decoded report carrying the decoder id and the pts.
     */
    @Test
    public void remoteDecodersInBothModesReportDecodedFramesThroughTheSession() throws Exception {
        // The handler ignores every callback, because this test reads results from the device's
        // received log instead.
        Session session = connect("video/avc", null, new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) {
                return null;
            }
        });
        // lastDevice is read right after connect, so it is the device serving this session.
        ShadowZMCAPlayerController.Device device = ShadowZMCAPlayerController.lastDevice();
        byte[] frame = {0, 0, 0, 1, 0x65, 1, 2, 3};
        // syncMode 1 runs first, then 0; for syncMode 1, id is 21 and pts 33001, so the expected
        // report is "decoded 21 pts=33001 end=33001".
        for (int syncMode = 1; syncMode >= 0; syncMode--) {
            int id = 20 + syncMode;
            long pts = 33000 + syncMode;
            // VideoActivity casts every remote decoder to RemoteVideoDecoder.
            RemoteVideoDecoder decoder = syncMode == 1
                    ? new VideoDecoder(session, id, 320, 240, "video/avc")
                    : new RemoteVideoDecoder(session, id, 320, 240, "video/avc");
            // The two true flags mark this single frame as a key frame and the end of its unit, so
            // one frame should be enough for one decode report.
            decoder.queueFrame(frame, true, true, pts);
            decoder.blitToTexture(5);
            String expected = "decoded " + id + " pts=" + pts + " end=" + pts;
            long deadline = System.currentTimeMillis() + 5000;
            // Polls the device log for up to 5 seconds, since the report comes back asynchronously
            // over the session.
            while (!device.received().contains(expected) && System.currentTimeMillis() < deadline) {
                Thread.sleep(20);
            }
            // Destroying the decoder before the assertion means a failed check does not leave it
            // running into the next mode.
            decoder.destroy();
            assertTrue(device.received().toString(), device.received().contains(expected));
        }
        session.destroy();
    }
}
