/*
 * Builds a fixed main-frame GET request from a URL string, with no redirect or gesture, so a test
 * can pass it to a WebViewClient's shouldInterceptRequest.
 */
package com.quanelor.game;

import android.net.Uri;
import android.webkit.WebResourceRequest;

import java.util.HashMap;
import java.util.Map;

/** A WebResourceRequest as a WebView would hand one to its client (a GET). */
final class Request implements WebResourceRequest {
    final Uri url;
    /**
     * getRequestHeaders returns this same map, so headers put here before the call are what the
     * client sees.
     */
    final Map<String, String> headers = new HashMap<>();

    Request(String url) { this.url = Uri.parse(url); }

    @Override public Uri getUrl() { return url; }
    @Override public boolean isForMainFrame() { return true; }
    @Override public boolean isRedirect() { return false; }
    @Override public boolean hasGesture() { return false; }
    @Override public String getMethod() { return "GET"; }
    @Override public Map<String, String> getRequestHeaders() { return headers; }
}
