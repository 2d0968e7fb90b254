/*
 * Builds one WebView per instance and wires its page and progress events to the callback. It
 * remembers the last real page so that againLoad can reload it.
 */
package com.prilelor.plugin.web.impl;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.prilelor.plugin.web.IWebViewCallback;

/**
 * The H5 shell's web view on the system WebView: runs the game page with JavaScript and storage
 * on, and tells the shell when a page loads, shows or fails.
 */
public class SystemWebView implements IWebView {
    private final WebView mWebView;
    private final IWebViewCallback mCallback;
    /**
     * The last URL passed to requestUrl that is not a javascript: call; it stays null until the
     * first page request.
     */
    private String mPageUrl;

    public SystemWebView(Activity activity, IWebViewCallback callback) {
        mCallback = callback;
        mWebView = new WebView(activity);
        WebSettings settings = mWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // Lets the page start audio or video without a tap.
        settings.setMediaPlaybackRequiresUserGesture(false);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                mCallback.showLoading();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                mCallback.hideLoading();
                // A blank page finishing clears the loading state but keeps the background up.
                if (!"about:blank".equals(url)) {
                    mCallback.hideBackground();
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Failures of images, scripts and other subresources are ignored; only a failure
                // of the main document shows the error.
                if (request.isForMainFrame()) {
                    mCallback.showError();
                }
            }
        });
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                mCallback.changeProgress(newProgress);
            }
        });
    }

    @Override
    public View getWebView() {
        return mWebView;
    }

    @Override
    public void requestUrl(String url) {
        // Running a script must not overwrite the page that againLoad returns to.
        if (!url.startsWith("javascript:")) {
            mPageUrl = url;
        }
        mWebView.loadUrl(url);
    }

    @Override
    public void againLoad() {
        // Before any page was requested, a reload does nothing.
        if (mPageUrl != null) {
            requestUrl(mPageUrl);
        }
    }
}
