/*
 * Decodes one video stream for the native renderer. Frames queued by queueFrame are fed by
 * feedInput into a MediaCodec whose output surface wraps a SurfaceTexture on a texture owned by
 * the renderer's GL context. drainOutput renders pictures to that surface, counts them and reports
 * each one to the Session. blitLatest later latches the newest picture and draws it into a
 * destination texture. Three locks split the work: frames guards the queue and the newest queued
 * pts, this guards the codec, and texMatrix guards the latch state shared with the renderer. The
 * constructor and destroy each bind the decoder's EGL context around their GL work.
 */
package com.galtenor.yungame.client;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.os.Build;
import android.util.Log;
import android.view.Surface;

import com.galtenor.cloudapp.player.ZMCAPlayerController.Session;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * 远端驱动的视频解码器基类 (remote render 模式).
 * The cloud app decodes video through the native renderer: its frames arrive with queueFrame, a
 * local MediaCodec decodes them into a SurfaceTexture whose texture lives in the renderer's GL
 * context, and blitToTexture draws the newest picture into the renderer's destination texture.
 * Each decoded picture is reported with Session.sendRemoteVideoDecoderFrameDecodedEvent(id, pts,
 * newest queued pts), codec failures with sendRemoteVideoDecoderErrorEvent. GL work runs between
 * initRemoteDecoderEGLContext and unbindRemoteDecoderEGLContext, on the renderer's thread.
 * A frame without the end-of-frame flag is queued as a partial frame.
 */
public abstract class RemoteDecoderBase {
    protected static final String TAG = "RemoteDecoder";
    /**
     * Used as the timeout for each unbind and for destroying the EGL context.
     */
    protected static final int EGL_TIMEOUT_MS = 100;

    protected final Session session;
    protected final int decoderId;
    protected int width;
    protected int height;
    protected String mime;
    /**
     * Guarded by this; null after releaseCodec, and feedInput and drainOutput check for that.
     */
    protected MediaCodec codec;

    private final List<Frame> frames = new ArrayList<>();
    private final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
    private final Blitter blitter = new Blitter(GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
    private final float[] texMatrix = new float[16];
    private SurfaceTexture surfaceTexture;
    private Surface surface;
    private int oesTexture;
    private int framebuffer;
    /**
     * The largest pts ever queued, read under the frames lock and sent with each decoded-frame
     * event.
     */
    private long newestQueuedPts;
    /**
     * Pictures rendered to the SurfaceTexture since the last latch, guarded by texMatrix.
     */
    private int picturesToLatch;
    /**
     * Becomes true at the first latch and stays true, so later blits redraw the last picture when
     * nothing new has arrived.
     */
    private boolean hasPicture;
    protected volatile boolean destroyed;

    protected RemoteDecoderBase(Session session, int decoderId, int width, int height, String mime) {
        this.session = session;
        this.decoderId = decoderId;
        this.width = width;
        this.height = height;
        this.mime = mime;
        Matrix.setIdentityM(texMatrix, 0);
        // The texture, the framebuffer and the SurfaceTexture must be created while the decoder's
        // EGL context is current, so the constructor fails if it cannot bind.
        if (!session.initRemoteDecoderEGLContext(decoderId, false)) {
            throw new IllegalStateException("no EGL context for remote decoder " + decoderId);
        }
        try {
            oesTexture = session.genRemoteDecoderTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
            framebuffer = session.genRemoteDecoderFramebuffer(GLES20.GL_FRAMEBUFFER);
            surfaceTexture = new SurfaceTexture(oesTexture);
            surface = new Surface(surfaceTexture);
        } finally {
            // Unbinding in finally leaves the context released even when a GL call throws.
            session.unbindRemoteDecoderEGLContext(EGL_TIMEOUT_MS);
        }
        // The codec starts only after the surface exists, because configure binds the codec output
        // to it.
        startCodec();
    }

    private void startCodec() {
        try {
            codec = MediaCodec.createDecoderByType(mime);
        } catch (Exception e) {
            // The remote side learns of the failure with code -1 before the exception reaches the
            // caller.
            session.sendRemoteVideoDecoderErrorEvent(decoderId, -1);
            throw new RuntimeException("failed to create decoder for " + mime + ", caused by:" + e);
        }
        // The codec renders straight into the surface; there is no CPU copy of the pixels.
        codec.configure(MediaFormat.createVideoFormat(mime, width, height), surface, null, 0);
        codec.start();
    }

    private void releaseCodec() {
        if (codec == null) {
            return;
        }
        try {
            // A stop failure is logged, and release still runs so the codec is not leaked.
            codec.stop();
        } catch (Exception e) {
            Log.w(TAG, "failed to stop decoder " + decoderId + ":" + e);
        }
        codec.release();
        codec = null;
    }

    /**
     * 控制消息, 格式同创建时: "width=W;height=H;mime=M". A new size or mime restarts the codec with
     * it; the queued frames are kept.
     */
    public void handleControlMessage(String msg) {
        int newWidth = width;
        int newHeight = height;
        String newMime = mime;
        // Example: "width=1280;height=720;mime=video/avc" sets all three values. A piece like
        // "foo" or "a=b=c" is skipped, and "width=abc" keeps the old width.
        for (String param : msg.split(";")) {
            String[] kv = param.split("=");
            if (kv.length != 2) {
                continue;
            }
            try {
                if ("width".equals(kv[0])) {
                    newWidth = Integer.parseInt(kv[1]);
                } else if ("height".equals(kv[0])) {
                    newHeight = Integer.parseInt(kv[1]);
                } else if ("mime".equals(kv[0])) {
                    newMime = kv[1];
                }
            } catch (NumberFormatException ignored) {
            }
        }
        // An invalid result drops the whole message, so nothing is partly applied.
        if (newWidth <= 0 || newHeight <= 0 || newMime.isEmpty()) {
            Log.w(TAG, "decoder " + decoderId + " ignores control message " + msg);
            return;
        }
        if (newWidth != width || newHeight != height || !newMime.equals(mime)) {
            // The swap happens under this lock, so feedInput and drainOutput never use a codec
            // while it is being replaced.
            synchronized (this) {
                Log.i(TAG, "decoder " + decoderId + " reconfigured to " + newWidth + "x" + newHeight + " " + newMime);
                width = newWidth;
                height = newHeight;
                mime = newMime;
                releaseCodec();
                startCodec();
            }
        }
    }

    public void queueFrame(byte[] data, boolean keyFrame, boolean endOfFrame, long ptsUs) {
        synchronized (frames) {
            frames.add(new Frame(data, keyFrame, endOfFrame, ptsUs));
            // Using the maximum keeps the value from going back when frames arrive out of order.
            newestQueuedPts = Math.max(newestQueuedPts, ptsUs);
            // Wakes a feedInput that is waiting on an empty queue.
            frames.notifyAll();
        }
    }

    public abstract void blitToTexture(int destTex);

    public void destroy() {
        synchronized (this) {
            // Only the first call releases anything; later calls return at once.
            if (destroyed) {
                return;
            }
            destroyed = true;
            // Releasing the codec under this lock makes feedInput and drainOutput return false
            // from then on.
            releaseCodec();
        }
        // The GL objects are deleted in the decoder's own context, which is then destroyed.
        session.initRemoteDecoderEGLContext(decoderId, false);
        surface.release();
        surfaceTexture.release();
        blitter.release();
        session.deleteRemoteDecoderFramebuffer(framebuffer, GLES20.GL_FRAMEBUFFER);
        session.deleteRemoteDecoderTexture(oesTexture, GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
        session.destroyRemoteDecoderEGLContext(EGL_TIMEOUT_MS);
    }

    protected boolean hasQueuedFrames() {
        synchronized (frames) {
            return !frames.isEmpty();
        }
    }

    /**
     * Moves the oldest queued frame into the codec, waiting up to timeoutUs for a frame and then
     * for an input buffer. Returns false when there was nothing to feed.
     */
    protected boolean feedInput(long timeoutUs) {
        Frame frame;
        synchronized (frames) {
            if (frames.isEmpty()) {
                try {
                    // The wait is at least 1 ms because wait(0) would block until notified; for
                    // example 500 us becomes 1 ms.
                    frames.wait(Math.max(1, timeoutUs / 1000));
                } catch (InterruptedException ignored) {
                }
            }
            if (frames.isEmpty()) {
                return false;
            }
            // The frame is only read here, not removed, so a frame that finds no input buffer
            // stays at the head for the next call.
            frame = frames.get(0);
        }
        synchronized (this) {
            if (codec == null) {
                return false;
            }
            int index = codec.dequeueInputBuffer(timeoutUs);
            if (index < 0) {
                return false;
            }
            ByteBuffer input = codec.getInputBuffer(index);
            input.clear();
            input.put(frame.data);
            int flags = frame.keyFrame ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0;
            // BUFFER_FLAG_PARTIAL_FRAME exists only from API 26, so older devices receive split
            // frames without the flag.
            if (!frame.endOfFrame && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                flags |= MediaCodec.BUFFER_FLAG_PARTIAL_FRAME;
            }
            codec.queueInputBuffer(index, 0, frame.data.length, frame.ptsUs, flags);
        }
        synchronized (frames) {
            // The frame leaves the queue only after the codec has accepted it.
            frames.remove(0);
        }
        return true;
    }

    /**
     * Renders at most one decoded picture into the SurfaceTexture and reports it. Returns whether
     * a picture was rendered.
     */
    protected boolean drainOutput(long timeoutUs) {
        synchronized (this) {
            if (codec == null) {
                return false;
            }
            int index = codec.dequeueOutputBuffer(bufferInfo, timeoutUs);
            // Format and buffer changes need no handling for surface output, so they only cause
            // another dequeue.
            while (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED || index == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                index = codec.dequeueOutputBuffer(bufferInfo, timeoutUs);
            }
            if (index < 0) {
                return false;
            }
            boolean render = bufferInfo.size != 0;
            // Releasing with render true sends the picture to the SurfaceTexture; empty buffers
            // are released without rendering.
            codec.releaseOutputBuffer(index, render);
            if (!render) {
                return false;
            }
        }
        synchronized (texMatrix) {
            // Only a count is kept; blitLatest latches just the newest of these pictures.
            picturesToLatch++;
        }
        long newest;
        synchronized (frames) {
            newest = newestQueuedPts;
        }
        // The event carries the decoded pts and the newest queued pts, which tells the remote side
        // how far decoding lags behind the queue.
        session.sendRemoteVideoDecoderFrameDecodedEvent(decoderId, bufferInfo.presentationTimeUs, newest);
        return true;
    }

    /** Reports a codec failure to the remote side. */
    protected void reportError(RuntimeException e) {
        // Only a CodecException carries a codec error code; any other exception is reported as -1.
        int code = e instanceof MediaCodec.CodecException ? ((MediaCodec.CodecException) e).getErrorCode() : -1;
        Log.e(TAG, "decoder " + decoderId + " failed", e);
        session.sendRemoteVideoDecoderErrorEvent(decoderId, code);
    }

    /** Latches the newest rendered picture and draws it into destTex in the renderer's context. */
    protected void blitLatest(int destTex) {
        // Blits run in the decoder's own context, which must be bound on the calling thread for
        // the GL calls below.
        if (!session.initRemoteDecoderEGLContext(decoderId, false)) {
            Log.w(TAG, "decoder " + decoderId + ": no EGL context for blit");
            return;
        }
        try {
            // Only the texture lock: the renderer never waits for the codec threads.
            synchronized (texMatrix) {
                // updateTexImage latches the newest picture and drops older ones.
                if (picturesToLatch > 0) {
                    surfaceTexture.updateTexImage();
                    surfaceTexture.getTransformMatrix(texMatrix);
                    picturesToLatch = 0;
                    hasPicture = true;
                }
            }
            if (!hasPicture) {
                return;
            }
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffer);
            // The destination texture becomes the colour attachment, so the draw writes into it.
            GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                    GLES20.GL_TEXTURE_2D, destTex, 0);
            blitter.draw(oesTexture, texMatrix, width, height);
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
            // glFinish makes sure the drawing has completed before the context is unbound and the
            // renderer reads the texture.
            GLES20.glFinish();
        } finally {
            session.unbindRemoteDecoderEGLContext(EGL_TIMEOUT_MS);
        }
    }

    /**
     * One queued unit of input, passed unchanged from queueFrame to the codec.
     */
    static class Frame {
        final byte[] data;
        final boolean keyFrame;
        final boolean endOfFrame;
        final long ptsUs;

        Frame(byte[] data, boolean keyFrame, boolean endOfFrame, long ptsUs) {
            this.data = data;
            this.keyFrame = keyFrame;
            this.endOfFrame = endOfFrame;
            this.ptsUs = ptsUs;
        }
    }

    /**
     * Draws a texture (external OES or 2D) over the whole viewport of the bound framebuffer. The
     * program is built on first use in the current context; without a working GL it logs once and
     * draws nothing.
     */
    static class Blitter {
        /**
         * Maps each corner from -1..1 to 0..1 texture coordinates and then through the
         * SurfaceTexture matrix; for example (-1, -1) becomes (0, 0) before the transform.
         */
        private static final String VERTEX = "attribute vec2 aPos;\n"
                + "uniform mat4 uTexMatrix;\n"
                + "varying vec2 vTex;\n"
                + "void main() {\n"
                + "  gl_Position = vec4(aPos, 0.0, 1.0);\n"
                + "  vTex = (uTexMatrix * vec4(aPos * 0.5 + 0.5, 0.0, 1.0)).xy;\n"
                + "}\n";
        /**
         * Four vertices of two floats at 4 bytes each make 32 bytes, drawn as a triangle strip
         * that covers the viewport.
         */
        private static final FloatBuffer QUAD = ByteBuffer.allocateDirect(8 * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();

        static {
            QUAD.put(new float[] {-1, -1, 1, -1, -1, 1, 1, 1}).position(0);
        }

        private final int target;
        private int program;
        /**
         * Set after a failed build so that later draws skip it instead of rebuilding every frame.
         */
        private boolean failed;

        Blitter(int target) {
            this.target = target;
        }

        void draw(int texture, float[] texMatrix, int width, int height) {
            if (program == 0 && !failed) {
                program = buildProgram();
                failed = program == 0;
            }
            if (program == 0) {
                return;
            }
            // The viewport uses the decoder's width and height, so the picture fills that area of
            // the destination from the origin.
            GLES20.glViewport(0, 0, width, height);
            GLES20.glUseProgram(program);
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(target, texture);
            // The sampler reads texture unit 0, which is the unit activated above.
            GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "uTex"), 0);
            GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uTexMatrix"), 1, false, texMatrix, 0);
            int pos = GLES20.glGetAttribLocation(program, "aPos");
            GLES20.glEnableVertexAttribArray(pos);
            GLES20.glVertexAttribPointer(pos, 2, GLES20.GL_FLOAT, false, 0, QUAD);
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
            GLES20.glDisableVertexAttribArray(pos);
            GLES20.glBindTexture(target, 0);
        }

        void release() {
            if (program != 0) {
                GLES20.glDeleteProgram(program);
                program = 0;
            }
        }

        private int buildProgram() {
            // External OES textures need the extension line and samplerExternalOES; any other
            // target uses a plain sampler2D.
            boolean oes = target == GLES11Ext.GL_TEXTURE_EXTERNAL_OES;
            String fragment = (oes ? "#extension GL_OES_EGL_image_external : require\n" : "")
                    + "precision mediump float;\n"
                    + "varying vec2 vTex;\n"
                    + "uniform " + (oes ? "samplerExternalOES" : "sampler2D") + " uTex;\n"
                    + "void main() {\n"
                    + "  gl_FragColor = texture2D(uTex, vTex);\n"
                    + "}\n";
            int vs = compile(GLES20.GL_VERTEX_SHADER, VERTEX);
            int fs = compile(GLES20.GL_FRAGMENT_SHADER, fragment);
            int prog = GLES20.glCreateProgram();
            int[] status = new int[1];
            // status stays 0 when a shader or the program is missing, so the failure path below
            // handles it as well as a link error.
            if (vs != 0 && fs != 0 && prog != 0) {
                GLES20.glAttachShader(prog, vs);
                GLES20.glAttachShader(prog, fs);
                GLES20.glLinkProgram(prog);
                GLES20.glGetProgramiv(prog, GLES20.GL_LINK_STATUS, status, 0);
            }
            // The shaders can be deleted once linked, because the program keeps them in use;
            // deleting 0 is ignored by GL.
            GLES20.glDeleteShader(vs);
            GLES20.glDeleteShader(fs);
            if (status[0] == 0) {
                Log.e(TAG, "failed to build blit program: " + (prog != 0 ? GLES20.glGetProgramInfoLog(prog) : "no GL"));
                GLES20.glDeleteProgram(prog);
                return 0;
            }
            return prog;
        }

        private static int compile(int type, String source) {
            // A 0 from glCreateShader means no usable GL, and the caller then treats the build as
            // failed.
            int shader = GLES20.glCreateShader(type);
            if (shader == 0) {
                return 0;
            }
            GLES20.glShaderSource(shader, source);
            GLES20.glCompileShader(shader);
            int[] status = new int[1];
            GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
            if (status[0] == 0) {
                Log.e(TAG, "failed to compile shader: " + GLES20.glGetShaderInfoLog(shader));
                GLES20.glDeleteShader(shader);
                return 0;
            }
            return shader;
        }
    }
}
