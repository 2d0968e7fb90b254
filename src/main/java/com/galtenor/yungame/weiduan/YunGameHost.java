/*
 * Lets the game presenter reach the view that shows the game, giving it that view's Surface and
 * Context and ways to send custom messages and activity results onward.
 */
package com.galtenor.yungame.weiduan;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Surface;

/**
 * 游戏Host, 用于提供游戏所需的Context和Surface等重要信息
 */
public interface YunGameHost {

    Surface getViewSurface();

    Context getContext();

    /**
     * 向云游戏发送自定义消息
     */
    void sendCustomizeMessageToYunGame(Bundle bundle);

    /**
     * 发送Activity返回的结果
     */
    void sendActivityResult(Intent data);

}
