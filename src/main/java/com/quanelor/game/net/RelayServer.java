/*
 * The relay that the players of a hosted room join. The game in a WebView can open only
 * WebSockets, so this is a WebSocket server: each text or binary message that one connection
 * sends goes unchanged to every other open connection. startAndWait reports whether the listener
 * came up; a bind failure arrives through onError with no connection and is kept for
 * getStartError.
 */
package com.quanelor.game.net;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public final class RelayServer extends WebSocketServer {

    private final CountDownLatch started = new CountDownLatch(1);
    private volatile boolean listening;
    private volatile Exception startError;

    public RelayServer(InetSocketAddress address) {
        super(address);
        setReuseAddr(true);
    }

    /** Starts listening; true once listening, false on a bind failure or when the time runs out. */
    public boolean startAndWait(long timeoutMs) {
        start();
        try {
            started.await(timeoutMs, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return listening;
    }

    /** The bind failure of a start that did not come up, or null. */
    public Exception getStartError() {
        return startError;
    }

    /** Stops listening and closes every connection; harmless after a failed start. */
    public void shutdown() {
        try {
            stop(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (Throwable e) {
            NetLog.w("relay stop failed: " + NetUtil.describe(e));
        }
    }

    /** The connections open now. */
    public int getPlayerCount() {
        return getConnections().size();
    }

    @Override public void onStart() {
        listening = true;
        started.countDown();
    }

    @Override public void onOpen(WebSocket conn, ClientHandshake handshake) {
        NetLog.i("player joined from " + conn.getRemoteSocketAddress());
    }

    @Override public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        NetLog.i("player left (" + code + ")");
    }

    @Override public void onMessage(WebSocket conn, String message) {
        broadcast(message, others(conn));
    }

    @Override public void onMessage(WebSocket conn, ByteBuffer message) {
        broadcast(message, others(conn));
    }

    @Override public void onError(WebSocket conn, Exception ex) {
        if (conn == null && !listening) {
            startError = ex;
            started.countDown();
        }
        NetLog.w("relay error: " + NetUtil.describe(ex));
    }

    private List<WebSocket> others(WebSocket sender) {
        List<WebSocket> out = new ArrayList<>(getConnections());
        out.remove(sender);
        return out;
    }
}
