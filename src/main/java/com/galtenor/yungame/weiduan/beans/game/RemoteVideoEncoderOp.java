/*
 * Operation codes for a remote video encoder with their integer values; fromCode maps a received
 * code back to a constant.
 */
package com.galtenor.yungame.weiduan.beans.game;

public enum RemoteVideoEncoderOp {
    Create(1),
    Destroy(2),
    Control(3),
    Encode(4),
    none(0);
    final int code;
    RemoteVideoEncoderOp(int code) {
        this.code = code;
    }

    /**
     * Only codes 1 to 4 match; 5, 0 and every other value give none, so there is no counterpart to
     * the decoder's VideoFrame code.
     */
    public static RemoteVideoEncoderOp fromCode(int code) {
        switch (code) {
            case 1:
                return RemoteVideoEncoderOp.Create;
            case 2:
                return RemoteVideoEncoderOp.Destroy;
            case 3:
                return RemoteVideoEncoderOp.Control;
            case 4:
                return RemoteVideoEncoderOp.Encode;
            default:
                return RemoteVideoEncoderOp.none;
        }
    }
}
