/*
 * Draws frames from a SurfaceTexture, backed by an external OES texture, onto one or more Android
 * output Surfaces, using EGL14 and GLES 2.0 on a dedicated render thread. createRenderer builds
 * the instance and starts a thread that runs init, renderLoop and release in that order. init sets
 * up the EGL display, context and window surfaces, then the shader program, the texture and the
 * SurfaceTexture. Producers write into the SurfaceTexture returned by getSurfaceTexture, which
 * blocks until the render thread has created it. onFrameAvailable sets a flag, and the loop then
 * latches the image and draws it into every output, cropping the source so each output keeps its
 * own aspect ratio. Other threads add or remove outputs, resume and destroy by changing state
 * under the instance monitor and waiting for the render thread to act, while one-shot pixel
 * readback listeners are handed over under a separate lock.
 */
package com.galtenor.yungame.client;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.util.Log;
import android.view.Surface;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

/**
 * Implements the frame listener so the SurfaceTexture can wake the render thread; every wait and
 * notifyAll in the class uses this instance as the monitor.
 */
public class PreviewRenderer implements SurfaceTexture.OnFrameAvailableListener {
    private static final String TAG = "SurfaceRenderer";

    /**
     * Set only at the very end of release, under the monitor; destroy blocks until it becomes
     * true.
     */
    private boolean renderExited;
    /**
     * Set once by destroy; renderLoop and awaitNewImage2 check it to leave their loops, and a
     * second destroy call throws because of it.
     */
    private boolean destroyRequested;

    private TextureRender textureRender;
    private EGLDisplay eglDisplay = EGL14.EGL_NO_DISPLAY;
    private EGLContext eglContext = EGL14.EGL_NO_CONTEXT;
    private SurfaceTexture surfaceTexture;
    /**
     * Becomes true once setupInput has created the SurfaceTexture; waitForSurfaceTexture waits on
     * the monitor until then.
     */
    private boolean surfaceTextureReady = false;
    /**
     * Set by onFrameAvailable and cleared by the render thread just before it latches the image,
     * so several frames arriving between latches collapse into one draw.
     */
    private boolean frameAvailable;
    /**
     * Starts from the startPaused argument; resume clears it and destroy clears it through resume.
     */
    private boolean paused;
    private Surface surface;
    /**
     * Source size of the input stream: used as the SurfaceTexture default buffer size, as
     * TextureRender's initial size and as the crop source for every output.
     */
    private int width;
    private int height;
    /**
     * Rotation in degrees, handed to TextureRender for every output on each frame.
     */
    private int rotation = 0;
    private boolean flipped = false;
    /**
     * Used only in log messages to number the drawn frames.
     */
    private int frameCount = 0;
    private long lastDrawTime = 0;


    /**
     * Per-output record: the Android Surface, its full size, the size of the source region shown
     * on it and optional vertex buffers, plus an EGL window surface that stays EGL_NO_SURFACE
     * until createWindowSurfaces attaches one on the render thread.
     */
    private static class OutputSurface {
        public Surface surface;
        public int width;
        public int height;
        /**
         * Size, in source pixels, of the centred source region that has the output's aspect ratio;
         * it equals the source size when the ratios already match.
         */
        public int cropWidth;
        public int cropHeight;
        /**
         * createOutputSurface always passes null here, so draw falls back to the shared
         * full-screen quad.
         */
        public FloatBuffer positionBuffer;
        public FloatBuffer texCoordBuffer; // 对贴图做裁剪时得到的贴图顶点坐标
        EGLSurface eglSurface;

        public OutputSurface(Surface surface, int width, int height,
                             int cropWidth, int cropHeight,
                             FloatBuffer positionBuffer, FloatBuffer texCoordBuffer) {
            this.surface = surface;
            this.width = width;
            this.height = height;
            this.cropWidth = cropWidth;
            this.cropHeight = cropHeight;
            this.positionBuffer = positionBuffer;
            this.texCoordBuffer = texCoordBuffer;
            this.eglSurface = EGL14.EGL_NO_SURFACE;
        }
    }

    /**
     * Live outputs drawn every frame, keyed by their Surface so a duplicate add or an unknown
     * remove can be detected; only the render thread changes it after construction.
     */
    private HashMap<Surface, OutputSurface> outputSurfaces = new HashMap<>();
    /**
     * Pending changes written by caller threads under the monitor and merged by
     * applySurfaceChanges; addSurface and removeSurface wait until their entry has left these
     * collections.
     */
    private HashMap<Surface, OutputSurface> addedSurfaces = new HashMap<>();
    private HashSet<Surface> removedSurfaces = new HashSet<>();

    /**
     * Guards only pixelCallbacks, independently of the instance monitor that the frame and surface
     * waits use.
     */
    private final Object callbackLock = new Object();
    /**
     * One-shot listeners per output; renderLoop takes the whole map and sets this back to null on
     * each frame, so each registered listener fires at most once, on the next drawn frame.
     */
    private HashMap<Surface, RenderFrameListener> pixelCallbacks = null;

    /**
     * Runs on the caller's thread and only builds OutputSurface records; their EGL surfaces are
     * created later on the render thread by createWindowSurfaces.
     */
    private PreviewRenderer(Context context, Surface[] outSurfaces,
                            int[] outWidths, int[] outHeights,
                            int width, int height,
                            boolean startPaused) {
        paused = startPaused;

        this.width = width;
        this.height = height;

        for (int i = 0; i < outSurfaces.length; i++) {
            // A null size array gives every output the source size, which means no crop for that
            // output.
            int w = outWidths != null ? outWidths[i] : width;
            int h = outHeights != null ? outHeights[i] : height;
            outputSurfaces.put(outSurfaces[i],
                    createOutputSurface(outSurfaces[i], w, h, this.width, this.height));
        }
    }

    /**
     * Asks for an RGBA8888 config that can render ES2, and ES3 too when eglVersion is 3 or more,
     * and keeps only the first match; null comes back when eglChooseConfig fails, and also when it
     * succeeds with zero matches, because configs[0] is then never filled.
     */
    private EGLConfig chooseEglConfig(int eglVersion) {
        int renderType = eglVersion >= 3
                ? EGL14.EGL_OPENGL_ES2_BIT | EGLExt.EGL_OPENGL_ES3_BIT_KHR
                : EGL14.EGL_OPENGL_ES2_BIT;
        int[] attrList = {
                EGL14.EGL_RED_SIZE, 8,
                EGL14.EGL_GREEN_SIZE, 8,
                EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_ALPHA_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, renderType,
                EGL14.EGL_NONE, 0,      // placeholder
                EGL14.EGL_NONE
        };

        EGLConfig[] configs = new EGLConfig[1];
        int[] numConfigs = new int[1];
        if (! EGL14.eglChooseConfig(eglDisplay, attrList, 0, configs, 0, configs.length,
                numConfigs, 0)) {
            Log.w(TAG, "unable to find RGB8888 / " + eglVersion + " EGLConfig");
            return null;
        }
        return configs[0];
    }

    /**
     * Compares aspect ratios by cross-multiplying integers, which avoids a float equality test,
     * and when they differ picks the largest centred source region that has the output's ratio,
     * expressed as narrowed texture coordinates; outWidth and outHeight are stored unchanged as
     * the output's own size.
     */
    private OutputSurface createOutputSurface(Surface surface, int outWidth, int outHeight,
                                              int srcWidth, int srcHeight) {
        FloatBuffer textureBuffer = null;
        int outputWidth, outputHeight;
        if (outHeight * srcWidth != outWidth * srcHeight) {
            // keep aspect ratio in output surface
            float ratio = (float) outHeight / outWidth;
            // Example: a 1280x720 source on a 720x720 output gives 720*720=518400 <
            // 720*1280=921600, so this branch runs: ratio 1, crop width 720, offset
            // (1280-720)/1280/2=0.21875, and u runs from 0.21875 to 0.78125.
            if (outWidth * srcHeight < outHeight * srcWidth) {
                // output is narrower than the source, crop the source horizontally
                outputWidth = (int) (1.f / ratio * srcHeight);
                outputHeight = srcHeight;
                // Rejects a crop wider than the source rather than sampling outside it.
                if (outputWidth > srcWidth) {
                    throw new IllegalStateException(
                        "srcWidth2 = " + outputWidth + ", > srcWidth = " + srcWidth);
                }
                float offset = (float) (srcWidth - outputWidth) / srcWidth / 2;
                // Rows are x,y,z,w per vertex in the TEXCOORDS order (bottom left, bottom right,
                // top left, top right); only the u range is narrowed, and v still spans 0 to 1.
                float[] textureBufferData = new float[] {
                    offset, 0.f, 1.f, 1.f,
                    1.f - offset, 0.f, 1.f, 1.f,
                    offset, 1.f, 1.f, 1.f,
                    1.f - offset, 1.f, 1.f, 1.f
                };
                textureBuffer = TextureRender.createFloatBuffer(textureBufferData);
            } else {
                // output is wider than the source, crop the source vertically
                outputHeight = (int) (ratio * srcWidth);
                outputWidth = srcWidth;
                if (outputHeight > srcHeight) {
                    throw new IllegalStateException(
                            "srcHeight2 = " + outputHeight + ", > srcHeight = " + srcHeight);
                }
                float offset = (float) (srcHeight - outputHeight) / srcHeight / 2;
                float[] textureBufferData = new float[] {
                        0.f, offset, 1.f, 1.f,
                        1.f, offset, 1.f, 1.f,
                        0.f, 1.f - offset, 1.f, 1.f,
                        1.f, 1.f - offset, 1.f, 1.f
                };
                textureBuffer = TextureRender.createFloatBuffer(textureBufferData);
            }
        } else {
            // Equal ratios keep the whole source, and textureBuffer stays null, so draw uses
            // TEXCOORDS_BUFFER.
            outputWidth = srcWidth;
            outputHeight = srcHeight;
        }

        return new OutputSurface(surface, outWidth, outHeight,
                outputWidth, outputHeight, null, textureBuffer);
    }

    /**
     * Checks that the optional size arrays match outSurfaces in length, then starts the render
     * thread and returns at once, before any EGL state exists; outSurfaces must be non-null
     * because its length is read here.
     */
    public static PreviewRenderer createRenderer(final Context context,
                                                 Surface[] outSurfaces, int[] outWidths, int[] outHeights,
                                                 int width, int height, boolean startPaused) {

        if (outWidths != null && outWidths.length != outSurfaces.length) {
            throw new IllegalArgumentException("outSurfaces.length=" + outSurfaces.length +
                    ", not match with outWidths.length=" + outWidths.length);
        }

        if (outHeights != null && outHeights.length != outSurfaces.length) {
            throw new IllegalArgumentException("outSurfaces.length=" + outSurfaces.length +
                    ", not match with outHeights.length=" + outHeights.length);
        }

        final PreviewRenderer renderer = new PreviewRenderer(context,
                outSurfaces, outWidths, outHeights, width, height, startPaused);
        new Thread(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, "SurfaceRenderer render thread start");
                // init, renderLoop and release all run on this one thread, so every EGL and GL
                // call happens on the thread that owns the context.
                renderer.init();
                renderer.renderLoop();
                renderer.release();

                Log.i(TAG, "SurfaceRenderer render thread exit");
            }
        }).start();

        return renderer;
    }

    /**
     * Reads and clears the pending EGL error; a failure in eglSwapBuffers is only logged, so
     * drawing goes on, while a failure in any other call throws and ends the render thread.
     */
    private void checkEglError(String eglFuncName) {
        int error = EGL14.eglGetError();
        if (error != EGL14.EGL_SUCCESS) {
            if ("eglSwapBuffers".equals(eglFuncName)) {
                // errors of eglSwapBuffers are only logged
                Log.e(TAG, eglFuncName + ": EGL error: 0x" + Integer.toHexString(error));
                return;
            }

            throw new RuntimeException(eglFuncName + ": EGL error: 0x" + Integer.toHexString(error));
        }
    }

    // called on the render thread after the render loop exits
    private void release() {
        if (surface != null) {
            surface.release();
            surface = null;
        }

        if (surfaceTexture != null) {
            // Detaching the listener stops further onFrameAvailable calls from touching this
            // renderer.
            surfaceTexture.setOnFrameAvailableListener(null);
            surfaceTexture = null;
        }

        // unbind the current surfaces before destroying them
        if (!EGL14.eglMakeCurrent(eglDisplay,
                EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT)) {
            throw new RuntimeException("eglMakeCurrent failed");
        }

        for (Map.Entry<Surface, OutputSurface> entry : outputSurfaces.entrySet()) {
            OutputSurface outputSurface = entry.getValue();
            if (outputSurface.eglSurface != EGL14.EGL_NO_SURFACE) {
                EGL14.eglDestroySurface(eglDisplay, outputSurface.eglSurface);
                checkEglError("eglDestroySurface");
                outputSurface.eglSurface = EGL14.EGL_NO_SURFACE;
            }
        }
        outputSurfaces.clear();

        if (eglContext != EGL14.EGL_NO_CONTEXT) {
            EGL14.eglDestroyContext(eglDisplay, eglContext);
            checkEglError("eglDestroyContext");
            eglContext = EGL14.EGL_NO_CONTEXT;
        }
        if (eglDisplay != EGL14.EGL_NO_DISPLAY) {
            EGL14.eglTerminate(eglDisplay);
            eglDisplay = EGL14.EGL_NO_DISPLAY;
        }
        // wake up destroy(), which waits for the render thread to exit
        synchronized (this) {
            renderExited = true;
            this.notifyAll();
        }
    }

    /**
     * Gets and initializes the default display (the major and minor version land in version[0] and
     * version[1]), creates an ES2 context with no share context, then attaches window surfaces to
     * every output given at construction.
     */
    private void initEgl() {
        // create EGLDisplay
        eglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        if (eglDisplay == EGL14.EGL_NO_DISPLAY) {
            throw new RuntimeException("unable to get EGL14 display");
        }

        int[] version = new int[2];
        if (! EGL14.eglInitialize(eglDisplay, version, 0, version, 1)) {
            eglDisplay = null;
            throw new RuntimeException("unable to initialize EGL14");
        }

        // An ES2 config, which matches the EGL_CONTEXT_CLIENT_VERSION of 2 requested below.
        EGLConfig config = chooseEglConfig(2);

        // create EGLContext
        int[] attrList = {
                EGL14.EGL_CONTEXT_CLIENT_VERSION, 2,
                EGL14.EGL_NONE
        };
        eglContext = EGL14.eglCreateContext(eglDisplay, config, EGL14.EGL_NO_CONTEXT, attrList, 0);
        checkEglError("eglCreateContext");
        if (eglContext == null) {
            throw new RuntimeException("null context");
        }

        // create EGLSurfaces
        createWindowSurfaces();
    }

    /**
     * Must follow initEgl: compiling the program and creating the texture need a current context,
     * which makeFirstSurfaceCurrent supplies, so this throws if there are no outputs.
     */
    private void setupInput() {
        // Make the first output surface current
        makeFirstSurfaceCurrent();
        textureRender = new TextureRender(width, height);
        textureRender.initProgram();
        // Create a SurfaceTexture, with an external texture, in this EGL
        // context.
        surfaceTexture = new SurfaceTexture(textureRender.getTextureId());
        // Producers that do not pick their own buffer size get width x height buffers, the size
        // every crop is computed against.
        surfaceTexture.setDefaultBufferSize(width, height);
        // From here on, frames reach onFrameAvailable, which wakes the render loop.
        surfaceTexture.setOnFrameAvailableListener(this);

        synchronized (this) {
            // Releases any thread blocked in waitForSurfaceTexture.
            surfaceTextureReady = true;
            this.notifyAll();
        }
    }

    /**
     * Both steps run on the render thread before the loop starts.
     */
    private void init() {
        initEgl();
        setupInput();
    }

    /**
     * Attaches EGL window surfaces only to outputs that lack one, so repeated calls leave existing
     * surfaces alone; runs at init and after each batch of surface changes.
     */
    private void createWindowSurfaces() {
        int[] attrList = {
                EGL14.EGL_NONE
        };
        EGLConfig config = chooseEglConfig(2);

        for (Map.Entry<Surface, OutputSurface> entry : outputSurfaces.entrySet()) {
            OutputSurface outputSurface = entry.getValue();
            // just ignore if surface already created
            if (outputSurface.eglSurface == EGL14.EGL_NO_SURFACE) {
                // Create a window surface, and attach it to the Surface we received.
                outputSurface.eglSurface = EGL14.eglCreateWindowSurface(
                        eglDisplay, config, outputSurface.surface,
                        attrList, 0);
                checkEglError("eglCreateWindowSurface");
                if (outputSurface.eglSurface == null) {
                    throw new RuntimeException("surface was null");
                }
            }
        }
    }

    /**
     * Takes the monitor for callers that do not already hold it; awaitNewImage2 calls
     * applySurfaceChanges directly because it is already inside the monitor.
     */
    private void syncSurfaces() {
        synchronized (this) {
            applySurfaceChanges();
        }
    }

    /**
     * Must be called on the render thread while holding the monitor, since it reads the pending
     * collections and calls notifyAll; when there are changes it leaves the context unbound, so
     * callers make a surface current again before drawing.
     */
    private void applySurfaceChanges() {
        // see if there is any surface changed
        if (addedSurfaces.isEmpty() && removedSurfaces.isEmpty()) {
            // no changes made
            return;
        }

        // release the current binding surface
        if (!EGL14.eglMakeCurrent(eglDisplay,
                EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT)) {
            throw new RuntimeException("eglMakeCurrent failed");
        }

        // merge added surfaces into outputSurfaces and drop removed ones,
        // then wake up any threads waiting for the add/remove signal at the end
        boolean needWakeUp = false;

        if (!addedSurfaces.isEmpty()) {
            for (Map.Entry<Surface, OutputSurface> entry : addedSurfaces.entrySet()) {
                OutputSurface outputSurface = entry.getValue();
                outputSurfaces.put(outputSurface.surface, outputSurface);
            }
            addedSurfaces.clear();
            needWakeUp = true;
        }

        if (!removedSurfaces.isEmpty()) {
            for (Surface surface : removedSurfaces) {
                // removeSurface accepts only surfaces already present in outputSurfaces, so this
                // lookup finds an entry.
                OutputSurface outputSurface = outputSurfaces.get(surface);
                outputSurfaces.remove(surface);
                // also delete egl surface
                if (outputSurface.eglSurface != EGL14.EGL_NO_SURFACE) {
                    EGL14.eglDestroySurface(eglDisplay, outputSurface.eglSurface);
                    checkEglError("eglDestroySurface");
                    outputSurface.eglSurface = EGL14.EGL_NO_SURFACE;
                }
            }
            removedSurfaces.clear();
            needWakeUp = true;
        }

        // Gives only the newly merged outputs their EGL surfaces.
        createWindowSurfaces();

        if (needWakeUp) {
            // Wakes the addSurface and removeSurface callers, which then find their entries gone
            // from the pending collections.
            this.notifyAll();
        }
    }

    /**
     * Waits under the monitor for a frame and, on every wake-up, applies pending surface changes,
     * so add and remove requests are served even while no frames arrive; on destroy it returns
     * without latching. With a frame it binds an output (updateTexImage needs a current context),
     * latches the newest image and copies its transform into the matrix that draw uploads.
     */
    public void awaitNewImage2() {
        synchronized (this) {
            while (!frameAvailable) {
                if (destroyRequested) {
                    Log.i(TAG, "SurfaceRenderer destroy requested, exit awaitNewImage()");
                    return;
                }

                applySurfaceChanges();

                try {
                    // wait releases the monitor, which lets onFrameAvailable, addSurface,
                    // removeSurface and destroy get in and notify.
                    this.wait();
                } catch (InterruptedException e) {
                    // ignore it
                }
            }
            if (frameAvailable) {
                Log.i(TAG, "frame available");
                makeFirstSurfaceCurrent();
                // Cleared before latching, so a frame that arrives while the outputs are being
                // drawn sets it again and the next call returns without waiting.
                frameAvailable = false;
                surfaceTexture.updateTexImage();
                surfaceTexture.getTransformMatrix(textureRender.getStMatrix());
            }
        }
    }

    /**
     * Binds the same surface for drawing and reading, which the glReadPixels in renderLoop relies
     * on.
     */
    public void makeCurrent(EGLSurface surface) {
        if (!EGL14.eglMakeCurrent(eglDisplay, surface, surface, eglContext)) {
            throw new RuntimeException("eglMakeCurrent failed");
        }
    }

    /**
     * Blocks the caller until the render thread has applied the removal; only the render thread
     * drains removedSurfaces, so calling this on that thread would wait forever, and while the
     * loop sits paused it applies no changes, so the call waits until resume.
     */
    public void removeSurface(Surface surface) {
        synchronized (this) {
            if (surface == null) {
                throw new IllegalArgumentException("removing surface must non-null");
            }
            if (removedSurfaces.contains(surface)) {
                throw new IllegalStateException("try removing surface:" +
                        surface.toString() + " twice");
            }

            if (!outputSurfaces.containsKey(surface)) {
                throw new IllegalStateException("try removing non-exist surface:" +
                        surface.toString());
            }

            // add surface to removed surfaces
            removedSurfaces.add(surface);
            // Wakes the render thread if it is waiting in awaitNewImage2.
            this.notifyAll();
            Log.i(TAG, "start waiting to remove surface:" + surface.toString());
            // waiting for completion of removing surface
            while (removedSurfaces.contains(surface)) {
                try {
                    this.wait();
                } catch (InterruptedException e) {

                }
            }
            Log.i(TAG, "end waiting to remove surface:" + surface.toString());
        }
    }

    /**
     * Computes the crop on the caller's thread against the source size, so an
     * IllegalStateException from createOutputSurface is thrown before anything is queued; the call
     * then blocks until the render thread has merged the entry and created its EGL surface.
     */
    public void addSurface(Surface surface, int outWidth, int outHeight) {
        synchronized (this) {
            if (surface == null) {
                throw new IllegalArgumentException("adding surface must non-null");
            }

            if (addedSurfaces.containsKey(surface)) {
                throw new IllegalStateException("try adding surface:" +
                        surface.toString() + " twice");
            }

            if (outputSurfaces.containsKey(surface)) {
                throw new IllegalStateException("try adding surface:" +
                        surface.toString() + " twice");
            }

            // add surface to added surfaces
            addedSurfaces.put(surface,
                    createOutputSurface(surface, outWidth, outHeight, width, height));
            this.notifyAll();
            Log.i(TAG, "start waiting to add surface:" + surface.toString());
            // waiting for completion of adding surface
            while (addedSurfaces.containsKey(surface)) {
                try {
                    this.wait();
                } catch (InterruptedException e) {

                }
            }
            Log.i(TAG, "end waiting to add surface:" + surface.toString());
        }
    }

    /**
     * Replaces any pending listener for the same surface; the surface is not checked against the
     * outputs, so a listener for a surface that is not drawn is dropped when the next frame clears
     * the map.
     */
    public void setPixelCallback(Surface surface, RenderFrameListener listener) {
        synchronized (callbackLock) {
            if (pixelCallbacks == null) {
                pixelCallbacks = new HashMap<>();
            }
            pixelCallbacks.put(surface, listener);
        }
    }

    /**
     * renderLoop reads this for every output on each frame.
     */
    public void setFlipped(boolean enable) {
        flipped = enable;
    }

    // GLES functions, must be called from renderLoop

    public boolean swapBuffers(EGLSurface surface) {
        boolean result = EGL14.eglSwapBuffers(eglDisplay, surface);
        checkEglError("eglSwapBuffers");
        return result;
    }

    /**
     * Blocks until the render thread has finished release; calling it twice throws, and calling it
     * on the render thread would wait forever because only that thread sets renderExited.
     */
    public void destroy() {
        // resume first so that the render loop can see the destroy request
        if (paused) {
            resume();
        }

        synchronized (this) {
            if (destroyRequested) {
                throw new IllegalStateException("this SurfaceRenderer has been destroyed");
            }
            destroyRequested = true;

            this.notifyAll();

            while (! renderExited) {
                 try {
                     this.wait();
                 } catch (InterruptedException e) {

                 }
            }
        }
    }

    public SurfaceTexture getSurfaceTexture() {
        waitForSurfaceTexture();
        return surfaceTexture;
    }

    /**
     * First means first in HashMap iteration order, so which output is used is arbitrary; any
     * output will do because all share the one context, but it throws if there are none or if the
     * chosen output has no EGL surface yet.
     */
    public void makeFirstSurfaceCurrent() {
        // get first surface's egl surface
        Iterator<Map.Entry<Surface, OutputSurface>> iterator = outputSurfaces.entrySet().iterator();
        if (!iterator.hasNext()) {
            throw new IllegalStateException("mOutputSurfaces is empty");
        }

        OutputSurface outputSurface = iterator.next().getValue();
        if (outputSurface.eglSurface == EGL14.EGL_NO_SURFACE) {
            throw new IllegalStateException("surface:" + outputSurface.surface.toString() +
                    " has invalid EGLSurface");
        }

        makeCurrent(outputSurface.eglSurface);
    }

    /**
     * The outer loop handles pause and restart and the inner loop draws one frame per pass: wait
     * for a frame, apply surface changes, take the pending pixel listeners, then for each output
     * bind, draw, optionally read back and swap.
     */
    public void renderLoop() {
        String logPrefix = "enter renderLoop";
        outer:
        while (true) {
            Log.i(TAG, logPrefix);
            if (destroyRequested) {
                break;
            }

            while (true) {
                if (paused) {
                    // wait for resume
                    Log.i(TAG, "stopped, wait for restart");
                    synchronized (this) {
                        while (paused) {
                            try {
                                this.wait();
                            } catch (InterruptedException e) {

                            }
                        }
                        logPrefix = "restarted";
                        // Restarting the outer loop checks destroyRequested again before waiting
                        // for another frame.
                        continue outer;
                    }
                }

                // wait for a new frame and process surface changes
                awaitNewImage2();
                if (destroyRequested) {
                    // destroy requested while waiting for a frame
                    break;
                }

                // start draw
                long now = System.currentTimeMillis();
                // Picks up changes queued after awaitNewImage2 returned, so the draw pass below
                // sees an up-to-date outputSurfaces; if any were applied, the per-output
                // makeCurrent rebinds the unbound context.
                syncSurfaces();
                Log.i(TAG, "start draw frame " + frameCount);

                HashMap<Surface, RenderFrameListener> callbacks = null;
                // Take-and-clear under the lock: listeners registered during this draw go into a
                // fresh map and fire on the next frame.
                synchronized (callbackLock) {
                    if (pixelCallbacks != null) {
                        callbacks = pixelCallbacks;
                        pixelCallbacks = null;
                    }
                }

                for (Map.Entry<Surface, OutputSurface> entry : outputSurfaces.entrySet()) {
                    OutputSurface outputSurface = entry.getValue();
                    if (outputSurface.eglSurface == EGL14.EGL_NO_SURFACE) {
                        throw new IllegalStateException("try to draw onto surface:" +
                                outputSurface.surface.toString() + " with invalid EGLSuface");
                    }
                    makeCurrent(outputSurface.eglSurface);
                    // Passes the output's own size as the source size and the crop size as the
                    // destination size; for a 1280x720 source on a 720x720 output both are
                    // 720x720, so draw's scale is 1 and its translation 0, and the crop comes only
                    // from the narrowed texture coordinates.
                    textureRender.setSourceSize(outputSurface.width, outputSurface.height);
                    textureRender.setDestSize(outputSurface.cropWidth, outputSurface.cropHeight);
                    textureRender.setRotation(rotation);
                    textureRender.setFlipped(flipped);
                    textureRender.setPositionBuffer(outputSurface.positionBuffer);
                    textureRender.setTexCoordBuffer(outputSurface.texCoordBuffer);
                    textureRender.draw();

                    // post callback call.
                    if (callbacks != null && callbacks.containsKey(outputSurface.surface)) {
                        RenderFrameListener listener = callbacks.get(outputSurface.surface);
                        if (listener != null) {
                            // read texel to buffer
                            ByteBuffer buffer = ByteBuffer.allocate(outputSurface.width * outputSurface.height * 4);
                            GLES20.glReadPixels(0, 0, outputSurface.width, outputSurface.height,
                                    GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buffer);
                            // The listener runs synchronously on the render thread, so a slow
                            // listener delays the remaining outputs and the next frame.
                            listener.onPixelsRead(outputSurface.surface, buffer);
                        }
                    }

                    // Swapped only after any readback of this surface.
                    swapBuffers(outputSurface.eglSurface);
                }

                if (callbacks != null) {
                    callbacks.clear();
                }

                Log.i(TAG, "end draw frame " + frameCount);

                frameCount++;
                lastDrawTime = now;

                now = System.currentTimeMillis();
                Log.i(TAG, "draw " + outputSurfaces.size() + " surfaces cost " +
                            (now - lastDrawTime) + "ms");
            }
            // Reached only when the inner loop breaks on a destroy request.
            break;
        }

        Log.i(TAG, "destroy SurfaceRenderer, exit render loop");
    }

    /**
     * Does nothing but log when already running; otherwise wakes the loop waiting in its pause
     * wait.
     */
    public void resume() {
        synchronized (this) {
            if (! paused) {
                Log.w(TAG, "render has been started, ignore");
                // have been resumed, ignore
                return;
            }
            paused = false;
            this.notifyAll();
        }
    }

    /**
     * Blocks until setupInput on the render thread has created the SurfaceTexture.
     */
    public void waitForSurfaceTexture() {
        synchronized (this) {
            while (! surfaceTextureReady) {
                Log.i(TAG, "input surface not ready, waiting");
                try {
                    this.wait();
                } catch (InterruptedException ie) {
                    // ignore
                }
            }
        }
    }

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        synchronized (this) {
            Log.i(TAG, "onFrameAvailable");
            frameAvailable = true;
            this.notifyAll();
        }
    }

    /**
     * Code for rendering a texture onto a surface using OpenGL ES 2.0.
     */
    private static class TextureRender {
        private static final String TAG = "TextureRender";

        /**
         * Full-viewport quad in clip space, drawn as a triangle strip in the order bottom left,
         * bottom right, top left, top right; three floats per vertex give draw's stride of 12
         * bytes.
         */
        private static final float[] VERTICES = {
                -1.f, -1.f, 1.f,
                1.f, -1.f, 1.f,
                -1.f, 1.f, 1.f,
                1.f, 1.f, 1.f
        };

        /**
         * Four floats per vertex give a stride of 16 bytes; w=1 lets the SurfaceTexture transform
         * in uSTMatrix apply its translation part.
         */
        private static final float[] TEXCOORDS = {
                0.f, 0.f, 1.f, 1.f, // vertex bottom left
                1.f, 0.f, 1.f, 1.f, // vertex bottom right
                0.f, 1.f, 1.f, 1.f, // vertex top left
                1.f, 1.f, 1.f, 1.f  // vertex top right
        };
        /**
         * Shared by every instance; their position stays 0, so each draw reads from the first
         * vertex.
         */
        private static final FloatBuffer VERTICES_BUFFER = createFloatBuffer(VERTICES);
        private static final FloatBuffer TEXCOORDS_BUFFER = createFloatBuffer(TEXCOORDS);

        private FloatBuffer positionBuffer = null;
        private FloatBuffer texCoordBuffer = null;

        // handle to program used by the shader
        private int program;

        private int positionHandle;
        private int texCoordHandle;
        private int mvpMatrixHandle;
        private int stMatrixHandle;
        /**
         * mvpMatrix is rebuilt on every draw; stMatrix is identity until the first latched frame
         * and is then overwritten by getTransformMatrix.
         */
        private float[] mvpMatrix = new float[16];
        private float[] stMatrix = new float[16];
        /**
         * Holds this sentinel until initProgram creates the real texture.
         */
        private int textureId = -12345;

        // output surface size
        private int srcWidth;
        private int srcHeight;

        // texture displayed size, crop from surface texture
        private int dstWidth;
        private int dstHeight;

        private int rotation;
        private boolean flipped;

        /**
         * Returns 0 after logging and deleting the shader when compilation fails, so callers must
         * test for 0.
         */
        private int compileShader(int type, String source) {
            int shaderId = GLES20.glCreateShader(type); // GLES20.GL_VERTEX_SHADER / FRAGMENT_SHADER
            checkGlError("glCreateShader type=" + type);
            GLES20.glShaderSource(shaderId, source);
            GLES20.glCompileShader(shaderId);
            int[] compiled = new int[1];
            GLES20.glGetShaderiv(shaderId, GLES20.GL_COMPILE_STATUS, compiled, 0);
            if (compiled[0] == 0) {
                Log.e(TAG, "Could not compile shader " + type + ":");
                Log.e(TAG, " " + GLES20.glGetShaderInfoLog(shaderId));
                GLES20.glDeleteShader(shaderId);
                shaderId = 0;
            }
            return shaderId;
        }

        /**
         * Returns 0 when either shader fails to compile or the link fails; initProgram turns 0
         * into an exception.
         */
        private int createProgram(String vertexSource, String fragmentSource) {
            int vertexShaderId = compileShader(GLES20.GL_VERTEX_SHADER, vertexSource);
            if (vertexShaderId == 0) {
                return 0;
            }
            int fragmentShaderId = compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
            if (fragmentShaderId == 0) {
                return 0;
            }

            int programId = GLES20.glCreateProgram();
            checkGlError("glCreateProgram");
            if (programId == 0) {
                Log.e(TAG, "Could not create program");
            }
            GLES20.glAttachShader(programId, vertexShaderId);
            checkGlError("glAttachShader");
            GLES20.glAttachShader(programId, fragmentShaderId);
            checkGlError("glAttachShader");
            GLES20.glLinkProgram(programId);
            int[] linkStatus = new int[1];
            GLES20.glGetProgramiv(programId, GLES20.GL_LINK_STATUS, linkStatus, 0);
            if (linkStatus[0] != GLES20.GL_TRUE) {
                Log.e(TAG, "Could not link program: ");
                Log.e(TAG, GLES20.glGetProgramInfoLog(programId));
                GLES20.glDeleteProgram(programId);
                programId = 0;
            }
            return programId;
        }

        static FloatBuffer createFloatBuffer(float[] coords) {
            // Allocate a direct ByteBuffer, using 4 bytes per float, and copy coords into it.
            ByteBuffer bb = ByteBuffer.allocateDirect(coords.length * 4);
            bb.order(ByteOrder.nativeOrder());
            FloatBuffer fb = bb.asFloatBuffer();
            fb.put(coords);
            fb.position(0);
            return fb;
        }

        /**
         * Checks to see if a GLES error has been raised.
         */
        private void checkGlError(String op) {
            // Throws on the first pending GL error, stopping the render thread.
            int error = GLES20.glGetError();
            if (error != GLES20.GL_NO_ERROR) {
                String msg = op + ": glError 0x" + Integer.toHexString(error);
                Log.e(TAG, msg);
                throw new RuntimeException(msg);
            }
        }

        /**
         * Sets the source and destination size to the given size.
         */
        public TextureRender(int width, int height) {
            // Starts with the destination equal to the source, so draw scales by 1 until
            // setSourceSize or setDestSize change it.
            Matrix.setIdentityM(stMatrix, 0);
            srcWidth = width;
            srcHeight = height;
            dstWidth = srcWidth;
            dstHeight = srcHeight;
        }

        /**
         * SurfaceTexture needs the GL_TEXTURE_EXTERNAL_OES target; the texture is left bound on
         * unit 0, and draw never rebinds it, relying on the sTexture uniform keeping its default
         * value of 0, which selects unit 0.
         */
        public static int createTexture() {
            int[] textures = new int[1];
            GLES20.glGenTextures(1, textures, 0);
            int textureType = GLES11Ext.GL_TEXTURE_EXTERNAL_OES;
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(textureType, textures[0]);
            GLES20.glTexParameteri(textureType, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(textureType, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(textureType, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
            GLES20.glTexParameteri(textureType, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST);
            return textures[0];
        }

        /**
         * Draws the external texture in SurfaceTexture onto the current EGL surface.
         */
        public void draw() {
            // Uses whichever surface and context are current, so renderLoop must bind the output
            // before each call.
            GLES20.glUseProgram(program);

            GLES20.glEnableVertexAttribArray(positionHandle);
            GLES20.glVertexAttribPointer(positionHandle,
                    3, GLES20.GL_FLOAT, false, 12, //arg3, 4 * 3
                    positionBuffer != null ? positionBuffer : VERTICES_BUFFER); //arg4, 3D(x,y,z)
            GLES20.glEnableVertexAttribArray(texCoordHandle);
            GLES20.glVertexAttribPointer(texCoordHandle,
                    4, GLES20.GL_FLOAT, false, 16, //arg3, 4 * 4
                    texCoordBuffer != null ? texCoordBuffer : TEXCOORDS_BUFFER); //arg4, 4D(x,y,z,w)

            // The calls below post-multiply, so each vertex is scaled first, then translated,
            // mirrored and finally rotated; with equal source and destination sizes the scale is 1
            // and the translation 0.
            Matrix.setIdentityM(mvpMatrix, 0);

            // rotate by -rotation degrees around the z axis
            Matrix.rotateM(mvpMatrix, 0, -rotation, 0.f, 0.f, 1.f);

            // mirror horizontally
            if (flipped) {
                Matrix.scaleM(mvpMatrix, 0, -1.f, 1.f, 1.f);
            }

            // offset and scale to the cropped area
            Matrix.translateM(mvpMatrix, 0,
                        (float) (srcWidth - dstWidth) / dstWidth,
                        (float) (srcHeight - dstHeight) / dstHeight, 0.f);

            // For source 1000 and destination 500 on one axis, the scale is 2 and the translation
            // (1000-500)/500=1, so the quad's x range of -1..1 becomes -2..2 and then -1..3.
            Matrix.scaleM(mvpMatrix, 0,
                        (float) srcWidth / dstWidth,
                        (float) srcHeight / dstHeight, 1.f);
            // GLES 2.0 requires transpose=false; android.opengl.Matrix already stores matrices
            // column-major.
            GLES20.glUniformMatrix4fv(mvpMatrixHandle, 1, false, mvpMatrix, 0);
            GLES20.glUniformMatrix4fv(stMatrixHandle, 1, false, stMatrix, 0);
            // Four strip vertices make two triangles that cover the whole quad.
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
            GLES20.glDisableVertexAttribArray(positionHandle);
            GLES20.glDisableVertexAttribArray(texCoordHandle);

            // Done rendering, unbind the program
            GLES20.glUseProgram(0);
        }

        public void setRotation(int rotation) {
            this.rotation = rotation;
        }

        /**
         * renderLoop passes the output surface's own size here.
         */
        public void setSourceSize(int width, int height) {
            this.srcWidth = width;
            this.srcHeight = height;
        }

        public void setPositionBuffer(FloatBuffer positionBuffer) {
            this.positionBuffer = positionBuffer;
        }

        public void setFlipped(boolean flipped) {
            this.flipped = flipped;
        }

        public void setDestSize(int width, int height) {
            this.dstWidth = width;
            this.dstHeight = height;
        }

        public void setTexCoordBuffer(FloatBuffer texCoordBuffer) {
            this.texCoordBuffer = texCoordBuffer;
        }

        /**
         * Returns the live array, so getTransformMatrix in awaitNewImage2 writes straight into the
         * matrix that draw uploads.
         */
        public float[] getStMatrix() {
            return stMatrix;
        }

        public int getTextureId() {
            return textureId;
        }

        /**
         * Needs a current context; called once from setupInput, it compiles and links the program,
         * caches the attribute and uniform locations, and creates the external texture whose id
         * feeds the SurfaceTexture.
         */
        public void initProgram() {
            final String VERTEX_SHADER =
                    "uniform mat4 uMVPMatrix;\n" + // proj matrix, with rotate crop param
                    "uniform mat4 uSTMatrix;\n" +
                    "attribute vec4 aPosition;\n" + // vertexs coords
                    "attribute vec4 aTextureCoord;\n" +
                    "varying vec4 vTextureCoord;\n" +
                    "void main() {\n" +
                    "    gl_Position = uMVPMatrix * aPosition;\n" + // modelViewProjectionMatrix * modelPos
                    "    vTextureCoord = uSTMatrix * aTextureCoord;\n" +
                    "}\n";

            // Sampling an external texture needs the extension directive and samplerExternalOES;
            // only the xy of the transformed coordinate are used.
            final String FRAGMENT_SHADER =
                    "#extension GL_OES_EGL_image_external : require\n" +
                    "precision mediump float;\n" +
                    "varying vec4 vTextureCoord;\n" +
                    "uniform samplerExternalOES sTexture;\n" +
                    "void main() {\n" +
                    "    gl_FragColor = texture2D(sTexture, vTextureCoord.xy);" +
                    "}\n";

            // create shader program
            program = createProgram(VERTEX_SHADER, FRAGMENT_SHADER);
            if (program == 0) {
                throw new RuntimeException("failed creating program");
            }

            // Looked up once here and reused by every draw.
            positionHandle = GLES20.glGetAttribLocation(program, "aPosition");
            texCoordHandle = GLES20.glGetAttribLocation(program, "aTextureCoord");
            mvpMatrixHandle = GLES20.glGetUniformLocation(program, "uMVPMatrix");
            stMatrixHandle = GLES20.glGetUniformLocation(program, "uSTMatrix");

            // create texture
            textureId = createTexture();
        }
    }

    /**
     * Called on the render thread during the draw pass, after the surface has been drawn and
     * before it is swapped, with the RGBA pixels of that surface.
     */
    public interface RenderFrameListener {
        void onPixelsRead(Surface surface, final Buffer pixelBuffer);
    }
}
