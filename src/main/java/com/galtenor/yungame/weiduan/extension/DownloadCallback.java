/*
 * Listener for download progress updates and for the final download response.
 */
package com.galtenor.yungame.weiduan.extension;

import com.galtenor.yungame.weiduan.http.Response;

public interface DownloadCallback {
    void onFinish(Response<?> response);
    void onProgress(int progress, long currentTime, long costTime);
}
