package com.geetest.onelogin.controller;

import com.geetest.onelogin.utils.Logger;

/** Stand-in for the GeeTest OneLogin SDK's controller (sign-in service, not in this build). */
public class SdkController {
    private static final SdkController INSTANCE = new SdkController();

    public static SdkController getInstance() {
        return INSTANCE;
    }

    public void onSimChanged() {
        Logger.info("SIM changed: the pre token is dropped, preGetToken has to run again");
    }
}
