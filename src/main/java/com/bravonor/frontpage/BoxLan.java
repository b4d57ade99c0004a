/*
 * Lets the phone talk to the paired box directly on the home network using one-shot HTTP GETs over
 * a raw socket. The host and the LAN key are kept in the shared preferences that `prefs` returns.
 * `handoff` creates the key, sends it to the box through `AtvRemote.box.launch`, and polls
 * `/hello` until the box reports itself keyed. Keyed calls go through `call`, which wakes the box
 * and retries once. Every request passes through the replaceable static `transport`, which
 * defaults to `http`.
 */
package com.bravonor.frontpage;

import android.content.Context;
import android.content.SharedPreferences;

import com.bravonor.net.NetGate;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import org.json.JSONObject;

/**
 * The phone side of the box's LAN surface: on the home network the phone
 * talks to the paired box directly over a raw HTTP socket.
 */
final class BoxLan {
    /**
     * Used both as the connection port and in the Host header.
     */
    static final int PORT = 8766;

    interface Transport {
        /**
         * A null key sends the request without the key header.
         */
        String get(String host, String path, String key) throws IOException;
    }

    static Transport transport = BoxLan::http;
    /**
     * The base unit of the linear backoff in `sleep`: attempts 0 to 3 wait 700, 1400, 2100 and
     * 2800 ms.
     */
    static long SLEEP_MS = 700;

    static SharedPreferences prefs(Context context) {
        return AtvRemote.prefs(context);
    }

    /**
     * Uses the menu's "launch" template when one is given, otherwise the built-in default, and
     * substitutes the component for `{package}`.
     */
    static String link(JSONObject menu, String component) {
        return (menu != null
                ? menu.optString("launch", "brandonhome://open?package={package}")
                : "brandonhome://open?package={package}")
                .replace("{package}", component);
    }

    /** Generates a key on the phone and hands it to the box. */
    static void handoff(Context context) throws Exception {
        // 32 random bytes become a 64-character lowercase hex key.
        byte[] raw = new byte[32];
        new SecureRandom().nextBytes(raw);
        StringBuilder hex = new StringBuilder();
        for (byte b : raw) hex.append(String.format("%02x", b));
        // The key is stored before the box is told about it, so keyed calls can use it as soon as
        // the box accepts it.
        prefs(context).edit().putString("lan-key", hex.toString()).apply();
        AtvRemote.box.launch(context,
                "brandonhome://key?k=" + hex);
        // Up to four unkeyed `/hello` probes. A sleep follows each failed probe, including the
        // last, so giving up takes about 7 seconds in total.
        for (int attempt = 0; attempt < 4; attempt++) {
            try {
                JSONObject hello = new JSONObject(
                        transport.get(host(context), "/hello", null));
                if (hello.optBoolean("keyed")) return;
            } catch (Exception ignored) {
                // Not keyed yet; retry.
            }
            sleep(attempt);
        }
        throw new IOException(
                "The box didn't take the phone's key (is the box on TV 0.20?)");
    }

    static String host(Context context) throws IOException {
        String host = prefs(context).getString("host", null);
        if (host == null) throw new IOException("Pair the box first");
        return host;
    }

    /** Keyed JSON calls wake the box and retry once on an I/O failure. */
    static JSONObject call(Context context, String path) throws Exception {
        String key = prefs(context).getString("lan-key", null);
        if (key == null) throw new IOException("Pair the box first");
        // Only an IOException triggers the wake and the single retry; a second failure propagates.
        // Parse errors are not retried.
        try {
            return new JSONObject(transport.get(host(context), path, key));
        } catch (IOException first) {
            AtvRemote.box.launch(context, "brandonhome://wake");
            sleep(1);
            return new JSONObject(transport.get(host(context), path, key));
        }
    }

    /** Fetches the menu and caches it for when the box is down. */
    static JSONObject menu(Context context) throws Exception {
        JSONObject menu = call(context, "/menu");
        // The cache is written only after a successful fetch.
        prefs(context).edit().putString("menu-cache", menu.toString()).apply();
        return menu;
    }

    /**
     * Returns null when nothing is cached or when the cached text no longer parses.
     */
    static JSONObject cached(Context context) {
        try {
            String raw = prefs(context).getString("menu-cache", null);
            return raw == null ? null : new JSONObject(raw);
        } catch (Exception e) {
            return null;
        }
    }

    static JSONObject relayed(Context context) throws Exception {
        return call(context, "/relayed");
    }

    /** Asked without the key. */
    static JSONObject storage(Context context) throws Exception {
        return new JSONObject(transport.get(host(context), "/storage", null));
    }

    static void sleep(int attempt) {
        try {
            Thread.sleep(SLEEP_MS * (attempt + 1));
        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers can still see the interruption after the
            // early return.
            Thread.currentThread().interrupt();
        }
    }

    /** One minimal HTTP/1.1 GET over a raw socket. */
    static String http(String host, String path, String key) throws IOException {
        // Addresses outside the home network are rejected before any connection is attempted.
        if (!Ecp.lan(host)) {
            throw new IOException("Not a home-network address");
        }
        NetGate.check(host);
        try (Socket socket = new Socket()) {
            // Connecting has a 2.5 second limit and each read a 5 second limit.
            socket.connect(new InetSocketAddress(host, PORT), 2500);
            socket.setSoTimeout(5000);
            OutputStream out = socket.getOutputStream();
            // `Connection: close` makes the box end the stream, which is how the read loop knows
            // the response is complete.
            out.write(("GET " + path + " HTTP/1.1\r\n"
                    + "Host: " + host + ":" + PORT + "\r\n"
                    + (key == null ? "" : "X-Brandon-Key: " + key + "\r\n")
                    + "Connection: close\r\n\r\n")
                    .getBytes(StandardCharsets.US_ASCII));
            out.flush();
            InputStream in = socket.getInputStream();
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            // Reading stops at end of stream or once 512 KiB have been collected. The size is
            // checked before each write, so the total can pass that limit by up to one 8 KiB
            // buffer.
            while ((read = in.read(buffer)) > 0 && raw.size() < 512 * 1024) {
                raw.write(buffer, 0, read);
            }
            String response = raw.toString("UTF-8");
            int space = response.indexOf(' ');
            if (!response.startsWith("HTTP/") || space < 0) {
                throw new IOException("Not the box's server");
            }
            // Takes the three characters after the first space. For example, "HTTP/1.1 200 OK"
            // gives 200.
            int status = Integer.parseInt(
                    response.substring(space + 1, Math.min(response.length(), space + 4)));
            String body = response.substring(response.indexOf("\r\n\r\n") + 4);
            if (status == 401) {
                throw new IOException("The box doesn't know this phone: tap Pair again");
            }
            if (status != 200) throw new IOException("The box answered " + status);
            return body;
        }
    }
}
