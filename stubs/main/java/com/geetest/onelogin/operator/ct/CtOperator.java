package com.geetest.onelogin.operator.ct;

import com.geetest.onelogin.listener.result.TokenResult;
import com.geetest.onelogin.model.AuthRequest;
import com.geetest.onelogin.operator.Operator;

/**
 * Stand-in for the GeeTest OneLogin SDK's China Telecom operator (sign-in service, not in this build).
 * China Telecom's SDK is not in this app, so OperatorFactory never builds it; asked anyway, it fails.
 */
public class CtOperator extends Operator {

    public CtOperator(AuthRequest request) {
        super(request);
    }

    @Override
    public void requestToken() {
        listener.onFailure(request, TokenResult.toJson(request, "-20203", "China Telecom's SDK is not in this app"));
    }
}
