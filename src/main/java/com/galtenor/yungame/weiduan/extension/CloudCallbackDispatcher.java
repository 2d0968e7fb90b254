/*
 * Sends each cloud response on to every registered CloudCallback. The class itself implements
 * CloudCallback, so callers can treat the whole group as one listener. Registration and dispatch
 * share one copy-on-write list, so a callback may add or remove listeners during dispatch without
 * breaking the loop.
 */
package com.galtenor.yungame.weiduan.extension;

import com.galtenor.yungame.weiduan.http.Response;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class CloudCallbackDispatcher implements CloudCallback {

    /**
     * Each loop runs over a snapshot of this copy-on-write list, so listeners added or removed
     * during dispatch take effect from the next event.
     */
    private final List<CloudCallback> callbacks = new CopyOnWriteArrayList<>();

    public void addCloudCallback(CloudCallback cloudCallback) {
        // The contains check stops a duplicate registration, which would otherwise call that
        // listener twice per event.
        if (!callbacks.contains(cloudCallback)) {
            callbacks.add(cloudCallback);
        }
    }

    @Override
    public void onBenefitsResponse(Response<?> filter) {
        // A callback that throws ends this loop, so the listeners after it miss that event.
        for (CloudCallback callback : callbacks) {
            callback.onBenefitsResponse(filter);
        }
    }

    @Override
    public void onBindDeviceResponse(Response<?> filter) {
        for (CloudCallback callback : callbacks) {
            callback.onBindDeviceResponse(filter);
        }
    }

    @Override
    public void onConnectDeviceResponse(Response<?> filter) {
        for (CloudCallback callback : callbacks) {
            callback.onConnectDeviceResponse(filter);
        }
    }

    @Override
    public void onLoginResponse(Response<?> filter) {
        for (CloudCallback callback : callbacks) {
            callback.onLoginResponse(filter);
        }
    }

    public void removeCloudCallback(CloudCallback cloudCallback) {
        callbacks.remove(cloudCallback);
    }

}
