package com.cmic.sso.sdk.auth;

import org.json.JSONObject;

/**
 * Stand-in for China Mobile's quick-login SDK (sign-in service, not in this build): receives a
 * token request's answer, {"resultCode", "desc", "traceId"} and, on success, "token".
 */
public interface TokenListener {
    void onTokenResult(JSONObject result);
}
