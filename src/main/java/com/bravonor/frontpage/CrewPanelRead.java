/*
 * Fetches the crew-status JSON over HTTPS, preferring a plain GET that carries a house cookie and,
 * only when that read is refused with 403, running a callback and then a signed request sent
 * through the agent proof sender. Both reads take an Attempt: the ordinary read hands it a token
 * that disconnects the connection, and the signed read hands it a token that cancels its own
 * 60-second attempt. Only a 200 reply has its body read, capped at 1 MiB, and every other status
 * comes back with an empty body.
 */
package com.bravonor.frontpage;

import android.os.SystemClock;

import com.bravonor.net.NetGate;
import com.bravonor.remote.Attempt;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.net.ssl.HttpsURLConnection;

final class CrewPanelRead {
    static final String URL_STRING = "https://house.example/family/api/crew-status";

    static final class Reply {
        final int status; final String body;
        Reply(int status, String body) { this.status = status; this.body = body; }
    }

    interface Reader { Reply read(Attempt attempt) throws IOException, GeneralSecurityException; }

    // Tries the ordinary read first; only a 403 falls through to the signed read.
    static Reply fetch(Attempt attempt, Reader ordinary, Reader signed,
                       Runnable afterForbidden) throws IOException, GeneralSecurityException {
        Reply first = ordinary.read(attempt);
        if (first.status != 403) return first;
        afterForbidden.run();
        // The attempt is checked again after the callback and before the signed read begins.
        attempt.check();
        return signed.read(attempt);
    }

    static Reply ordinary(Attempt attempt) throws IOException {
        attempt.check();
        NetGate.check(URL_STRING);
        String cookie = houseCookie();
        HttpsURLConnection c = (HttpsURLConnection) new URL(URL_STRING).openConnection();
        // The token is released in the finally block before the connection is disconnected,
        // whichever way the read ends.
        Closeable token = c::disconnect;
        try {
            attempt.register(token);
            // A redirect is not followed, so its 3xx status comes back with an empty body, and
            // connect and read time out after 4.5 s and 12 s.
            c.setInstanceFollowRedirects(false); c.setUseCaches(false);
            c.setConnectTimeout(4500); c.setReadTimeout(12000);
            c.setRequestProperty("Accept", "application/json");
            if (cookie != null && !cookie.isEmpty()) c.setRequestProperty("Cookie", cookie);
            int status = c.getResponseCode();
            // A 403 also leaves here with an empty body, which is what lets fetch switch to the
            // signed read.
            if (status != HttpsURLConnection.HTTP_OK) return new Reply(status, "");
            try (InputStream in = c.getInputStream()) {
                return new Reply(status, readBody(in, attempt));
            }
        } finally {
            attempt.release(token);
            c.disconnect();
        }
    }

    static Reply signed(Attempt outer) throws IOException, GeneralSecurityException {
        // The signed read gets a deadline 60 s from now on the elapsedRealtime clock, separate
        // from the caller's attempt.
        Attempt bounded = new Attempt(SystemClock.elapsedRealtime() + 60_000L,
                SystemClock::elapsedRealtime);
        Closeable token = bounded::cancel;
        try {
            outer.register(token);
            AgentOwnerExchange.Binding binding = AgentBindingRotation.INSTANCE.forSurface(
                    bounded, AgentProofBytes.Operation.CREW_STATUS);
            // The one-slot array lets the callback lambda store its reply, and 503 stays as the
            // result if the callback never runs.
            Reply[] reply = new Reply[] { new Reply(503, "") };
            new AgentProofSender().sendBound(bounded, binding,
                    AgentProofBytes.Agent.crew, AgentProofBytes.Operation.CREW_STATUS,
                    new byte[0], "", "", (status, in, att) ->
                            reply[0] = new Reply(status, status == 200 ? readBody(in, att) : ""));
            bounded.check();
            return reply[0];
        } finally {
            // The bounded attempt is cancelled and its token released on every exit, including
            // failures.
            bounded.cancel();
            outer.release(token);
        }
    }

    static String houseCookie() {
        // Origins are tried from the exact endpoint outward to the site root, and the first
        // non-empty cookie wins, with null when none has one.
        for (String origin : new String[]{
                URL_STRING, "https://house.example/family/",
                "https://house.example/feed/", "https://house.example/"}) {
            String cookie = FeedSync.cookie(origin);
            if (cookie != null && !cookie.isEmpty()) return cookie;
        }
        return null;
    }

    private static String readBody(InputStream in, Attempt attempt) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream(); byte[] b = new byte[8192];
        for (int n; (n = in.read(b)) != -1; ) {
            attempt.check();
            // Comparing n with the remaining room avoids overflow: with 1,048,000 bytes held and n
            // = 8192, only 576 remain, so the read fails.
            if (n > 1_048_576 - out.size()) throw new IOException("crew snapshot too large");
            out.write(b, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private CrewPanelRead() {}
}
