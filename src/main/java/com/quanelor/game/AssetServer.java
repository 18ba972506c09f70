/*
 * Answers the WebView's requests to the virtual host game.local from the bundled assets. "/"
 * means index.html. GET gives the file, HEAD the same status and headers with an empty body, and
 * a Range request (bytes=a-b or bytes=a-), which WebView sends for audio and video, the slice with
 * 206. The MIME type comes from the extension, because MimeTypeMap differs between Android
 * versions.
 */
package com.quanelor.game;

import android.content.res.AssetManager;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public final class AssetServer {

    private final AssetManager assets;

    public AssetServer(AssetManager assets) {
        this.assets = assets;
    }

    /**
     * Reads the whole asset into memory first, so a range only picks a slice of that one array;
     * GET and HEAD share it, and any method other than GET or HEAD gets 405 before the asset is
     * opened.
     */
    public WebResourceResponse serve(String method, String path, Map<String, String> headers) {
        boolean head = "HEAD".equalsIgnoreCase(method);
        if (!head && !"GET".equalsIgnoreCase(method)) return empty(405, "Method Not Allowed");
        // AssetManager names have no leading slash, so "/js/a.js" becomes "js/a.js"; a null path
        // or "/" is served as index.html.
        String name = path == null || path.equals("/") ? "index.html"
                : path.startsWith("/") ? path.substring(1) : path;
        byte[] data;
        try (InputStream in = assets.open(name)) {
            data = readAll(in);
        } catch (IOException e) {
            return empty(404, "Not Found");
        }
        int status = 200;
        String reason = "OK";
        Map<String, String> out = new HashMap<>();
        out.put("Accept-Ranges", "bytes");
        // Without a usable range the slice is the whole file; for an empty asset to is -1, which
        // gives Content-Length 0.
        int from = 0, to = data.length - 1;
        long[] range = parseRange(header(headers, "Range"), data.length);
        if (range != null) {
            // The casts lose nothing: parseRange only returns ends between 0 and length-1.
            from = (int) range[0];
            to = (int) range[1];
            status = 206;
            reason = "Partial Content";
            out.put("Content-Range", "bytes " + from + "-" + to + "/" + data.length);
        }
        // HEAD sends this header too, so it reports the length that GET would send; for bytes=2-9
        // that is 9 - 2 + 1 = 8.
        out.put("Content-Length", String.valueOf(to - from + 1));
        String mime = mimeType(name);
        // Only text types, JSON and +xml types such as SVG get UTF-8; every other type gets a null
        // charset.
        String charset = mime.startsWith("text/") || mime.equals("application/json")
                || mime.endsWith("+xml") ? "UTF-8" : null;
        // The stream starts at from and holds only the slice; HEAD gives it length 0, so the body
        // is empty while the headers match GET.
        InputStream body = new ByteArrayInputStream(data, from, head ? 0 : to - from + 1);
        return new WebResourceResponse(mime, charset, status, reason, out, body);
    }

    /** The first and last byte that "bytes=a-b" or "bytes=a-" asks for, or null to send all. */
    static long[] parseRange(String range, int length) {
        if (range == null || !range.startsWith("bytes=")) return null;
        String spec = range.substring(6).trim();
        int dash = spec.indexOf('-');
        // A missing dash, or a dash in first place as in the suffix form bytes=-500, yields null
        // and the whole file.
        if (dash <= 0) return null;
        try {
            long from = Long.parseLong(spec.substring(0, dash).trim());
            String end = spec.substring(dash + 1).trim();
            // An open end, or an end past the file, is cut to the last byte: with length 100,
            // bytes=90-200 gives {90, 99}.
            long to = end.isEmpty() ? length - 1 : Math.min(Long.parseLong(end), length - 1);
            // A start at or past the end, or a start after the end, yields null, so the answer is
            // the whole file with 200.
            return from < length && from <= to ? new long[] {from, to} : null;
        } catch (NumberFormatException e) {
            // Anything that is not a plain number also falls back to the whole file, for example
            // the list 0-1,5-6, whose end part "1,5-6" fails to parse.
            return null;
        }
    }

    static String mimeType(String name) {
        // With no dot, lastIndexOf gives -1, so the whole name is taken as the extension and lands
        // on the default; Locale.US keeps lower-casing the same in every device locale.
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.US);
        switch (ext) {
            case "html": case "htm": return "text/html";
            case "js": case "mjs": return "text/javascript";
            case "css": return "text/css";
            case "json": return "application/json";
            case "png": return "image/png";
            case "jpg": case "jpeg": return "image/jpeg";
            case "gif": return "image/gif";
            case "webp": return "image/webp";
            case "svg": return "image/svg+xml";
            case "ico": return "image/x-icon";
            case "mp3": return "audio/mpeg";
            case "ogg": return "audio/ogg";
            case "wav": return "audio/wav";
            case "m4a": return "audio/mp4";
            case "woff": return "font/woff";
            case "woff2": return "font/woff2";
            case "ttf": return "font/ttf";
            case "otf": return "font/otf";
            case "wasm": return "application/wasm";
            default: return "application/octet-stream";
        }
    }

    /**
     * Searches for the name ignoring case, because the map may spell it Range or range.
     */
    private static String header(Map<String, String> headers, String key) {
        if (headers == null) return null;
        for (Map.Entry<String, String> e : headers.entrySet()) {
            if (key.equalsIgnoreCase(e.getKey())) return e.getValue();
        }
        return null;
    }

    /**
     * Error answers carry no headers and an empty body.
     */
    private static WebResourceResponse empty(int status, String reason) {
        return new WebResourceResponse("text/plain", "UTF-8", status, reason,
                new HashMap<String, String>(), new ByteArrayInputStream(new byte[0]));
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        // Stops when read returns -1 at the end of the stream.
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }
}
