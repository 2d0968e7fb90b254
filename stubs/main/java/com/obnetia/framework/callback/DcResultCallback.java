package com.obnetia.framework.callback;

import org.json.JSONObject;

/**
 * Stand-in for the channel SDK's result callback (the SDK is not available here).
 * Codes: 1/2 init, 3/4 login, 5/6 switch account, 7/8 logout, 9 paid, 10 paid and waiting,
 * 11 pay failed, 12 the game closes itself, 13 pay cancelled, 14 exit dialog closed while not
 * logged in, 16 real-name query, 17 real-name verification.
 */
public interface DcResultCallback {
    void onResult(int code, JSONObject data);
}
