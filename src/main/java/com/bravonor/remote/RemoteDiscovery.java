/*
 * Filters discovered announcements down to a short, ordered list of hosts worth trying. v4 packs a
 * dotted-quad into an unsigned 32-bit value held in a long, and privateV4 and sameSubnet test that
 * value. candidates applies both tests together with the box-id and already-tried checks. Every
 * method is static, and no state is kept.
 */
package com.bravonor.remote;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** Pure finder for the same box announcing on a nearby private IPv4 subnet. */
public final class RemoteDiscovery {
    public interface Source { List<Found> find(String service, long ms) throws InterruptedException; }
    public static final String SERVICE = "_remotebox._tcp";
    public static final long BROWSE_MS = 4_000L;
    public static final long TOTAL_MS = 8_000L;
    public static final int MAX_CANDIDATES = 4;
    public static final class Found {
        public final String boxId;
        public final String host;
        public Found(final String id, final String ip) { boxId = id; host = ip; }
    }
    private RemoteDiscovery() {}
    static long v4(final String ip) {
        final String[] p = ip.split("\\.");
        if (p.length != 4) return -1;
        long result = 0;
        for (final String part : p) {
            if (part.isEmpty() || part.length() > 3) return -1;
            try {
                final int n = Integer.parseInt(part);
                if (n < 0 || n > 255) return -1;
                result = (result << 8) | n;
            } catch (final NumberFormatException exception) { return -1; }
        }
        return result;
    }
    public static boolean privateV4(final String ip) {
        final long a = v4(ip);
        return a >= 0 && ((a >>> 24) == 10 || (a >>> 20) == 0xAC1 || (a >>> 16) == 0xC0A8);
    }
    public static boolean sameSubnet(final String candidate, final String local, final int prefix) {
        final long c = v4(candidate), l = v4(local);
        if (c < 0 || l < 0 || prefix < 8 || prefix > 30) return false;
        final long mask = 0xFFFFFFFFL & (0xFFFFFFFFL << (32 - prefix));
        return (c & mask) == (l & mask);
    }
    /** Keeps browse order, pinned-box scope, private IPv4, new addresses. */
    public static List<String> candidates(final List<Found> found, final String wantedBox,
                                          final String localIp, final int prefix,
                                          final Set<String> tried) {
        final List<String> out = new ArrayList<>();
        if (found == null || wantedBox == null || localIp == null) return out;
        // Seeding with tried makes both earlier attempts and repeats within found fail add, so
        // each host is returned at most once.
        final Set<String> seen = new LinkedHashSet<>(tried);
        for (final Found item : found) {
            if (item == null || item.host == null || !wantedBox.equals(item.boxId)
                    || !privateV4(item.host) || !sameSubnet(item.host, localIp, prefix)
                    || !seen.add(item.host)) continue;
            out.add(item.host);
            if (out.size() == MAX_CANDIDATES) break;
        }
        return out;
    }
}
