package com.seltevo.bingf.lmzh_cws;

import org.json.JSONObject;

/**
 * Receives the channel SDK's results, with the SDK's code, from an SDKInterface.
 */
public interface SDKResult {
    /**
     * code is the SDK's result code; every kind of result comes through this one method.
     */
    void onResult(int code, JSONObject data);
}
