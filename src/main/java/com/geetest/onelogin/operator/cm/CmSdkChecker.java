/*
 * Decides by reflection whether the CM SDK on the classpath can be used. isAvailable first
 * requires an exact version string, then the main classes, then a set of methods and fields on one
 * auth class, each probed with exact parameter or field types. Because the checks are joined with
 * short-circuit AND, a version mismatch skips every class and member probe.
 */
package com.geetest.onelogin.operator.cm;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.cmic.sso.sdk.auth.TokenListener;
import com.geetest.onelogin.operator.BaseSdkChecker;
import com.geetest.onelogin.utils.Reflection;

import org.json.JSONObject;

public class CmSdkChecker extends BaseSdkChecker {

    public CmSdkChecker(String mainClass) {
        super(mainClass);
    }

    private boolean isSdkVersionMatch() {
        // Reads the static SDK_VERSION field; any result that is not a String, such as null,
        // counts as no match.
        Object result = Reflection.getFieldValue("com.cmic.sso.sdk.auth.c", "SDK_VERSION", String.class);
        if (result instanceof String) {
            // Only this single version string passes, so any other SDK version disables the CM
            // operator.
            return TextUtils.equals("quick_login_android_5.9.1", (String) result);
        }
        return false;
    }

    private boolean hasRequiredClasses() {
        String mainClass = getClassName();
        // The main class passed to the constructor must also expose getInstance(Context).
        return Reflection.hasClass(mainClass) &&
                Reflection.hasClass("com.cmic.sso.sdk.auth.TokenListener") &&
                Reflection.hasClass("com.cmic.sso.sdk.a") &&
                Reflection.hasMethod(mainClass, "getInstance", new Class[]{Context.class});
    }

    private boolean hasRequiredMethods() {
        // The class is checked first so that its member probes never run when it is absent. The
        // method name a is checked with two different parameter lists, and two fields are checked
        // against their declared types.
        return Reflection.hasClass("com.cmic.sso.sdk.auth.c") &&
                Reflection.hasMethod("com.cmic.sso.sdk.auth.c", "setOverTime", new Class[]{long.class}) &&
                Reflection.hasMethod("com.cmic.sso.sdk.auth.c", "setDebugMode", new Class[]{boolean.class}) &&
                Reflection.hasMethod("com.cmic.sso.sdk.auth.c", "a", com.cmic.sso.sdk.a.class, String.class, String.class, String.class, int.class, TokenListener.class) &&
                Reflection.hasField("com.cmic.sso.sdk.auth.c","d", Handler.class) &&
                Reflection.hasField("com.cmic.sso.sdk.auth.c", "a", com.cmic.sso.sdk.auth.a.class) &&
                Reflection.hasMethod("com.cmic.sso.sdk.auth.c","a", new Class[] {TokenListener.class}) &&
                Reflection.hasMethod("com.cmic.sso.sdk.auth.c", "callBackResult", String.class, String.class, com.cmic.sso.sdk.a.class, JSONObject.class);
    }

    @Override
    protected boolean isAvailable() {
        return isSdkVersionMatch() && hasRequiredClasses() && hasRequiredMethods();
    }
}
