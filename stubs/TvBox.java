/*
 * Stand-in for the TV box (the V6 box on the Living room TV's box input): its Android TV remote
 * service (pairing on 6467, the remote on 6466, both TLS with the phone's own certificate), its
 * LAN API on 8766 (/hello, and with the X-Brandon-Key key /menu, /relayed, /app-icon), the TLS
 * port 8767 of its signed remote API, and the screen it puts on the TV.
 *
 * It keeps what it shows (the app in front, the focused control, the search text, the pairing
 * code while pairing runs), the phones it paired with and the LAN key a phone handed it. Pairing
 * checks the secret against the code it put on the screen. GET /screen on 8766 tells what the TV
 * shows, the way a person looking at it would. The relay stand-in presses through it too.
 * Everything listens on 127.0.0.1 (runs set the box's host to it; ports as the code names them).
 */
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public final class TvBox {
    static final String HOME = "com.harbor.hometv";
    static final String[][] APPS = {{"HeatVod", "com.google.heatvod"}, {"HeatVod Ultra", "com.google.heatvodultra"},
            {"HeatLive", "com.google.heatlive"}, {"Heat Netflix", "com.clap.netflix"}, {"NFL Sport", "com.google.sportnfl"}};
    static final SecureRandom RANDOM = new SecureRandom();
    /** The one box; the relay presses through it. */
    static TvBox box;

    boolean on = true;
    String front = HOME, code, typed = "", lanKey, relayedPkg, relayedAt;
    int focus;
    final Set<String> paired = new HashSet<>();
    final String boot = token();
    /** The box's TLS key for its signed remote API (P-256, as the phone pins it). */
    final KeyPair remoteKey;

    TvBox() throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
        g.initialize(256);
        remoteKey = g.generateKeyPair();
    }

    static void start(KeyStore store, char[] password) throws Exception {
        box = new TvBox();
        SSLContext atv = tls(store, password, "TLS");
        SSLServerSocket pair = listen(atv, 6467), remote = listen(atv, 6466);
        KeyStore ec = KeyStore.getInstance("PKCS12");
        ec.load(null, null);
        ec.setKeyEntry("box", box.remoteKey.getPrivate(), password, new Certificate[]{selfSigned(box.remoteKey)});
        SSLServerSocket api = (SSLServerSocket) tls(ec, password, "TLSv1.3").getServerSocketFactory()
                .createServerSocket(8767, 16, InetAddress.getByName("127.0.0.1"));
        serve(pair, s -> box.pairing((SSLSocket) s));
        serve(remote, s -> box.remote((SSLSocket) s));
        serve(new ServerSocket(8766, 16, InetAddress.getByName("127.0.0.1")), box::lan);
        serve(api, box::api);
    }

    // ---- what the TV shows ----

    synchronized List<String> labels() {
        List<String> out = new ArrayList<>(List.of("Search"));
        if (front.equals(HOME)) for (String[] app : APPS) out.add(app[0]);
        else out.add("Play");
        return out;
    }

    synchronized String title() {
        for (String[] app : APPS) if (app[1].equals(front)) return app[0];
        return front.equals(HOME) ? "Harbor Home" : front;
    }

    /** The screen as a person sees it, in JSON. */
    synchronized String screen() {
        StringBuilder labels = new StringBuilder();
        for (String l : labels()) labels.append(labels.length() == 0 ? "" : ",").append(Stubs.quote(l));
        return "{\"on\":" + on + ",\"front\":" + Stubs.quote(front) + ",\"title\":" + Stubs.quote(title())
                + ",\"labels\":[" + labels + "],\"focus\":" + Stubs.quote(labels().get(focus))
                + ",\"text\":" + Stubs.quote(typed) + ",\"code\":" + (code == null ? "null" : Stubs.quote(code)) + "}";
    }

    /** An Android key code: the D-pad moves the focus, OK opens the focused app, Back and Home go home. */
    synchronized void key(int keyCode) {
        if (keyCode == 26) { on = !on; return; }
        if (!on) return;
        int n = labels().size();
        if (keyCode == 19 || keyCode == 21) focus = Math.max(0, focus - 1);
        else if (keyCode == 20 || keyCode == 22) focus = Math.min(n - 1, focus + 1);
        else if (keyCode == 3 || keyCode == 4) show(HOME);
        else if (keyCode == 23 && front.equals(HOME) && focus > 0) open(APPS[focus - 1][1]);
    }

    synchronized void show(String pkg) {
        front = pkg;
        focus = 0;
        typed = "";
    }

    /** Opens an installed app and notes it as the last relayed launch; false when there is none. */
    synchronized boolean open(String pkg) {
        relayedPkg = pkg;
        relayedAt = Instant.now().toString();
        boolean installed = pkg.equals(HOME) || Arrays.stream(APPS).anyMatch(a -> a[1].equals(pkg));
        if (installed) { on = true; show(pkg); }
        return installed;
    }

    /** Text goes into the search field only while it has the focus. */
    synchronized boolean type(String text) {
        if (!on || focus != 0) return false;
        typed = text;
        return true;
    }

    /** The box's app links. */
    synchronized void link(String uri) {
        if (uri.startsWith("brandonhome://open?package=")) open(uri.substring(27));
        else if (uri.startsWith("brandonhome://key?k=") && uri.substring(20).matches("[0-9a-f]{64}")) lanKey = uri.substring(20);
        else if (uri.equals("brandonhome://wake")) on = true;
    }

    // ---- the Android TV remote service ----

    /** Pairing: options, then a fresh code on the TV; the phone's secret must match it. */
    void pairing(SSLSocket s) throws Exception {
        DataInputStream in = new DataInputStream(s.getInputStream());
        RSAPublicKey phone = (RSAPublicKey) s.getSession().getPeerCertificates()[0].getPublicKey();
        RSAPublicKey mine = (RSAPublicKey) s.getSession().getLocalCertificates()[0].getPublicKey();
        byte[] secret = null;
        try {
            while (true) {
                Map<Integer, Object> m = Pb.parse(Pb.read(in));
                if (m.containsKey(10)) answer(s, 200, 11, new byte[0]);
                else if (m.containsKey(20)) answer(s, 200, 20, (byte[]) m.get(20));
                else if (m.containsKey(30)) {
                    byte[] nonce = new byte[2];
                    RANDOM.nextBytes(nonce);
                    secret = secret(phone, mine, nonce);
                    synchronized (this) { code = HexFormat.of().withUpperCase().formatHex(new byte[]{secret[0], nonce[0], nonce[1]}); }
                    answer(s, 200, 31, new byte[0]);
                } else if (m.containsKey(40)) {
                    byte[] got = (byte[]) Pb.parse((byte[]) m.get(40)).get(1);
                    boolean ok = secret != null && Arrays.equals(got, secret);
                    if (ok) synchronized (this) { paired.add(fingerprint(phone)); }
                    answer(s, ok ? 200 : 402, 41, ok ? Pb.bytes(1, secret) : new byte[0]);
                    return;
                } else answer(s, 400, 0, new byte[0]);
            }
        } finally {
            synchronized (this) { code = null; }
        }
    }

    static void answer(SSLSocket s, int status, int part, byte[] inner) throws IOException {
        Pb.write(s.getOutputStream(), Pb.msg(Pb.num(1, 1), Pb.num(2, status), part == 0 ? new byte[0] : Pb.bytes(part, inner)));
    }

    /** The remote: configure, set active, start; then keys, app links and text until the phone leaves. */
    void remote(SSLSocket s) throws Exception {
        DataInputStream in = new DataInputStream(s.getInputStream());
        OutputStream out = s.getOutputStream();
        boolean known;
        synchronized (this) { known = paired.contains(fingerprint(s.getSession().getPeerCertificates()[0].getPublicKey())); }
        if (!known) { Pb.write(out, Pb.obj(3, Pb.num(1, 1))); return; }
        Pb.write(out, Pb.obj(1, Pb.num(1, 622)));
        Pb.read(in);
        Pb.write(out, Pb.obj(2, Pb.num(1, 622)));
        Pb.read(in);
        Pb.write(out, Pb.obj(40, Pb.num(1, 1)));
        while (true) {
            Map<Integer, Object> m;
            try { m = Pb.parse(Pb.read(in)); } catch (IOException closed) { return; }
            if (m.containsKey(10)) {
                Map<Integer, Object> k = Pb.parse((byte[]) m.get(10));
                if (!Long.valueOf(1).equals(k.get(2))) key(((Long) k.get(1)).intValue());
            } else if (m.containsKey(90)) {
                link(new String((byte[]) Pb.parse((byte[]) m.get(90)).get(1), StandardCharsets.UTF_8));
            } else if (m.containsKey(21)) {
                Map<Integer, Object> edit = Pb.parse((byte[]) Pb.parse((byte[]) m.get(21)).get(3));
                type(new String((byte[]) Pb.parse((byte[]) edit.get(2)).get(3), StandardCharsets.UTF_8));
            }
        }
    }

    static byte[] secret(RSAPublicKey phone, RSAPublicKey box, byte[] nonce) throws Exception {
        MessageDigest d = MessageDigest.getInstance("SHA-256");
        for (BigInteger n : new BigInteger[]{phone.getModulus(), phone.getPublicExponent(), box.getModulus(), box.getPublicExponent()}) {
            byte[] b = n.toByteArray();
            d.update(b.length > 1 && b[0] == 0 ? Arrays.copyOfRange(b, 1, b.length) : b);
        }
        d.update(nonce);
        return d.digest();
    }

    static String fingerprint(PublicKey key) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(key.getEncoded()));
    }

    // ---- the LAN API (8766) ----

    void lan(Socket s) throws Exception {
        Map<String, String> head = new HashMap<>();
        String line = request(s.getInputStream(), head);
        String path = line.split(" ")[1];
        String route = path.contains("?") ? path.substring(0, path.indexOf('?')) : path;
        String key = head.get("x-brandon-key");
        boolean keyed;
        synchronized (this) { keyed = lanKey != null && lanKey.equals(key); }
        if (route.equals("/hello")) { http(s, 200, "{\"keyed\":" + (lanKey != null) + "}"); return; }
        if (route.equals("/screen")) { http(s, 200, screen()); return; }
        if (!keyed) { http(s, 401, "{\"error\":\"unknown_phone\"}"); return; }
        switch (route) {
            case "/menu" -> http(s, 200, menu());
            case "/relayed" -> {
                synchronized (this) {
                    http(s, 200, relayedPkg == null ? "{}" : "{\"package\":" + Stubs.quote(relayedPkg) + ",\"at\":" + Stubs.quote(relayedAt)
                            + ",\"opened\":" + front.equals(relayedPkg) + "}");
                }
            }
            case "/app-icon" -> {
                String pkg = path.contains("package=") ? path.substring(path.indexOf("package=") + 8) : "";
                String[] app = Arrays.stream(APPS).filter(a -> a[1].equals(pkg)).findFirst().orElse(null);
                if (app == null) http(s, 404, "{\"error\":\"not_installed\"}");
                else http(s, 200, "{\"png\":" + Stubs.quote(Base64.getEncoder().encodeToString(icon(app[1]))) + "}");
            }
            default -> http(s, 404, "{\"error\":\"no_route\"}");
        }
    }

    static String menu() {
        StringBuilder watch = new StringBuilder(), heat = new StringBuilder();
        for (int i = 0; i < APPS.length; i++) {
            String app = "{\"label\":" + Stubs.quote(APPS[i][0]) + ",\"package\":" + Stubs.quote(APPS[i][1]) + "}";
            StringBuilder to = i < 2 ? watch : heat;
            to.append(to.length() == 0 ? "" : ",").append(app);
        }
        return "{\"launch\":\"brandonhome://open?package={package}\",\"watch\":[" + watch
                + "],\"menus\":[{\"id\":\"heat\",\"name\":\"Heat\",\"apps\":[" + heat + "]}]}";
    }

    /** The app's icon: its colour, from its package name. */
    static byte[] icon(String pkg) throws IOException {
        BufferedImage img = new BufferedImage(48, 48, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(pkg.hashCode() | 0xFF000000, true));
        g.fillRoundRect(0, 0, 48, 48, 12, 12);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    // ---- the signed remote API's port (8767) ----

    /** Only the open challenge is answered: its box_identity is signed by the stand-in relay's key,
     *  which a phone pinned to the real issuer refuses; no session is handed out. */
    void api(Socket s) throws Exception {
        Map<String, String> head = new HashMap<>();
        String line = request(s.getInputStream(), head);
        if (line.startsWith("GET /remote/challenge ")) {
            Map<String, Object> statement = new TreeMap<>(Map.of("type", "box_identity", "v", 2L, "box", "v6-plus",
                    "box_id", "v6-home", "seq", 1L, "spki", b64(remoteKey.getPublic().getEncoded())));
            http(s, 200, "{\"nonce\":" + Stubs.quote(token()) + ",\"box_boot\":" + Stubs.quote(boot) + ",\"box_identity\":"
                    + HouseRelay.signed(statement) + "}");
        } else http(s, 401, "{\"error\":\"no_session\"}");
    }

    // ---- plumbing ----

    interface Conn { void take(Socket s) throws Exception; }

    static void serve(ServerSocket server, Conn conn) {
        Thread t = new Thread(() -> {
            while (true) {
                try {
                    Socket s = server.accept();
                    new Thread(() -> {
                        try (s) { conn.take(s); } catch (Exception ignored) { }
                    }).start();
                } catch (IOException e) { return; }
            }
        });
        t.setDaemon(true);
        t.start();
    }

    static SSLServerSocket listen(SSLContext tls, int port) throws IOException {
        SSLServerSocket s = (SSLServerSocket) tls.getServerSocketFactory().createServerSocket(port, 16, InetAddress.getByName("127.0.0.1"));
        s.setNeedClientAuth(true);
        return s;
    }

    /** TLS with the given key; any client certificate is taken (the box pairs by code, not by CA). */
    static SSLContext tls(KeyStore store, char[] password, String protocol) throws Exception {
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, password);
        SSLContext tls = SSLContext.getInstance(protocol);
        tls.init(keys.getKeyManagers(), new TrustManager[]{new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String type) {}
            public void checkServerTrusted(X509Certificate[] chain, String type) {}
            public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
        }}, RANDOM);
        return tls;
    }

    /** Reads the request line and headers (names in lower case), and skips any body. */
    static String request(InputStream in, Map<String, String> head) throws IOException {
        String first = Stubs.line(in), line;
        while (!(line = Stubs.line(in)).isEmpty()) {
            int colon = line.indexOf(':');
            if (colon > 0) head.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
        }
        int n = Integer.parseInt(head.getOrDefault("content-length", "0"));
        in.readNBytes(n);
        return first;
    }

    static void http(Socket s, int status, String body) throws IOException {
        byte[] data = body.getBytes(StandardCharsets.UTF_8);
        OutputStream out = s.getOutputStream();
        out.write(("HTTP/1.1 " + status + " " + (status == 200 ? "OK" : "Error") + "\r\nContent-Type: application/json\r\nContent-Length: "
                + data.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        out.write(data);
        out.flush();
    }

    static String b64(byte[] b) { return Base64.getUrlEncoder().withoutPadding().encodeToString(b); }

    static String token() {
        byte[] b = new byte[16];
        RANDOM.nextBytes(b);
        return b64(b);
    }

    /** A self-signed certificate for an EC key (DER written by hand: the JDK has no API for it). */
    static Certificate selfSigned(KeyPair kp) throws Exception {
        byte[] alg = der(0x30, der(0x06, HexFormat.of().parseHex("2A8648CE3D040302")));
        byte[] name = der(0x30, der(0x31, der(0x30, der(0x06, HexFormat.of().parseHex("550403")),
                der(0x0c, "box".getBytes(StandardCharsets.UTF_8)))));
        byte[] validity = der(0x30, der(0x17, "240101000000Z".getBytes(StandardCharsets.US_ASCII)),
                der(0x17, "491231000000Z".getBytes(StandardCharsets.US_ASCII)));
        byte[] tbs = der(0x30, der(0xa0, der(0x02, new byte[]{2})), der(0x02, new byte[]{1}), alg, name, validity, name,
                kp.getPublic().getEncoded());
        Signature sig = Signature.getInstance("SHA256withECDSA");
        sig.initSign(kp.getPrivate());
        sig.update(tbs);
        byte[] bits = sig.sign(), bitString = new byte[bits.length + 1];
        System.arraycopy(bits, 0, bitString, 1, bits.length);
        return CertificateFactory.getInstance("X.509").generateCertificate(
                new ByteArrayInputStream(der(0x30, tbs, alg, der(0x03, bitString))));
    }

    static byte[] der(int tag, byte[]... parts) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (byte[] p : parts) body.writeBytes(p);
        int n = body.size();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(tag);
        if (n < 0x80) out.write(n);
        else if (n < 0x100) { out.write(0x81); out.write(n); }
        else { out.write(0x82); out.write(n >> 8); out.write(n); }
        out.writeBytes(body.toByteArray());
        return out.toByteArray();
    }

    /** The remote service's protobuf: varints and length-delimited parts, each message length-prefixed. */
    static final class Pb {
        static byte[] num(int field, long v) { ByteArrayOutputStream o = new ByteArrayOutputStream(); varint(o, (long) field << 3); varint(o, v); return o.toByteArray(); }

        static byte[] bytes(int field, byte[] v) {
            ByteArrayOutputStream o = new ByteArrayOutputStream();
            varint(o, ((long) field << 3) | 2);
            varint(o, v.length);
            o.writeBytes(v);
            return o.toByteArray();
        }

        static byte[] obj(int field, byte[]... parts) { return bytes(field, msg(parts)); }

        static byte[] msg(byte[]... parts) { ByteArrayOutputStream o = new ByteArrayOutputStream(); for (byte[] p : parts) o.writeBytes(p); return o.toByteArray(); }

        static Map<Integer, Object> parse(byte[] m) {
            Map<Integer, Object> f = new LinkedHashMap<>();
            int[] at = {0};
            while (at[0] < m.length) {
                long head = varint(m, at);
                if ((head & 7) == 0) f.put((int) (head >>> 3), varint(m, at));
                else if ((head & 7) == 2) {
                    int n = (int) varint(m, at);
                    f.put((int) (head >>> 3), Arrays.copyOfRange(m, at[0], at[0] + n));
                    at[0] += n;
                } else throw new IllegalArgumentException("wire type " + (head & 7));
            }
            return f;
        }

        static byte[] read(DataInputStream in) throws IOException {
            long n = 0;
            for (int shift = 0; ; shift += 7) {
                int x = in.read();
                if (x < 0) throw new IOException("closed");
                n |= (long) (x & 0x7f) << shift;
                if ((x & 0x80) == 0) break;
            }
            byte[] m = new byte[(int) n];
            in.readFully(m);
            return m;
        }

        static void write(OutputStream out, byte[] m) throws IOException {
            ByteArrayOutputStream f = new ByteArrayOutputStream();
            varint(f, m.length);
            f.writeBytes(m);
            out.write(f.toByteArray());
            out.flush();
        }

        static void varint(ByteArrayOutputStream o, long v) {
            while ((v & ~0x7fL) != 0) { o.write((int) (v & 0x7f) | 0x80); v >>>= 7; }
            o.write((int) v);
        }

        static long varint(byte[] b, int[] at) {
            long v = 0;
            for (int shift = 0; ; shift += 7) {
                int x = b[at[0]++];
                v |= (long) (x & 0x7f) << shift;
                if ((x & 0x80) == 0) return v;
            }
        }
    }
}
