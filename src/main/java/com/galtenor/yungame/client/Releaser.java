/*
 * A hook type whose release() VideoDecoder2.destroy calls when a releaser is set.
 */
package com.galtenor.yungame.client;

public class Releaser {
    public void release() {
        throw null;
    }
}
