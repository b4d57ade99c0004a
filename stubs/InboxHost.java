/*
 * Stand-in for the Meals inbox host (inbox-host.example, /meals-inbox/v1/) that InboxCarry copies:
 *   POST login                sign-in as the inbox page does; answers the gw_session cookie
 *   GET  inbox.json           {"v":1,"kind":"meals-inbox","payload":<base64 of {"items":[...]}>}
 *   GET  photos/<sha256>.jpg  one meal photo, named by its SHA-256
 *
 * It keeps its sessions and its meals (name, day, a JPEG drawn at start); the envelope is built
 * from those meals on each request. Without a session cookie it answers 401.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

public final class InboxHost {
    static final String ROOT = "/meals-inbox/v1/";

    record Meal(String id, String name, String day, String photo) {}

    final Set<String> sessions = new HashSet<>();
    final List<Meal> meals = new ArrayList<>();
    final Map<String, byte[]> photos = new HashMap<>();

    InboxHost() throws Exception {
        meal("Chili and cornbread", "mon", 0xb5462c);
        meal("Walleye tacos", "wed", 0xd9b25f);
        meal("Sunday roast", "sun", 0x7a4a2a);
    }

    void meal(String name, String day, int color) throws Exception {
        BufferedImage image = new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(0xf4efe6));
        g.fillRect(0, 0, 160, 120);
        g.setColor(new Color(color));
        g.fillOval(30, 20, 100, 80);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        byte[] jpeg = out.toByteArray();
        String sha = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(jpeg));
        photos.put(sha, jpeg);
        meals.add(new Meal("meal-" + (meals.size() + 1), name, day, sha));
    }

    static void mount(HttpServer server) throws Exception {
        Stubs.mount(server, ROOT, new InboxHost()::handle);
    }

    synchronized void handle(HttpExchange x) throws IOException {
        String rest = x.getRequestURI().getPath().substring(ROOT.length()), method = x.getRequestMethod();
        if (rest.equals("login") && method.equals("POST")) {
            byte[] token = new byte[18];
            new SecureRandom().nextBytes(token);
            String session = Base64.getUrlEncoder().withoutPadding().encodeToString(token);
            sessions.add(session);
            x.getResponseHeaders().add("Set-Cookie", "gw_session=" + session + "; Path=/; Secure; HttpOnly");
            Stubs.reply(x, 200, "application/json", "{\"signed_in\":true}");
            return;
        }
        if (!sessions.contains(Stubs.cookie(x, "gw_session"))) {
            Stubs.reply(x, 401, "application/json", "{\"error\":\"signed_out\"}");
            return;
        }
        if (rest.equals("inbox.json") && method.equals("GET")) {
            StringBuilder items = new StringBuilder();
            for (Meal m : meals)
                items.append(items.length() == 0 ? "" : ",").append("{\"record\":{\"id\":\"").append(m.id)
                        .append("\",\"name\":\"").append(m.name).append("\",\"day\":\"").append(m.day)
                        .append("\",\"photo\":\"").append(m.photo).append("\"}}");
            String payload = Base64.getEncoder().encodeToString(
                    ("{\"items\":[" + items + "]}").getBytes(StandardCharsets.UTF_8));
            Stubs.reply(x, 200, "application/json", ("{\"v\":1,\"kind\":\"meals-inbox\",\"payload\":\"" + payload + "\"}")
                    .getBytes(StandardCharsets.UTF_8));
        } else if (rest.matches("photos/[0-9a-f]{64}\\.jpg") && method.equals("GET")) {
            byte[] jpeg = photos.get(rest.substring(7, 71));
            if (jpeg == null) Stubs.reply(x, 404, "text/plain", new byte[0]);
            else Stubs.reply(x, 200, "image/jpeg", jpeg);
        } else {
            Stubs.reply(x, 404, "text/plain", new byte[0]);
        }
    }
}
