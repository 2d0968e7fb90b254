package com.geetest.onelogin.listener.result;

import com.geetest.onelogin.model.AuthRequest;

import org.json.JSONException;
import org.json.JSONObject;

/** Stand-in for the GeeTest OneLogin SDK's result JSON (sign-in service, not in this build). */
public class TokenResult {

    public static JSONObject toJson(AuthRequest request) {
        return json("status", 200, "operator", request.getOperatorType(), "token", request.getToken());
    }

    public static JSONObject toJson(AuthRequest request, String errorCode, String msg) {
        return json("status", 500, "operator", request.getOperatorType(), "errorCode", errorCode, "msg", msg);
    }

    private static JSONObject json(Object... keysAndValues) {
        JSONObject json = new JSONObject();
        try {
            for (int i = 0; i < keysAndValues.length; i += 2) {
                json.put((String) keysAndValues[i], keysAndValues[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return json;
    }
}
