/*
 * Runs the lobby side of LAN play. Hosting binds a RelayServer and starts a LanBeacon that
 * advertises it, and looking for games runs a LanDiscovery whose room list callers poll. All
 * changes to hosting and discovery run on one daemon executor thread, so they apply one at a time
 * in submission order. beacon and discovering are touched only on that thread. server is volatile
 * because getPlayerCount reads it on the caller's thread. startHost and stopHost wait for a
 * result, the other changes return at once, and the getters run directly.
 */
package com.quanelor.game.net;

import java.net.InetSocketAddress;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Lobby facade: hosting and LAN discovery, run on a single-thread executor so callers
 * never block on network work and every call is safe from any thread.
 */
public final class LanNet {

    public static final int DEFAULT_PORT = 48420;    // relay listener
    public static final int DISCOVERY_PORT = 48421;  // UDP beacons
    public static final int MAX_ROOM_NAME = 32;

    /** Platform hooks around discovery and local address lookup. */
    public interface Platform {
        void discoveryStarted();
        void discoveryStopped();
        String localIp();          // preferred LAN address, or null
    }

    private final Platform platform;
    private final String bindHost;
    private final LanDiscovery discovery;
    private final ExecutorService exec;

    private volatile RelayServer server;
    private LanBeacon beacon;
    private boolean discovering;

    public LanNet(Platform platform) {
        this(platform, null, null);
    }

    /**
     * @param bindHost          bind address for the relay listener; null = wildcard
     * @param discoveryBindHost bind address for the discovery socket; null = wildcard
     */
    public LanNet(Platform platform, String bindHost, String discoveryBindHost) {
        this.platform = platform;
        this.bindHost = bindHost;
        this.discovery = new LanDiscovery(DISCOVERY_PORT, discoveryBindHost);
        exec = Executors.newSingleThreadExecutor(new ThreadFactory() {
            @Override public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "QuaneLor-Net");
                t.setDaemon(true);
                return t;
            }
        });
    }

    /** Start hosting. Returns {@code {ok, ip, port}} or an error JSON. */
    public String startHost(final String roomName, final int port) {
        // The 15s wait has to cover the bind retries in doStartHost. If it runs out, the caller
        // gets a timeout error while the task keeps running on the executor and may still start
        // hosting.
        return call(new Callable<String>() {
            @Override public String call() { return doStartHost(roomName, port); }
        }, 15000);
    }

    public void stopHost() {
        call(new Callable<String>() {
            @Override public String call() { doStopHost(); return ""; }
        }, 6000);
    }

    public void startDiscovery() {
        submit(new Runnable() {
            @Override public void run() {
                // This runs on the executor thread, so the check and set of discovering need no
                // lock. A repeated start does nothing.
                if (discovering) return;
                discovering = true;
                try {
                    // A failing hook is only logged, and the listener is still started after it.
                    platform.discoveryStarted();
                } catch (Throwable t) {
                    NetLog.w("discoveryStarted hook failed", t);
                }
                discovery.start();
            }
        });
    }

    public void stopDiscovery() {
        submit(new Runnable() {
            @Override public void run() { doStopDiscovery(); }
        });
    }

    /** {@code [{name, ip, port, players, age}, ...]} — synchronous for cheap polling. */
    public String getRooms() {
        try { return discovery.getRoomsJson(); }
        catch (Throwable t) { NetLog.w("getRooms failed", t); return "[]"; }
    }

    public String getLocalIp() {
        try {
            String ip = platform.localIp();
            return ip != null ? ip : "";
        } catch (Throwable t) {
            NetLog.w("getLocalIp failed", t);
            return "";
        }
    }

    /** Live peer count while hosting; 0 otherwise (synchronous, cheap). */
    public int getPlayerCount() {
        RelayServer s = server;
        return s == null ? 0 : s.getPlayerCount();
    }

    /** Best-effort cleanup: stops hosting and discovery, then shuts the executor down. */
    public void shutdown() {
        submit(new Runnable() {
            @Override public void run() { doStopHost(); doStopDiscovery(); }
        });
        // The stop task is queued before the executor is told to shut down, and queued tasks still
        // run after shutdown. Later calls are rejected and handled by call and submit.
        try { exec.shutdown(); } catch (Throwable ignored) {}
    }

    public void stopAll() {
        // Does the same work as shutdown but leaves the executor usable, so hosting or discovery
        // can be started again.
        submit(new Runnable() {
            @Override public void run() { doStopHost(); doStopDiscovery(); }
        });
    }

    // ---------------------------------------------------------------- impl ---

    /**
     * Drops {@code |} (the beacon delimiter), control characters and U+2028/U+2029, keeps at
     * most {@link #MAX_ROOM_NAME} code points and trims. Empty input becomes "Room".
     */
    public static String sanitizeRoomName(String raw) {
        if (raw == null) raw = "";
        StringBuilder out = new StringBuilder();
        int count = 0, i = 0;
        // The cap counts kept code points, not input chars, so dropped characters do not use up
        // the limit and a surrogate pair counts once. Example: "  a|b  " keeps "  ab  " and trims
        // to "ab". Trimming after the cap can leave fewer than 32 code points.
        while (i < raw.length() && count < MAX_ROOM_NAME) {
            int cp = raw.codePointAt(i);
            i += Character.charCount(cp);
            if (cp == '|' || Character.isISOControl(cp) || cp == 0x2028 || cp == 0x2029) continue;
            out.appendCodePoint(cp);
            count++;
        }
        String name = out.toString().trim();
        return name.isEmpty() ? "Room" : name;
    }

    private String doStartHost(String roomName, int port) {
        // Any current room is torn down first, so calling startHost again replaces it and never
        // runs two relays.
        doStopHost();
        String name = sanitizeRoomName(roomName);
        // A port of 0, a negative port or one above 65535 falls back to DEFAULT_PORT.
        final int relayPort = port > 0 && port <= 65535 ? port : DEFAULT_PORT;
        // Bind the relay listener: retry a few times with a growing delay before giving up.
        RelayServer s = null;
        Exception lastCause = null;
        for (int attempt = 0; attempt < 5 && s == null; attempt++) {
            InetSocketAddress relayAddr = bindHost == null
                    ? new InetSocketAddress(relayPort)
                    : new InetSocketAddress(bindHost, relayPort);
            RelayServer candidate = new RelayServer(relayAddr);
            if (candidate.startAndWait(4000)) {
                s = candidate;
            } else {
                lastCause = candidate.getStartError();
                NetLog.w("relay start attempt " + (attempt + 1) + " failed: "
                        + NetUtil.describe(lastCause));
                candidate.shutdown();
                // The pauses grow through 300, 600, 900, 1200 and 1500ms, and the last pause is
                // still taken after the fifth failure. An interrupt stops the retries, and the
                // last failure cause is reported.
                try { Thread.sleep(300L * (attempt + 1)); }
                catch (InterruptedException ie) { break; }
            }
        }
        if (s == null) {
            return NetUtil.errorJson("cannot listen on port " + relayPort + ": "
                    + NetUtil.describe(lastCause));
        }
        // server is set before the beacon starts, so getPlayerCount already sees this relay once
        // rooms can find it.
        server = s;
        final RelayServer relay = s;
        LanBeacon b = new LanBeacon(name, relayPort, DISCOVERY_PORT, new LanBeacon.Source() {
            @Override public String preferredIp() { return getLocalIp(); }
            // The count comes from this relay rather than the field, so it does not depend on
            // server staying set.
            @Override public int players() { return relay.getPlayerCount(); }
        });
        beacon = b;
        b.start();
        String ip = getLocalIp();
        NetLog.i("hosting \"" + name + "\" on " + (ip.isEmpty() ? "?" : ip) + ":" + relayPort);
        return "{\"ok\":true,\"ip\":" + NetUtil.jsonString(ip) + ",\"port\":" + relayPort + "}";
    }

    private void doStopHost() {
        // The beacon is stopped before the relay so the room stops being advertised before its
        // listener goes away.
        LanBeacon b = beacon;
        beacon = null;
        if (b != null) {
            try { b.stop(); } catch (Throwable t) { NetLog.w("beacon stop failed", t); }
        }
        RelayServer s = server;
        server = null;
        if (s != null) {
            s.shutdown();
            NetLog.i("relay stopped");
        }
    }

    private void doStopDiscovery() {
        // The same guard as in startDiscovery lets stopDiscovery and shutdown both run without
        // calling the hook twice.
        if (!discovering) return;
        discovering = false;
        try { discovery.stop(); } catch (Throwable t) { NetLog.w("discovery stop failed", t); }
        try { platform.discoveryStopped(); } catch (Throwable t) { NetLog.w("discoveryStopped hook failed", t); }
    }

    /** Run {@link Callable} on the worker thread; returns its result or an error JSON. */
    private String call(Callable<String> task, long timeoutMs) {
        Future<String> fut;
        try {
            fut = exec.submit(task);
        } catch (Throwable rejected) {
            // Executor already shut down: answer gracefully.
            return NetUtil.errorJson("network service stopped");
        }
        try {
            return fut.get(timeoutMs, TimeUnit.MILLISECONDS);
        } catch (TimeoutException te) {
            return NetUtil.errorJson("timeout");
        } catch (Throwable t) {
            // Future.get wraps a task failure in ExecutionException, so the cause is unwrapped for
            // the message. Other failures, such as an interrupted wait, are reported as they are.
            Throwable cause = t.getCause() != null ? t.getCause() : t;
            NetLog.e("network task failed", cause);
            return NetUtil.errorJson(NetUtil.describe(cause));
        }
    }

    /** Fire-and-forget on the worker thread (errors are logged, never thrown to the caller). */
    private void submit(final Runnable task) {
        try {
            // The wrapper catches everything, so a failing task is logged instead of escaping into
            // the executor's worker thread.
            exec.execute(new Runnable() {
                @Override public void run() {
                    try { task.run(); } catch (Throwable t) { NetLog.e("network task failed", t); }
                }
            });
        } catch (Throwable rejected) {
            // Executor shut down: drop the task, never crash the caller.
            NetLog.w("network service stopped; task dropped");
        }
    }
}
