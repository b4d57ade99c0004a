/*
 * Binds the enrolled device key to the current session cookie through a two-step challenge and
 * completion exchange, and returns a Binding with the server's handle and a local deadline. bind
 * runs everything under a 60-second AgentIoLease. exchange posts an empty challenge request,
 * strictly parses and checks the reply, acknowledges the context cookie, signs
 * AgentProofBytes.completion with the device private key and posts the completion. Every rejected
 * value goes through require as the same IOException. After fence.beforeCompletion, any failure
 * that is not a 4xx refusal is raised as UncertainCompletion.
 */
package com.bravonor.frontpage;

import android.os.SystemClock;

import com.bravonor.remote.AndroidKeys;
import com.bravonor.remote.Attempt;
import com.bravonor.remote.Sig;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

final class AgentOwnerExchange {
    private static final String ORIGIN = "https://agents-hub.example";
    private static final String BASE = ORIGIN + "/family/agents/owner-proof/";

    /**
     * deadlineMillis is on the SystemClock.elapsedRealtime clock, so it is not affected by
     * wall-clock changes. login is the single gw_session pair and context is the context cookie
     * captured from the challenge reply.
     */
    static final class Binding {
        final String sid, handle, kid; final long generation;
        final long deadlineMillis;
        private final String login, context;

        Binding(String sid, String handle, String kid, long generation,
                long deadlineMillis, String login, String context) {
            this.sid = sid; this.handle = handle; this.kid = kid;
            this.generation = generation; this.deadlineMillis = deadlineMillis;
            this.login = login; this.context = context;
        }

        /**
         * Reads the session cookie for url again and refuses when it differs from the one bound,
         * so the binding is never used after a session change. The returned header has the form
         * login, a semicolon and a space, then context.
         */
        String cookies(String url) throws IOException {
            require(login.equals(sessionCookie(url)));
            return login + "; " + context;
        }
    }

    /**
     * Carries the non-200 status so exchange can tell 4xx rejections apart from other failures.
     */
    private static final class Refusal extends IOException {
        final int code;
        Refusal(int code) { super("agent proof HTTP " + code); this.code = code; }
    }

    static final class UncertainCompletion extends IOException {
        UncertainCompletion(Exception source) {
            super("agent binding completion uncertain", source);
        }
    }

    static Binding bind(Attempt screen, AgentBindingRotation.DispatchFence fence)
            throws IOException, GeneralSecurityException {
        long started = SystemClock.elapsedRealtime();
        try (AgentIoLease lease = new AgentIoLease(screen, started + 60_000L,
                SystemClock::elapsedRealtime)) {
            // checkedResult runs after exchange returns, so a binding finished after the attempt
            // was cancelled throws instead of being returned.
            return checkedResult(lease.io, exchange(lease, started, fence));
        }
    }

    /** A network attempt is not authority until its owning lifecycle is live. */
    static Binding checkedResult(Attempt io, Binding binding) throws IOException {
        io.check();
        return binding;
    }

    private static Binding exchange(AgentIoLease lease, long started,
            AgentBindingRotation.DispatchFence fence)
            throws IOException, GeneralSecurityException {
        lease.io.check();
        KeyPair pair = new AndroidKeys().device();
        if (pair == null) throw new GeneralSecurityException("enrolled device key unavailable");
        // kid is the hex SHA-256 of the encoded public key, and the challenge reply must echo
        // exactly this value.
        String kid = Sig.sha256Hex(pair.getPublic().getEncoded());
        String login = sessionCookie(BASE + "challenge");
        ProofReply opened = post(lease, false, login, new byte[0]);
        Map<String, String> challenge = opened.fields;
        // parse has already required every expected field, so none of these gets returns null.
        require(challenge.get("v").equals("1") && kid.equals(challenge.get("kid")));
        String sid = id(challenge.get("sid"));
        String bindingChallenge = id(challenge.get("challenge"));
        long generation = number(challenge.get("gen"));
        long expires = number(challenge.get("exp"));
        // Checked once more after acknowledge, so the challenge is still inside its window just
        // before it is signed.
        remaining(expires, 60);
        AgentContextCookie.acknowledge(lease.io, login, opened.context);
        remaining(expires, 60);
        lease.io.check();
        String signature = Sig.sign(pair.getPrivate(), AgentProofBytes.completion(
                sid, bindingChallenge, kid, generation, expires));
        // Plain concatenation works because id limited the challenge to letters, digits,
        // underscore and hyphen, none of which need JSON escaping.
        byte[] completion = ("{\"challenge\":\"" + bindingChallenge
                + "\",\"sig\":\"" + signature + "\"}").getBytes(StandardCharsets.US_ASCII);
        // The session cookie must not have changed since the challenge was issued.
        String completionLogin = sessionCookie(BASE + "complete");
        require(login.equals(completionLogin));
        // Once the completion request may reach the server, failures are
        // reported as uncertain rather than retried.
        fence.beforeCompletion();
        try {
            return complete(lease, started, login, opened.context, completion, sid, kid, generation);
        } catch (Refusal refusal) {
            // A 4xx status is passed through as a Refusal. Any other status leaves the server's
            // state unknown, so it is wrapped as uncertain.
            if (refusal.code >= 400 && refusal.code < 500) throw refusal;
            throw new UncertainCompletion(refusal);
        } catch (IOException | RuntimeException ambiguous) {
            // The one-time challenge may already have been consumed.
            throw new UncertainCompletion(ambiguous);
        }
    }

    private static Binding complete(AgentIoLease lease, long started, String login,
            String context, byte[] completion, String sid, String kid, long generation)
            throws IOException {
        ProofReply bound = post(lease, true, login + "; " + context, completion);
        Map<String, String> body = bound.fields;
        // The completion reply must echo the sid, kid and generation from the challenge.
        require(sid.equals(body.get("sid")) && kid.equals(body.get("kid")) &&
                generation == number(body.get("gen")));
        long remainingSeconds = remaining(number(body.get("exp")), 600);
        long byProtocol = started + 600_000L;
        long bySecurity = SystemClock.elapsedRealtime() + remainingSeconds * 1_000L;
        // The result is the earlier of 600 s after start and the server's expiry. For example,
        // with started at 1000 ms, now at 6000 ms and exp 590 s away, bySecurity is 596000 and
        // byProtocol is 601000, so local is 596000.
        long local = Math.min(byProtocol, bySecurity);
        require(local > SystemClock.elapsedRealtime());
        return new Binding(sid, id(body.get("binding")), kid, generation, local,
                login, context);
    }

    /**
     * Takes wall-clock seconds until expires and accepts 1 to maximum+30 of them, then returns at
     * most maximum. With maximum 60, an expiry 80 s away gives 60, and one 95 s away is rejected.
     */
    private static long remaining(long expires, int maximum) throws IOException {
        long seconds = expires - System.currentTimeMillis() / 1_000L;
        require(seconds > 0 && seconds <= maximum + 30L);
        return Math.min(seconds, maximum);
    }

    /** Return exactly one session token from Android's merged cookie store. */
    static String sessionCookie(String requestUrl) throws IOException {
        String header = FeedSync.cookie(requestUrl);
        if (header == null || !header.contains("gw_session=")) {
            String[] roots = {
                "https://agents-hub.example/family/",
                "https://agents-hub.example/feed/",
                "https://agents-hub.example/"
            };
            for (String root : roots) {
                String fallback = FeedSync.cookie(root);
                if (fallback != null && fallback.contains("gw_session=")) {
                    header = fallback;
                    break;
                }
            }
        }
        String session = null;
        if (header != null) {
            for (String part : header.split(";")) {
                String cookie = part.trim();
                if (cookie.startsWith("gw_session=")) {
                    require(session == null &&
                            cookie.matches("gw_session=[A-Za-z0-9._-]+"));
                    session = cookie;
                }
            }
        }
        require(session != null);
        return session;
    }

    private static ProofReply post(AgentIoLease lease, boolean complete, String cookie,
            byte[] body) throws IOException {
        // The request path is BASE with the origin prefix removed. The challenge request sends an
        // empty body with no content type.
        return AgentHttps.exchange(lease, "POST",
                BASE.substring(ORIGIN.length()) + (complete ? "complete" : "challenge"),
                cookie, complete ? "application/json" : "", Collections.emptyMap(), body,
                (code, headers, raw) -> {
                    if (code != 200) throw new Refusal(code);
                    // The flag is true only for the challenge reply, the one whose context cookie
                    // is later acknowledged and bound.
                    String context = AgentContextCookie.capture(headers, !complete);
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buffer = new byte[512];
                    for (int n; (n = raw.read(buffer)) != -1; ) {
                        // The limit is checked before each write, so the buffer never grows past
                        // 4096 bytes.
                        require(out.size() + n <= 4096);
                        out.write(buffer, 0, n);
                    }
                    // A fresh decoder reports malformed UTF-8 as a CharacterCodingException, which
                    // is an IOException, instead of replacing bad bytes.
                    String text = StandardCharsets.UTF_8.newDecoder().decode(
                            java.nio.ByteBuffer.wrap(out.toByteArray())).toString();
                    return new ProofReply(parse(text, complete), context);
                });
    }

    private static final class ProofReply {
        final Map<String, String> fields;
        final String context;

        ProofReply(Map<String, String> fields, String context) {
            this.fields = fields; this.context = context;
        }
    }

    /**
     * The challenge reply must hold exactly sid, kid, gen, exp, challenge and v, and the
     * completion reply exactly sid, kid, gen, exp and binding. remove returns false for an unknown
     * or repeated name. v, gen and exp must be JSON numbers and the rest JSON strings. nextString
     * returns a number's literal text, which number then checks.
     */
    private static Map<String, String> parse(String text, boolean complete) throws IOException {
        Set<String> expected = new HashSet<>(Arrays.asList("sid", "kid", "gen", "exp"));
        expected.add(complete ? "binding" : "challenge");
        if (!complete) expected.add("v");
        // Strict parse: every expected field exactly once, with its JSON type.
        Map<String, String> parsed = new HashMap<>();
        try (android.util.JsonReader reader =
                new android.util.JsonReader(new java.io.StringReader(text))) {
            reader.setLenient(false);
            reader.beginObject();
            while (reader.hasNext()) {
                String name = reader.nextName();
                require(expected.remove(name));
                boolean numeric = name.equals("v") || name.equals("gen") || name.equals("exp");
                require(reader.peek() ==
                        (numeric ? android.util.JsonToken.NUMBER : android.util.JsonToken.STRING));
                parsed.put(name, reader.nextString());
            }
            reader.endObject();
            require(expected.isEmpty() && reader.peek() ==
                    android.util.JsonToken.END_DOCUMENT);
            return parsed;
        } catch (IllegalStateException malformed) {
            throw new IOException("invalid proof response", malformed);
        }
    }

    /**
     * Accepts 43 URL-safe base64 characters that decode and re-encode through Sig to the same
     * text, so each value has only one accepted spelling.
     */
    private static String id(String value) throws IOException {
        require(value.matches("[A-Za-z0-9_-]{43}"));
        require(Sig.b64(Sig.unb64(value)).equals(value));
        return value;
    }

    private static long number(String value) throws IOException {
        // No leading zeros and at most 19 digits. A 19-digit value above Long.MAX_VALUE passes
        // this pattern but fails parseLong and becomes an IOException.
        require(value.matches("0|[1-9][0-9]{0,18}"));
        try { return Long.parseLong(value); }
        catch (NumberFormatException malformed) { throw new IOException("invalid proof integer", malformed); }
    }

    private static void require(boolean ok) throws IOException {
        if (!ok) throw new IOException("invalid agent session proof context");
    }
}
