/*
 * Declares the start, stop, frame-feeding and MIME-type operations that a concrete audio codec
 * implements.
 */
package com.galtenor.yungame.client;

public abstract class AudioCodec {

    public abstract void stop();

    public abstract void enqueueFrame(byte[] data, boolean configFlag);

    public abstract String getMimeType();

    public abstract void start();

}
