/*
 * Gives the game's JavaScript access to LAN hosting, room discovery, local-address lookup,
 * vibration and app-version info, and hands the networking itself to a LanNet instance. LanNet
 * calls back into this object through LanNet.Platform. Every JS-facing method except getLocalIp
 * catches Throwable and either logs it or returns a fallback such as error JSON or "[]", so
 * failures reach JS as values rather than exceptions. The Platform side finds the device's IPv4
 * address through three fallbacks in turn, and it takes or releases a Wi-Fi multicast lock around
 * discovery, guarded by lockGuard.
 */
package com.quanelor.game;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.webkit.JavascriptInterface;

import com.quanelor.game.net.LanNet;
import com.quanelor.game.net.NetLog;
import com.quanelor.game.net.NetUtil;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.Locale;

/**
 * WebView의 JavaScript에 노출되는 게임 네트워크 브리지.
 *
 * 자바스크립트에서 window.AndroidNet 으로 접근한다 (@JavascriptInterface).
 *
 * JS API
 *  - startHost(name, tcpPort) -> JSON 문자열 (실패 시 오류 JSON)
 *  - startHost(name)          -> 기본 포트(48420)로 호스트 시작
 *  - stopHost()
 *  - startDiscovery()
 *  - stopDiscovery()
 *  - getRooms()               JSON 배열 (실패 시 "[]")
 *  - getLocalIp()             현재 로컬 IPv4
 *  - vibrate(ms)
 *  - getInfo()                {"platform":"android","version":"x.y.z"}
 */
public final class AndroidNet implements LanNet.Platform {

    /**
     * Holds the application context rather than the Activity, so this long-lived bridge and its
     * system-service lookups do not keep the Activity reachable.
     */
    private final Context app;
    private final LanNet net;
    /**
     * Created lazily on the first discoveryStarted and reused afterwards. It is only read or
     * written inside lockGuard.
     */
    private WifiManager.MulticastLock multicastLock;
    /**
     * Serialises discoveryStarted and discoveryStopped. These can be reached both from the
     * JavaScript bridge thread and from Activity lifecycle calls via shutdown.
     */
    private final Object lockGuard = new Object();

    AndroidNet(Context context) {
        this.app = context.getApplicationContext();
        // Passes itself as the Platform, so LanNet can ask localIp for an address and report
        // discovery start and stop back here.
        this.net = new LanNet(this);
    }

    // ---- 게임 노출 API (예외는 JS로 전파되지 않게 삼킨다) ----

    @JavascriptInterface
    public String startHost(String name, int tcpPort) {
        // On success returns LanNet's string unchanged. Any Throwable becomes an error JSON built
        // from NetUtil.describe, so JS always gets a string back.
        try {
            return net.startHost(name, tcpPort);
        } catch (Throwable e) {
            NetLog.e("startHost failed", e);
            return NetUtil.errorJson(NetUtil.describe(e));
        }
    }

    @JavascriptInterface
    public String startHost(String name) {
        // The variant for JS callers that pass only a name. It forwards with the fixed default
        // port.
        return startHost(name, LanNet.DEFAULT_PORT);
    }

    @JavascriptInterface
    public void stopHost() {
        try {
            net.stopHost();
        } catch (Throwable e) {
            NetLog.e("stopHost failed", e);
        }
    }

    @JavascriptInterface
    public void startDiscovery() {
        try {
            net.startDiscovery();
        } catch (Throwable e) {
            NetLog.e("startDiscovery failed", e);
        }
    }

    @JavascriptInterface
    public void stopDiscovery() {
        try {
            net.stopDiscovery();
        } catch (Throwable e) {
            NetLog.e("stopDiscovery failed", e);
        }
    }

    @JavascriptInterface
    public String getRooms() {
        // On failure returns an empty JSON array, so the JS side can parse the result without a
        // special case.
        try {
            return net.getRooms();
        } catch (Throwable e) {
            NetLog.e("getRooms failed", e);
            return "[]";
        }
    }

    @JavascriptInterface
    public String getLocalIp() {
        return net.getLocalIp();
    }

    @JavascriptInterface
    public void vibrate(int ms) {
        try {
            Vibrator v = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
            if (v == null || !v.hasVibrator()) return;
            // Clamps the duration to the range 1..5000 ms. For example, vibrate(0) or a negative
            // value gives 1 ms, and vibrate(9000) gives 5000 ms.
            long len = Math.max(1, Math.min(ms, 5000));
            // VibrationEffect exists only from API 26. Older releases take the deprecated
            // millisecond overload.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                v.vibrate(VibrationEffect.createOneShot(len, VibrationEffect.DEFAULT_AMPLITUDE));
            } else {
                //noinspection deprecation
                v.vibrate(len);
            }
        } catch (Throwable e) {
            NetLog.w("vibrate failed", e);
        }
    }

    @JavascriptInterface
    public String getInfo() {
        // Reported when the package lookup throws or versionName is null.
        String ver = "1.0";
        try {
            PackageInfo pi = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
            if (pi.versionName != null) ver = pi.versionName;
        } catch (Throwable ignore) {}
        // The version is inserted through NetUtil.jsonString, while the rest of the object is
        // fixed literal text.
        return "{\"platform\":\"android\",\"version\":" + NetUtil.jsonString(ver) + "}";
    }

    // ---- Activity 라이프사이클에서 호출 ----

    /** WebView 렌더러가 죽었을 때 네트워크 동작을 모두 정지한다. */
    void stopAll() {
        // Unlike shutdown(), this does not release the multicast lock itself.
        try { net.stopAll(); } catch (Throwable e) { NetLog.w("stopAll failed", e); }
    }

    /** Activity 종료 시. */
    void shutdown() {
        try { net.shutdown(); } catch (Throwable e) { NetLog.w("shutdown failed", e); }
        // Releases the multicast lock directly, whatever LanNet reported, so the lock is not left
        // held once the Activity finishes.
        discoveryStopped();
    }

    // ---- LanNet.Platform 구현 ----

    @Override
    public String localIp() {
        // 1) ConnectivityManager로 Wi-Fi/이더넷 링크 주소 조회
        String ip = wifiIpFromConnectivity();
        if (ip.isEmpty()) ip = wifiIpFromWifiManager(); // 2) WifiManager 경로
        if (ip.isEmpty()) ip = NetUtil.findLocalIpv4(); // 3) 인터페이스 열거 폴백
        // The first two steps return "" when they find nothing or fail, which is what moves the
        // chain on. The last fallback's result is returned as-is.
        return ip;
    }

    /**
     * Walks all networks and keeps only those with Wi-Fi or Ethernet transport. It returns the
     * first IPv4 address that is neither loopback nor link-local (169.254.x.x), so the order of
     * getAllNetworks decides which one wins. It returns "" when nothing qualifies or on any error.
     */
    private String wifiIpFromConnectivity() {
        try {
            ConnectivityManager cm = (ConnectivityManager)
                    app.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) return "";
            for (Network n : cm.getAllNetworks()) {
                NetworkCapabilities nc = cm.getNetworkCapabilities(n);
                if (nc == null) continue;
                if (!nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                        && !nc.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) continue;
                LinkProperties lp = cm.getLinkProperties(n);
                if (lp == null) continue;
                for (LinkAddress la : lp.getLinkAddresses()) {
                    InetAddress a = la.getAddress();
                    if (a instanceof Inet4Address && !a.isLoopbackAddress() && !a.isLinkLocalAddress()) {
                        return a.getHostAddress();
                    }
                }
            }
        } catch (Throwable e) {
            NetLog.w("connectivity ip lookup failed: " + NetUtil.describe(e));
        }
        return "";
    }

    /**
     * The legacy path, used only when the ConnectivityManager lookup found nothing. A zero address
     * from getIpAddress means there is no address and maps to "".
     */
    @SuppressWarnings("deprecation")
    private String wifiIpFromWifiManager() {
        try {
            WifiManager wm = (WifiManager)
                    app.getSystemService(Context.WIFI_SERVICE);
            if (wm == null) return "";
            WifiInfo wi = wm.getConnectionInfo();
            if (wi == null) return "";
            int ip = wi.getIpAddress();
            if (ip == 0) return "";
            return String.format(Locale.US, "%d.%d.%d.%d",
                    ip & 0xff, ip >> 8 & 0xff, ip >> 16 & 0xff, ip >> 24 & 0xff);
        } catch (Throwable e) {
            NetLog.w("wifi ip lookup failed: " + NetUtil.describe(e));
            return "";
        }
    }

    /**
     * Creates the lock once, then acquires it only if it is not already held, so repeated calls
     * are harmless. If WIFI_SERVICE is unavailable, it returns without creating a lock.
     */
    @Override
    public void discoveryStarted() {
        synchronized (lockGuard) {
            try {
                if (multicastLock == null) {
                    WifiManager wm = (WifiManager)
                            app.getSystemService(Context.WIFI_SERVICE);
                    if (wm == null) return;
                    multicastLock = wm.createMulticastLock("QuaneLorDiscovery");
                    // Because the lock is not reference-counted, one release in discoveryStopped
                    // frees it however many times discoveryStarted ran.
                    multicastLock.setReferenceCounted(false);
                }
                if (!multicastLock.isHeld()) {
                    multicastLock.acquire();
                    NetLog.i("multicast lock acquired");
                }
            } catch (Throwable e) {
                NetLog.w("multicast lock acquire failed", e);
            }
        }
    }

    /**
     * Releases only a lock that exists and is held. Calling this before any discoveryStarted, or
     * twice in a row, does nothing.
     */
    @Override
    public void discoveryStopped() {
        synchronized (lockGuard) {
            try {
                if (multicastLock != null && multicastLock.isHeld()) {
                    multicastLock.release();
                    NetLog.i("multicast lock released");
                }
            } catch (Throwable e) {
                NetLog.w("multicast lock release failed", e);
            }
        }
    }
}
