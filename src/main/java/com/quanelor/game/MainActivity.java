/*
 * Runs the bundled web game in a full-screen WebView. Requests to game.local are answered by
 * AssetServer, navigation to any other host is cancelled, and AndroidNet and AndroidTts are
 * injected under their JS names. Native events reach JavaScript by evaluating small try-wrapped
 * scripts (onTtsDone, onAndroidPause, onAndroidResume, onAndroidBack) from the main thread. When
 * the WebView renderer dies, networking is stopped and a fresh WebView is built. onDestroy tears
 * down network, speech and WebView in that order.
 */
package com.quanelor.game;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.quanelor.game.net.NetLog;
import com.quanelor.game.net.NetUtil;

/**
 * Android 앱 진입점.
 *
 * assets에 번들된 웹 게임을 WebView로 실행하고,
 * LAN 기능과 음성(TTS)은 AndroidNet / AndroidTts 브리지를 통해 제공한다.
 */
public class MainActivity extends Activity {

    /**
     * Used both by the NetLog sink and by forwarded JS console messages.
     */
    static final String TAG = "QuaneLor";
    /**
     * A virtual host: shouldInterceptRequest answers it from assets, and shouldOverrideUrlLoading
     * allows navigation to it alone.
     */
    static final String GAME_HOST = "game.local";
    static final String START_URL = "http://" + GAME_HOST + "/index.html";

    private FrameLayout root;
    private WebView webView;
    private AssetServer assetServer;
    private AndroidNet net;
    private AndroidTts tts;
    // 메인 스레드 핸들러
    private final Handler handler = new Handler(Looper.getMainLooper());

    // 진단 로그를 logcat(태그 QuaneLor)으로 라우팅
    static {
        // Installed once when the class loads, so bridge logging reaches logcat before any
        // instance exists. When an error is present, its stack trace is appended on a new line.
        NetLog.setSink(new NetLog.Sink() {
            @Override public void log(int priority, String msg, Throwable err) {
                if (err != null) {
                    Log.println(priority, TAG, msg + "\n" + Log.getStackTraceString(err));
                } else {
                    Log.println(priority, TAG, msg);
                }
            }
        });
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Window win = getWindow();
        win.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        win.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        win.setBackgroundDrawable(new ColorDrawable(Color.BLACK));
        // Cutout mode needs API 28. Short-edges lets the game draw into the notch area.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams lp = win.getAttributes();
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            win.setAttributes(lp);
        }

        root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        setContentView(root);
        applyImmersive();

        // AssetServer and both bridges must exist before createWebView. GameClient calls
        // assetServer for every game.local request, and addJavascriptInterface takes net and tts.
        assetServer = new AssetServer(getAssets());
        net = new AndroidNet(this);
        // TTS notifications may come from a background thread while evaluateJavascript belongs on
        // the main thread, hence the post. The id is JSON-encoded into the script, and a missing
        // or throwing onTtsDone is ignored.
        tts = new AndroidTts(this, new AndroidTts.Callback() {
            @Override public void done(final String id) {
                handler.post(new Runnable() {
                    @Override public void run() {
                        js("try{window.onTtsDone && window.onTtsDone("
                                + NetUtil.jsonString(id) + ");}catch(e){}");
                    }
                });
            }
        });

        // 원격 디버깅(chrome://inspect) 허용 — 문제 진단용
        WebView.setWebContentsDebuggingEnabled(true);

        createWebView();
    }

    /**
     * Builds a WebView with settings, bridges and clients, makes it the current webView and loads
     * START_URL. It runs once from onCreate and again after each renderer loss.
     */
    private void createWebView() {
        WebView wv = new WebView(this);
        wv.setBackgroundColor(Color.BLACK);
        wv.setOverScrollMode(View.OVER_SCROLL_NEVER);
        wv.setVerticalScrollBarEnabled(false);
        wv.setHorizontalScrollBarEnabled(false);
        wv.setHapticFeedbackEnabled(false);
        // 길게 누르면 뜨는 텍스트 선택/붙여넣기 메뉴 차단
        wv.setLongClickable(false);
        // Returning true consumes the long press, so no selection menu appears.
        wv.setOnLongClickListener(new View.OnLongClickListener() {
            @Override public boolean onLongClick(View v) { return true; }
        });

        WebSettings s = wv.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);            // localStorage 사용
        s.setMediaPlaybackRequiresUserGesture(false);
        s.setSupportZoom(false);
        s.setBuiltInZoomControls(false);
        s.setDisplayZoomControls(false);
        s.setTextZoom(100);                      // 시스템 글꼴 크기에 레이아웃이 깨지지 않게
        // File and content URLs are off. Game files arrive only through the intercepted game.local
        // host.
        s.setAllowFileAccess(false);
        s.setAllowContentAccess(false);
        s.setCacheMode(WebSettings.LOAD_NO_CACHE); // assets에서 바로 읽으므로 캐시 불필요
        s.setSupportMultipleWindows(false);
        s.setJavaScriptCanOpenWindowsAutomatically(false);

        // These names must match what the game reads from window. onDestroy removes the interfaces
        // using the same strings.
        wv.addJavascriptInterface(net, "AndroidNet");
        wv.addJavascriptInterface(tts, "AndroidTts");
        wv.setWebViewClient(new GameClient());
        wv.setWebChromeClient(new WebChromeClient() {
            @Override public boolean onConsoleMessage(ConsoleMessage cm) {
                // JS 콘솔 메시지를 logcat으로 전달
                int p = ConsoleMessage.MessageLevel.ERROR == cm.messageLevel() ? Log.ERROR
                        : ConsoleMessage.MessageLevel.WARNING == cm.messageLevel() ? Log.WARN
                        : Log.INFO;
                Log.println(p, TAG, "[js] " + cm.message()
                        + " (" + cm.sourceId() + ":" + cm.lineNumber() + ")");
                // Returning true marks the message as handled after it has been copied to logcat.
                return true;
            }
        });

        root.addView(wv, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        webView = wv;

        wv.loadUrl(START_URL);
    }

    /** 전체 화면(몰입 모드) 재적용. */
    @SuppressWarnings("deprecation")
    private void applyImmersive() {
        try {
            Window win = getWindow();
            // API 30 and later use WindowInsetsController. Older versions fall back to the system
            // UI visibility flags. In both cases bars come back only briefly on a swipe.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                win.setDecorFitsSystemWindows(false);
                WindowInsetsController ic = win.getInsetsController();
                if (ic != null) {
                    ic.hide(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
                    ic.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                }
            } else {
                win.getDecorView().setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            }
        } catch (Throwable e) {
            NetLog.w("immersive mode failed", e);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Bars can reappear while focus is elsewhere, so immersive mode is reapplied each time
        // focus returns.
        if (hasFocus) applyImmersive();
    }

    /**
     * 뒤로가기는 먼저 JS의 window.onAndroidBack()에 넘긴다.
     * JS가 true로 답하지 않으면 앱을 종료한다.
     */
    @Override
    public void onBackPressed() {
        final WebView wv = webView;
        if (wv == null) { finish(); return; }
        // 백 키 연타 시 콜백이 중첩되지 않게 시퀀스로 최신 1건만 처리한다
        // (콜백이 오지 않는 경우에 대비해 1.5초 뒤 대기 상태를 해제한다)
        if (backPending) return;
        // backPending blocks repeat presses while a query is outstanding, and backSeq marks the
        // latest query so stale answers and timeouts are ignored. For example, a press gets seq 1
        // and JS never answers, so the timeout clears pending after 1.5 s. The next press gets seq
        // 2, and a late answer for seq 1 then returns early.
        backPending = true;
        final int seq = ++backSeq;
        handler.postDelayed(new Runnable() {
            @Override public void run() { if (backPending && seq == backSeq) backPending = false; }
        }, 1500);
        // evaluateJavascript hands back the result JSON-encoded. The expression coerces to a
        // boolean, so the callback compares with the literal "true". An exception or any other
        // answer finishes the activity.
        final String expr =
                "(function(){try{return !!(window.onAndroidBack && window.onAndroidBack() === true);}"
                + "catch(e){return false;}})()";
        try {
            wv.evaluateJavascript(expr, new ValueCallback<String>() {
                @Override public void onReceiveValue(String value) {
                    if (seq != backSeq) return;
                    backPending = false;
                    if (!"true".equals(value)) finish();
                }
            });
        } catch (Throwable e) {
            // If the script cannot even be evaluated, the activity finishes at once.
            backPending = false;
            finish();
        }
    }

    /**
     * Touched only on the main thread (back press, handler timeout, evaluateJavascript callback),
     * so no locking is used.
     */
    private int backSeq;
    private boolean backPending;

    /**
     * Evaluates the script without waiting for a result. Does nothing while webView is null, for
     * example between a renderer loss and its replacement.
     */
    private void js(final String code) {
        try {
            WebView v = webView;
            if (v != null) v.evaluateJavascript(code, null);
        } catch (Throwable e) {
            NetLog.w("evaluateJavascript failed", e);
        }
    }

    /** WebViewClient: 게임 자산을 http://game.local/ 로 제공하고 외부 이동을 막는다. */
    private final class GameClient extends WebViewClient {

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            try {
                Uri uri = request.getUrl();
                // Returning null leaves other hosts to normal WebView loading. Only game.local
                // requests go to AssetServer, with their method, path and headers.
                if (uri == null || !GAME_HOST.equalsIgnoreCase(uri.getHost())) return null;
                return assetServer.serve(request.getMethod(), uri.getPath(), request.getRequestHeaders());
            } catch (Throwable e) {
                NetLog.e("intercept failed", e);
                // On any failure the request falls through to normal loading instead of throwing
                // into WebView.
                return null;
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            Uri uri = request.getUrl();
            // game.local 이외 네비게이션(외부 링크 포함) 차단
            if (uri != null && GAME_HOST.equalsIgnoreCase(uri.getHost())) return false;
            // Returning true cancels the navigation. For game.local the method returned false
            // above, so WebView loads it.
            NetLog.w("blocked navigation to " + uri);
            return true;
        }

        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // 렌더러가 죽어도 앱 전체는 살려서 WebView를 새로 만든다
            NetLog.w("WebView renderer gone (crash=" +
                    (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? detail.didCrash() : false) + "), reloading");
            // Network work stops first, then the dead view is detached and destroyed. webView is
            // cleared only when it is the current one, which the recreation check below depends
            // on.
            try {
                if (net != null) net.stopAll();
                root.removeView(view);
                if (view == webView) webView = null;
                view.destroy();
            } catch (Throwable e) {
                NetLog.e("renderer cleanup failed", e);
            }
            // Recreation is posted rather than done inline. It is skipped when the activity is
            // finishing or another WebView already exists.
            handler.post(new Runnable() {
                @Override public void run() {
                    if (!isFinishing() && webView == null) createWebView();
                }
            });
            // Returning true tells WebView the app handled the loss, so the app process is not
            // killed with it.
            return true;
        }
    }

    @Override
    protected void onPause() {
        if (tts != null) tts.stop(); // 백그라운드에서 게임 음성이 계속 재생되지 않게
        // The game hook runs before webView.onPause. onResume uses the reverse order: the WebView
        // resumes first and the hook runs last.
        js("try{window.onAndroidPause && window.onAndroidPause();}catch(e){console.error(e);}");
        try { if (webView != null) webView.onPause(); } catch (Throwable e) { NetLog.w("webView.onPause failed", e); }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        try { if (webView != null) webView.onResume(); } catch (Throwable e) { NetLog.w("webView.onResume failed", e); }
        js("try{window.onAndroidResume && window.onAndroidResume();}catch(e){console.error(e);}");
        applyImmersive();
    }

    @Override
    protected void onDestroy() {
        // Drops pending posts such as TTS notifications, the back timeout and WebView recreation,
        // so none of them run against a destroyed view.
        handler.removeCallbacksAndMessages(null);
        // This also releases the multicast lock via AndroidNet.shutdown.
        if (net != null) net.shutdown();
        if (tts != null) tts.shutdown();
        if (webView != null) {
            try {
                // The interfaces are removed before the view is detached and destroyed.
                webView.removeJavascriptInterface("AndroidNet");
                webView.removeJavascriptInterface("AndroidTts");
                root.removeView(webView);
                webView.destroy();
            } catch (Throwable e) {
                NetLog.w("webView destroy failed", e);
            }
            webView = null;
        }
        super.onDestroy();
    }
}
