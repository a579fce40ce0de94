package com.getcapacitor;

import android.webkit.WebView;

/**
 * Stand-in for Capacitor's Bridge (@capacitor/android), which drives a real WebView engine and
 * cannot be built here. It only holds the shell's WebView.
 */
public class Bridge {

    private final WebView webView;

    Bridge(WebView webView) {
        this.webView = webView;
    }

    public WebView getWebView() {
        return webView;
    }
}
