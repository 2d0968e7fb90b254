package com.geetest.onelogin.operator.cu;

import com.geetest.onelogin.listener.result.TokenResult;
import com.geetest.onelogin.model.AuthRequest;
import com.geetest.onelogin.operator.Operator;

/**
 * Stand-in for the GeeTest OneLogin SDK's China Unicom operator (sign-in service, not in this build).
 * China Unicom's SDK is not in this app, so OperatorFactory never builds it; asked anyway, it fails.
 */
public class CuOperator extends Operator {

    private CuOperator(AuthRequest request) {
        super(request);
    }

    public static Operator create(AuthRequest request) {
        return new CuOperator(request);
    }

    @Override
    public void requestToken() {
        listener.onFailure(request, TokenResult.toJson(request, "-20203", "China Unicom's SDK is not in this app"));
    }
}
