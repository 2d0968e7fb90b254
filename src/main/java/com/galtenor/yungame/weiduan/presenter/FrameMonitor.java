/*
 * Counts frames on each recordFrame call and, about once a second, turns the frames and bytes
 * gathered since the last sample into a frame rate and a bit rate, keeping the highest bit rate
 * seen.
 */
package com.galtenor.yungame.weiduan.presenter;

import android.util.Log;

public class FrameMonitor {
    private long lastSampleTime = 0;
    private long bytesSinceSample = 0;
    private int frameCount;
    private int maxBitrate = 0;
    private int frameMark = 0;

    public void recordFrame() {
        long now = System.currentTimeMillis();
        frameCount += 1;

        // 首次进入时初始化基准
        if (lastSampleTime == 0) {
            lastSampleTime = now;
            bytesSinceSample = 0;
            frameMark = frameCount;
            return;
        }

        long elapsed = now - lastSampleTime;
        if (elapsed >= 1000) {
            // Scales by 8 for bits and by 1000 for milliseconds, so 250,000 bytes over 2,000 ms
            // gives 1,000,000 bits per second.
            long bitsPerSecond = (bytesSinceSample * 8L * 1000L) / elapsed;
            if (bitsPerSecond > maxBitrate) maxBitrate = (int) bitsPerSecond;
            long curFrames = frameCount - frameMark;
            // 120 frames over 2,000 ms gives 60 fps.
            float fps = curFrames * 1000.0F / elapsed;
            lastSampleTime = now;
            bytesSinceSample = 0;
            frameMark = frameCount;
            Log.e("lbclda.frame", "increaseVideoFrame: " + fps);
        }
    }

}
