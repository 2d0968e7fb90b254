package com.geetest.onelogin.operator.cm;

import com.cmic.sso.sdk.auth.AuthnHelper;
import com.cmic.sso.sdk.auth.TokenListener;
import com.geetest.onelogin.listener.result.TokenResult;
import com.geetest.onelogin.model.AuthRequest;
import com.geetest.onelogin.operator.Operator;

import org.json.JSONObject;

/**
 * Stand-in for the GeeTest OneLogin SDK's China Mobile operator (sign-in service, not in this
 * build): asks China Mobile's quick-login SDK for a token and hands its answer on.
 */
public class CmOperator extends Operator {

    public CmOperator(AuthRequest request) {
        super(request);
    }

    @Override
    public void requestToken() {
        AuthnHelper.getInstance(request.getContext()).getToken(request.getAppId(), request.getAppKey(), new TokenListener() {
            @Override
            public void onTokenResult(JSONObject result) {
                String token = result.optString("token");
                if (token.isEmpty()) {
                    listener.onFailure(request, TokenResult.toJson(request, result.optString("resultCode"), result.optString("desc")));
                } else {
                    request.setToken(token);
                    listener.onSuccess(request);
                }
            }
        });
    }
}
