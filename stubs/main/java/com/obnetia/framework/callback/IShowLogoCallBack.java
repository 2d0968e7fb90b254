package com.obnetia.framework.callback;

/**
 * Stand-in for the channel SDK's logo callback: told when the logo has been shown.
 */
public interface IShowLogoCallBack {
    void onFinished(String msg, int code);
}
