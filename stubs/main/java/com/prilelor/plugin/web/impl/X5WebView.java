package com.prilelor.plugin.web.impl;

import android.app.Activity;

import com.prilelor.plugin.web.IWebViewCallback;

/**
 * Stand-in for the H5 shell's web view on Tencent's X5 core (not available here; the shell picks
 * it below Android 6 only): the system web view does its part.
 */
public class X5WebView extends SystemWebView {
    public X5WebView(Activity activity, IWebViewCallback callback) {
        super(activity, callback);
    }
}
