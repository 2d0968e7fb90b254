package com.geetest.onelogin.listener;

import com.geetest.onelogin.model.AuthRequest;

import org.json.JSONObject;

/** Stand-in for the GeeTest OneLogin SDK's operator callback (sign-in service, not in this build). */
public interface LoginCallback {
    void onSuccess(AuthRequest request);

    void onFailure(AuthRequest request, JSONObject result);
}
