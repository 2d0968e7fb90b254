package host;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.MediaCodec;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.view.Surface;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Host stand-in for the phone's video decoder output on the display: a codec configured with an
 * output Surface that releases an output buffer with render=true gets a plain picture painted for
 * that frame (a colour from the frame's count, and its number as text) as the Surface's latest
 * picture; ShadowSurfaceWindow shows it in the SurfaceView. Nothing is really decoded. Registered
 * after ShadowVideoEncoder, whose encoder part it keeps.
 */
@Implements(MediaCodec.class)
public class ShadowVideoDisplay extends ShadowVideoEncoder {
    private static final Map<Surface, Picture> PICTURES =
            Collections.synchronizedMap(new WeakHashMap<Surface, Picture>());

    private Surface outputSurface;
    private int width = 640;
    private int height = 360;

    /** The latest picture posted to surface, or null. */
    public static Bitmap picture(Surface surface) {
        Picture picture = surface == null ? null : PICTURES.get(surface);
        return picture == null ? null : picture.bitmap;
    }

    /** How many frames have been painted into surface. */
    public static int paintedFrames(Surface surface) {
        Picture picture = surface == null ? null : PICTURES.get(surface);
        return picture == null ? 0 : picture.frames;
    }

    @Implementation(minSdk = 27)
    @Override
    protected void native_configure(String[] keys, Object[] values, Surface surface, MediaCrypto crypto,
                                    @ClassName("android.os.IHwBinder") Object descramblerBinder, int flags) {
        super.native_configure(keys, values, surface, crypto, descramblerBinder, flags);
        outputSurface = surface;
        for (int i = 0; keys != null && i < keys.length; i++) {
            if (MediaFormat.KEY_WIDTH.equals(keys[i]) && values[i] instanceof Integer) {
                width = (Integer) values[i];
            } else if (MediaFormat.KEY_HEIGHT.equals(keys[i]) && values[i] instanceof Integer) {
                height = (Integer) values[i];
            }
        }
    }

    @Implementation
    @Override
    protected void releaseOutputBuffer(int index, boolean render) {
        super.releaseOutputBuffer(index, render);
        if (render && outputSurface != null) {
            paint(outputSurface);
        }
    }

    /**
     * Paints at once, whatever the timestamp, unlike the platform codec, which queues the buffer
     * to be shown on the surface at that time.
     */
    @Implementation
    @Override
    protected void releaseOutputBuffer(int index, long renderTimestampNs) {
        super.releaseOutputBuffer(index, renderTimestampNs);
        if (outputSurface != null) {
            paint(outputSurface);
        }
    }

    /** Paints the next frame's picture, at most 640 pixels wide, in the decoded size's shape. */
    private void paint(Surface surface) {
        Picture last = PICTURES.get(surface);
        int frame = last == null ? 1 : last.frames + 1;
        int w = Math.min(640, Math.max(1, width));
        int h = Math.max(1, (int) ((long) w * Math.max(1, height) / Math.max(1, width)));
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.HSVToColor(new float[] {(frame * 37) % 360, 0.6f, 0.7f}));
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.argb(96, 0, 0, 0));
        float x = (frame * 8) % w;
        canvas.drawRect(x, 0, Math.min(w, x + w / 8f), h, paint);
        paint.setColor(Color.WHITE);
        paint.setTextSize(h / 8f);
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText("frame " + frame, w / 2f, h / 2f, paint);
        PICTURES.put(surface, new Picture(bitmap, frame));
    }

    private static class Picture {
        final Bitmap bitmap;
        final int frames;

        Picture(Bitmap bitmap, int frames) {
            this.bitmap = bitmap;
            this.frames = frames;
        }
    }
}
