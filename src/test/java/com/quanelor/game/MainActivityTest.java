/*
 * Robolectric tests of MainActivity as a whole. They cover the loading of the game page, the two
 * JavaScript bridges, which requests the WebViewClient intercepts and which navigations it allows,
 * and speech through AndroidTts. They also cover the back key's question to the page, pause and
 * resume, the replacement of the WebView after a lost renderer, teardown and logcat output.
 * pointDeviceAtLoopback and webView are static so that AndroidNetTest can build the same setup.
 */
package com.quanelor.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.ValueCallback;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.quanelor.game.net.NetLog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private ActivityController<MainActivity> app;
    private WifiManager wifi;

    @Before
    public void launch() throws Exception {
        wifi = pointDeviceAtLoopback();
        app = Robolectric.buildActivity(MainActivity.class).create().start().resume();
    }

    @After
    public void leave() {
        // One test destroys the activity itself, so teardown runs only if it is still alive.
        if (!app.get().isDestroyed()) app.pause().stop().destroy();
    }

    /** The device's Wi-Fi address becomes 127.0.0.1, so beacons go to 127.255.255.255 alone. */
    static WifiManager pointDeviceAtLoopback() throws Exception {
        WifiManager wifi = RuntimeEnvironment.getApplication().getSystemService(WifiManager.class);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf(wifi).setConnectionInfo(info);
        return wifi;
    }

    static WebView webView(MainActivity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Expects the WebView as the first child of the first child of the content view.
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
        // A game.local URL is answered from the assets, another host gets null so the WebView
        // loads it itself, and a missing asset gets 404.
        WebResourceResponse page = client.shouldInterceptRequest(view, new Request(web.getLastLoadedUrl()));
        assertEquals(200, page.getStatusCode());
        assertEquals("text/html", page.getMimeType());
        assertNull(client.shouldInterceptRequest(view, new Request("https://example.com/a.js")));
        assertEquals(404, client.shouldInterceptRequest(view, new Request("http://game.local/none.js")).getStatusCode());
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void speechFollowsTheEngine() {
        AndroidTts tts = (AndroidTts) web().getJavascriptInterface("AndroidTts");
        ShadowTextToSpeech engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        assertEquals("init", tts.state());
        // Before the engine finishes init the state is "init" and speak refuses.
        assertFalse(tts.speak("hi", "0", 1f, 1f, true));
        // Korean must be available before init, or the state becomes "nolang", as the next test
        // shows.
        ShadowTextToSpeech.addLanguageAvailability(Locale.KOREAN);
        engine.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals("ready", tts.state());
        // The utterance id holds a quote so the done callback's JavaScript string escaping is
        // checked; the inputs 3 and 0.1 must arrive as the engine values 250 and 50.
        assertTrue(tts.speak("안녕", "u\"1", 3f, 0.1f, true));
        assertEquals("안녕", engine.getLastSpokenText());
        assertEquals(TextToSpeech.QUEUE_FLUSH, engine.getQueueMode());
        Bundle params = ReflectionHelpers.getField(ShadowTextToSpeech.getLastTextToSpeechInstance(), "mParams");
        assertEquals(250, params.getInt(TextToSpeech.Engine.KEY_PARAM_RATE));
        assertEquals(50, params.getInt(TextToSpeech.Engine.KEY_PARAM_PITCH));
        // Running the main looper delivers the engine's done report, which evaluates
        // window.onTtsDone.
        idle(); // the engine reports the utterance done
        assertEquals("try{window.onTtsDone && window.onTtsDone(\"u\\\"1\");}catch(e){}",
                web().getLastEvaluatedJavascript());
        // A last argument of false queues the text behind what is playing, while true flushes the
        // queue.
        assertTrue(tts.speak("b", "2", 1f, 1f, false));
        assertEquals(TextToSpeech.QUEUE_ADD, engine.getQueueMode());
        tts.stop();
        assertTrue(engine.isStopped());
    }

    @Test
    public void speechWithoutKoreanOrAfterAFailedInit() {
        AndroidTts tts = (AndroidTts) web().getJavascriptInterface("AndroidTts");
        TextToSpeech.OnInitListener init = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener();
        init.onInit(TextToSpeech.SUCCESS);
        // Without Korean the state is "nolang", yet speak still succeeds.
        assertEquals("nolang", tts.state());
        assertTrue(tts.speak("hi", "1", 1f, 1f, true));
        // A later failed init makes speak refuse again.
        init.onInit(TextToSpeech.ERROR);
        assertFalse(tts.speak("hi", "2", 1f, 1f, true));
    }

    @Test
    public void backKeyAsksThePageOnceAtATime() {
        MainActivity activity = app.get();
        activity.onBackPressed();
        assertTrue(web().getLastEvaluatedJavascript().contains("window.onAndroidBack()"));
        ValueCallback<String> first = web().getLastEvaluatedJavascriptCallback();
        // While the page has not answered, a second press sends no new question, so the callback
        // stays the same.
        activity.onBackPressed();
        assertSame(first, web().getLastEvaluatedJavascriptCallback());
        // The answer "true" means the page handled the key, so the activity stays open.
        first.onReceiveValue("true");
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        ValueCallback<String> unanswered = web().getLastEvaluatedJavascriptCallback();
        // After 1.5 s without an answer, the next press asks again. A late answer on the stale
        // callback is then ignored, and "false" on the current one finishes the activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        activity.onBackPressed();
        ValueCallback<String> again = web().getLastEvaluatedJavascriptCallback();
        assertNotSame(unanswered, again);
        unanswered.onReceiveValue("true");
        again.onReceiveValue("false");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pauseAndResumeReachTheWebViewAndThePage() {
        ShadowTextToSpeech engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // Pausing stops speech, tells the page through window.onAndroidPause and pauses the
        // WebView; resuming does the reverse.
        app.pause();
        assertTrue(engine.isStopped());
        assertTrue(web().getLastEvaluatedJavascript().contains("window.onAndroidPause()"));
        assertTrue(web().wasOnPauseCalled());
        app.resume();
        assertTrue(web().wasOnResumeCalled());
        assertTrue(web().getLastEvaluatedJavascript().contains("window.onAndroidResume()"));
    }

    @Test
    public void aLostRendererGetsAFreshWebView() throws Exception {
        AndroidNet net = (AndroidNet) web().getJavascriptInterface("AndroidNet");
        // Discovery holds the multicast lock, so its release shows that networking stopped with
        // the lost renderer.
        net.startDiscovery();
        AndroidNetTest.await("lock held", () -> shadowOf(wifi).getActiveLockCount() == 1);
        WebView dead = webView(app.get());
        // Returning true tells the WebView the loss was handled. The dead view is destroyed, and
        // after the looper runs, a new WebView loads the game with the same AndroidNet and a new
        // AndroidTts.
        assertTrue(web().getWebViewClient().onRenderProcessGone(dead, new RenderProcessGoneDetail() {
            @Override public boolean didCrash() { return true; }
            @Override public int rendererPriorityAtExit() { return 0; }
        }));
        assertTrue(shadowOf(dead).wasDestroyCalled());
        AndroidNetTest.await("networking stopped", () -> shadowOf(wifi).getActiveLockCount() == 0);
        idle();
        WebView fresh = webView(app.get());
        assertNotSame(dead, fresh);
        assertEquals("http://game.local/index.html", shadowOf(fresh).getLastLoadedUrl());
        assertSame(net, shadowOf(fresh).getJavascriptInterface("AndroidNet"));
        assertNotNull(shadowOf(fresh).getJavascriptInterface("AndroidTts"));
    }

    @Test
    public void leavingStopsNetworkingSpeechAndTheWebView() throws Exception {
        AndroidNet net = (AndroidNet) web().getJavascriptInterface("AndroidNet");
        assertTrue(net.startHost("Den", 48437).startsWith("{\"ok\":true"));
        net.startDiscovery();
        AndroidNetTest.await("lock held", () -> shadowOf(wifi).getActiveLockCount() == 1);
        ShadowWebView web = web();
        ShadowTextToSpeech engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // Full teardown must free the relay port, release the lock, shut down speech, remove both
        // bridges and destroy the WebView.
        app.pause().stop().destroy();
        AndroidNetTest.await("port freed", () -> {
            try (ServerSocket s = new ServerSocket(48437)) { return true; } catch (Exception e) { return false; }
        });
        assertEquals(0, shadowOf(wifi).getActiveLockCount());
        assertTrue(engine.isShutdown());
        assertNull(web.getJavascriptInterface("AndroidNet"));
        assertNull(web.getJavascriptInterface("AndroidTts"));
        assertTrue(web.wasDestroyCalled());
    }

    @Test
    public void onlyGameLinksNavigate() {
        WebViewClient client = web().getWebViewClient();
        // Game URLs load in place (false), and any other host is taken over by the app (true).
        assertFalse(client.shouldOverrideUrlLoading(webView(app.get()), new Request("http://game.local/next.html")));
        assertTrue(client.shouldOverrideUrlLoading(webView(app.get()), new Request("https://example.com/")));
    }

    @Test
    public void logsReachLogcatAtTheirLevel() {
        ShadowLog.clear();
        NetLog.i("hosting");
        NetLog.e("failed", new RuntimeException("boom"));
        web().getWebChromeClient().onConsoleMessage(new ConsoleMessage(
                "late", "http://game.local/a.js", 3, ConsoleMessage.MessageLevel.WARNING));
        // The console message is logged at warning level as "[js] message (source:line)", and an
        // error log carries its stack trace after the message.
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("QuaneLor");
        assertEquals(Log.INFO, logs.get(0).type);
        assertEquals("hosting", logs.get(0).msg);
        assertEquals(Log.ERROR, logs.get(1).type);
        assertTrue(logs.get(1).msg.startsWith("failed\njava.lang.RuntimeException: boom"));
        assertEquals(Log.WARN, logs.get(2).type);
        assertEquals("[js] late (http://game.local/a.js:3)", logs.get(2).msg);
    }
}
