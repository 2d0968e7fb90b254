/*
 * Receives the Response a BackgroundExecutor task delivers when it finishes or is cancelled.
 */
package com.galtenor.yungame.weiduan.work;

import com.galtenor.yungame.weiduan.http.Response;

public interface ResultCallback<T> {

    /**
     * 获取结果
     *
     * @param response
     */
    void onFinish(Response<T> response);

}
