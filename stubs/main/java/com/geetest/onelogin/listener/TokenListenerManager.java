package com.geetest.onelogin.listener;

import com.geetest.onelogin.utils.Logger;

/**
 * Stand-in for the GeeTest OneLogin SDK's token listener hub (sign-in service, not in this build);
 * the auth page that would listen is not in this build, so it only logs.
 */
public class TokenListenerManager {
    private static final TokenListenerManager INSTANCE = new TokenListenerManager();

    public static TokenListenerManager getInstance() {
        return INSTANCE;
    }

    public void onTokenRequestStart() {
        Logger.debug("token request start");
    }

    public void onTokenRequestSuccess() {
        Logger.debug("token request success");
    }
}
