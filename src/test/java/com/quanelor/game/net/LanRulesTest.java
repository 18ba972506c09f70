package com.quanelor.game.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

public class LanRulesTest {

    /** A LanNet on a device whose address is 127.0.0.1, so its beacon stays on loopback. */
    public static LanNet onLoopback() {
        return new LanNet(new LanNet.Platform() {
            @Override public void discoveryStarted() {}
            @Override public void discoveryStopped() {}
            @Override public String localIp() { return "127.0.0.1"; }
        });
    }

    @Test
    public void discoveryKeepsOnlyWellFormedBeacons() throws Exception {
        LanDiscovery discovery = new LanDiscovery(48521, "127.0.0.1");
        discovery.start();
        try (DatagramSocket out = new DatagramSocket()) {
            String[] sent = {"OTHER|Bad|48440|1", "QUANELOR|48441|1", "QUANELOR|Far|70000|1",
                    "QUANELOR|Zero|0|1", "QUANELOR|A|B|48442|3"};
            long end = System.currentTimeMillis() + 8000;
            while (discovery.getRoomsJson().equals("[]") && System.currentTimeMillis() < end) {
                for (String s : sent) {
                    byte[] b = s.getBytes(StandardCharsets.UTF_8);
                    out.send(new DatagramPacket(b, b.length, InetAddress.getByName("127.0.0.1"), 48521));
                }
                Thread.sleep(100);
            }
            String rooms = discovery.getRoomsJson();
            assertTrue(rooms, rooms.matches(
                    "\\[\\{\"name\":\"A\\|B\",\"ip\":\"127.0.0.1\",\"port\":48442,\"players\":3,\"age\":0\\.\\d\\}\\]"));
        } finally {
            discovery.stop();
        }
    }

    @Test
    public void roomNamesAreSanitized() {
        assertEquals("ab", LanNet.sanitizeRoomName("  a|b\u0007\u2028  "));
        assertEquals("Room", LanNet.sanitizeRoomName(" |\n "));
        assertEquals("Room", LanNet.sanitizeRoomName(null));
        String emoji = "\uD83D\uDE00";
        assertEquals(String.join("", Collections.nCopies(32, emoji)),
                LanNet.sanitizeRoomName(String.join("", Collections.nCopies(40, emoji))));
    }

    @Test
    public void aPortOutOfRangeFallsBackToTheDefault() {
        LanNet net = onLoopback();
        try {
            assertEquals("{\"ok\":true,\"ip\":\"127.0.0.1\",\"port\":48420}", net.startHost("Den", 70000));
        } finally {
            net.stopHost();
            net.shutdown();
        }
    }

    @Test
    public void jsonStringEscapesWhatWouldBreakAScript() {
        assertEquals("\"a\\\"b\\\\c\\n\\u0001\\u2028\\u2029\"", NetUtil.jsonString("a\"b\\c\n\u0001\u2028\u2029"));
    }

    @Test
    public void loopbackBeaconsStayOnLoopback() throws Exception {
        assertEquals(Collections.singletonList(InetAddress.getByName("127.255.255.255")),
                NetUtil.broadcastTargets("127.0.0.1"));
    }
}
