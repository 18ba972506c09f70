/*
 * Announces a hosted room by broadcasting a small UDP text datagram about once a second from a
 * daemon thread until stopped. Each round the Worker asks Source for the current player count and
 * address, rebuilds the payload and sends it to every target. A failed send to one target does not
 * stop the others, and any other error closes the socket so the next round opens a new one.
 */
package com.quanelor.game.net;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

/**
 * Host-side beacon: broadcasts {@code QUANELOR|name|relayPort|count} over UDP every ~1s
 * so {@link LanDiscovery} on other players can list the room.
 *
 * <p>The live player count and the preferred local address are read through {@link Source}.</p>
 */
public final class LanBeacon {

    public static final String MAGIC = "QUANELOR";

    /** Provides the live peer count + the address used to pick broadcast targets. */
    public interface Source {
        String preferredIp();
        int players();
    }

    private final String roomName;
    private final int port;        // relay port
    private final int targetPort;  // UDP discovery port
    private final Source source;

    private Worker worker;

    public LanBeacon(String roomName, int port, int targetPort, Source source) {
        this.roomName = roomName;
        this.port = port;
        this.targetPort = targetPort;
        this.source = source;
    }

    /**
     * Fields are joined with '|' and nothing is escaped. Example: room Den, port 48420 and 2
     * players give QUANELOR|Den|48420|2.
     */
    public static String payload(String roomName, int port, int players) {
        return MAGIC + '|' + roomName + '|' + port + '|' + players;
    }

    public synchronized void start() {
        if (worker != null) return;
        worker = new Worker();
        worker.start();
    }

    public void stop() {
        Worker w;
        // The field is cleared under the lock, but shutdown runs outside it. Its join of up to
        // 1.5s therefore never holds the monitor that start needs. A later start creates a fresh
        // Worker.
        synchronized (this) { w = worker; worker = null; }
        if (w != null) w.shutdown();
    }

    private final class Worker extends Thread {
        private volatile DatagramSocket socket;
        private volatile boolean running = true;

        Worker() {
            super("QuaneLor-Beacon");
            setDaemon(true);
        }

        /**
         * Order matters. Clearing running makes every loop check exit, closing the socket ends a
         * send in progress, and the interrupt cuts the one-second sleep short.
         */
        void shutdown() {
            running = false;
            closeSocket();
            interrupt();
            try { join(1500); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        }

        private void closeSocket() {
            DatagramSocket s = socket;
            socket = null;
            if (s != null) {
                try { s.close(); } catch (Throwable ignored) {}
            }
        }

        @Override
        public void run() {
            List<InetAddress> targets = Collections.emptyList();
            int tick = 0;
            long lastErrLog = 0;
            while (running) {
                try {
                    // The socket is opened lazily, and it is reopened on the round after the outer
                    // catch closes it.
                    if (socket == null) {
                        DatagramSocket s = new DatagramSocket();
                        s.setBroadcast(true);
                        socket = s;
                        // A shutdown that ran while the socket was being created would have found
                        // no socket to close. Breaking here lets the closeSocket after the loop
                        // release it.
                        if (!running) break;
                    }
                    // Targets are looked up again every fifth round, about every 5s, or whenever
                    // the last lookup returned none.
                    if (tick % 5 == 0 || targets.isEmpty()) {
                        targets = NetUtil.broadcastTargets(source.preferredIp());
                    }
                    String data = payload(roomName, port, source.players());
                    byte[] bytes = data.getBytes(StandardCharsets.UTF_8);
                    for (InetAddress t : targets) {
                        // The socket is re-read on every pass because shutdown may have nulled and
                        // closed it partway through the loop.
                        DatagramSocket s = socket;
                        if (s == null || !running) break;
                        try {
                            s.send(new DatagramPacket(bytes, bytes.length, t, targetPort));
                        } catch (Throwable perTargetError) {
                            // Keep cycling the rest of the targets; log send failures at most every 10s.
                            long now = System.currentTimeMillis();
                            if (!running || now - lastErrLog <= 10000) continue;
                            lastErrLog = now;
                            NetLog.w("beacon send to " + t.getHostAddress() + " failed: " + NetUtil.describe(perTargetError));
                        }
                    }
                } catch (Throwable errorRound) {
                    if (running) NetLog.w("beacon error", errorRound);
                    closeSocket();
                }
                tick++;
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    // An interrupt while still running only starts the next round early.
                    if (!running) break;
                }
            }
            closeSocket();
        }
    }
}
