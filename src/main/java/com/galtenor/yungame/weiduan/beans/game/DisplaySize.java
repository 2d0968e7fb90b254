/*
 * Holds a display width and height as public mutable int fields, set once by the constructor.
 */
package com.galtenor.yungame.weiduan.beans.game;

import android.hardware.Sensor;

public class DisplaySize {
    public int width;
    public int height;

    public DisplaySize(Sensor lightSensor, boolean wantPhysicalResolution, int width, int height) {
        this.width = width;
        this.height = height;
    }
}
