package com.quanelor.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiManager;
import android.os.Vibrator;

import com.quanelor.game.net.LanNet;
import com.quanelor.game.net.LanRulesTest;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** LAN play through the AndroidNet that MainActivity registers, with the device at 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class AndroidNetTest {

    private ActivityController<MainActivity> app;
    private AndroidNet net;
    private WifiManager wifi;

    @Before
    public void launch() throws Exception {
        wifi = MainActivityTest.pointDeviceAtLoopback();
        app = Robolectric.buildActivity(MainActivity.class).create().start().resume();
        // The same object the page reaches as window.AndroidNet.
        net = (AndroidNet) shadowOf(MainActivityTest.webView(app.get())).getJavascriptInterface("AndroidNet");
    }

    @After
    public void leave() {
        // The relay is stopped before the activity goes away, so its port is free for the next
        // test.
        net.stopHost();
        app.pause().stop().destroy();
    }

    /** A player: a WebSocket client that keeps what reaches it. */
    static final class Player extends WebSocketClient {
        /**
         * Holds Strings for text messages and ByteBuffers for binary ones, in order of arrival;
         * poll with a timeout waits for the next one.
         */
        final BlockingQueue<Object> got = new LinkedBlockingQueue<>();
        /**
         * Volatile because onClose runs on the client's thread while await reads the flag on the
         * test thread.
         */
        volatile boolean closed;

        Player(String ip, int port) throws Exception {
            super(new URI("ws://" + ip + ":" + port));
            // Connecting blocks, and the test fails unless the socket opens within 5 seconds.
            assertTrue(connectBlocking(5, TimeUnit.SECONDS));
        }

        @Override public void onOpen(ServerHandshake handshake) {}
        @Override public void onMessage(String message) { got.add(message); }
        @Override public void onMessage(ByteBuffer bytes) { got.add(bytes); }
        @Override public void onClose(int code, String reason, boolean remote) { closed = true; }
        @Override public void onError(Exception ex) {}
    }

    /**
     * Checks every 50 ms for up to 8 seconds, then fails and names what never happened.
     */
    static void await(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 8000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out: " + what);
            Thread.sleep(50);
        }
    }

    private void awaitRooms(final String pattern) throws Exception {
        // String.matches must match the whole JSON answer, so each pattern covers the full room
        // list.
        await("rooms like " + pattern, () -> net.getRooms().matches(pattern));
    }

    @Test
    public void hostingAnswersAndAcceptsPlayers() throws Exception {
        assertEquals("{\"ok\":true,\"ip\":\"127.0.0.1\",\"port\":48431}", net.startHost("Den", 48431));
        new Player("127.0.0.1", 48431).closeBlocking();
        // Without a port, hosting answers with 48420.
        assertEquals("{\"ok\":true,\"ip\":\"127.0.0.1\",\"port\":48420}", net.startHost("Den"));
        new Player("127.0.0.1", 48420).closeBlocking();
    }

    @Test
    public void discoveryListsRoomsFirstSeenFirst() throws Exception {
        net.startHost("Den", 48432);
        net.startDiscovery();
        // age is the time since the room was last seen, written with one decimal digit.
        awaitRooms("\\[\\{\"name\":\"Den\",\"ip\":\"127.0.0.1\",\"port\":48432,\"players\":0,\"age\":\\d+\\.\\d\\}\\]");
        // Discovery holds exactly one multicast lock.
        assertEquals(1, shadowOf(wifi).getActiveLockCount());
        // A second host on loopback: Attic must come after Den, because rooms are listed in the
        // order they were first seen.
        LanNet second = LanRulesTest.onLoopback();
        try {
            second.startHost("Attic", 48433);
            awaitRooms("\\[\\{\"name\":\"Den\".*\\},\\{\"name\":\"Attic\",\"ip\":\"127.0.0.1\",\"port\":48433,.*\\]");
        } finally {
            // In finally, so the second host is shut down even when the wait times out.
            second.shutdown();
        }
        net.stopDiscovery();
        // Stopping discovery empties the list and, at some point, releases the lock.
        awaitRooms("\\[\\]");
        await("multicast lock released", () -> shadowOf(wifi).getActiveLockCount() == 0);
    }

    @Test
    public void playersJoinThroughTheRelay() throws Exception {
        net.startHost("Den", 48434);
        net.startDiscovery();
        awaitRooms("\\[\\{\"name\":\"Den\",\"ip\":\"127.0.0.1\",\"port\":48434,.*");
        String room = net.getRooms();
        // The ip and port are taken from the listed room, so the players join through what
        // discovery reported.
        String ip = room.replaceAll(".*\"ip\":\"([^\"]+)\".*", "$1");
        int port = Integer.parseInt(room.replaceAll(".*\"port\":(\\d+).*", "$1"));
        Player a = new Player(ip, port);
        Player b = new Player(ip, port);
        // The player count follows the relay's open connections.
        awaitRooms(".*\"players\":2,.*");
        a.send("hello");
        a.send(new byte[] {1, 2, 3});
        assertEquals("hello", b.got.poll(5, TimeUnit.SECONDS));
        assertEquals(ByteBuffer.wrap(new byte[] {1, 2, 3}), b.got.poll(5, TimeUnit.SECONDS));
        b.send("back");
        assertEquals("back", a.got.poll(5, TimeUnit.SECONDS));
        // The relay never echoes a message back to its sender.
        assertTrue(a.got.isEmpty());
        b.closeBlocking();
        awaitRooms(".*\"players\":1,.*");
        a.closeBlocking();
    }

    @Test
    public void stopHostClosesTheRoomAndFreesItsPort() throws Exception {
        net.startHost("Den", 48435);
        net.startDiscovery();
        final Player player = new Player("127.0.0.1", 48435);
        awaitRooms("\\[\\{\"name\":\"Den\".*");
        net.stopHost();
        await("player closed", () -> player.closed);
        // Binding a ServerSocket proves the port is free; it throws if the relay still holds it.
        new ServerSocket(48435).close();
        awaitRooms("\\[\\]");
        assertEquals("{\"ok\":true,\"ip\":\"127.0.0.1\",\"port\":48435}", net.startHost("Den", 48435));
    }

    @Test
    public void aTakenPortComesBackAsAnError() throws Exception {
        try (ServerSocket taken = new ServerSocket(48436)) {
            // The error text is the port message followed by the failure's class name and message.
            assertEquals("{\"ok\":false,\"error\":\"cannot listen on port 48436: "
                    + "BindException: Address already in use\"}", net.startHost("Den", 48436));
        }
    }

    @Test
    public void localIpPrefersTheWifiLinkOverWifiManager() throws Exception {
        assertEquals("127.0.0.1", net.getLocalIp());
        ConnectivityManager cm = RuntimeEnvironment.getApplication()
                .getSystemService(ConnectivityManager.class);
        Network network = ShadowNetwork.newInstance(7);
        shadowOf(cm).addNetwork(network, cm.getActiveNetworkInfo());
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(cm).setNetworkCapabilities(network, caps);
        LinkProperties link = new LinkProperties();
        link.addLinkAddress(new LinkAddress(InetAddress.getByName("10.1.2.3"), 24));
        shadowOf(cm).setLinkProperties(network, link);
        assertEquals("10.1.2.3", net.getLocalIp());
    }

    @Test
    public void vibrationIsClamped() {
        Vibrator vibrator = RuntimeEnvironment.getApplication().getSystemService(Vibrator.class);
        // 9000 ms is cut to 5000, and 0 is raised to 1.
        net.vibrate(9000);
        assertEquals(5000, shadowOf(vibrator).getMilliseconds());
        net.vibrate(0);
        assertEquals(1, shadowOf(vibrator).getMilliseconds());
    }

    @Test
    public void infoCarriesTheManifestVersion() {
        assertEquals("{\"platform\":\"android\",\"version\":\"1.0.0\"}", net.getInfo());
    }
}
