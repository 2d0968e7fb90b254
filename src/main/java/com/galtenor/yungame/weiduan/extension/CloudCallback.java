/*
 * Listener contract for four kinds of cloud responses, each delivered as a Response of any payload
 * type.
 */
package com.galtenor.yungame.weiduan.extension;

import com.galtenor.yungame.weiduan.http.Response;

public interface CloudCallback {
    void onBenefitsResponse(Response<?> filter);
    void onBindDeviceResponse(Response<?> filter);
    void onConnectDeviceResponse(Response<?> filter);
    void onLoginResponse(Response<?> filter);
}
