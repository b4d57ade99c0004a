/*
 * Sends control commands to TVs as plain HTTP on port 8060 of a home-network address, and builds
 * the user-facing messages for refused or unanswered commands. key, launch and deviceInfo all go
 * through the replaceable transport, which defaults to http. http opens a socket, writes one
 * request with Connection: close, reads the reply to its end and parses the status code and body.
 * field pulls one tag's text out of an XML reply.
 */
package com.bravonor.frontpage;

import com.bravonor.net.NetGate;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

final class Ecp {
    interface Transport {
        Reply send(String host, String method, String path) throws IOException;
    }

    static final class Reply {
        final int code;
        final String body;

        Reply(int code, String body) {
            this.code = code;
            this.body = body;
        }
    }

    static final String MOBILE_APPS =
            "Settings \u203a System \u203a Advanced system settings \u203a Control by mobile apps, and set it to Enabled";
    static final String FAST_START =
            "Settings \u203a System \u203a Power \u203a Fast TV start, and turn it on";

    /**
     * Static and mutable, so another Transport can replace the socket one; the command methods
     * read it on each call.
     */
    static Transport transport = Ecp::http;

    /**
     * Each row holds a room label, an identifier, an address, an input name and a description, in
     * that order.
     */
    static final String[][] TVS = {
            {"Living room", "X01200EX70FY", "192.168.1.135", "tvinput.hdmi4", "75\" TCL Roku TV"},
            {"Bedroom", "YN002A773659", "192.168.1.154", "tvinput.hdmi2", "50\" Hisense Roku TV"}
    };

    static boolean lan(String host) {
        return host.matches("(10|127)\\.\\d+\\.\\d+\\.\\d+"
                + "|192\\.168\\.\\d+\\.\\d+"
                + "|172\\.(1[6-9]|2\\d|3[01])\\.\\d+\\.\\d+");
    }

    /**
     * 403 means the TV rejected the phone, so the message points to the mobile-apps setting and
     * adds fast start when the action mentions "power"; other statuses get a generic retry hint.
     */
    static String refused(String name, String action, int status) {
        if (status == 403) {
            return name + " refused " + action + ". The TV is blocking this phone: on that TV, go to " + MOBILE_APPS + "."
                    + (action.toLowerCase(Locale.US).contains("power")
                    ? " For turning it on from standby, also go to " + FAST_START + "." : "")
                    + " Then try again.";
        }
        return name + " didn't accept " + action
                + " (it answered, but with an error). Try again; if it keeps happening, restart that TV.";
    }

    static String silent(String name, boolean power) {
        return power
                ? name + " didn't answer the power button. If it's off, it can only hear a power-on over Wi-Fi"
                + " with Fast TV start on: on that TV, go to " + FAST_START + "."
                + " Also check this phone is on home Wi-Fi."
                : name + " didn't answer. Check this phone is on home Wi-Fi and the TV is on.";
    }

    static Reply key(String host, String key) throws IOException {
        return transport.send(host, "POST", "/keypress/" + key);
    }

    static Reply launch(String host, String id) throws IOException {
        return transport.send(host, "POST", "/launch/" + id);
    }

    static Reply deviceInfo(String host) throws IOException {
        return transport.send(host, "GET", "/query/device-info");
    }

    /**
     * Uses the first opening and first closing tag; gives "" if either is missing or the closing
     * tag comes first. E.g. field("<a>x</a>", "a") is substring(3, 4), "x".
     */
    static String field(String xml, String name) {
        int start = xml.indexOf("<" + name + ">");
        int end = xml.indexOf("</" + name + ">");
        return start < 0 || end < start ? "" : xml.substring(start + name.length() + 2, end);
    }

    static Reply http(String host, String method, String path) throws IOException {
        NetGate.check(host);
        // Both checks run before any socket opens; a non-private address throws IOException.
        if (!lan(host)) throw new IOException("Not a home-network address");
        try (Socket socket = new Socket()) {
            // 2.5 s to connect and 4 s per read, so a TV that is off or absent fails quickly.
            socket.connect(new InetSocketAddress(host, 8060), 2500);
            socket.setSoTimeout(4000);
            OutputStream output = socket.getOutputStream();
            output.write((method + " " + path + " HTTP/1.1\r\nHost: " + host
                    + ":8060\r\nContent-Length: 0\r\nConnection: close\r\n\r\n")
                    .getBytes(StandardCharsets.US_ASCII));
            output.flush();
            InputStream input = socket.getInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Reads to end of stream, stopping once 64 KiB is collected; the size check comes
            // before the write, so one more 4 KiB chunk can slip in.
            while (true) {
                int count = input.read(buffer);
                if (count <= 0 || bytes.size() >= 65536) break;
                bytes.write(buffer, 0, count);
            }
            String response = bytes.toString("UTF-8");
            // The code is the three characters after the first space, e.g. "HTTP/1.1 200 OK" gives
            // split 8 and parses "200"; a non-numeric code throws NumberFormatException.
            int split = response.indexOf('\u0020');
            if (!response.startsWith("HTTP/") || split < 0) {
                throw new IOException("Not an ECP reply");
            }
            int code = Integer.parseInt(response.substring(split + 1,
                    Math.min(response.length(), split + 4)));
            // The body is everything after the first blank line; headers are not parsed.
            int body = response.indexOf("\r\n\r\n");
            return new Reply(code, body < 0 ? "" : response.substring(body + 4));
        }
    }
}
