/*
 * Callbacks a game view's owner receives about a cloud game session. They cover start success or
 * failure, connection, end and time-over events, and changes in frame rate, packet loss, bitrate
 * and echo delay, along with game, custom and async messages.
 */
package com.galtenor.yungame.weiduan;

import android.content.Intent;
import android.os.Bundle;

public interface YunGameListener {

    /**
     * 开启云游戏成功
     */
    void onSuccess();

    /**
     * 开启云游戏失败
     */
    void onError(String msg);

    /**
     * 云游戏连接成功, 进入游戏
     */
    void onYunGameConnected();

    /**
     * 云游戏结束回调
     */
    void onYunGameDestroy();

    /**
     * 游戏结束时间
     */
    void onYunGameTimeOver();

    /**
     * 游戏帧率变化
     */
    void onYunGameFpsChange(int fps);

    /**
     * 游戏丢包率变化
     */
    void onYunGameLossPacketChange(int percent);

    /**
     * 游戏消息
     */
    void onYunGameMessageChange(Intent data);

    /**
     * 自定义消息
     */
    void onCustomizeMessageChange(String data);

    /**
     * 异步消息
     * @param uuid 作为唯一id标识
     */
    void onAsyncMessageChange(Bundle result, String uuid);

    /**
     * 码率变化
     */
    void onBitrateChange(int bitrate);

    /**
     * 回显延迟变化
     */
    void onEchoDelay(int delay);
}
