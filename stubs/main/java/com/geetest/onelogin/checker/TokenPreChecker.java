package com.geetest.onelogin.checker;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.geetest.onelogin.model.AuthRequest;

/**
 * Stand-in for the GeeTest OneLogin SDK's checks before a token request (sign-in service, not in
 * this build).
 */
public class TokenPreChecker {

    public String buildMessage(String message) {
        return message;
    }

    /** True when the SIM now belongs to another operator than the one the pre token was got for. */
    public boolean isSimChanged(AuthRequest request) {
        TelephonyManager tm = (TelephonyManager) request.getContext().getSystemService(Context.TELEPHONY_SERVICE);
        String simOperator = tm == null ? "" : tm.getSimOperator();
        String type = null;
        if (simOperator.matches("4600[02478]")) {
            type = "CM";
        } else if (simOperator.matches("4600[169]")) {
            type = "CU";
        } else if (simOperator.matches("460(03|05|11)")) {
            type = "CT";
        }
        return type != null && !type.equals(request.getOperatorType());
    }

    /**
     * The pre-token step belongs to the driving SDK, which builds the AuthRequest from its result,
     * so it has always finished once a node holds a request.
     */
    public boolean isPreGetTokenFinished() {
        return true;
    }
}
