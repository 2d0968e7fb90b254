/*
 * Two stateless hooks pass the caller's timer to GameTimer's start and resume wrappers.
 */
package com.galtenor.yungame.weiduan.presenter;

/**
 * 连接计时：首次连接时启动游戏计时器，重连后继续计时。
 */
public class ConnectTimeRecorder {

    public static void onFirstConnected(GameTimer timer) {
        GameTimer.startSafely(timer);
    }

    public static void onReconnected(GameTimer timer) {
        GameTimer.resumeSafely(timer);
    }
}
