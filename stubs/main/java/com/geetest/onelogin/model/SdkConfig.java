package com.geetest.onelogin.model;

import com.geetest.onelogin.checker.ThemeType;

/**
 * Stand-in for the GeeTest OneLogin SDK's settings (sign-in service, not in this build). This
 * build uses the Normal theme: the SDK's own auth page, which needs a theme config (Advance would
 * leave the page to the app).
 */
public class SdkConfig {
    private static final SdkConfig INSTANCE = new SdkConfig();

    private final ThemeType themeType = ThemeType.Normal;
    private volatile int requestTimeout = 5000;

    public static SdkConfig getInstance() {
        return INSTANCE;
    }

    public ThemeType getThemeType() {
        return themeType;
    }

    public boolean needsThemeConfig() {
        return themeType == ThemeType.Normal;
    }

    /** In milliseconds. */
    public int getRequestTimeout() {
        return requestTimeout;
    }

    public void setRequestTimeout(int requestTimeout) {
        this.requestTimeout = requestTimeout;
    }
}
