package com.prilelor.plugin.web.impl;

import android.view.View;

/**
 * A web view for the H5 shell: its view, a URL or "javascript:" call to run, and a reload.
 */
public interface IWebView {
    View getWebView();

    /**
     * In SystemWebView a "javascript:" URL runs in the current page and is not kept for againLoad.
     */
    void requestUrl(String url);

    void againLoad();
}
