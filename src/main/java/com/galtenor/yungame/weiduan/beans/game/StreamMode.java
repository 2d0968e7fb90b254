/*
 * Two stream modes; fromCode maps 1 to Blit and every other int, including 0, to none.
 */
package com.galtenor.yungame.weiduan.beans.game;

public enum StreamMode {
    Blit(1), none(0);

    StreamMode(int code) {}

    public static StreamMode fromCode(int code) {
        switch (code) {
            case 1:
                return Blit;
            case 0:
            default:
                return StreamMode.none;
        }
    }
}
