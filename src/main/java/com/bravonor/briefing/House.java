package com.bravonor.briefing;

import android.webkit.CookieManager;

import com.bravonor.frontpage.FeedSync;
import com.bravonor.net.NetGate;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

/**
 * The one boundary for calls to the house server: a fixed origin, a short set of routes,
 * the session cookie read through FeedSync, and a daemon worker thread for the calls.
 */
final class House {
    /**
     * Every request goes to this origin, and a route only supplies the path.
     */
    static final String ORIGIN = "https://house.example";
    /** Routes on the house server. */
    static final String DAILY = "/colony/api/daily";
    static final String HUB_TAP = "/colony/api/hub/tap";

    static final String KEEP_OP = "/colony/api/keep/op";
    static final String FEED_TAP = "/feed/api/tap";

    static final int TIMEOUT_MS = 15_000;
    /** Largest response body accepted, in bytes. */
    static final int LIMIT = 4 * 1024 * 1024;

    /** One answer: the status code and the raw body text (never null). */
    static final class Reply {
        final int code;
        final String body;

        Reply(int code, String body) {
            this.code = code;
            // A null body is stored as "", so callers never null-check it.
            this.body = body == null ? "" : body;
        }

        /** A 401 or a redirect means the session is gone. */
        boolean signedOut() { return code == 401 || (code >= 300 && code < 400); }
    }

    /** The replaceable transport; production uses {@link #https}. */
    interface Transport {
        Reply send(String method, String path, String bodyJson) throws IOException;
    }

    /** The replaceable session check. */
    interface Session {
        boolean present();
    }

    /**
     * Not final, so it can be replaced. The session check and worker below are replaceable the
     * same way.
     */
    static Transport transport = House::https;
    /** Present when a non-empty house cookie is stored. */
    static Session session = () -> { String c = cookie(); return c != null && !c.isEmpty(); };
    /** Single daemon thread that runs the house calls. */
    static Executor worker = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "briefing-house");
        // As a daemon, the worker never keeps the process alive at exit.
        thread.setDaemon(true);
        return thread;
    });

    private House() {
    }

    /** Sends one request to ORIGIN + path; redirects are not followed. */
    static Reply https(String method, String path, String bodyJson) throws IOException {
        // Only single-slash absolute paths are accepted. Anything else fails before any network
        // work.
        if (!path.startsWith("/") || path.startsWith("//"))
            throw new IOException("bad path");

        // Tests route the call through FeedSync's transport; no answer reads as 503.
        if (FeedSync.hasTestTransport()) {
            FeedSync.Reply reply = FeedSync.sendDefault(method, path, bodyJson);
            // A null reply from the test transport reads as 503 with an empty body.
            return new Reply(reply == null ? 503 : reply.code, reply != null ? reply.body : "");
        }

        NetGate.check(ORIGIN + path);
        HttpsURLConnection c =
            (HttpsURLConnection) new URL(ORIGIN + path).openConnection();
        c.setConnectTimeout(TIMEOUT_MS);
        c.setReadTimeout(TIMEOUT_MS);
        // A 3xx comes back as its own status, so signedOut() can see it instead of the redirect
        // target.
        c.setInstanceFollowRedirects(false);
        c.setUseCaches(false);
        c.setRequestMethod(method);
        c.setRequestProperty("Accept", "application/json");
        String cookie = cookie();
        if (cookie != null && !cookie.isEmpty()) c.setRequestProperty("Cookie", cookie);
        try {
            // A request body, and with it Content-Type and Origin, is sent only when bodyJson is
            // not null.
            if (bodyJson != null) {
                c.setRequestProperty("Content-Type", "application/json");
                c.setRequestProperty("Origin", ORIGIN);
                byte[] out = bodyJson.getBytes(StandardCharsets.UTF_8);
                c.setDoOutput(true);
                // The length is fixed in advance, so Content-Length is sent and the body streams
                // without extra buffering.
                c.setFixedLengthStreamingMode(out.length);
                try (OutputStream os = c.getOutputStream()) {
                    os.write(out);
                }
            }
            int code = c.getResponseCode();
            // For 4xx/5xx answers the error stream may be null, which yields an empty body.
            InputStream is = code >= 400 ? c.getErrorStream() : c.getInputStream();
            if (is == null || (code >= 300 && code < 400)) return new Reply(code, "");
            try (ByteArrayOutputStream buf = new ByteArrayOutputStream()) {
                byte[] b = new byte[8192];
                int n;
                while ((n = is.read(b)) != -1) {
                    // The limit is checked before each write. A read that would pass 4,194,304
                    // bytes throws, and the partial body is dropped.
                    if (buf.size() + n > LIMIT) throw new IOException("answer too large");
                    buf.write(b, 0, n);
                }
                // The body is always decoded as UTF-8, whatever charset the server declares.
                return new Reply(code, buf.toString(StandardCharsets.UTF_8.name()));
            } finally {
                is.close();
            }
        } finally {
            // Runs on every path, including write, read and size-limit failures.
            c.disconnect();
        }
    }

    /** The house session cookie, read through FeedSync's getter. */
    static String cookie() {
        return FeedSync.houseCookie();
    }

    /** Clears all WebView cookies on this device, the house session included. */
    static void signOut() {
        try {
            CookieManager cm = CookieManager.getInstance();
            // Every WebView cookie is cleared, not just the house one.
            cm.removeAllCookies(null);
            cm.flush();
        } catch (Throwable ignored) {
            // No WebView available: there is no cookie store to clear.
        }
    }
}
