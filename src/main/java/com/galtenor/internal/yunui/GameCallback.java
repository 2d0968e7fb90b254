/*
 * Receives cloud responses. Login results set a shared state flag, successful benefits responses
 * are parsed and attached through BenefitsHelper, and connect and bind responses have no effect.
 */
package com.galtenor.internal.yunui;

import android.util.Log;

import com.galtenor.internal.yunui.benefits.Benefits;
import com.galtenor.internal.yunui.ui.BenefitsHelper;
import com.galtenor.yungame.weiduan.extension.CloudCallback;
import com.galtenor.yungame.weiduan.http.Response;

public class GameCallback implements CloudCallback {

    /**
     * Stays 0 until the first login response, then becomes 1 after a success and 2 after a
     * failure.
     */
    public static int yunLoginState = 0;

    @Override
    public void onConnectDeviceResponse(Response<?> response) {

    }

    @Override
    public void onBindDeviceResponse(Response<?> response) {

    }

    @Override
    public void onLoginResponse(Response<?> response) {
        if (response.isSuccessful()) {
            yunLoginState = 1;
        } else {
            yunLoginState = 2;
        }
    }

    @Override
    public void onBenefitsResponse(Response<?> response) {
        Log.e("lbclda.callback", "onBenefitsResponse: " + response.message() + response);
        if (response.isSuccessful()) {
            // parse returns null for text that is not a JSON object, and in that case nothing is
            // attached.
            final Benefits benefits = Benefits.parse(String.valueOf(response.data()));
            if (benefits != null) BenefitsHelper.attachBenefits(benefits);
        }
    }

}
