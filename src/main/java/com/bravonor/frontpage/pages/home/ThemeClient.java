/*
 * Downloads and checks a complete home theme. refresh reads a manifest through a Fetcher and
 * validates every field. It checks each listed PNG's size, hash and header, then hands all images
 * to a Sink as one Snapshot. https supplies bytes from custom themes, bundled themes, the cache or
 * the network. Swapping the Fetcher or Sink lets the same checks run against cache only, or
 * without committing.
 */
package com.bravonor.frontpage.pages.home;

import com.bravonor.frontpage.BundledThemes;
import com.bravonor.frontpage.CustomThemes;
import com.bravonor.frontpage.ThemeCache;
import com.bravonor.net.NetGate;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

final class ThemeClient {
    static final String FEED = "home";
    /**
     * Manifest items must list exactly these ids in this order, and the Snapshot map keeps that
     * order.
     */
    static final String[] IDS = {"house", "calendar", "tasks", "chores", "meals", "lists", "photos",
            "finance", "notes", "timer", "settings", "header", "background", "folder", "wallpaper"};
    static final int JSON_LIMIT = 32 * 1024, IMAGE_LIMIT = 4 * 1024 * 1024, TOTAL_LIMIT = 16 * 1024 * 1024;

    static final class Blob {
        final String type; final byte[] bytes;
        Blob(String type, byte[] bytes) { this.type = type; this.bytes = bytes; }
    }
    static final class Snapshot {
        final String version, name; final Map<String, byte[]> images;
        Snapshot(String version, String name, Map<String, byte[]> images) {
            this.version = version; this.name = name; this.images = images;
        }
    }

    interface Fetcher { Blob get(String path, int limit) throws Exception; }
    interface Sink { void commit(Snapshot snapshot) throws Exception; }

    /**
     * Produces lower-case hex SHA-256, 64 characters long, the same form the manifest's version
     * and sha256 fields must match.
     */
    static String hash(byte[] body) throws Exception {
        StringBuilder out = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(body)) {
            out.append(String.format(Locale.ROOT, "%02x", b & 0xff));
        }
        return out.toString();
    }

    /**
     * Requires the object's field names to equal the expected set exactly, so a missing or extra
     * field fails.
     */
    static void keys(JSONObject object, String... expected) throws Exception {
        Set<String> actual = new HashSet<>();
        Iterator<String> values = object.keys();
        while (values.hasNext()) actual.add(values.next());
        if (!actual.equals(new HashSet<>(Arrays.asList(expected)))) throw new IOException("Unexpected fields");
    }

    static int num(JSONObject object, String key) throws Exception {
        Object value = object.get(key);
        // A value parsed as anything but Integer is refused, such as a fraction or a number beyond
        // int range.
        if (!(value instanceof Integer)) throw new IOException("Invalid integer");
        return (Integer) value;
    }

    static String str(JSONObject object, String key) throws Exception {
        Object value = object.get(key);
        if (!(value instanceof String)) throw new IOException("Invalid string");
        return (String) value;
    }

    /**
     * Reads four bytes as one big-endian int. The caller must keep at + 3 in range; refresh does
     * this because images must be at least 33 bytes.
     */
    static int word(byte[] b, int at) {
        return ((b[at] & 0xff) << 24) | ((b[at + 1] & 0xff) << 16)
                | ((b[at + 2] & 0xff) << 8) | (b[at + 3] & 0xff);
    }

    static void type(Blob blob, String wanted, int limit) throws Exception {
        // Only the media type before any ';' parameters counts, so "application/json;
        // charset=utf-8" passes. Empty bodies and bodies over the limit fail.
        if (blob.type == null || !blob.type.split(";", 2)[0].trim().equalsIgnoreCase(wanted)
                || blob.bytes.length < 1 || blob.bytes.length > limit) throw new IOException("Invalid content");
    }

    static void refresh(Fetcher network, Sink sink) throws Exception {
        Blob meta = network.get(FEED + "/manifest.json", JSON_LIMIT);
        type(meta, "application/json", JSON_LIMIT);
        JSONObject root = new JSONObject(new String(meta.bytes, StandardCharsets.UTF_8));
        keys(root, "schema", "version", "name", "feed", "items");
        String version = str(root, "version"), name = str(root, "name");
        if (num(root, "schema") != 1 || !FEED.equals(str(root, "feed")) || !version.matches("[0-9a-f]{64}")
                || name.length() > 80) throw new IOException("Invalid theme");
        JSONArray items = root.getJSONArray("items");
        if (items.length() != IDS.length) throw new IOException("Incomplete theme");
        // The first pass checks every manifest entry and the running size total before any image
        // is fetched. A bad or oversized theme therefore costs only the manifest download.
        int total = 0;
        for (int i = 0; i < IDS.length; i++) {
            JSONObject it = items.getJSONObject(i); keys(it, "id", "sha256", "bytes", "width", "height");
            int size = num(it, "bytes"), w = num(it, "width"), h = num(it, "height");
            // Besides each side staying within 2048, the pixel count is capped. So 2048 by 2048
            // (4,194,304 pixels) is refused, while 2048 by 1024 passes.
            if (!IDS[i].equals(str(it, "id")) || !str(it, "sha256").matches("[0-9a-f]{64}")
                    || size < 33 || size > IMAGE_LIMIT || w < 1 || h < 1 || w > 2048 || h > 2048
                    || (long) w * h > 2_097_152L) throw new IOException("Invalid asset");
            // Fifteen assets at up to 4 MiB each could reach 60 MiB, so their sum is also held to
            // 16 MiB.
            total += size; if (total > TOTAL_LIMIT) throw new IOException("Theme too large");
        }
        Map<String, byte[]> images = new LinkedHashMap<>();
        for (int i = 0; i < IDS.length; i++) {
            // Interruption is checked before each download and again before commit. A job
            // cancelled between downloads stops before reaching the Sink.
            if (Thread.currentThread().isInterrupted()) throw new InterruptedException();
            JSONObject it = items.getJSONObject(i);
            Blob image = network.get("assets/" + str(it, "sha256") + ".png", IMAGE_LIMIT);
            // The bytes must also match the manifest's declared size and hash, and the PNG's own
            // width and height must equal the manifest's.
            type(image, "image/png", IMAGE_LIMIT);
            // PNG signature, then a 13-byte IHDR chunk carrying width and height
            if (image.bytes.length != num(it, "bytes") || !hash(image.bytes).equals(str(it, "sha256"))
                    || word(image.bytes, 0) != 0x89504e47 || word(image.bytes, 4) != 0x0d0a1a0a
                    || word(image.bytes, 8) != 13 || word(image.bytes, 12) != 0x49484452
                    || word(image.bytes, 16) != num(it, "width") || word(image.bytes, 20) != num(it, "height"))
                throw new IOException("Invalid image hash/header");
            images.put(IDS[i], image.bytes);
        }
        if (Thread.currentThread().isInterrupted()) throw new InterruptedException();
        sink.commit(new Snapshot(version, name, images));
    }

    static Blob https(String rel, int limit) throws Exception { return https(ThemeSelection.DEFAULT, rel, limit); }
    static Blob https(String theme, String rel, int limit) throws Exception {
        if (!ThemeSelection.valid(theme)) throw new IOException("Unknown theme");
        // Only the manifest path and hash-named PNG assets are accepted, which also keeps any
        // other text out of the built URL.
        if (!rel.equals("home/manifest.json") && !rel.matches("assets/[0-9a-f]{64}\\.png"))
            throw new IOException("Unapproved path");
        if (CustomThemes.has(theme)) return new Blob(BundledThemes.type(rel), CustomThemes.read(theme, rel, limit));
        if (BundledThemes.has(theme)) return new Blob(BundledThemes.type(rel), BundledThemes.read(theme, rel, limit));
        // Assets are named by their hash, so a cached copy is reused without a network call.
        // Manifests go to the network whenever no custom or bundled theme applies.
        if (rel.startsWith("assets/")) {
            byte[] cached = ThemeCache.asset(rel, limit); if (cached != null) return new Blob("image/png", cached);
        }
        byte[] cached = rel.startsWith("assets/") ? null : ThemeCache.manifest(theme, rel, limit);
        // When a cached manifest can serve as a fallback, the network gets 3 seconds instead of
        // 10. Assets never fall back and rethrow on failure.
        int timeout = cached == null ? 10000 : 3000;
        Blob fresh;
        try {
            fresh = network(theme, rel, limit, timeout);
        } catch (Exception e) {
            if (cached == null) throw e; return new Blob("application/json", cached);
        }
        ThemeCache.keep(theme, rel, fresh.bytes); return fresh;
    }

    static Blob network(String theme, String rel, int limit, int timeout) throws Exception {
        BundledThemes.NETWORK_CALLS.incrementAndGet();
        NetGate.check("https://theme-host.example/");
        URL url = new URL("https://theme-host.example/family/theme-art/v1/"
                + (rel.endsWith("manifest.json") ? "presets/" + theme + "/" : "") + rel);
        HttpsURLConnection c = (HttpsURLConnection) url.openConnection();
        c.setInstanceFollowRedirects(false); c.setConnectTimeout(timeout); c.setReadTimeout(timeout);
        // Redirects are not followed and compression is refused, so the byte limit applies to the
        // body exactly as sent.
        c.setUseCaches(false); c.setRequestProperty("Accept-Encoding", "identity");
        try {
            // A 404 on a manifest raises ThemeCache.Gone instead of an IOException, so callers can
            // handle it apart from other failures.
            if (c.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND && rel.endsWith("manifest.json"))
                throw new ThemeCache.Gone();
            // An unknown length reads as -1 and passes here, so the read loop enforces the limit
            // as well.
            if (c.getResponseCode() != HttpURLConnection.HTTP_OK || c.getContentLengthLong() > limit)
                throw new IOException("HTTP response refused");
            try (InputStream in = c.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream(); byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    if (out.size() + n > limit) throw new IOException("Response too large");
                    out.write(buffer, 0, n);
                }
                return new Blob(c.getContentType(), out.toByteArray());
            }
        } finally { c.disconnect(); }
    }

}
