package com.prilelor.plugin.web;

/**
 * What the H5 shell is told by its web view: loading progress, page shown, errors, logout.
 */
public interface IWebViewCallback {
    /**
     * progress is the WebView's 0 to 100 load figure, passed on unchanged.
     */
    void changeProgress(int progress);

    void hideBackground();

    void showLoading();

    void hideLoading();

    void showError();

    void logoutloading();
}
