/*
 * Downloads and verifies a nine-image theme. refresh() reads a JSON manifest through a Fetcher and
 * checks its fields, sizes and hashes, then fetches each PNG by its hash and checks the bytes,
 * digest and header dimensions before it hands one Snapshot to a Sink. The Sink is reached only
 * after every check passes, so a caller either gets the whole theme or an exception. The https()
 * overloads are the normal Fetcher: they try custom, bundled, cached and network sources in that
 * order, and they store fresh downloads with ThemeCache.keep.
 */
package com.bravonor.frontpage.pages.work;

import com.bravonor.frontpage.BundledThemes;
import com.bravonor.frontpage.CustomThemes;
import com.bravonor.frontpage.ThemeCache;
import com.bravonor.net.NetGate;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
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
    static final String FEED = "work";
    static final int JSON_LIMIT = 32 * 1024;
    static final int IMAGE_LIMIT = 4 * 1024 * 1024;
    static final int TOTAL_LIMIT = 16 * 1024 * 1024;
    /**
     * Manifest items must list these ids in exactly this order, and Snapshot.images follows the
     * same order.
     */
    static final String[] IDS = {"teams", "mail", "people", "cloud", "contacts",
            "header", "background", "folder", "wallpaper"};

    /**
     * Returns the body and media type for "work/manifest.json" or "assets/<sha256>.png"; refresh()
     * still checks each size itself through type().
     */
    interface Fetcher {
        Blob get(String path, int limit) throws Exception;
    }

    /**
     * refresh() calls this once, as its last step, and only after every image has passed.
     */
    interface Sink {
        void commit(Snapshot snapshot) throws Exception;
    }

    static final class Blob {
        final String type;
        final byte[] bytes;
        Blob(String type, byte[] bytes) {
            this.type = type;
            this.bytes = bytes;
        }
    }

    static final class Snapshot {
        final String version;
        final String name;
        /**
         * Keyed by each id in IDS, in IDS order.
         */
        final Map<String, byte[]> images;
        Snapshot(String version, String name, Map<String, byte[]> images) {
            this.version = version;
            this.name = name;
            this.images = images;
        }
    }

    /**
     * Lowercase hex of 64 characters, the same form the manifest's "sha256" and "version" patterns
     * require; each byte is masked to 0..255 so it prints as exactly two digits.
     */
    static String hash(byte[] bytes) throws Exception {
        StringBuilder out = new StringBuilder();
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(bytes);
        for (byte b : digest) out.append(String.format(Locale.ROOT, "%02x", b & 0xff));
        return out.toString();
    }

    /**
     * Set equality: a missing field and an extra field both fail, so a manifest with added keys is
     * refused rather than ignored.
     */
    static void keys(JSONObject object, String... expected) throws Exception {
        Set<String> actual = new HashSet<>();
        Iterator<String> names = object.keys();
        while (names.hasNext()) actual.add(names.next());
        if (!actual.equals(new HashSet<>(Arrays.asList(expected)))) throw new IOException("Unexpected fields");
    }

    /**
     * Only a value the parser produced as Integer passes, so a string "1" or a fraction such as
     * 1.0 fails; a missing key makes get() throw.
     */
    static int num(JSONObject object, String key) throws Exception {
        Object value = object.get(key);
        if (!(value instanceof Integer)) throw new IOException("Invalid integer");
        return (Integer) value;
    }

    static String str(JSONObject object, String key) throws Exception {
        Object value = object.get(key);
        if (!(value instanceof String)) throw new IOException("Invalid string");
        return (String) value;
    }

    /**
     * Big-endian 32-bit read, so bytes 00 00 08 00 give 2048; the caller must keep offset + 3
     * inside the array.
     */
    static int word(byte[] bytes, int offset) {
        return ((bytes[offset] & 0xff) << 24) | ((bytes[offset + 1] & 0xff) << 16)
                | ((bytes[offset + 2] & 0xff) << 8) | (bytes[offset + 3] & 0xff);
    }

    /**
     * Only the media type before any ";" is compared, case-insensitively, so "Application/JSON;
     * charset=utf-8" passes; a null type, an empty body and an oversized body all fail.
     */
    static void type(Blob blob, String expected, int limit) throws Exception {
        if (blob.type == null || !blob.type.split(";", 2)[0].trim().equalsIgnoreCase(expected)
                || blob.bytes.length < 1 || blob.bytes.length > limit) {
            throw new IOException("Invalid content");
        }
    }

    static void refresh(Fetcher source, Sink sink) throws Exception {
        Blob manifestBlob = source.get("work/manifest.json", JSON_LIMIT);
        type(manifestBlob, "application/json", JSON_LIMIT);
        JSONObject manifest = new JSONObject(new String(manifestBlob.bytes, StandardCharsets.UTF_8));
        keys(manifest, "schema", "version", "name", "feed", "items");
        String version = str(manifest, "version");
        String name = str(manifest, "name");
        // The version must be 64 lowercase hex digits, because ThemeStore later uses it in a
        // directory name.
        if (num(manifest, "schema") != 1 || !FEED.equals(str(manifest, "feed"))
                || !version.matches("[0-9a-f]{64}") || name.length() > 80) {
            throw new IOException("Invalid theme");
        }
        JSONArray items = manifest.getJSONArray("items");
        // A tenth item is tolerated only when its id is "colony"; both loops stop at IDS.length,
        // so that item is never read.
        boolean currentCharacters = items.length() == IDS.length;
        boolean legacyCharacters = items.length() == IDS.length + 1
                && "colony".equals(items.getJSONObject(IDS.length).optString("id"));
        if (!currentCharacters && !legacyCharacters) {
            throw new IOException("Incomplete theme");
        }
        // Sizes are summed before any image is fetched. For example, nine items of 2 MiB reach 16
        // MiB after the eighth, which is allowed, and 18 MiB after the ninth, which throws.
        int total = 0;
        for (int i = 0; i < IDS.length; i++) {
            JSONObject item = items.getJSONObject(i);
            keys(item, "id", "sha256", "bytes", "width", "height");
            int bytes = num(item, "bytes"), w = num(item, "width"), h = num(item, "height");
            // Because the download must match this count exactly, bytes >= 33 guarantees the 24
            // header bytes read below exist. Area is capped at 2,097,152 pixels: 2048 x 1024
            // passes and 2048 x 2048 fails.
            if (!IDS[i].equals(str(item, "id")) || !str(item, "sha256").matches("[0-9a-f]{64}")
                    || bytes < 33 || bytes > IMAGE_LIMIT || w < 1 || h < 1 || w > 2048 || h > 2048
                    || (long) w * h > 2_097_152L) {
                throw new IOException("Invalid asset");
            }
            total += bytes;
            if (total > TOTAL_LIMIT) throw new IOException("Theme too large");
        }
        Map<String, byte[]> images = new LinkedHashMap<>();
        for (int i = 0; i < IDS.length; i++) {
            // Checked before each download, so a cancelled job stops between images instead of
            // fetching all nine.
            if (Thread.currentThread().isInterrupted()) throw new InterruptedException();
            JSONObject item = items.getJSONObject(i);
            Blob image = source.get("assets/" + str(item, "sha256") + ".png", IMAGE_LIMIT);
            type(image, "image/png", IMAGE_LIMIT);
            // The body must equal the declared size and digest, start with the fixed PNG signature
            // and header chunk, and carry the manifest's width and height at offsets 16 and 20.
            if (image.bytes.length != num(item, "bytes") || !hash(image.bytes).equals(str(item, "sha256"))
                    || word(image.bytes, 0) != 0x89504e47 || word(image.bytes, 4) != 0x0d0a1a0a
                    || word(image.bytes, 8) != 13 || word(image.bytes, 12) != 0x49484452
                    || word(image.bytes, 16) != num(item, "width") || word(image.bytes, 20) != num(item, "height")) {
                throw new IOException("Invalid image hash/header");
            }
            images.put(IDS[i], image.bytes);
        }
        // Last interruption check before the snapshot is handed over.
        if (Thread.currentThread().isInterrupted()) throw new InterruptedException();
        sink.commit(new Snapshot(version, name, images));
    }

    /**
     * Uses ThemeSelection.DEFAULT as the preset.
     */
    static Blob https(String path, int limit) throws Exception {
        return https(ThemeSelection.DEFAULT, path, limit);
    }

    /**
     * Only the manifest path or a hash-named PNG is allowed, whichever source answers.
     */
    static Blob https(String preset, String path, int limit) throws Exception {
        if (!ThemeSelection.valid(preset)) throw new IOException("Unknown theme");
        if (!path.equals("work/manifest.json") && !path.matches("assets/[0-9a-f]{64}\\.png")) {
            throw new IOException("Unapproved path");
        }
        if (CustomThemes.has(preset)) {
            return new Blob(BundledThemes.type(path), CustomThemes.read(preset, path, limit));
        }
        if (BundledThemes.has(preset)) {
            return new Blob(BundledThemes.type(path), BundledThemes.read(preset, path, limit));
        }
        // Assets are named by their hash, so a cached copy is reused without any network call.
        if (path.startsWith("assets/")) {
            byte[] cached = ThemeCache.asset(path, limit);
            if (cached != null) return new Blob("image/png", cached);
        }
        // Only manifests have a per-preset cached copy. When one exists, the network gets 3 s
        // instead of 10 s, and any exception returns that copy.
        byte[] previous = path.startsWith("assets/")
                ? null : ThemeCache.manifest(preset, path, limit);
        Blob fresh;
        try {
            fresh = network(preset, path, limit, previous == null ? 10_000 : 3_000);
        } catch (Exception e) {
            if (previous != null) return new Blob("application/json", previous);
            throw e;
        }
        // Both manifests and assets are kept, which is what lets ThemeFlip.stage later work from
        // the cache alone.
        ThemeCache.keep(preset, path, fresh.bytes);
        return fresh;
    }

    /**
     * One HTTPS GET with no redirects, caching or compression; the body is buffered in memory and
     * capped at limit.
     */
    static Blob network(String preset, String path, int limit, int timeout)
            throws Exception {
        BundledThemes.NETWORK_CALLS.incrementAndGet();
        String base = "https://theme-host.example/";
        NetGate.check(base);
        // Manifests are per preset while assets are shared. Preset "fall" asks for
        // family/theme-art/v1/presets/fall/work/manifest.json, and an asset asks for
        // family/theme-art/v1/assets/<sha256>.png.
        String remote = base + "family/theme-art/v1/"
                + (path.endsWith("manifest.json") ? "presets/" + preset + "/" : "") + path;
        HttpsURLConnection connection = (HttpsURLConnection) new URL(remote).openConnection();
        // Redirects are not followed, so any 3xx response fails the 200 check below.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(timeout);
        connection.setReadTimeout(timeout);
        connection.setUseCaches(false);
        // Identity encoding keeps the counted bytes equal to the body bytes that the manifest
        // sizes describe.
        connection.setRequestProperty("Accept-Encoding", "identity");
        try {
            // A 404 on a manifest raises ThemeCache.Gone; every other failure becomes an
            // IOException.
            if (connection.getResponseCode() == 404 && path.endsWith("manifest.json")) {
                throw new ThemeCache.Gone();
            }
            // An unknown length (-1) passes here, and the loop below still enforces limit.
            if (connection.getResponseCode() != 200 || connection.getContentLengthLong() > limit) {
                throw new IOException("HTTP response refused");
            }
            try (InputStream input = connection.getInputStream()) {
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    // Throws as soon as the running total would pass limit, so no more than limit
                    // bytes are ever buffered.
                    if (output.size() + read > limit) throw new IOException("Response too large");
                    output.write(buffer, 0, read);
                }
                return new Blob(connection.getContentType(), output.toByteArray());
            }
        } finally {
            connection.disconnect();
        }
    }
}
