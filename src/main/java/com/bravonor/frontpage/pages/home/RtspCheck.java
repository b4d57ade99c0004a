/*
 * Probes a camera's RTSP server over a plain socket with a scripted exchange: OPTIONS, then
 * DESCRIBE, and one authorised DESCRIBE retry if the server answers 401. send writes one request
 * and parses the status line, headers and a size-limited body through line, while authorize builds
 * a Digest or Basic header from the server's challenges. check folds the outcome into four
 * results, turning any connection or protocol exception into UNREACHABLE. The timeouts are static
 * and mutable, so changing them affects every later check.
 */
package com.bravonor.frontpage.pages.home;

import com.bravonor.net.NetGate;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Checks whether an RTSP endpoint answers DESCRIBE with a video stream,
 * retrying once with credentials when the server asks for them.
 */
final class RtspCheck {
    enum Result { UNREACHABLE, REFUSED, NO_STREAM, ANSWERED }

    /**
     * The connect timeout in milliseconds; readMs then bounds every single read on the connected
     * socket.
     */
    static int connectMs = 3000;
    static int readMs = 5000;

    private RtspCheck() {}

    static Result check(String host, int port, String path,
                        String user, String password) {
        String url = "rtsp://" + host + ':' + port + path;
        try (Socket socket = new Socket()) {
            // An IOException from either the gate or connect counts as unreachable; any other
            // exception reaches the outer catch with the same result.
            try { NetGate.check(host); socket.connect(new InetSocketAddress(host, port), connectMs); }
            catch (IOException unreachable) { return Result.UNREACHABLE; }
            socket.setSoTimeout(readMs);
            BufferedInputStream input = new BufferedInputStream(socket.getInputStream());
            OutputStream output = socket.getOutputStream();

            // Any parsed OPTIONS status, errors included, lets the probe go on; only a reply that
            // is not RTSP at all gives NO_STREAM.
            if (send(input, output, "OPTIONS", url, 1, null).status < 0) {
                return Result.NO_STREAM;
            }

            // CSeq counts 1, 2, 3 across the requests sent on this one connection.
            Reply describe = send(input, output, "DESCRIBE", url, 2, null);
            if (describe.status == 401) {
                String retry = authorize(describe.challenges,
                        "DESCRIBE", url, user, password);
                // A null header means no usable Digest or Basic challenge was offered, so the
                // probe stops without retrying.
                if (retry == null) return Result.REFUSED;
                describe = send(input, output, "DESCRIBE", url, 3, retry);
            }
            // A 401 that survives the retry, or a 403 at any point, means the credentials were
            // rejected.
            if (describe.status == 401 || describe.status == 403) {
                return Result.REFUSED;
            }
            // The stream counts as answered only for a 200 whose SDP body contains a video media
            // line.
            return describe.status == 200 && describe.body.contains("m=video")
                    ? Result.ANSWERED : Result.NO_STREAM;
        } catch (Exception noStream) {
            return Result.UNREACHABLE;
        }
    }

    /**
     * The request is written in full before any of the reply is read, and the CSeq numbers come
     * from the caller.
     */
    static Reply send(InputStream input, OutputStream output, String method,
                      String url, int cseq, String authorization) throws IOException {
        StringBuilder request = new StringBuilder()
                .append(method).append(' ').append(url).append(" RTSP/1.0\r\n")
                .append("CSeq: ").append(cseq).append("\r\n")
                .append("User-Agent: Example-Launcher\r\n");
        if (method.equals("DESCRIBE")) request.append("Accept: application/sdp\r\n");
        if (authorization != null) {
            request.append("Authorization: ").append(authorization).append("\r\n");
        }
        output.write(request.append("\r\n").toString().getBytes(StandardCharsets.UTF_8));
        output.flush();

        Reply reply = new Reply();
        String status = line(input);
        // The status line must be RTSP/1.x followed by a three-digit code. If it does not match,
        // status stays -1 and no headers or body are read.
        Matcher match = Pattern.compile("RTSP/1\\.\\d (\\d{3}).*").matcher(status);
        if (!match.matches()) return reply;
        reply.status = Integer.parseInt(match.group(1));
        int length = 0;
        // Header lines are read up to the first empty line; lines without a colon are skipped.
        for (String header; !(header = line(input)).isEmpty();) {
            int split = header.indexOf(':');
            if (split < 0) {
                continue;
            }
            String name = header.substring(0, split).trim()
                    .toLowerCase(Locale.ROOT);
            String value = header.substring(split + 1).trim();
            // Every WWW-Authenticate header is kept, in order, since servers may offer several
            // schemes.
            if (name.equals("www-authenticate")) reply.challenges.add(value);
            else if (name.equals("content-length")) {
                // The body is capped at 64 KiB.
                length = Math.max(0, Math.min(65536, Integer.parseInt(value)));
            }
        }
        byte[] body = new byte[length];
        int read = 0;
        // Reads until the body is full or the stream ends; a short body keeps just the bytes that
        // arrived.
        while (read < body.length) {
            int now = input.read(body, read, body.length - read);
            if (now < 0) break;
            read += now;
        }
        reply.body = new String(body, 0, read, StandardCharsets.UTF_8);
        return reply;
    }

    /**
     * Reads one byte at a time from the buffered stream: LF ends the line, CR is dropped wherever
     * it appears, and the end of the stream throws.
     */
    static String line(InputStream input) throws IOException {
        ByteArrayOutputStream value = new ByteArrayOutputStream();
        for (;;) {
            int next = input.read();
            if (next == '\n') return value.toString("UTF-8");
            if (next < 0) throw new IOException("closed");
            if (next != '\r') value.write(next);
            // Header lines are capped at 8 KiB.
            if (value.size() > 8192) throw new IOException("too long");
        }
    }

    /** Answers the first usable MD5 Digest challenge, else a Basic one. */
    static String authorize(List<String> challenges, String method, String uri,
                            String user, String password) throws Exception {
        // Digest challenges are scanned in a first pass, so one is preferred to Basic whatever
        // order the server lists them in.
        for (String challenge : challenges) {
            if (!challenge.regionMatches(true, 0, "Digest", 0, 6)) continue;
            String realm = param(challenge, "realm");
            String nonce = param(challenge, "nonce");
            String qop = param(challenge, "qop");
            String opaque = param(challenge, "opaque");
            String algorithm = param(challenge, "algorithm");
            // Skips challenges without a nonce, or whose algorithm is anything other than MD5.
            if (nonce == null || algorithm != null
                    && !algorithm.equalsIgnoreCase("MD5")) continue;
            if (realm == null) realm = "";
            // The response hashes are built from MD5(user:realm:password) and MD5(method:uri), as
            // lowercase hex.
            String ha1 = md5(user + ':' + realm + ':' + password);
            String ha2 = md5(method + ':' + uri);
            StringBuilder answer = new StringBuilder()
                    .append("Digest username=\"").append(quote(user)).append("\", ")
                    .append("realm=\"").append(quote(realm)).append("\", ")
                    .append("nonce=\"").append(quote(nonce)).append("\", ")
                    .append("uri=\"").append(uri).append('"');
            String response;
            if (qop != null && qop.matches("(?i).*\\bauth\\b.*")) {
                // Eight random bytes give a 16-character client nonce. The nonce count stays
                // 00000001 because each challenge is answered only once here.
                byte[] random = new byte[8];
                new SecureRandom().nextBytes(random);
                String cnonce = hex(random);
                response = md5(ha1 + ':' + nonce + ":00000001:"
                        + cnonce + ":auth:" + ha2);
                answer.append(", qop=auth, nc=00000001, cnonce=\"")
                        .append(cnonce).append('"');
            } else {
                // Without qop, the response is MD5(HA1:nonce:HA2).
                response = md5(ha1 + ':' + nonce + ':' + ha2);
            }
            answer.append(", response=\"").append(response).append('"');
            if (opaque != null) answer.append(", opaque=\"")
                    .append(quote(opaque)).append('"');
            return answer.toString();
        }
        for (String challenge : challenges) {
            if (!challenge.regionMatches(true, 0, "Basic", 0, 5)) continue;
            // Basic sends the Base64 of user:password encoded in UTF-8.
            return "Basic " + Base64.getEncoder().encodeToString(
                    (user + ':' + password).getBytes(StandardCharsets.UTF_8));
        }
        return null;
    }

    /**
     * Finds the key at a word boundary, ignoring case, and returns either its quoted value or a
     * bare token up to a comma or space. For example, `Digest realm="cam", nonce=abc` gives "cam"
     * for realm and "abc" for nonce. The key is inserted into the pattern as given.
     */
    static String param(String header, String key) {
        Matcher match = Pattern.compile("(?i)\\b" + key
                + "=(?:\"([^\"]*)\"|([^,\\s]+))").matcher(header);
        return match.find() ? match.group(1) != null ? match.group(1)
                : match.group(2) : null;
    }

    static String quote(String value) {
        // Backslashes are escaped before quotes, so the backslashes added for quotes are not
        // doubled.
        return value.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    static String md5(String value) throws Exception {
        return hex(MessageDigest.getInstance("MD5")
                .digest(value.getBytes(StandardCharsets.UTF_8)));
    }

    static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder();
        // Writes two lowercase hex digits per byte; masking with 255 turns a signed byte of -1
        // into "ff".
        for (byte value : bytes) out.append(String.format(Locale.ROOT, "%02x", value & 255));
        return out.toString();
    }

    /**
     * A status of -1 marks a reply with no valid status line, and its body stays empty in that
     * case.
     */
    static final class Reply {
        int status = -1;
        final List<String> challenges = new ArrayList<>();
        String body = "";
    }

    /**
     * Has the same shape as check, so callers can accept RtspCheck::check or a substitute.
     */
    interface Probe { Result check(String host, int port, String path,
                                   String user, String password); }
}
