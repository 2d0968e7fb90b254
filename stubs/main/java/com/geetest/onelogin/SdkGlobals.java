package com.geetest.onelogin;

/**
 * Stand-in for the GeeTest OneLogin SDK's global flags (sign-in service, not in this build).
 * The driving SDK sets themeConfigReady once the app has handed in the auth page's theme.
 */
public class SdkGlobals {
    public static volatile boolean themeConfigReady;
}
