/*
 * Holds four encoder settings (bitrate mode, bitrate, fps and I-frame interval) as plain ints with
 * getters and setters and no checks.
 */
package com.galtenor.yungame.weiduan.beans.game;

public class YunStreamConfig {
    /**
     * Every field starts at -1, so a getter returns -1 until its setter runs; a caller can test
     * for -1 to tell an unset value from one that was set.
     */
    private int bitrateMode = -1;
    private int bitrate = -1;
    private int fps = -1;
    private int iframeInterval = -1;

    public int getBitrate() {
        return bitrate;
    }

    public int getBitrateMode() {
        return bitrateMode;
    }

    public int getFps() {
        return fps;
    }

    public int getIframeInterval() {
        return iframeInterval;
    }

    public void setBitrate(int bitrate) {
        this.bitrate = bitrate;
    }

    public void setBitrateMode(int bitrateMode) {
        this.bitrateMode = bitrateMode;
    }

    public void setFps(int fps) {
        this.fps = fps;
    }

    public void setIframeInterval(int iframeInterval) {
        this.iframeInterval = iframeInterval;
    }

    @Override
    public String toString() {
        return "YunStreamConfig{" +
                "bitrateMode=" + bitrateMode +
                ", bitrate=" + bitrate +
                ", fps=" + fps +
                ", iframeInterval=" + iframeInterval +
                '}';
    }
}
