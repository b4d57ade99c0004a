package com.bravonor.net;

import java.io.IOException;

/** Under unit tests (system property brandon.nonet set), allows only loopback hosts. */
public final class NetGate {
    private NetGate() {}

    /** Throw IOException if {@code host} is non-loopback and brandon.nonet is set.
     *  A URL (with "://") is first reduced to its host part. */
    public static void check(String host) throws IOException {
        // Without the property every host passes unchecked.
        if (!Boolean.getBoolean("brandon.nonet")) return;
        if (host == null) host = "";
        int at = host.indexOf("://");
        if (at >= 0) {
            host = host.substring(at + 3);
            for (char c : new char[] { '/', '?', '#' }) { int i = host.indexOf(c); if (i >= 0 && i < host.length()) host = host.substring(0, i); }
            int atu = host.lastIndexOf('@');
            if (atu >= 0) host = host.substring(atu + 1);
            // Bracketed IPv6 keeps its brackets to match "[::1]" below; otherwise any ":port" is
            // dropped.
            if (host.startsWith("[")) { int e = host.indexOf(']'); host = host.substring(0, e + 1); } else { int c = host.indexOf(':'); if (c >= 0) host = host.substring(0, c); }
        }
        if (host.equals("localhost") || host.startsWith("127.") || host.equals("::1") || host.equals("[::1]")) return;
        throw new IOException("unit test: no network to " + host);
    }
}
