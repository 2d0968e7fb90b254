package com.geetest.onelogin.operator;

import com.geetest.onelogin.utils.Reflection;

/**
 * Stand-in for the GeeTest OneLogin SDK's operator SDK check (sign-in service, not in this build):
 * an operator is usable when its SDK's entry class is in the app.
 */
public class BaseSdkChecker {
    private final String className;
    private volatile boolean enabled = true;

    public BaseSdkChecker(String className) {
        this.className = className;
    }

    public String getClassName() {
        return className;
    }

    protected boolean isAvailable() {
        return Reflection.hasClass(className);
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
