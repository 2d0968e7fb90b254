/*
 * Turns frames of the cloud renderer into encoded video sent back through the session. Control
 * messages update the stored settings; a size, mime, fps or interval change releases and restarts
 * the MediaCodec, and when the encoder EGL context cannot be bound that restart waits for the next
 * blit. Each blit binds that context, builds an EGL window surface on the encoder's input surface
 * on first use, draws the texture into it and drains the ready output. The three public methods
 * are synchronized, so a restart never overlaps a blit or destroy.
 */
package com.galtenor.yungame.client;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.os.Bundle;
import android.util.Log;
import android.view.Surface;

import com.galtenor.cloudapp.player.ZMCAPlayerController.Session;

import java.nio.ByteBuffer;

/**
 * 远端视频编码器 (remote render 模式): the cloud app encodes video from a texture of the native
 * renderer. blitFromTextureSync draws that texture, in the renderer's EGL context, into the input
 * surface of a local MediaCodec encoder and returns what the encoder gives out with
 * Session.sendRemoteVideoEncoderFrame (codec config flagged, pictures marked for return).
 * Control messages "width=W;height=H;mime=M;bitrate=B;fps=F;iframe=S;idr=1" change the bitrate
 * or ask for a key frame at once; a new size, mime, fps or key-frame interval restarts the encoder.
 */
public class RemoteVideoEncoder {
    private static final String TAG = "RemoteVideoEncoder";
    private static final int EGL_TIMEOUT_MS = 100;

    private final Session session;
    private final int encoderId;
    private final RemoteDecoderBase.Blitter blitter = new RemoteDecoderBase.Blitter(GLES20.GL_TEXTURE_2D);
    /**
     * Identity transform given to the blitter, since a renderer texture needs no per-frame matrix.
     */
    private final float[] identity = new float[16];
    private final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
    private int width;
    private int height;
    private String mime;
    private int bitrate;
    private int fps = 30;
    private int iframeIntervalSec = 1;
    private MediaCodec codec;
    private Surface inputSurface;
    private EGLSurface eglSurface;
    /**
     * Set when a config change could not bind the EGL context; the next blit restarts the codec
     * under its own binding.
     */
    private boolean restartPending;
    private boolean destroyed;

    public RemoteVideoEncoder(Session session, int encoderId, int width, int height, String mime) {
        this.session = session;
        this.encoderId = encoderId;
        this.width = width;
        this.height = height;
        this.mime = mime;
        // 默认码率: 每像素 3 bit/s, 例如 1280x720 约 2.7 Mbps
        this.bitrate = width * height * 3;
        Matrix.setIdentityM(identity, 0);
        // Starts the encoder at once, so a mime with no encoder throws from the constructor.
        startCodec();
    }

    private void startCodec() {
        MediaFormat format = MediaFormat.createVideoFormat(mime, width, height);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, fps);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, iframeIntervalSec);
        try {
            codec = MediaCodec.createEncoderByType(mime);
        } catch (Exception e) {
            throw new RuntimeException("failed to create encoder for " + mime + ", caused by:" + e);
        }
        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        // createInputSurface must come after configure and before start; the EGL window surface on
        // it is made later, on the first blit.
        inputSurface = codec.createInputSurface();
        codec.start();
        Log.i(TAG, "encoder " + encoderId + " started: " + width + "x" + height + " " + mime + " " + bitrate + "bps " + fps + "fps");
    }

    private void releaseCodec() {
        if (eglSurface != null) {
            // The window surface wraps inputSurface, so it is destroyed first, on the display of
            // the context the caller has bound; clearing it lets the next blit build one for the
            // new codec.
            EGL14.eglDestroySurface(EGL14.eglGetCurrentDisplay(), eglSurface);
            eglSurface = null;
        }
        if (codec != null) {
            try {
                codec.stop();
            } catch (Exception e) {
                Log.w(TAG, "failed to stop encoder " + encoderId + ":" + e);
            }
            codec.release();
            codec = null;
        }
        if (inputSurface != null) {
            inputSurface.release();
            inputSurface = null;
        }
    }

    /**
     * Example: "width=1920;height=1080" at 1280x720 restarts the codec at the new size, while
     * "bitrate=2000000;idr=1" with no other change hands both parameters to the running codec.
     * Entries without exactly one '=', such as "idr" or "a=b=c", are skipped; an unparsable number
     * is logged and skipped while the other entries still apply.
     */
    public synchronized void handleControlMessage(String msg) {
        int newWidth = width;
        int newHeight = height;
        String newMime = mime;
        int newFps = fps;
        int newIframe = iframeIntervalSec;
        Bundle params = new Bundle();
        for (String param : msg.split(";")) {
            String[] kv = param.split("=");
            if (kv.length != 2) {
                continue;
            }
            try {
                if ("mime".equals(kv[0])) {
                    newMime = kv[1];
                } else if ("width".equals(kv[0])) {
                    newWidth = Integer.parseInt(kv[1]);
                } else if ("height".equals(kv[0])) {
                    newHeight = Integer.parseInt(kv[1]);
                } else if ("fps".equals(kv[0])) {
                    newFps = Integer.parseInt(kv[1]);
                } else if ("iframe".equals(kv[0])) {
                    newIframe = Integer.parseInt(kv[1]);
                } else if ("bitrate".equals(kv[0])) {
                    // Stored at once, so a restart in this same call also puts the new bitrate in
                    // its format.
                    bitrate = Integer.parseInt(kv[1]);
                    params.putInt(MediaCodec.PARAMETER_KEY_VIDEO_BITRATE, bitrate);
                } else if ("idr".equals(kv[0]) && !"0".equals(kv[1])) {
                    params.putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0);
                }
            } catch (NumberFormatException e) {
                Log.w(TAG, "encoder " + encoderId + " ignores " + param);
            }
        }
        // A rejected message also drops its bitrate and idr parameters for the running codec.
        if (newWidth <= 0 || newHeight <= 0 || newMime.isEmpty() || newFps <= 0) {
            Log.w(TAG, "encoder " + encoderId + " ignores control message " + msg);
            return;
        }
        if (newWidth != width || newHeight != height || !newMime.equals(mime) || newFps != fps
                || newIframe != iframeIntervalSec) {
            width = newWidth;
            height = newHeight;
            mime = newMime;
            fps = newFps;
            iframeIntervalSec = newIframe;
            // Release runs under the binding because it destroys the EGL surface; startCodec needs
            // no context and runs after the unbind.
            if (session.initRemoteEncoderEGLContext(encoderId, false)) {
                restartPending = false;
                try {
                    releaseCodec();
                } finally {
                    session.unbindRemoteEncoderEGLContext(EGL_TIMEOUT_MS);
                }
                startCodec();
            } else {
                restartPending = true;
            }
        } else if (!params.isEmpty() && codec != null) {
            codec.setParameters(params);
        }
    }

    /**
     * Encodes the renderer's texture srcTex as frame frameIndex at ptsUs, on the caller's
     * (renderer's) thread, and sends back every output the encoder has ready.
     */
    public synchronized void blitFromTextureSync(int srcTex, long frameIndex, long ptsUs) {
        if (destroyed || codec == null) {
            return;
        }
        if (!session.initRemoteEncoderEGLContext(encoderId, false)) {
            Log.w(TAG, "encoder " + encoderId + ": no EGL context");
            return;
        }
        try {
            // The deferred restart runs here, with the context bound as releaseCodec needs.
            if (restartPending) {
                restartPending = false;
                releaseCodec();
                startCodec();
            }
            EGLDisplay display = EGL14.eglGetCurrentDisplay();
            EGLContext context = EGL14.eglGetCurrentContext();
            // The window surface takes the config of the context bound above, so it can be made
            // current with that context below.
            if (eglSurface == null) {
                eglSurface = createWindowSurface(display, context);
            }
            if (eglSurface != null) {
                // The current draw and read surfaces are saved and restored after the swap so the
                // renderer's own binding is unchanged.
                EGLSurface draw = EGL14.eglGetCurrentSurface(EGL14.EGL_DRAW);
                EGLSurface read = EGL14.eglGetCurrentSurface(EGL14.EGL_READ);
                EGL14.eglMakeCurrent(display, eglSurface, eglSurface, context);
                // Framebuffer 0 is the window surface; a renderer framebuffer left bound would
                // take the draw instead.
                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
                blitter.draw(srcTex, identity, width, height);
                // The timestamp is given in nanoseconds: a ptsUs of 33333 becomes 33333000.
                EGLExt.eglPresentationTimeANDROID(display, eglSurface, ptsUs * 1000);
                EGL14.eglSwapBuffers(display, eglSurface);
                EGL14.eglMakeCurrent(display, draw, read, context);
            }
            // Drains whether or not a frame was drawn; every buffer sent now carries this
            // frameIndex, even one produced from an earlier frame.
            drainOutput((int) frameIndex);
        } catch (RuntimeException e) {
            Log.e(TAG, "encoder " + encoderId + " failed", e);
        } finally {
            session.unbindRemoteEncoderEGLContext(EGL_TIMEOUT_MS);
        }
    }

    /** A window surface on the encoder's input, with the config of the renderer's context. */
    private EGLSurface createWindowSurface(EGLDisplay display, EGLContext context) {
        if (inputSurface == null || display == null || context == null || context.equals(EGL14.EGL_NO_CONTEXT)) {
            Log.w(TAG, "encoder " + encoderId + ": no input surface or EGL context");
            return null;
        }
        int[] configId = new int[1];
        // Finds the config of the current context by its config ID; with no match, null is
        // returned and blit only drains output.
        EGL14.eglQueryContext(display, context, EGL14.EGL_CONFIG_ID, configId, 0);
        EGLConfig[] configs = new EGLConfig[1];
        int[] count = new int[1];
        EGL14.eglChooseConfig(display, new int[] {EGL14.EGL_CONFIG_ID, configId[0], EGL14.EGL_NONE}, 0,
                configs, 0, 1, count, 0);
        if (count[0] == 0) {
            return null;
        }
        return EGL14.eglCreateWindowSurface(display, configs[0], inputSurface, new int[] {EGL14.EGL_NONE}, 0);
    }

    private void drainOutput(int sequence) {
        int index;
        // Each dequeue waits up to 10 ms, so the loop ends only after a wait with nothing ready;
        // negative codes such as a format change are skipped.
        while ((index = codec.dequeueOutputBuffer(bufferInfo, 10000)) != MediaCodec.INFO_TRY_AGAIN_LATER) {
            if (index < 0) {
                continue;
            }
            ByteBuffer output = codec.getOutputBuffer(index);
            // The bytes are copied from offset for size bytes before releaseOutputBuffer, after
            // which the codec may reuse the buffer.
            byte[] data = new byte[bufferInfo.size];
            if (output != null) {
                output.position(bufferInfo.offset);
                output.get(data);
            }
            boolean config = (bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0;
            boolean key = (bufferInfo.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0;
            codec.releaseOutputBuffer(index, false);
            // Codec config data goes out with the config flag and with the third argument false;
            // pictures carry the codec's key flag.
            session.sendRemoteVideoEncoderFrame(sequence, key, !config, config, bufferInfo.presentationTimeUs, data);
        }
    }

    public synchronized void destroy() {
        if (destroyed) {
            return;
        }
        destroyed = true;
        // The codec is released even when the bind fails; the context is destroyed only when it
        // was bound.
        boolean bound = session.initRemoteEncoderEGLContext(encoderId, false);
        releaseCodec();
        blitter.release();
        if (bound) {
            session.destroyRemoteEncoderEGLContext(EGL_TIMEOUT_MS);
        }
    }
}
