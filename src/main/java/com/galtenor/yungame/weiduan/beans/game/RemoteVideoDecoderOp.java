/*
 * Operation codes for a remote video decoder with their integer values; fromCode turns a received
 * code back into its constant.
 */
package com.galtenor.yungame.weiduan.beans.game;

public enum RemoteVideoDecoderOp {
    Create(1),
    Destroy(2),
    Control(3),
    Decode(4),
    VideoFrame(5),
    none(0);
    final int code;
    RemoteVideoDecoderOp(int code) {
        this.code = code;
    }

    /**
     * Any code outside 1 to 5, including 0, yields none rather than throwing.
     */
    public static RemoteVideoDecoderOp fromCode(int code) {
        switch (code) {
            case 1:
                return Create;
            case 2:
                return Destroy;
            case 3:
                return Control;
            case 4:
                return Decode;
            case 5:
                return VideoFrame;
            default:
                return none;
        }
    }
}
