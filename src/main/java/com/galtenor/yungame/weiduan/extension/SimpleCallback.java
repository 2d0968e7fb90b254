/*
 * Single-method callback that reports a status string, such as "time up".
 */
package com.galtenor.yungame.weiduan.extension;

public interface SimpleCallback {
    void onCallback(String status);
}
