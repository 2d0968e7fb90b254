/*
 * The holder gets its surface on the first layout with a positive size, and surfaceChanged always
 * reports RGBX_8888; a later zero size keeps the surface, and only detaching destroys it.
 */
package host;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.ArrayList;

/**
 * Host stand-in for the window system's part in a SurfaceView, on top of Robolectric's
 * ShadowSurfaceView: once the view is laid out with a size, its holder gets a Surface and tells
 * its callbacks surfaceCreated and surfaceChanged (again on each new size); when the view leaves
 * the window, surfaceDestroyed. A created surface shows the latest picture a video decoder posted
 * to it (ShadowVideoDisplay), scaled to the view, or black.
 */
@Implements(SurfaceView.class)
public class ShadowSurfaceWindow extends ShadowSurfaceView {
    @RealObject
    private SurfaceView view;
    private WindowHolder holder;

    @Implementation
    protected SurfaceHolder getHolder() {
        if (holder == null) {
            holder = new WindowHolder();
            view.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                           int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    holder.resize(right - left, bottom - top);
                }
            });
            view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                    holder.destroy();
                }
            });
        }
        return holder;
    }

    @Implementation
    protected void dispatchDraw(Canvas canvas) {
        if (holder != null && holder.surface != null) {
            // Unlike Android, which composites the surface's content behind the view, the view
            // paints it itself: black, then the latest decoder picture stretched to its bounds.
            canvas.drawColor(Color.BLACK);
            Bitmap picture = ShadowVideoDisplay.picture(holder.surface);
            if (picture != null) {
                canvas.drawBitmap(picture, null, new Rect(0, 0, view.getWidth(), view.getHeight()), null);
            }
        }
    }

    static class WindowHolder extends FakeSurfaceHolder {
        private Surface surface;
        private int width;
        private int height;

        void resize(int newWidth, int newHeight) {
            if (newWidth <= 0 || newHeight <= 0 || (newWidth == width && newHeight == height)) {
                return;
            }
            if (surface == null) {
                surface = new Surface(new SurfaceTexture(0));
                for (SurfaceHolder.Callback callback : new ArrayList<SurfaceHolder.Callback>(getCallbacks())) {
                    callback.surfaceCreated(this);
                }
            }
            width = newWidth;
            height = newHeight;
            emitSurfaceChanged(PixelFormat.RGBX_8888, width, height);
        }

        void destroy() {
            if (surface == null) {
                return;
            }
            for (SurfaceHolder.Callback callback : new ArrayList<SurfaceHolder.Callback>(getCallbacks())) {
                callback.surfaceDestroyed(this);
            }
            surface.release();
            surface = null;
            width = 0;
            height = 0;
        }

        @Override
        public Surface getSurface() {
            return surface;
        }

        @Override
        public Rect getSurfaceFrame() {
            return new Rect(0, 0, width, height);
        }
    }
}
