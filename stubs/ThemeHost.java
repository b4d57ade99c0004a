/*
 * Stand-in for the theme art host (theme-host.example): the per-theme manifests
 * /family/theme-art/v1/presets/<theme>/{front|home|work}/manifest.json and the shared PNG assets
 * /family/theme-art/v1/assets/<sha256>.png that ThemeClient (front, home, work) downloads.
 *
 * It holds the presets the app does not bundle. At start it draws each preset's art from its own
 * palette, then answers every manifest from that art: each item's sha256, byte count and size,
 * in the feed's id order, and a version that is the hash of the feed's items. An unknown preset
 * gets 404 (the app's "theme is gone"), an unknown asset 404.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.imageio.ImageIO;

public final class ThemeHost {
    static final String ROOT = "/family/theme-art/v1/";
    /** Item ids per feed, in the order each page's ThemeClient checks them. */
    static final Map<String, String[]> FEEDS = Map.of(
            "front", new String[] {"ai", "markets", "docs", "settings", "bank", "media", "phone", "google",
                    "portrait1", "portrait2", "portrait3", "portrait4", "header", "background", "folder", "wallpaper"},
            "home", new String[] {"house", "calendar", "tasks", "chores", "meals", "lists", "photos", "finance",
                    "notes", "timer", "settings", "header", "background", "folder", "wallpaper"},
            "work", new String[] {"teams", "mail", "people", "cloud", "contacts",
                    "header", "background", "folder", "wallpaper"});
    /** The host's presets: display name, main colour, second colour. */
    static final Map<String, Object[]> PRESETS = new LinkedHashMap<>();
    static {
        PRESETS.put("glass-look", new Object[] {"Glass", 0x8fd3ff, 0x1b2a3a});
        PRESETS.put("halloween", new Object[] {"Halloween Observatory 3D", 0xff7518, 0x1a0f2e});
        PRESETS.put("clear-glass-black", new Object[] {"Clear Glass on Black", 0xdfe6ee, 0x000000});
        PRESETS.put("woodland-glass", new Object[] {"Woodland Glass", 0xb18a52, 0x2b1d10});
        PRESETS.put("approved-glass", new Object[] {"Approved Glass", 0x5fbf7f, 0x0e2a1a});
        PRESETS.put("packers", new Object[] {"Green Bay Packers", 0xffb612, 0x203731});
        PRESETS.put("brewers", new Object[] {"Milwaukee Brewers", 0xffc52f, 0x12284b});
    }

    final Map<String, byte[]> assets = new HashMap<>();        // sha256 -> PNG
    final Map<String, byte[]> manifests = new HashMap<>();     // "<theme>/<feed>" -> JSON

    ThemeHost() throws Exception {
        for (Map.Entry<String, Object[]> preset : PRESETS.entrySet())
            for (Map.Entry<String, String[]> feed : FEEDS.entrySet())
                manifests.put(preset.getKey() + "/" + feed.getKey(),
                        manifest(preset.getValue(), feed.getKey(), feed.getValue()));
    }

    static void mount(HttpServer server) throws Exception {
        Stubs.mount(server, ROOT, new ThemeHost()::handle);
    }

    void handle(HttpExchange x) throws IOException {
        String rest = x.getRequestURI().getPath().substring(ROOT.length());
        if (!x.getRequestMethod().equals("GET")) { Stubs.reply(x, 405, "text/plain", new byte[0]); return; }
        if (rest.matches("presets/[a-z0-9-]+/(front|home|work)/manifest\\.json")) {
            String[] parts = rest.split("/");
            byte[] json = manifests.get(parts[1] + "/" + parts[2]);
            if (json == null) Stubs.reply(x, 404, "application/json", "{\"error\":\"no such theme\"}");
            else Stubs.reply(x, 200, "application/json", json);
            return;
        }
        if (rest.matches("assets/[0-9a-f]{64}\\.png")) {
            byte[] png = assets.get(rest.substring(7, 71));
            if (png == null) Stubs.reply(x, 404, "text/plain", new byte[0]);
            else Stubs.reply(x, 200, "image/png", png);
            return;
        }
        Stubs.reply(x, 404, "text/plain", new byte[0]);
    }

    /** Draws the feed's items, keeps them as assets and describes them in a schema 1 manifest. */
    byte[] manifest(Object[] preset, String feed, String[] ids) throws Exception {
        StringBuilder items = new StringBuilder();
        MessageDigest version = MessageDigest.getInstance("SHA-256");
        version.update(((String) preset[0] + "/" + feed).getBytes(StandardCharsets.UTF_8));
        for (int i = 0; i < ids.length; i++) {
            int[] size = size(ids[i]);
            byte[] png = draw(size[0], size[1], (Integer) preset[1], (Integer) preset[2], i, ids[i]);
            String sha = hex(MessageDigest.getInstance("SHA-256").digest(png));
            assets.put(sha, png);
            version.update(sha.getBytes(StandardCharsets.US_ASCII));
            items.append(i == 0 ? "" : ",").append("{\"id\":\"").append(ids[i]).append("\",\"sha256\":\"").append(sha)
                    .append("\",\"bytes\":").append(png.length).append(",\"width\":").append(size[0])
                    .append(",\"height\":").append(size[1]).append('}');
        }
        return ("{\"schema\":1,\"version\":\"" + hex(version.digest()) + "\",\"name\":\"" + preset[0]
                + "\",\"feed\":\"" + feed + "\",\"items\":[" + items + "]}").getBytes(StandardCharsets.UTF_8);
    }

    /** Spheres and folders are square, the header a wide band, background and wallpaper portrait. */
    static int[] size(String id) {
        switch (id) {
            case "header": return new int[] {512, 128};
            case "background": case "wallpaper": return new int[] {270, 480};
            default: return new int[] {128, 128};
        }
    }

    static byte[] draw(int width, int height, int main, int back, int index, String id) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        Color light = new Color(main), dark = new Color(back);
        if (width == height && !id.equals("folder")) {
            // A glass sphere whose shade turns a little with each slot.
            float[] hsb = Color.RGBtoHSB(light.getRed(), light.getGreen(), light.getBlue(), null);
            Color tint = Color.getHSBColor(hsb[0] + index * 0.04f, hsb[1], hsb[2]);
            g.setPaint(new GradientPaint(0, 0, tint.brighter(), width, height, tint.darker()));
            g.fillOval(4, 4, width - 8, height - 8);
            g.setColor(new Color(255, 255, 255, 90));
            g.fillOval(width / 5, height / 8, width / 2, height / 4);
        } else {
            g.setPaint(new GradientPaint(0, 0, dark, 0, height, id.equals("folder") ? light : dark.brighter()));
            g.fillRect(0, 0, width, height);
            g.setColor(light);
            g.fillRect(0, height - Math.max(2, height / 16), width, Math.max(2, height / 16));
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    static String hex(byte[] bytes) { return HexFormat.of().formatHex(bytes); }
}
