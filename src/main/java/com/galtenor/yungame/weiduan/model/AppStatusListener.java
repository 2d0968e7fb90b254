/*
 * Callbacks that ActivityMonitor fires when the app enters the foreground or background.
 */
package com.galtenor.yungame.weiduan.model;

/**
 * @Description
 *  前后台监听器.
 **/

public interface AppStatusListener{
    void onAppFront();
    void onAppBack();
}
