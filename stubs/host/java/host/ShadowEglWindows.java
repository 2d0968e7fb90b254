package host;

import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.EGL14;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEGL14;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Host stand-in for the GPU's window surfaces, on top of Robolectric's ShadowEGL14 (which fakes
 * the rest of EGL and draws nothing). Each window surface gets its own handle and remembers its
 * window, so that swapping buffers hands the frame on to whatever consumes that window (the video
 * encoder's input surface). Each thread has the display, surfaces and context it made current.
 */
@Implements(EGL14.class)
public class ShadowEglWindows extends ShadowEGL14 {
    private static final AtomicLong NEXT_HANDLE = new AtomicLong(0x1000);
    private static final Map<EGLSurface, Object> WINDOWS = new ConcurrentHashMap<EGLSurface, Object>();
    /** display, draw surface, read surface and context made current on this thread */
    private static final ThreadLocal<Object[]> CURRENT = new ThreadLocal<Object[]>();

    @Implementation
    protected static EGLSurface eglCreateWindowSurface(EGLDisplay display, EGLConfig config, Object window,
                                                       int[] attribs, int offset) {
        EGLSurface surface = ReflectionHelpers.callConstructor(EGLSurface.class,
                ReflectionHelpers.ClassParameter.from(long.class, NEXT_HANDLE.getAndIncrement()));
        if (window != null) {
            WINDOWS.put(surface, window);
        }
        return surface;
    }

    @Implementation
    protected static boolean eglDestroySurface(EGLDisplay display, EGLSurface surface) {
        WINDOWS.remove(surface);
        return true;
    }

    @Implementation
    protected static boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface) {
        Object window = WINDOWS.get(surface);
        if (window != null) {
            ShadowVideoEncoder.onFrameSwapped(window);
        }
        return true;
    }

    @Implementation
    protected static boolean eglMakeCurrent(EGLDisplay display, EGLSurface draw, EGLSurface read, EGLContext context) {
        // This always succeeds and checks no argument; real EGL14 returns false and sets an error
        // for a bad display, surface or context.
        CURRENT.set(new Object[] {display, draw, read, context});
        return true;
    }

    @Implementation
    protected static EGLDisplay eglGetCurrentDisplay() {
        return CURRENT.get() == null ? EGL14.EGL_NO_DISPLAY : (EGLDisplay) CURRENT.get()[0];
    }

    @Implementation
    protected static EGLSurface eglGetCurrentSurface(int readdraw) {
        return CURRENT.get() == null ? EGL14.EGL_NO_SURFACE
                : (EGLSurface) CURRENT.get()[readdraw == EGL14.EGL_READ ? 2 : 1];
    }

    @Implementation
    protected static EGLContext eglGetCurrentContext() {
        return CURRENT.get() == null ? EGL14.EGL_NO_CONTEXT : (EGLContext) CURRENT.get()[3];
    }
}
