/*
 * Carries one encoded frame's bytes, key-frame and last-frame flags and timestamp in public
 * fields; the byte array is kept as passed, not copied.
 */
package com.galtenor.yungame.weiduan.beans.game;

public class EncodedFrame {
    public byte[] data;
    public boolean keyFrame;
    public boolean lastFrame;
    public long timestamp;

    public EncodedFrame(byte[] data, boolean keyFrame, boolean lastFrame, long timestamp) {
        this.keyFrame = keyFrame;
        this.lastFrame = lastFrame;
        this.timestamp = timestamp;
        this.data = data;
    }
}
