package com.quanelor.game;

import android.net.Uri;
import android.webkit.WebResourceRequest;

import java.util.HashMap;
import java.util.Map;

/** A WebResourceRequest as a WebView would hand one to its client (a GET by default). */
final class Request implements WebResourceRequest {
    final Uri url;
    final String method;
    final Map<String, String> headers = new HashMap<>();

    Request(String url) { this(url, "GET"); }

    Request(String url, String method) {
        this.url = Uri.parse(url);
        this.method = method;
    }

    @Override public Uri getUrl() { return url; }
    @Override public boolean isForMainFrame() { return true; }
    @Override public boolean isRedirect() { return false; }
    @Override public boolean hasGesture() { return false; }
    @Override public String getMethod() { return method; }
    @Override public Map<String, String> getRequestHeaders() { return headers; }
}
