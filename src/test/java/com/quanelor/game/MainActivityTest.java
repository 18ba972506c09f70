package com.quanelor.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private ActivityController<MainActivity> app;

    @Before
    public void launch() {
        app = Robolectric.buildActivity(MainActivity.class).create().start().resume();
    }

    @After
    public void leave() {
        if (!app.get().isDestroyed()) app.pause().stop().destroy();
    }

    static WebView webView(MainActivity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        return (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
    }

    private ShadowWebView web() {
        return shadowOf(webView(app.get()));
    }

    @Test
    public void launchLoadsTheGameWithBothBridges() {
        ShadowWebView web = web();
        assertEquals("http://game.local/index.html", web.getLastLoadedUrl());
        assertTrue(web.getJavascriptInterface("AndroidNet") instanceof AndroidNet);
        assertTrue(web.getJavascriptInterface("AndroidTts") instanceof AndroidTts);
        WebViewClient client = web.getWebViewClient();
        WebView view = webView(app.get());
        WebResourceResponse page = client.shouldInterceptRequest(view, new Request(web.getLastLoadedUrl()));
        assertEquals(200, page.getStatusCode());
        assertEquals("text/html", page.getMimeType());
        assertNull(client.shouldInterceptRequest(view, new Request("https://example.com/a.js")));
        assertEquals(404, client.shouldInterceptRequest(view, new Request("http://game.local/none.js")).getStatusCode());
    }
}
