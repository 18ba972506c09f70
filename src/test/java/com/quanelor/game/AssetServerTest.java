/*
 * Robolectric tests that check AssetServer against the app's real assets. They cover the 405
 * answer to other methods, HEAD against GET, and range slices of index.html from both a closed and
 * an open-ended Range header.
 */
package com.quanelor.game;

import static org.junit.Assert.assertEquals;

import android.webkit.WebResourceResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class AssetServerTest {

    private final AssetServer server = new AssetServer(RuntimeEnvironment.getApplication().getAssets());

    private static String body(WebResourceResponse r) throws Exception {
        try (InputStream in = r.getData()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void otherMethodsAre405() {
        assertEquals(405, server.serve("POST", "/index.html", null).getStatusCode());
    }

    @Test
    public void headAnswersLikeGetWithAnEmptyBody() throws Exception {
        WebResourceResponse get = server.serve("GET", "/", null);
        WebResourceResponse head = server.serve("HEAD", "/", null);
        assertEquals(200, head.getStatusCode());
        assertEquals("text/html", head.getMimeType());
        assertEquals("UTF-8", head.getEncoding());
        // The Content-Length that HEAD reports must equal the length of the body that GET returns.
        assertEquals(String.valueOf(body(get).length()), head.getResponseHeaders().get("Content-Length"));
        assertEquals("", body(head));
    }

    @Test
    public void rangeAnswersThatSliceWith206() throws Exception {
        int size = body(server.serve("GET", "/index.html", null)).length();
        WebResourceResponse r = server.serve("GET", "/index.html",
                Collections.singletonMap("Range", "bytes=2-9"));
        assertEquals(206, r.getStatusCode());
        assertEquals("bytes 2-9/" + size, r.getResponseHeaders().get("Content-Range"));
        // Bytes 2 to 9 of index.html, eight in all, must read "DOCTYPE ".
        assertEquals("DOCTYPE ", body(r));

        WebResourceResponse open = server.serve("GET", "/index.html",
                Collections.singletonMap("range", "bytes=" + (size - 8) + "-"));
        assertEquals("</html>\n", body(open));
    }
}
