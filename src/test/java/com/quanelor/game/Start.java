/*
 * Starts the app under Robolectric, which stands in for the device: MainActivity goes through
 * create, start and resume as Android does. Robolectric's WebView loads nothing, so this asks the
 * activity's own WebViewClient for the URL that the WebView was told to load, prints what came
 * back and the JavaScript interfaces registered, then pauses and destroys the activity.
 * Run: mvn -q test -Dtest=Start (the default test run leaves it out).
 */
package com.quanelor.game;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        ActivityController<MainActivity> app =
                Robolectric.buildActivity(MainActivity.class).create().start().resume();
        WebView webView = MainActivityTest.webView(app.get());
        ShadowWebView shadow = shadowOf(webView);
        String url = shadow.getLastLoadedUrl();
        WebResourceResponse page = shadow.getWebViewClient().shouldInterceptRequest(webView, new Request(url));
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = page.getData()) { in.transferTo(body); }
        String html = body.toString(StandardCharsets.UTF_8.name());
        int title = html.indexOf("<title>");
        System.out.println("loaded " + url);
        System.out.println("status " + page.getStatusCode() + ", " + page.getMimeType() + ", "
                + body.size() + " bytes, title \""
                + (title < 0 ? "" : html.substring(title + 7, html.indexOf("</title>"))) + "\"");
        for (String name : new String[] {"AndroidNet", "AndroidTts"}) {
            Object bridge = shadow.getJavascriptInterface(name);
            System.out.println("window." + name + ": " + (bridge == null ? "missing" : bridge.getClass().getName()));
        }
        app.pause().stop().destroy();
        System.out.println("paused and destroyed");
    }
}
