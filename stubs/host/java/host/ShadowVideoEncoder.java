package host;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaCodec;

import java.io.ByteArrayOutputStream;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Host stand-in for the phone's hardware H.264 encoder behind MediaCodec's input surface, on top
 * of Robolectric's ShadowMediaCodec (which keeps serving every other codec use). createInputSurface
 * gives a Surface; each frame swapped onto it (see ShadowEglWindows) comes out of the codec as one
 * access unit: first the SPS and PPS for the configured size as codec config, then an IDR slice
 * every frame-rate x I-frame-interval frames and a P slice otherwise. The slices carry no picture.
 */
@Implements(MediaCodec.class)
public class ShadowVideoEncoder extends ShadowMediaCodec {
    private static final Map<Surface, ShadowVideoEncoder> INPUT_SURFACES =
            Collections.synchronizedMap(new WeakHashMap<Surface, ShadowVideoEncoder>());

    @RealObject
    private MediaCodec codec;
    private int frameCount;

    /**
     * Any codec state is accepted here, unlike the platform MediaCodec, which throws
     * IllegalStateException unless the codec is configured and not yet started.
     */
    @Implementation
    protected Surface createInputSurface() {
        Surface surface = new Surface(new SurfaceTexture(0));
        INPUT_SURFACES.put(surface, this);
        return surface;
    }

    /** A frame has been drawn onto window; if it is an encoder's input surface, encode it. */
    static void onFrameSwapped(Object window) {
        ShadowVideoEncoder encoder = window instanceof Surface ? INPUT_SURFACES.get(window) : null;
        if (encoder != null) {
            encoder.encodeFrame();
        }
    }

    private synchronized void encodeFrame() {
        try {
            MediaFormat format = codec.getInputFormat();
            int width = format.getInteger(MediaFormat.KEY_WIDTH);
            int height = format.getInteger(MediaFormat.KEY_HEIGHT);
            int keyInterval = Math.max(1, Math.round(format.getNumber(MediaFormat.KEY_FRAME_RATE, 30).floatValue()
                    * format.getNumber(MediaFormat.KEY_I_FRAME_INTERVAL, 1).floatValue()));
            long ptsUs = System.nanoTime() / 1000;
            if (frameCount == 0) {
                queue(codecConfig(width, height), MediaCodec.BUFFER_FLAG_CODEC_CONFIG, ptsUs);
            }
            boolean key = frameCount % keyInterval == 0;
            ByteArrayOutputStream slice = new ByteArrayOutputStream();
            byte[] header = {0, 0, 0, 1, (byte) (key ? 0x65 : 0x41), (byte) 0x88};
            slice.write(header, 0, header.length);
            for (int i = 0; i < 4; i++) {
                slice.write(frameCount >> (8 * (3 - i)));
            }
            queue(slice.toByteArray(), key ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0, ptsUs);
            frameCount++;
        } catch (IllegalStateException e) {
            // the encoder has been stopped or released: the frame is dropped
        }
    }

    private void queue(byte[] data, int flags, long ptsUs) {
        int index = codec.dequeueInputBuffer(0);
        if (index < 0) {
            return;   // output not drained fast enough, the frame is dropped
        }
        codec.getInputBuffer(index).put(data);
        codec.queueInputBuffer(index, 0, data.length, ptsUs, flags);
    }

    /** Annex-B baseline-profile SPS and PPS describing width x height (cropped to the pixel). */
    static byte[] codecConfig(int width, int height) {
        int mbWidth = (width + 15) / 16;
        int mbHeight = (height + 15) / 16;
        Bits sps = new Bits();
        sps.bits(0x67, 8).bits(66, 8).bits(0xC0, 8).bits(31, 8);
        sps.ue(0).ue(0).ue(2).ue(1).bits(0, 1);
        sps.ue(mbWidth - 1).ue(mbHeight - 1).bits(1, 1).bits(1, 1);
        boolean crop = mbWidth * 16 != width || mbHeight * 16 != height;
        sps.bits(crop ? 1 : 0, 1);
        if (crop) {
            sps.ue(0).ue((mbWidth * 16 - width) / 2).ue(0).ue((mbHeight * 16 - height) / 2);
        }
        sps.bits(0, 1).trailing();
        Bits pps = new Bits();
        pps.bits(0x68, 8).ue(0).ue(0).bits(0, 1).bits(0, 1).ue(0).ue(0).ue(0).bits(0, 1).bits(0, 2);
        pps.se(0).se(0).se(0).bits(1, 1).bits(0, 1).bits(0, 1).trailing();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] {0, 0, 0, 1}, 0, 4);
        byte[] spsBytes = sps.toByteArray();
        out.write(spsBytes, 0, spsBytes.length);
        out.write(new byte[] {0, 0, 0, 1}, 0, 4);
        byte[] ppsBytes = pps.toByteArray();
        out.write(ppsBytes, 0, ppsBytes.length);
        return out.toByteArray();
    }

    /** A most-significant-bit-first writer with Exp-Golomb codes. */
    private static class Bits {
        private final ByteArrayOutputStream out = new ByteArrayOutputStream();
        private int current;
        private int count;

        Bits bits(int value, int n) {
            for (int i = n - 1; i >= 0; i--) {
                current = (current << 1) | ((value >> i) & 1);
                if (++count == 8) {
                    out.write(current);
                    current = 0;
                    count = 0;
                }
            }
            return this;
        }

        Bits ue(int value) {
            int code = value + 1;
            int length = 32 - Integer.numberOfLeadingZeros(code);
            return bits(0, length - 1).bits(code, length);
        }

        Bits se(int value) {
            return ue(value > 0 ? 2 * value - 1 : -2 * value);
        }

        Bits trailing() {
            bits(1, 1);
            while (count != 0) {
                bits(0, 1);
            }
            return this;
        }

        byte[] toByteArray() {
            return out.toByteArray();
        }
    }
}
