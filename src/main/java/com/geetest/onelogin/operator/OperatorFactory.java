/*
 * Maps the operator type string on an AuthRequest to an Operator implementation, gated by SDK
 * checkers. A static block registers one checker per key and sets each checker's enabled flag once
 * from isAvailable when the class loads. createOperator and isSupported then only read those flags
 * through isSdkReady.
 */
package com.geetest.onelogin.operator;

import com.geetest.onelogin.model.AuthRequest;
import com.geetest.onelogin.operator.cm.CmOperator;
import com.geetest.onelogin.operator.cm.CmSdkChecker;
import com.geetest.onelogin.operator.ct.CtOperator;
import com.geetest.onelogin.operator.cu.CuOperator;
import com.geetest.onelogin.utils.DebugLog;
import com.geetest.onelogin.utils.ErrorReporter;

import java.util.HashMap;
import java.util.Map;

/**
 *     创建国内3大运营商的授权方式，并且检查运营商SDK
 */
public class OperatorFactory {

    /**
     * Keyed by the same "CM", "CU" and "CT" strings that createOperator switches on; each checker
     * holds the class name it probes.
     */
    private static final Map<String, BaseSdkChecker> operators;

    static {
        operators = new HashMap<>();
        operators.put("CM", new CmSdkChecker("com.cmic.sso.sdk.auth.AuthnHelper"));
        operators.put("CU", new BaseSdkChecker("com.unigeetest.xiaowo.account.shield.UniAccountHelper"));
        operators.put("CT", new BaseSdkChecker("cn.com.chinatelecom.account.api.CtAuth"));
        // The first exception ends the loop, so the remaining checkers keep their prior enabled
        // value; the error is reported rather than rethrown, so class loading still completes.
        try {
            for (Map.Entry<String, BaseSdkChecker> item : operators.entrySet()) {
                BaseSdkChecker checker = item.getValue();
                checker.setEnabled(checker.isAvailable());
            }
        } catch (Exception e) {
            ErrorReporter.report(e);
        }
    }

    public static Operator createOperator(AuthRequest request) {
        Operator operator = null;
        String operatorType = request.getOperatorType();
        // Any type outside the three cases, or a disabled SDK, leaves operator null, which callers
        // treat as failure. The CU branch uses a static create method rather than a constructor.
        switch (operatorType) {
            case "CM":
                if (isSdkReady("CM")) {
                    operator = new CmOperator(request);
                }
                break;
            case "CT":
                if (isSdkReady("CT")) {
                    operator = new CtOperator(request);
                }
                break;
            case "CU":
                if (isSdkReady("CU")) {
                    operator = CuOperator.create(request);
                }
                break;
        }
        DebugLog.log("build operator: " + operator);
        return operator;
    }

    public static boolean isSupported(String operator) {
        // True only when the name is one of the three keys and that key's checker was enabled at
        // load.
        boolean res = "CM".equals(operator) || "CU".equals(operator) || "CT".equals(operator);
        return res && isSdkReady(operator);
    }

    private static boolean isSdkReady(String operatorType) {
        return operators.containsKey(operatorType) && operators.get(operatorType).isEnabled();
    }

}
