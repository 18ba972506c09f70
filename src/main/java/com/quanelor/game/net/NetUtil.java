/*
 * Small helpers shared by the bridges and the LAN classes: JSON string literals and error
 * objects, one-line descriptions of failures, and the local IPv4 address and broadcast targets
 * read from the machine's network interfaces.
 */
package com.quanelor.game.net;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public final class NetUtil {

    private NetUtil() {}

    /**
     * A JSON string literal with its quotes. Besides quote, backslash and control characters,
     * U+2028 and U+2029 are escaped, so the result is also safe inside a script.
     */
    public static String jsonString(String s) {
        if (s == null) return "null";
        StringBuilder out = new StringBuilder(s.length() + 2).append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"': out.append("\\\""); break;
                case '\\': out.append("\\\\"); break;
                case '\n': out.append("\\n"); break;
                case '\r': out.append("\\r"); break;
                case '\t': out.append("\\t"); break;
                default:
                    if (c < 0x20 || c == 0x2028 || c == 0x2029) {
                        out.append(String.format(Locale.US, "\\u%04x", (int) c));
                    } else {
                        out.append(c);
                    }
            }
        }
        return out.append('"').toString();
    }

    /** {@code {"ok":false,"error":message}}, the failure form of startHost's answer. */
    public static String errorJson(String message) {
        return "{\"ok\":false,\"error\":" + jsonString(message) + "}";
    }

    /** The class's simple name and its message, if any; "unknown" for null. */
    public static String describe(Throwable t) {
        if (t == null) return "unknown";
        String msg = t.getMessage();
        String name = t.getClass().getSimpleName();
        return msg == null || msg.isEmpty() ? name : name + ": " + msg;
    }

    /** The first IPv4 address of an up interface that is neither loopback nor link-local, or "". */
    public static String findLocalIpv4() {
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!ni.isUp() || ni.isLoopback()) continue;
                for (InetAddress a : Collections.list(ni.getInetAddresses())) {
                    if (a instanceof Inet4Address && !a.isLoopbackAddress() && !a.isLinkLocalAddress()) {
                        return a.getHostAddress();
                    }
                }
            }
        } catch (Throwable e) {
            NetLog.w("interface lookup failed: " + describe(e));
        }
        return "";
    }

    /**
     * Where a beacon goes: the directed broadcast of the subnet that holds preferredIp, from its
     * prefix length. When preferredIp is empty or on no interface, the broadcast address of every
     * up IPv4 interface that has one, or 255.255.255.255. A loopback preferredIp stays in
     * 127.0.0.0/8.
     */
    public static List<InetAddress> broadcastTargets(String preferredIp) {
        List<InetAddress> all = new ArrayList<>();
        try {
            InetAddress preferred = preferredIp == null || preferredIp.isEmpty()
                    ? null : InetAddress.getByName(preferredIp);
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!ni.isUp()) continue;
                for (InterfaceAddress ia : ni.getInterfaceAddresses()) {
                    if (!(ia.getAddress() instanceof Inet4Address)) continue;
                    if (ia.getAddress().equals(preferred)) {
                        return Collections.singletonList(
                                directedBroadcast(preferred, ia.getNetworkPrefixLength()));
                    }
                    InetAddress b = ia.getBroadcast();
                    if (b != null && !all.contains(b)) all.add(b);
                }
            }
            if (preferred != null && preferred.isLoopbackAddress()) {
                return Collections.singletonList(directedBroadcast(preferred, 8));
            }
            if (all.isEmpty()) all.add(InetAddress.getByName("255.255.255.255"));
        } catch (Throwable e) {
            // No targets: the beacon looks again on its next round.
            NetLog.w("broadcast lookup failed: " + describe(e));
            return Collections.emptyList();
        }
        return all;
    }

    private static InetAddress directedBroadcast(InetAddress addr, int prefixLength)
            throws UnknownHostException {
        byte[] b = addr.getAddress();
        int ip = (b[0] & 0xff) << 24 | (b[1] & 0xff) << 16 | (b[2] & 0xff) << 8 | (b[3] & 0xff);
        int host = prefixLength >= 32 ? 0 : -1 >>> prefixLength;
        int bc = ip | host;
        return InetAddress.getByAddress(new byte[] {
                (byte) (bc >>> 24), (byte) (bc >>> 16), (byte) (bc >>> 8), (byte) bc});
    }
}
