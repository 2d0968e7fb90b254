package com.geetest.onelogin.operator;

import com.geetest.onelogin.listener.LoginCallback;
import com.geetest.onelogin.model.AuthRequest;

/** Stand-in for the GeeTest OneLogin SDK's operator base (sign-in service, not in this build). */
public abstract class Operator {
    protected final AuthRequest request;
    protected LoginCallback listener;

    protected Operator(AuthRequest request) {
        this.request = request;
    }

    public void setListener(LoginCallback listener) {
        this.listener = listener;
    }

    public abstract void requestToken();

    @Override
    public String toString() {
        return getClass().getSimpleName() + "(" + request.getOperatorType() + ")";
    }
}
