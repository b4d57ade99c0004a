package com.bravonor.remote;

import com.bravonor.net.NetGate;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client for the box's remote API: one pinned TLS 1.3 connection to
 * {@link #PORT}, HTTP/1.1 with keep-alive, and requests signed with the
 * session's proof-of-possession key and a per-session counter.
 *
 * Only the challenge and session steps are spaced by the shared handshake
 * gap; signed requests are not. The transport is dropped after
 * {@link #IDLE_REUSE_MS} of idleness or when the box answers with
 * Connection: close, and every socket operation runs under the installed
 * {@link Attempt}.
 */
public final class BoxClient implements Closeable {
    public static final int PORT = 8767;
    public static final long IDLE_REUSE_MS = 8_000;
    public static final long RENEW_MS = 240_000;
    // Spaces challenge/session handshakes across all clients in the process.
    static final Object HANDSHAKE_LOCK = new Object();
    /**
     * Half of Long.MIN_VALUE so that adding the gap and subtracting the current time cannot
     * overflow. The first wait is then hugely negative, so the first handshake never sleeps.
     */
    static long lastHandshakeMono = Long.MIN_VALUE / 2;
    /**
     * Not final. The 429 retry sleeps at least 1 ms even if this is set to 0 or below.
     */
    static long HANDSHAKE_GAP_MS = 5_000;

    /** Monotonic and wall-clock time, separate so idle gaps are measured on the
     *  monotonic clock. */
    public interface Clock {
        /**
         * Used for idle, renewal and handshake spacing, so it must never step backwards.
         */
        long monoMs();
        /**
         * Only passed to the trust store as a timestamp for grant refresh.
         */
        long wallMs();
    }

    /** Non-200 box outcome (the reply status + its error code). */
    public static final class Refused extends IOException {
        public final int status;
        public final String code;

        Refused(int status, String code) {
            // For example, a local refusal reads "bad_challenge (0)". Status 0 marks outcomes
            // decided on this side rather than by the box.
            super(code + " (" + status + ")");
            this.status = status;
            this.code = code;
        }
    }

    /** The counter-bound session: sid, proof-of-possession key pair, counter and
     *  the monotonic time it was opened. */
    public static final class Session {
        /**
         * All fields are read and written under the Session's own monitor. A null sid means there
         * is no session.
         */
        String sid;
        /**
         * Reset to 0 on every open. The first signed request after an open therefore carries
         * counter 1.
         */
        long ctr;
        KeyPair pop;
        long openedMono = -1;
    }

    public static final class Reply {
        public final int status;
        public final byte[] body;

        Reply(int status, byte[] body) {
            this.status = status;
            this.body = body;
        }

        /** A reply body that is not a JSON object is refused as malformed. */
        public JSONObject json() throws IOException {
            String text = new String(body, StandardCharsets.UTF_8);
            try {
                // Canon.parse decides whether the body is an object. org.json only builds the
                // object once that check has passed.
                Object parsed = Canon.parse(text);
                if (!(parsed instanceof Map)) {
                    throw new IOException("not a JSON object");
                }
                return new JSONObject(text);
            } catch (IllegalArgumentException | JSONException e) {
                throw new IOException("malformed reply: " + e.getMessage());
            }
        }
    }

    final String host;
    final int port;
    final Trust trust;
    final Keys keys;
    final Clock clock;
    final Session sess;

    // transport state — lives across signed RPCs on the same connection.
    SSLSocket socket;
    InputStream in;
    OutputStream out;
    long lastIoMono;

    volatile Attempt attempt = Attempt.NONE;
    boolean closeAfterReply;
    /**
     * Counts successful TLS connects on this client.
     */
    int connections;

    public BoxClient(String host, int port, Trust trust, Keys keys, Clock clock) {
        this(host, port, trust, keys, clock, new Session());
    }

    public BoxClient(String host, int port, Trust trust, Keys keys, Clock clock, Session sess) {
        this.host = host;
        this.port = port;
        this.trust = trust;
        this.keys = keys;
        this.clock = clock;
        this.sess = sess;
    }

    public Session session() {
        return sess;
    }

    /** Installs the attempt whose deadline and cancellation govern the
     *  following network work; null installs {@link Attempt#NONE}. */
    public BoxClient during(Attempt newAttempt) {
        attempt = newAttempt == null ? Attempt.NONE : newAttempt;
        return this;
    }

    /** Returns to {@link Attempt#NONE} and hands the open socket back to the
     *  previously installed attempt. */
    public void detach() {
        // Read once, so the release goes to the attempt that was installed when detach began.
        Attempt liveness = attempt;
        attempt = Attempt.NONE;
        SSLSocket current = socket;
        // Only the attempt's hold on the socket is released. The socket itself stays open for
        // reuse.
        if (current != null) liveness.release(current);
    }

    /** The box leg: pinned TLS 1.3. */
    public void connect() throws IOException {
        String pinned = trust.pinnedSpki();
        if (pinned == null) {
            // Thrown as Refused, which send() rethrows without invalidating the session.
            throw new Refused(0, "no_box_statement");
        }
        try {
            SSLContext tls = SSLContext.getInstance("TLSv1.3");
            tls.init(null, new TrustManager[] {new PinnedTrust(pinned)}, new SecureRandom());
            SSLSocket s = (SSLSocket) tls.getSocketFactory().createSocket();
            // The host is gated before any socket work is registered or connected.
            NetGate.check(host);
            // register before connecting so the attempt governs the connect too
            attempt.register(s);
            // The attempt may shorten the 3 s connect timeout. The 10 s read timeout below also
            // bounds line() and body reads.
            s.connect(new InetSocketAddress(host, port), attempt.timeout(3_000));
            s.setSoTimeout(10_000);
            // Protocols are restricted before the handshake starts, so only TLS 1.3 is offered.
            s.setEnabledProtocols(new String[] {"TLSv1.3"});
            s.startHandshake();
            socket = s;
            in = s.getInputStream();
            out = s.getOutputStream();
            lastIoMono = clock.monoMs();
            connections++;
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    String peerSpki() throws IOException {
        try {
            // The leaf certificate comes first in the chain. Its key is compared to the pinned
            // SPKI.
            return Sig.spki(socket.getSession().getPeerCertificates()[0].getPublicKey());
        } catch (SSLPeerUnverifiedException e) {
            throw new IOException(e);
        }
    }

    /** Full session establishment under the installed attempt. */
    public void open() throws IOException, GeneralSecurityException {
        // A "revoked" refusal is retried exactly once when the trust store
        // says the previous grant may be used.
        synchronized (sess) {
            try {
                openOnce();
            } catch (Refused refused) {
                // The retry runs only for code "revoked", and only when the trust store allows the
                // previous grant. Any other refusal, or a second "revoked", propagates.
                if ("revoked".equals(refused.code)
                        && trust.sessionRevoked() == Trust.Open.RETRY_WITH_PREV) {
                    openOnce();
                } else {
                    throw refused;
                }
            }
        }
    }

    void openOnce() throws IOException, GeneralSecurityException {
        attempt.check();
        if (trust.needsBootstrap()) {
            BootstrapClient.Result boot = BootstrapClient.to(host, port).challenge(attempt);
            // A null from commit means the attempt ended before the trust store was updated.
            Boolean stored = attempt.commit(() -> trust.bootstrapAccept(boot.boxIdentity, boot.peerSpki), null);
            if (stored == null) {
                throw new IOException("discovery attempt over");
            }
            if (!stored) throw new Refused(0, "box_identity_refused");
        }
        Reply challenge = expectOk(call("GET", "/remote/challenge", null, null));
        JSONObject ch = challenge.json();
        String nonce = ch.optString("nonce", null);
        String boot = ch.optString("box_boot", null);
        JSONObject inner = ch.optJSONObject("box_identity");
        if (nonce == null || boot == null || inner == null) {
            throw new Refused(0, "bad_challenge");
        }
        // acceptBox may change the pinned statement, so the TLS key is compared only after this
        // call.
        Boolean candidate = attempt.commit(() -> trust.acceptBox(inner), null);
        if (candidate == null) throw new IOException("discovery attempt over");
        if (!candidate) throw new Refused(0, "box_identity_refused");
        // The TLS key must be the one the accepted statement pins.
        if (!peerSpki().equals(trust.pinnedSpki())) {
            throw new Refused(0, "tls_key_not_statement_key");
        }
        KeyPair popPair = keys.newPop();
        String popStr = Sig.spki(popPair.getPublic());
        // The device signature covers the same nonce and box_boot that are sent in the session
        // body.
        Map<String, Object> unsigned = trust.sessionSigned(popStr, nonce, boot);
        String sigDevice = keys.sign(keys.device().getPrivate(), Canon.bytes(unsigned));
        Reply session;
        try {
            session = expectOk(call(
                    "POST", "/remote/session",
                    new JSONObject()
                            .put("grant", trust.grantInUse())
                            .put("pop_pub", popStr)
                            .put("nonce", nonce)
                            .put("box_boot", boot)
                            .put("sig_device", sigDevice)
                            .toString()
                            .getBytes(StandardCharsets.UTF_8),
                    null));
        } catch (JSONException e) {
            throw new IOException(e);
        }
        String sid = session.json().optString("sid", null);
        if (sid == null) throw new Refused(0, "bad_session");
        // The session fields are replaced only after the box has returned a sid. A failed open
        // leaves the previous state as it was.
        sess.sid = sid;
        sess.pop = popPair;
        sess.ctr = 0;
        sess.openedMono = clock.monoMs();
    }

    /** True when there is no session or it is older than {@link #RENEW_MS}.
     *  Pure predicate; nothing here starts a timer. */
    public boolean renewDue() {
        synchronized (sess) {
            // Monotonic age. With RENEW_MS = 240_000, a session opened at mono 10_000 is due from
            // mono 250_000.
            return sess.sid == null || clock.monoMs() - sess.openedMono >= RENEW_MS;
        }
    }

    public boolean hasSession() {
        synchronized (sess) {
            return sess.sid != null;
        }
    }

    public Reply signed(String method, String path, byte[] body, String mintedReqId) throws IOException, GeneralSecurityException {
        // Query strings and paths outside /remote/ are rejected before any counter is consumed.
        if (path.indexOf('?') >= 0 || !path.startsWith("/remote/")) {
            throw new IllegalArgumentException("target must be an exact /remote/ path");
        }
        String sid;
        byte[] payload = body == null ? new byte[0] : body;
        Map<String, Object> unsigned;
        Map<String, String> headers;
        Reply reply;
        // The counter is incremented and the request written under one lock. Requests therefore
        // hit the wire in counter order.
        synchronized (sess) {
            // renew the session before minting the next counter
            if (renewDue()) {
                open();
            }
            // Pre-increment: after an open with ctr 0, this request signs counter 1.
            long ctr = ++sess.ctr;
            sid = sess.sid;
            unsigned = Canon.map(
                    "sid", sid, "aud", "remote", "box", "v6-plus", "method", method,
                    "target", path, "body_sha256", Sig.sha256Hex(payload),
                    "ctr", ctr, "job", mintedReqId);
            // bind the proof to the box id when one is known
            String boxId = trust.popBoxId();
            if (boxId != null) unsigned.put("box_id", boxId);
            // Sorted by name, so headers are written in a fixed order.
            headers = new TreeMap<>();
            headers.put("Authorization", "Session " + sid);
            headers.put("X-Pop", keys.sign(sess.pop.getPrivate(), Canon.bytes(unsigned)));
            headers.put("X-Pop-Ctr", Long.toString(ctr));
            // The request id goes both into the signed map ("job") and into this header.
            if (mintedReqId != null) headers.put("X-Pop-Job", mintedReqId);
            send(method, path, body, headers);
            // The reply is read under the same lock, so it pairs with this request.
            reply = receive();
        }
        // 401 no_session: the box forgot the sid; drop it and re-open the
        // session. The request itself is not replayed.
        if (reply.status == 401) after401(reply, sid);
        return reply;
    }

    static String errorCode(Reply reply) {
        try {
            return new JSONObject(new String(reply.body, StandardCharsets.UTF_8))
                    .optString("error", "http_" + reply.status);
        } catch (JSONException e) {
            return "http_" + reply.status;
        }
    }

    // Only a no_session refusal of the still-current sid resets the session.
    void after401(Reply reply, String rejectedSid) {
        // Only a no_session code resets anything. Other 401s are returned to the caller unchanged.
        if (!"no_session".equals(errorCode(reply))) return;
        synchronized (sess) {
            // If another thread has already reopened the session with a new sid, the new session
            // is kept.
            if (rejectedSid == null || !rejectedSid.equals(sess.sid)) return;
            sess.sid = null;
            sess.pop = null;
            sess.ctr = 0;
            sess.openedMono = -1;
            try {
                open();
            } catch (Exception ignored) {
                // The next request reports the ordinary failure.
            }
        }
    }

    /** One user tap on a menu entry. */
    public Reply action(String tapId, String menuVersion, String actionCode, String q,
                        String then, String source) throws IOException, GeneralSecurityException {
        return action(tapId, menuVersion, actionCode, q, then, source, 0, 0);
    }

    /** A tap scoped to a season/episode; values of 0 or less are omitted. */
    public Reply action(String tapId, String menuVersion, String actionCode, String q,
                        String then, String source, int season, int episode)
            throws IOException, GeneralSecurityException {
        Map<String, Object> body = Canon.map("tap_id", tapId, "menu_version", menuVersion, "a", actionCode);
        if (q != null) body.put("q", q);
        if (then != null) body.put("then", then);
        if (source != null) body.put("source", source);
        // Values of 0 or less are treated as absent.
        if (season > 0) body.put("season", season);
        if (episode > 0) body.put("episode", episode);
        return signed("POST", "/remote/action", Canon.bytes(body), null);
    }

    public Reply request(String requestId) throws IOException, GeneralSecurityException {
        return signed("GET", "/remote/request/" + requestId, null, null);
    }

    public Reply keys(String batchId, List<String> codes, boolean targetedPanel)
            throws IOException, GeneralSecurityException {
        // The batch id is both the body's request_id and the signed job id.
        byte[] body = Canon.bytes(Canon.map("request_id", batchId, "keys", new ArrayList<>(codes), "frame", targetedPanel));
        return signed("POST", "/remote/keys", body, batchId);
    }

    /** The menu as JSON; only a 200 is acceptable. */
    public JSONObject menu() throws IOException, GeneralSecurityException {
        return expectOk(signed("GET", "/remote/menu", null, null)).json();
    }

    public Reply catalog() throws IOException, GeneralSecurityException {
        return signed("GET", "/remote/tv-data-catalog", null, null);
    }

    /** A play stream as JSON; only a 200 is acceptable. */
    public JSONObject stream(String jobSegment) throws IOException, GeneralSecurityException {
        return expectOk(signed("GET", "/remote/stream/" + jobSegment, null, null)).json();
    }

    /** The box_boot of a fresh challenge. */
    public String challengeBoot() throws IOException {
        return expectOk(call("GET", "/remote/challenge", null, null)).json().optString("box_boot", null);
    }

    /** Fresh challenge → refresh intent signed with the device key → signed
     *  POST. When the trust store accepts the new grant, the session is
     *  re-opened and true is returned. */
    public boolean refreshGrant() throws IOException, GeneralSecurityException {
        // A due session is opened first, so the refresh is signed with a live session.
        if (renewDue()) open();
        JSONObject ch = expectOk(call("GET", "/remote/challenge", null, null)).json();
        Map<String, Object> statement = trust.refreshIntent(
                ch.optString("nonce", ""), ch.optString("box_boot", ""), clock.wallMs());
        String sig = keys.sign(keys.device().getPrivate(), Canon.bytes(statement));
        Reply reply = expectOk(signed("POST", "/remote/grant-refresh",
                Canon.bytes(Canon.map("statement", statement, "sig", sig)), null));
        JSONObject answer = reply.json();
        JSONObject fresh = answer.optJSONObject("grant");
        if (fresh != null && trust.refreshed(fresh, answer.optJSONArray("box_identities"), clock.wallMs())) {
            synchronized (sess) {
                // Cleared before reopening, so that if open() throws, the next signed call sees no
                // session and opens one.
                sess.sid = null;
                open();
            }
            return true;
        }
        return false;
    }

    /** This client seen through the controller's {@link RemoteController.Box}
     *  surface. */
    public RemoteController.Box asControllerBox() {
        return new RemoteController.Box() {
            @Override public JSONObject menu() throws Exception { return BoxClient.this.menu(); }
            @Override public Reply action(String tapId, String mv, String actionCode, String q) throws Exception {
                return BoxClient.this.action(tapId, mv, actionCode, q, null, null);
            }
            @Override public Reply actionTargeted(
                    String tapId, String mv, String actionCode, String q, int season, int episode
            ) throws Exception {
                return BoxClient.this.action(tapId, mv, actionCode, q, null, null, season, episode);
            }
            @Override public Reply keys(String batch, List<String> codes) throws Exception {
                return BoxClient.this.keys(batch, codes, false);
            }
        };
    }

    // The challenge and session steps are the only rate-limited handshakes.
    static boolean handshake(String path) {
        // Exact string match. Any other path, including those with queries, is not spaced.
        return path.equals("/remote/challenge") || path.equals("/remote/session");
    }

    void space() {
        synchronized (HANDSHAKE_LOCK) {
            // Example: mark 100_000, gap 5_000, now 102_000 gives a 3_000 ms wait.
            long wait = lastHandshakeMono + HANDSHAKE_GAP_MS - clock.monoMs();
            if (wait > 0) {
                try {
                    // This sleeps while holding the lock, so handshakes from all clients queue
                    // behind it.
                    Thread.sleep(wait);
                } catch (InterruptedException e) {
                    // On interrupt the flag is restored and the handshake goes ahead early.
                    Thread.currentThread().interrupt();
                }
            }
            // The mark is set after the wait, at the moment this handshake is allowed to proceed.
            lastHandshakeMono = clock.monoMs();
        }
    }

    // A handshake refused with 429 is retried once after the handshake gap.
    Reply call(String method, String path, byte[] authorizedBody, Map<String, String> headers)
            throws IOException {
        boolean shake = handshake(path);
        if (shake) space();
        attempt.check();
        Reply reply = callOnce(method, path, authorizedBody, headers);
        // Only handshake paths are retried, and only once. A second 429 is returned to the caller.
        if (reply.status == 429 && shake) {
            try {
                Thread.sleep(Math.max(HANDSHAKE_GAP_MS, 1));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            // the retry is a fresh handshake: move the shared mark forward
            synchronized (HANDSHAKE_LOCK) {
                lastHandshakeMono = clock.monoMs();
            }
            attempt.check();
            return callOnce(method, path, authorizedBody, headers);
        }
        return reply;
    }

    Reply callOnce(String method, String path, byte[] authorizedBody, Map<String, String> headers)
            throws IOException {
        send(method, path, authorizedBody, headers);
        return receive();
    }

    // An idle connection is replaced before use; a transport failure
    // invalidates the whole session because counter continuity is gone.
    void send(String method, String path, byte[] authorizedBody, Map<String, String> headers)
            throws IOException {
        // A connection idle for IDLE_REUSE_MS (8 s) or longer is closed and replaced instead of
        // being reused.
        if (socket != null && clock.monoMs() - lastIoMono >= IDLE_REUSE_MS) {
            dropTransport();
        }
        try {
            if (socket == null) {
                connect();
            }
            write(method, path, authorizedBody, headers);
        } catch (Refused outcomeCode) {
            throw outcomeCode;
        } catch (IOException transport) {
            // Any transport failure also clears the session, so the next signed call reopens it.
            invalidate();
            throw transport;
        }
    }

    Reply receive() throws IOException {
        try {
            Reply reply = read();
            // The idle clock starts from the end of the last reply, not from the request.
            lastIoMono = clock.monoMs();
            if (closeAfterReply) dropTransport();
            return reply;
        } catch (IOException transport) {
            invalidate();
            throw transport;
        }
    }

    void dropTransport() {
        try {
            SSLSocket current = socket;
            if (current != null) {
                current.close();
            }
        } catch (IOException ignored) {
            // The handle is being abandoned anyway.
        }
        socket = null;
        in = null;
        out = null;
        // The flag belongs to the closed connection and must not carry over.
        closeAfterReply = false;
    }

    void invalidate() {
        dropTransport();
        synchronized (sess) {
            sess.sid = null;
            sess.pop = null;
            sess.ctr = 0;
            sess.openedMono = -1;
        }
    }

    void write(String method, String path, byte[] authorizedBody, Map<String, String> headers)
            throws IOException {
        StringBuilder sb = new StringBuilder()
                .append(method).append(' ').append(path).append(" HTTP/1.1\r\n")
                .append("Host: ").append(host).append("\r\n");
        if (headers != null) {
            for (Map.Entry<String, String> h : headers.entrySet()) {
                sb.append(h.getKey()).append(": ").append(h.getValue()).append("\r\n");
            }
        }
        byte[] b = authorizedBody == null ? new byte[0] : authorizedBody;
        if (authorizedBody != null) {
            sb.append("Content-Type: application/json\r\n");
        }
        // Content-Length is always sent, and is 0 when there is no body.
        sb.append("Content-Length: ").append(b.length).append("\r\n\r\n");
        // Headers are encoded as US-ASCII, so non-ASCII characters in header values do not
        // survive.
        out.write(sb.toString().getBytes(StandardCharsets.US_ASCII));
        out.write(b);
        out.flush();
    }

    Reply read() throws IOException {
        String status = line();
        String[] parts = status.split(" ");
        if (parts.length < 2 || !parts[0].startsWith("HTTP/1.")) {
            throw new IOException("bad status line");
        }
        int code = Integer.parseInt(parts[1]);
        // Reset per reply. Only a Connection: close on this reply closes the transport.
        closeAfterReply = false;
        int length = -1;
        for (String h; !(h = line()).isEmpty(); ) {
            int colon = h.indexOf(':');
            // Lines with no colon, or with the colon first, are skipped.
            if (colon <= 0) continue;
            String name = h.substring(0, colon).trim().toLowerCase(Locale.ROOT);
            String value = h.substring(colon + 1).trim();
            // If the header repeats, the last value wins. A negative value is refused by the
            // length check below.
            if (name.equals("content-length")) length = Integer.parseInt(value);
            if (name.equals("connection") && value.equalsIgnoreCase("close")) {
                // the connection must not be reused after this reply
                closeAfterReply = true;
            }
        }
        // a broken or hostile peer must not stream an unbounded body
        if (length < 0 || length > 1_048_576) {
            throw new IOException("no or oversized content-length");
        }
        byte[] replyBody = new byte[length];
        int read = 0;
        while (read < length) {
            int got = in.read(replyBody, read, length - read);
            if (got < 0) throw new IOException("short body");
            read += got;
        }
        return new Reply(code, replyBody);
    }

    // Reads one header line through the timeout-bounded stream.
    String line() throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1 && c != '\n') {
            // Every '\r' is dropped, not only a trailing one.
            if (c != '\r') {
                b.write(c);
            }
            // bounded like the body: a peer streaming bytes with no '\n'
            // must not grow this buffer without limit
            if (b.size() > 8192) throw new IOException("header line too long");
        }
        // A stream that ends after some bytes returns those bytes as the final line.
        if (c == -1 && b.size() == 0) throw new IOException("connection closed");
        return b.toString("US-ASCII");
    }

    static Reply expectOk(Reply reply) throws IOException {
        if (reply.status == 200) {
            return reply;
        }
        String code = "http_" + reply.status;
        try {
            // The box's "error" field takes precedence. A 404 whose body is not JSON becomes
            // "http_404".
            code = new JSONObject(new String(reply.body, StandardCharsets.UTF_8)).optString("error", code);
        } catch (JSONException ignored) {
        }
        throw new Refused(reply.status, code);
    }

    @Override
    public void close() throws IOException {
        // Closing drops both the socket and the session, so a later call must open a new one.
        invalidate();
    }
}
