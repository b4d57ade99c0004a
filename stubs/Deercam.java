/*
 * Stand-in for the IP camera "deercam" (RTSP on port 554, Digest login): OPTIONS, and DESCRIBE
 * of its two streams behind an MD5 Digest challenge (qop=auth). A right login gets the stream's
 * SDP with its video track; a wrong one gets 401 again. It sends no media: SETUP and PLAY are
 * answered 461, as a camera does for a transport it can't give.
 *
 * Stubs.java starts it on 127.0.0.1:554 (-Ddeercam.port to change); the app reaches it through
 * the camera-host setting (prefs "house-page"), since the code names the camera's home address.
 */
import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Deercam {
    static final String USER = "viewer", PASSWORD = "deer-554", REALM = "deercam";
    static final Set<String> STREAMS = Set.of("/h264Preview_01_sub", "/h264Preview_01_main");
    static volatile boolean listening;
    static final Set<String> nonces = new HashSet<>();

    static void start(int port) throws IOException {
        ServerSocket server = new ServerSocket(port, 16, InetAddress.getByName("127.0.0.1"));
        listening = true;
        Thread accept = new Thread(() -> {
            while (true) {
                try {
                    Socket s = server.accept();
                    Thread t = new Thread(() -> serve(s), "deercam");
                    t.setDaemon(true);
                    t.start();
                } catch (IOException e) {
                    listening = false;
                    return;
                }
            }
        }, "deercam-accept");
        accept.setDaemon(true);
        accept.start();
    }

    static void serve(Socket socket) {
        try (socket) {
            socket.setSoTimeout(30_000);
            InputStream in = new BufferedInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            while (true) {
                String first = Stubs.line(in);
                if (first.isEmpty()) continue;
                Map<String, String> headers = new HashMap<>();
                for (String h; !(h = Stubs.line(in)).isEmpty(); ) {
                    int colon = h.indexOf(':');
                    if (colon > 0) headers.put(h.substring(0, colon).trim().toLowerCase(Locale.ROOT), h.substring(colon + 1).trim());
                }
                in.readNBytes(Integer.parseInt(headers.getOrDefault("content-length", "0")));
                String[] parts = first.split(" ");
                String cseq = headers.getOrDefault("cseq", "0");
                if (parts.length != 3 || !parts[2].startsWith("RTSP/1.")) { answer(out, 400, "Bad Request", cseq, "", ""); continue; }
                answer(out, parts[0], parts[1], cseq, headers.get("authorization"));
            }
        } catch (IOException | RuntimeException closed) {
            // The client hung up.
        }
    }

    static void answer(OutputStream out, String method, String url, String cseq, String authorization) throws IOException {
        if (method.equals("OPTIONS")) {
            answer(out, 200, "OK", cseq, "Public: OPTIONS, DESCRIBE, SETUP, PLAY, TEARDOWN\r\n", "");
            return;
        }
        if (!authorized(method, authorization)) {
            String nonce = HexFormat.of().formatHex(Stubs.bytes(16));
            synchronized (nonces) { nonces.add(nonce); }
            answer(out, 401, "Unauthorized", cseq, "WWW-Authenticate: Digest realm=\"" + REALM + "\", nonce=\"" + nonce
                    + "\", qop=\"auth\", algorithm=MD5\r\n", "");
            return;
        }
        String path = url.replaceFirst("^rtsp://[^/]+", "");
        if (!STREAMS.contains(path)) { answer(out, 404, "Stream Not Found", cseq, "", ""); return; }
        if (method.equals("DESCRIBE")) {
            long session = System.currentTimeMillis() / 1000;
            String sdp = "v=0\r\no=- " + session + " 1 IN IP4 127.0.0.1\r\ns=deercam" + path + "\r\nt=0 0\r\n"
                    + "m=video 0 RTP/AVP 96\r\na=rtpmap:96 H264/90000\r\na=framerate:"
                    + (path.endsWith("sub") ? "15" : "25") + "\r\na=control:trackID=0\r\n";
            answer(out, 200, "OK", cseq, "Content-Base: " + url + "/\r\nContent-Type: application/sdp\r\n", sdp);
            return;
        }
        answer(out, 461, "Unsupported Transport", cseq, "", "");
    }

    /** MD5 Digest, with or without qop=auth, on a nonce this camera gave out. */
    static boolean authorized(String method, String header) {
        if (header == null || !header.regionMatches(true, 0, "Digest ", 0, 7)) return false;
        String nonce = param(header, "nonce"), uri = param(header, "uri"), qop = param(header, "qop");
        synchronized (nonces) { if (nonce == null || !nonces.contains(nonce)) return false; }
        if (!USER.equals(param(header, "username")) || !REALM.equals(param(header, "realm")) || uri == null) return false;
        String ha1 = md5(USER + ":" + REALM + ":" + PASSWORD), ha2 = md5(method + ":" + uri);
        String expected = qop == null ? md5(ha1 + ":" + nonce + ":" + ha2)
                : md5(ha1 + ":" + nonce + ":" + param(header, "nc") + ":" + param(header, "cnonce") + ":" + qop + ":" + ha2);
        return expected.equals(param(header, "response"));
    }

    static String param(String header, String key) {
        Matcher m = Pattern.compile("(?i)(?:^|[\\s,])" + key + "=(?:\"([^\"]*)\"|([^,\\s]+))").matcher(header);
        return m.find() ? (m.group(1) != null ? m.group(1) : m.group(2)) : null;
    }

    static void answer(OutputStream out, int status, String reason, String cseq, String headers, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        out.write(("RTSP/1.0 " + status + " " + reason + "\r\nCSeq: " + cseq + "\r\nServer: deercam\r\n" + headers
                + "Content-Length: " + b.length + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        out.write(b);
        out.flush();
    }

    static String md5(String s) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
