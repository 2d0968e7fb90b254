/*
 * Bundles a channel number, path, length and OutputStream for one write in public fields; offset
 * has no constructor argument and starts at 0.
 */
package com.galtenor.yungame.weiduan.beans.game;

import java.io.OutputStream;

public class FileWriteTask {
    public int channel;
    public String path;
    public long length;
    public OutputStream output;
    public long offset = 0;

    public FileWriteTask(int channel, String path, long length, String segName, OutputStream os) {
        this.channel = channel;
        this.path = path;
        this.length = length;
        this.output = os;
    }
}
