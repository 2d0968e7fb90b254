/*
 * Routes camera frames into textures of the cloud session's renderer. create binds the session's
 * remote camera preview EGL context, gets an external texture and a framebuffer from the session,
 * builds the shader program and wraps the texture in a SurfaceTexture and Surface, then unbinds.
 * Each blit binds the same context again, latches the newest frame, draws it into the requested
 * texture and unbinds before signalling the request. release frees the GL objects and the context,
 * then the Surface and SurfaceTexture, so create must come first and release last.
 */
package com.galtenor.yungame.client;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.util.Log;
import android.view.Surface;

import com.galtenor.cloudapp.player.ZMCAPlayerController;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Camera preview for remote render mode. PreviewRenderer draws the camera into getSurface(), whose
 * SurfaceTexture lives on a texture of the session's native renderer; each blit request draws the
 * newest frame into the renderer's destination texture. All GL work runs on the caller's thread
 * (CameraProxy's handler thread) inside the session's remote camera preview EGL context.
 */
public class RemotePreview {
    private static final String TAG = "RemotePreview";
    private static final int EGL_TIMEOUT_MS = 1000;

    /**
     * uSTMatrix is the SurfaceTexture transform read on each blit; it maps the quad's u, v into
     * the camera buffer's coordinates.
     */
    private static final String VERTEX_SHADER =
            "uniform mat4 uSTMatrix;\n" +
            "attribute vec4 aPosition;\n" +
            "attribute vec4 aTextureCoord;\n" +
            "varying vec2 vTextureCoord;\n" +
            "void main() {\n" +
            "    gl_Position = aPosition;\n" +
            "    vTextureCoord = (uSTMatrix * aTextureCoord).xy;\n" +
            "}\n";
    /**
     * Samples through samplerExternalOES, which the external OES texture bound in blit requires.
     */
    private static final String FRAGMENT_SHADER =
            "#extension GL_OES_EGL_image_external : require\n" +
            "precision mediump float;\n" +
            "varying vec2 vTextureCoord;\n" +
            "uniform samplerExternalOES sTexture;\n" +
            "void main() {\n" +
            "    gl_FragColor = texture2D(sTexture, vTextureCoord);\n" +
            "}\n";
    // x, y, u, v for a full-screen triangle strip
    private static final float[] QUAD = {
            -1.f, -1.f, 0.f, 0.f,
            1.f, -1.f, 1.f, 0.f,
            -1.f, 1.f, 0.f, 1.f,
            1.f, 1.f, 1.f, 1.f,
    };

    /**
     * One blit into a texture of the native renderer. The requesting thread waits in await(); the
     * handler thread calls finish() once, and success is read after the wait.
     */
    public static class BlitRequest {
        /**
         * Texture of the native renderer that receives the frame; blit attaches it as a
         * GL_TEXTURE_2D colour target.
         */
        public final int destTex;
        public final String extra;
        public volatile boolean success = false;
        private final CountDownLatch done = new CountDownLatch(1);

        public BlitRequest(int destTex, String extra) {
            this.destTex = destTex;
            this.extra = extra;
        }

        /**
         * Returns false on timeout or interrupt; success is only meaningful when this returns
         * true.
         */
        public boolean await(long ms) {
            try {
                return done.await(ms, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                return false;
            }
        }

        /**
         * success is written before the countdown, so a waiter released by await reads the final
         * result.
         */
        public void finish(boolean ok) {
            success = ok;
            done.countDown();
        }
    }

    private final ZMCAPlayerController.Session session;
    private final int cameraId;
    private final int width;
    private final int height;
    private final float[] stMatrix = new float[16];
    private final FloatBuffer quad;
    private int texture;
    private int framebuffer;
    private int program;
    private SurfaceTexture surfaceTexture;
    private Surface surface;

    private RemotePreview(ZMCAPlayerController.Session session, int cameraId, int width, int height) {
        this.session = session;
        this.cameraId = cameraId;
        this.width = width;
        this.height = height;
        // GL reads client-side vertex arrays from native memory, hence a direct buffer in native
        // byte order; 16 floats times 4 bytes gives 64 bytes.
        quad = ByteBuffer.allocateDirect(QUAD.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        // put leaves the position at 16; it is reset so reads start at the first vertex.
        quad.put(QUAD).position(0);
    }

    public static RemotePreview create(Context context, ZMCAPlayerController.Session session,
                                       int cameraId, int width, int height) {
        RemotePreview preview = new RemotePreview(session, cameraId, width, height);
        // Every GL and SurfaceTexture call below needs this context current; a bind failure
        // creates nothing and throws.
        if (!session.initRemoteCameraPreviewEGLContext(cameraId, true)) {
            throw new IllegalStateException("failed to init remote camera preview EGL context");
        }
        try {
            // Texture and framebuffer come from the session rather than from glGen calls, and
            // release hands them back through the matching session delete calls.
            preview.texture = session.genRemoteCameraPreviewTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
            preview.framebuffer = session.genRemoteCameraPreviewFramebuffer(GLES20.GL_FRAMEBUFFER);
            preview.program = createProgram();
            // The SurfaceTexture attaches to the context current at construction, so
            // updateTexImage in blit works only with this same context bound.
            preview.surfaceTexture = new SurfaceTexture(preview.texture);
            // Producers writing to getSurface() get a width x height buffer by default.
            preview.surfaceTexture.setDefaultBufferSize(width, height);
            preview.surface = new Surface(preview.surfaceTexture);
        } finally {
            // Unbinds even when a step throws, so a failed create does not leave the context
            // current on this thread.
            session.unbindRemoteCameraPreviewEGLContext(EGL_TIMEOUT_MS);
        }
        Log.i(TAG, "created remote preview " + width + "x" + height + " for camera " + cameraId);
        return preview;
    }

    public Surface getSurface() {
        return surface;
    }

    /** Latches the newest camera frame and draws it into request.destTex. */
    public void blit(BlitRequest request) {
        // A bind failure still calls finish(false), so a thread waiting in await returns at once
        // instead of timing out.
        if (!session.initRemoteCameraPreviewEGLContext(cameraId, true)) {
            Log.w(TAG, "failed to bind remote camera preview EGL context");
            request.finish(false);
            return;
        }
        boolean ok = false;
        try {
            // Latches the newest queued camera frame into texture; older queued frames are
            // dropped.
            surfaceTexture.updateTexImage();
            surfaceTexture.getTransformMatrix(stMatrix);
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffer);
            // Points the one session framebuffer at this request's texture, so it serves any
            // destination.
            GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                    GLES20.GL_TEXTURE_2D, request.destTex, 0);
            GLES20.glViewport(0, 0, width, height);
            GLES20.glUseProgram(program);
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, texture);
            GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uSTMatrix"), 1, false, stMatrix, 0);
            int position = GLES20.glGetAttribLocation(program, "aPosition");
            int coord = GLES20.glGetAttribLocation(program, "aTextureCoord");
            // Each vertex is 4 floats, so the stride is 16 bytes; positions start at float 0 and
            // u, v at float 2, which is why the position moves before each pointer call.
            quad.position(0);
            GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 16, quad);
            GLES20.glEnableVertexAttribArray(position);
            quad.position(2);
            GLES20.glVertexAttribPointer(coord, 2, GLES20.GL_FLOAT, false, 16, quad);
            GLES20.glEnableVertexAttribArray(coord);
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
            // Waits for the draw to complete before the context is unbound and the requester is
            // told the texture is filled.
            GLES20.glFinish();
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
            // ok is true only when no GL error flag is pending after the draw; an exception leaves
            // it false.
            ok = GLES20.glGetError() == GLES20.GL_NO_ERROR;
        } catch (RuntimeException e) {
            Log.w(TAG, "failed to blit remote preview to tex " + request.destTex + ":" + e.toString());
        } finally {
            session.unbindRemoteCameraPreviewEGLContext(EGL_TIMEOUT_MS);
        }
        // Runs after the unbind, so the waiting thread resumes only once the context is released.
        request.finish(ok);
    }

    public void release() {
        // GL objects are deleted only while the context can be bound; the context is destroyed
        // either way.
        if (session.initRemoteCameraPreviewEGLContext(cameraId, true)) {
            GLES20.glDeleteProgram(program);
            session.deleteRemoteCameraPreviewFramebuffer(framebuffer, GLES20.GL_FRAMEBUFFER);
            session.deleteRemoteCameraPreviewTexture(texture, GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
        }
        session.destroyRemoteCameraPreviewEGLContext(EGL_TIMEOUT_MS);
        surface.release();
        surfaceTexture.release();
    }

    private static int createProgram() {
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, compileShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
        GLES20.glAttachShader(program, compileShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
        GLES20.glLinkProgram(program);
        int[] status = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
        if (status[0] != GLES20.GL_TRUE) {
            throw new IllegalStateException("failed to link program:" + GLES20.glGetProgramInfoLog(program));
        }
        return program;
    }

    private static int compileShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        // A zero compile status throws with the driver's info log, which ends create.
        if (status[0] == 0) {
            throw new IllegalStateException("failed to compile shader:" + GLES20.glGetShaderInfoLog(shader));
        }
        return shader;
    }
}
