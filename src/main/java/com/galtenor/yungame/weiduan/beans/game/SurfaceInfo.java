/*
 * Records a surface's size and status code; there are no setters, so the values are fixed by
 * whichever of the four constructors ran. The SurfaceHolder forms keep the holder, which has no
 * getter and appears only in toString.
 */
package com.galtenor.yungame.weiduan.beans.game;

import android.graphics.SurfaceTexture;
import android.view.SurfaceHolder;

public class SurfaceInfo {
    private SurfaceHolder surfaceHolder;
    private int width;
    private int height;
    /**
     * Defaults to 0, and width and height also stay 0 when a constructor without a size is used.
     */
    private int surfaceStatus = 0;

    public SurfaceInfo(SurfaceTexture holder, int surfaceStatus) {
        this.surfaceStatus = surfaceStatus;
    }

    public SurfaceInfo(SurfaceTexture holder, int width, int height, int surfaceStatus) {
        this.width = width;
        this.height = height;
        this.surfaceStatus = surfaceStatus;
    }

    public SurfaceInfo(SurfaceHolder holder, int surfaceStatus) {
        this.surfaceHolder = holder;
        this.surfaceStatus = surfaceStatus;
    }

    public SurfaceInfo(SurfaceHolder holder, int width, int height, int surfaceStatus) {
        this.surfaceHolder = holder;
        this.width = width;
        this.height = height;
        this.surfaceStatus = surfaceStatus;
    }

    public int getHeight() {
        return height;
    }

    public int getSurfaceStatus() {
        return surfaceStatus;
    }

    public int getWidth() {
        return width;
    }

    @Override
    public String toString() {
        // The printed name is SurfaceBeans rather than the class name, which matters when
        // searching logs.
        return "SurfaceBeans{" +
                "mSurfaceHolder=" + surfaceHolder +
                ", mWidth=" + width +
                ", mHeight=" + height +
                ", mSurfaceStatus=" + surfaceStatus +
                '}';
    }
}
