/*
 * Stand-in for the house relay (house-relay.example, also named harbor-relay.example), under
 * /family/api/eyes: sign-in (POST login, answering the gw_session cookie for /family/), device
 * enrollment for the new remote (remote/enroll-device) and the box address notes
 * (remote/box-addresses), and TV Eyes for the away remote (whoami, enroll, press, report,
 * see-frame), whose presses land on the TvBox stand-in and whose looks read its screen.
 *
 * Enrollment (for the remote and for Eyes admins) is open only in the 5-minute window the crew
 * opens on the Dell: POST window/open (window/close ends it). The relay signs its grants and notes with its own key; it
 * can't sign as the real issuer, so a phone pinned to that issuer refuses them.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.imageio.ImageIO;

public final class HouseRelay {
    static final String ROOT = "/family/api/eyes/";
    static final long DAY_MS = 86_400_000L;
    static final Map<String, Integer> KEYS = Map.of("up", 19, "down", 20, "left", 21, "right", 22, "center", 23, "back", 4);
    /** The relay's own signing key. */
    static final KeyPair KEY;
    static {
        try {
            KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
            g.initialize(256);
            KEY = g.generateKeyPair();
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    final Map<String, String> sessions = new HashMap<>();   // cookie -> identity
    final Set<String> admins = new HashSet<>(), devices = new HashSet<>();
    final List<Map<String, Object>> presses = new ArrayList<>();
    final Map<String, byte[]> frames = new HashMap<>();
    long windowUntil;

    static void mount(HttpServer server) {
        Stubs.mount(server, ROOT, new HouseRelay()::handle);
    }

    synchronized void handle(HttpExchange x) throws Exception {
        String route = x.getRequestMethod() + " " + x.getRequestURI().getPath().substring(ROOT.length());
        String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        long now = System.currentTimeMillis();
        if (route.equals("POST login")) {
            String user = Stubs.field(body, "user"), token = TvBox.token();
            if (user == null || user.isBlank()) { json(x, 400, "{\"error\":\"no_user\"}"); return; }
            sessions.put(token, HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(user.getBytes(StandardCharsets.UTF_8))));
            x.getResponseHeaders().add("Set-Cookie", "gw_session=" + token + "; Path=/family/; Secure; HttpOnly");
            json(x, 200, "{\"signed_in\":true}");
            return;
        }
        if (route.startsWith("POST window/")) {
            windowUntil = route.endsWith("/open") ? now + 5 * 60_000L : 0;
            json(x, 200, "{\"open_until\":" + windowUntil + "}");
            return;
        }
        String identity = sessions.get(Stubs.cookie(x, "gw_session"));
        if (identity == null) { json(x, 401, "{\"ok\":false,\"error\":\"signed_out\"}"); return; }
        switch (route) {
            case "POST remote/enroll-device" -> enrollDevice(x, body, now);
            case "GET remote/box-addresses" -> json(x, 200, "{\"notes\":[" + (devices.isEmpty() ? "" : signed(new TreeMap<>(Map.of(
                    "type", "box_address", "v", 1L, "box", "v6-plus", "box_id", "v6-home", "port", 8767L,
                    "addr", "127.0.0.1:8767", "iat", now, "exp", now + DAY_MS)))) + "]}");
            case "GET whoami" -> json(x, 200, "{\"admin\":" + admins.contains(identity) + ",\"identity\":\"" + identity + "\"}");
            case "POST enroll" -> {
                if (now >= windowUntil) { json(x, 403, "{\"error\":\"window_closed\"}"); return; }
                if (!identity.equals(Stubs.field(body, "identity"))) { json(x, 400, "{\"error\":\"not_your_identity\"}"); return; }
                admins.add(identity);
                json(x, 200, "{\"admin\":true}");
            }
            case "POST press" -> press(x, identity, body);
            case "GET report" -> {
                StringBuilder out = new StringBuilder();
                for (Map<String, Object> p : presses) out.append(out.length() == 0 ? "" : ",").append(canon(p));
                json(x, 200, "{\"presses\":[" + out + "]}");
            }
            case "GET see-frame" -> {
                String query = x.getRequestURI().getQuery(), id = query == null ? "" : query.replace("request_id=", "");
                byte[] frame = frames.get(id);
                if (frame == null) { json(x, 404, "{\"error\":\"no_frame\"}"); return; }
                x.getResponseHeaders().add("X-Eyes-Received-At", Instant.now().toString());
                Stubs.reply(x, 200, "image/png", frame);
            }
            default -> json(x, 404, "{\"error\":\"no_route\"}");
        }
    }

    /** A grant for the posted key and the home box's identity, both signed by this relay. */
    void enrollDevice(HttpExchange x, String body, long now) throws Exception {
        if (now >= windowUntil) { json(x, 403, "{\"ok\":false,\"error\":\"enrollment_closed\"}"); return; }
        String pub = Stubs.field(body, "device_pub");
        try { KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(Base64.getUrlDecoder().decode(pub))); }
        catch (Exception e) { json(x, 400, "{\"ok\":false,\"error\":\"bad_device_pub\"}"); return; }
        devices.add(pub);
        Map<String, Object> grant = new TreeMap<>(Map.of("type", "device_grant", "v", 2L, "aud", "remote", "box", "v6-plus",
                "slot", 1L, "grant_id", TvBox.token(), "gen", 1L, "device_pub", pub, "iat", now, "exp", now + 180 * DAY_MS));
        grant.put("boxes", List.of("v6-home"));
        Map<String, Object> identity = new TreeMap<>(Map.of("type", "box_identity", "v", 2L, "box", "v6-plus", "box_id", "v6-home",
                "seq", 1L, "spki", TvBox.b64(TvBox.box.remoteKey.getPublic().getEncoded())));
        json(x, 200, "{\"grant\":" + signed(grant) + ",\"box_identities\":[" + signed(identity) + "]}");
    }

    /** One Eyes press: it lands on the box at once and is reported with what the TV then shows. */
    void press(HttpExchange x, String identity, String body) throws Exception {
        if (!admins.contains(identity)) { json(x, 403, "{\"error\":\"not_admin\"}"); return; }
        String id = Stubs.field(body, "request_id"), kind = String.valueOf(Stubs.field(body, "kind"));
        if (id == null || !id.matches("[0-9a-f]{32}")) { json(x, 400, "{\"error\":\"bad_request_id\"}"); return; }
        TvBox box = TvBox.box;
        String why;
        switch (kind) {
            case "see" -> why = "read";
            case "key" -> {
                Integer code = KEYS.get(String.valueOf(Stubs.field(body, "key")));
                if (code != null) box.key(code);
                why = code == null ? "unknown_key" : "pressed";
            }
            case "launch" -> why = box.open(String.valueOf(Stubs.field(body, "pkg"))) ? "pressed" : "not_found";
            case "set_text" -> why = box.type(String.valueOf(Stubs.field(body, "text"))) ? "pressed" : "not_found";
            default -> { json(x, 400, "{\"error\":\"unknown_kind\"}"); return; }
        }
        Map<String, Object> report = new TreeMap<>();
        report.put("request_id", id);
        report.put("why", why);
        synchronized (box) {
            report.put("front_after", box.front);
            List<Object> labels = new ArrayList<>();
            List<String> names = box.labels();
            for (int i = 0; i < names.size(); i++)
                labels.add(new TreeMap<>(Map.of("t", names.get(i), "f", i == box.focus,
                        "b", List.of(160L, 160L + 140L * i, 1760L, 260L + 140L * i))));
            report.put("screen", new TreeMap<>(Map.of("title", box.title(), "labels", labels)));
            if (kind.equals("see")) frames.put(id, frame(names.size(), box.focus, box.on));
        }
        presses.add(report);
        if (presses.size() > 20) presses.remove(0);
        json(x, 200, "{\"ok\":true}");
    }

    /** The TV picture: one bar per control on a 480x270 frame, the focused one lit. */
    static byte[] frame(int labels, int focus, boolean on) throws IOException {
        BufferedImage img = new BufferedImage(480, 270, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(on ? new Color(0x10243a) : Color.BLACK);
        g.fillRect(0, 0, 480, 270);
        for (int i = 0; on && i < labels; i++) {
            g.setColor(i == focus ? new Color(0xf0f0f0) : new Color(0x406080));
            g.fillRect(40, 40 + 35 * i, 400, 25);
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    /** {"statement":…,"sig":…}: the relay's signature over the statement's canonical bytes. */
    static String signed(Map<String, Object> statement) throws Exception {
        String canon = canon(statement);
        Signature s = Signature.getInstance("SHA256withECDSA");
        s.initSign(KEY.getPrivate());
        s.update(canon.getBytes(StandardCharsets.UTF_8));
        return "{\"statement\":" + canon + ",\"sig\":\"" + TvBox.b64(s.sign()) + "\"}";
    }

    /** Canonical JSON: sorted keys, no spaces, integers only. */
    static String canon(Object v) {
        if (v instanceof Map<?, ?> m) {
            StringBuilder b = new StringBuilder("{");
            for (Map.Entry<?, ?> e : new TreeMap<>(m).entrySet())
                b.append(b.length() > 1 ? "," : "").append(Stubs.quote((String) e.getKey())).append(':').append(canon(e.getValue()));
            return b.append('}').toString();
        }
        if (v instanceof List<?> l) {
            StringBuilder b = new StringBuilder("[");
            for (Object o : l) b.append(b.length() > 1 ? "," : "").append(canon(o));
            return b.append(']').toString();
        }
        return v instanceof String s ? Stubs.quote(s) : String.valueOf(v);
    }

    static void json(HttpExchange x, int status, String body) throws IOException {
        Stubs.reply(x, status, "application/json", body);
    }
}
