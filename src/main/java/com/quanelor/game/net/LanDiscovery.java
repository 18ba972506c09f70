/*
 * Listens on the discovery port for LanBeacon datagrams and parses each one. It keeps the latest
 * name and player count per room in a concurrent map that the receiving thread and callers of
 * getRoomsJson share. The Worker binds lazily and retries every second while binding fails. After
 * any receive error it drops the socket so the next pass binds again. Rooms leave the map only
 * when getRoomsJson prunes them or when start or stop clears it.
 */
package com.quanelor.game.net;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Listens for LanBeacon UDP broadcasts and keeps the current set of rooms.
 * {@link #getRoomsJson()} returns a snapshot of them.
 *
 * <p>The socket is created unbound, given {@code reuseAddress}, {@code broadcast} and a
 * receive timeout, then bound to the discovery port.</p>
 */
public final class LanDiscovery {

    /** Rooms not heard from for longer than this are left out of the list (and dropped after 10x). */
    public static final long ROOM_MAX_AGE_MS = 3000;

    /**
     * ip and port identify the room and never change. name, players and seenNanos are volatile
     * because the receiving thread updates them in place while getRoomsJson reads them on another
     * thread. firstNanos fixes the room's place in the list across refreshes.
     */
    static final class Room {
        volatile String name;
        final String ip;
        final int port;        // relay port (join target)
        volatile int players;
        volatile long seenNanos;
        final long firstNanos;
        Room(String name, String ip, int port, int players, long seenNanos) {
            this.name = name; this.ip = ip; this.port = port;
            this.players = players; this.seenNanos = seenNanos; this.firstNanos = seenNanos;
        }
    }

    private final int port;
    private final String bindHost; // non-null = optional explicit bind target, else wildcard
    private final Map<String, Room> rooms = new ConcurrentHashMap<>();
    private Worker worker;

    public LanDiscovery(int port, String bindHost) {
        this.port = port;
        this.bindHost = bindHost;
    }

    public synchronized boolean isRunning() { return worker != null; }

    public synchronized void start() {
        if (worker != null) return;
        rooms.clear();
        worker = new Worker();
        worker.start();
    }

    public void stop() {
        Worker w;
        synchronized (this) { w = worker; worker = null; }
        if (w != null) w.shutdown();
        rooms.clear();
    }

    private final class Worker extends Thread {
        private volatile DatagramSocket socket;
        private volatile boolean running = true;

        Worker() {
            super("QuaneLor-Discovery");
            setDaemon(true);
        }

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
            // One buffer is reused for every packet, and handle copies the bytes into a String
            // before the next receive overwrites them. A datagram longer than 2048 bytes is
            // truncated to fit.
            byte[] buf = new byte[2048];
            long lastWarn = 0;
            while (running) {
                DatagramSocket s = socket;
                if (s == null) {
                    try {
                        // create unbound so we can configure reuseAddress + broadcast first
                        s = new DatagramSocket(null);
                        s.setReuseAddress(true);
                        s.setBroadcast(true);
                        // The 500ms timeout makes receive return regularly, so the loop sees
                        // running turn false even when no packet arrives.
                        s.setSoTimeout(500);
                        // Without a bindHost the socket binds the wildcard address on the
                        // discovery port.
                        if (bindHost == null) s.bind(new InetSocketAddress(port));
                        else s.bind(new InetSocketAddress(bindHost, port));
                        socket = s;
                        // A shutdown during setup may have missed this socket. Breaking here lets
                        // the closeSocket after the loop release it.
                        if (!running) break;
                        NetLog.i("discovery listening on UDP " + port);
                    } catch (Throwable bindError) {
                        if (s != null) s.close(); // failed to bind: don't leak the socket
                        long now = System.currentTimeMillis();
                        // Binding is retried every second, but at most one warning per 10s reaches
                        // the log.
                        if (now - lastWarn > 10000) {
                            lastWarn = now;
                            NetLog.w("discovery bind failed on UDP " + port + ": " + NetUtil.describe(bindError));
                        }
                        sleepQuietly(1000);
                        continue;
                    }
                }
                try {
                    DatagramPacket p = new DatagramPacket(buf, buf.length);
                    s.receive(p);
                    handle(p);
                } catch (SocketTimeoutException ignored) {
                } catch (Throwable loopError) {
                    // A receive failure must not end discovery: drop the socket and re-bind on the next pass.
                    if (running) {
                        NetLog.w("discovery receive failed: " + NetUtil.describe(loopError));
                        closeSocket();
                        sleepQuietly(500);
                    }
                }
            }
            closeSocket();
        }
    }

    private void handle(DatagramPacket dp) {
        String s = new String(dp.getData(), dp.getOffset(), dp.getLength(), StandardCharsets.UTF_8);
        if (!s.startsWith(LanBeacon.MAGIC + '|')) return;
        // p1 is the '|' after the magic, p2 the last '|' and p1b the one before p2, so the name
        // may itself contain '|'. Example: QUANELOR|Den|48420|2 gives p1=10, p1b=14 and p2=20,
        // which yields name Den, port 48420 and players 2. With only two bars p1b equals p1 and
        // the packet is ignored.
        int p1 = s.indexOf('|');
        int p2 = s.lastIndexOf('|');
        int p1b = p2 > 0 ? s.lastIndexOf('|', p2 - 1) : -1;
        if (p1b <= p1) return;
        String name = s.substring(p1 + 1, p1b);
        int joinPort;
        int players;
        try {
            joinPort = Integer.parseInt(s.substring(p1b + 1, p2).trim());
            players = Integer.parseInt(s.substring(p2 + 1).trim());
        } catch (NumberFormatException e) {
            return;
        }
        // Ports outside 1 to 65535 are rejected. The player count is stored as it was sent.
        if (joinPort <= 0 || joinPort > 65535) return;
        if (dp.getAddress() == null) return;
        String ip = dp.getAddress().getHostAddress();
        // Key on ip and port so several rooms on one host stay separate.
        String key = ip + ':' + joinPort;
        // The monotonic nanoTime clock keeps wall-clock changes from making a room look older or
        // newer.
        long now = System.nanoTime();
        Room r = rooms.get(key);
        // Only the receiving thread calls handle, so no other insert competes for the same key
        // between the get and the put.
        if (r == null) {
            rooms.put(key, new Room(name, ip, joinPort, players, now));
        } else {
            r.name = name;
            r.players = players;
            r.seenNanos = now;
        }
    }

    /** Snapshot: {@code [{name, ip, port, players, age}]}, first-seen first. */
    public String getRoomsJson() {
        long now = System.nanoTime();
        List<Room> list = new ArrayList<>();
        Iterator<Room> it = rooms.values().iterator();
        while (it.hasNext()) {
            Room r = it.next();
            // Example: a room last heard 4s ago is hidden, and one heard 31s ago is removed.
            // ConcurrentHashMap lets the iterator remove while the receiver keeps writing.
            long ageMs = (now - r.seenNanos) / 1_000_000L;
            if (ageMs > ROOM_MAX_AGE_MS * 10) { it.remove(); continue; }
            if (ageMs > ROOM_MAX_AGE_MS) continue;
            list.add(r);
        }
        // Sorting by first sight keeps each room in a stable place across polls instead of
        // following map order.
        Collections.sort(list, new Comparator<Room>() {
            @Override public int compare(Room a, Room b) { return Long.compare(a.firstNanos, b.firstNanos); }
        });
        StringBuilder json = new StringBuilder().append('[');
        for (int i = 0; i < list.size(); i++) {
            Room r = list.get(i);
            // Age is clamped at zero and formatted with Locale.US, so the separator is always a
            // dot. For example, 0.84s is written as 0.8.
            double age = Math.max(0, (now - r.seenNanos) / 1e9);
            if (i > 0) json.append(',');
            json.append("{\"name\":").append(NetUtil.jsonString(r.name))
                    .append(",\"ip\":").append(NetUtil.jsonString(r.ip))
                    .append(",\"port\":").append(r.port)
                    .append(",\"players\":").append(r.players)
                    .append(",\"age\":").append(String.format(Locale.US, "%.1f", age))
                    .append('}');
        }
        return json.append(']').toString();
    }

    private static void sleepQuietly(long millis) {
        try { Thread.sleep(millis); } catch (InterruptedException ignored) {}
    }
}
