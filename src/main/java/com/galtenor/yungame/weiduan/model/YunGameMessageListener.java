/*
 * Receiver side of YunGameMessage: gets whole message-change intents and only the content text of
 * custom messages.
 */
package com.galtenor.yungame.weiduan.model;

import android.content.Intent;

/**
 * @Description
 *  云游戏消息监听器.
 **/

public interface YunGameMessageListener{
    void onYunGameMessageChange(Intent intent);
    void onCustomizeMessageChange(String content);
}
