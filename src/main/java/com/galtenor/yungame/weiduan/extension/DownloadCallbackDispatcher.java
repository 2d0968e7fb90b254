/*
 * Sends download progress and completion to every registered DownloadCallback, in the same way as
 * CloudCallbackDispatcher. A copy-on-write list lets each dispatch loop run over a snapshot, so
 * listeners may unregister from inside a callback.
 */
package com.galtenor.yungame.weiduan.extension;

import com.galtenor.yungame.weiduan.http.Response;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DownloadCallbackDispatcher implements DownloadCallback {

    private final List<DownloadCallback> callbacks = new CopyOnWriteArrayList<>();

    public void addDownloadCallback(DownloadCallback downloadCallback) {
        // Duplicate registrations are ignored, so each listener hears every event once.
        if (!callbacks.contains(downloadCallback)) {
            callbacks.add(downloadCallback);
        }
    }

    @Override
    public void onFinish(Response<?> result) {
        for (DownloadCallback callback : callbacks) {
            callback.onFinish(result);
        }
    }

    @Override
    public void onProgress(int progress, long currentTime, long costTime) {
        // The arguments pass through unchanged, with no range check or scaling of progress.
        for (DownloadCallback callback : callbacks) {
            callback.onProgress(progress, currentTime, costTime);
        }
    }

    public void removeDownloadCallback(DownloadCallback downloadCallback) {
        callbacks.remove(downloadCallback);
    }

}
