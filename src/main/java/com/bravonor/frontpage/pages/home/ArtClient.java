/*
 * Downloads and validates a fixed set of eight widget images before handing them over as one
 * snapshot. refresh first reads a manifest and checks all of it: exact key sets, the listed ids
 * and labels in fixed order, checksum format, sizes and square dimensions. No image is fetched
 * until that check passes. Each image is then fetched under the manifest's version, matched
 * against the listed size and SHA-256, and its PNG header checked against the listed width and
 * height. Only when every image passes does the Sink receive them; any failure throws and commits
 * nothing. https is the network Fetcher and is limited to an approved set of paths.
 */
package com.bravonor.frontpage.pages.home;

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
import java.util.Locale;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

/** Fully validated artwork transaction. */
public final class ArtClient {
    static final String BASE =
            "https://art.family.example/family/widget-art/v2/";
    /**
     * The eight-byte PNG signature that every image must start with.
     */
    static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 26, '\n'};
    /**
     * Byte caps: 32 768 for the manifest and 262 144 per image.
     */
    static final int JSON_LIMIT = 32 * 1024;
    static final int IMAGE_LIMIT = 256 * 1024;
    /**
     * IDS and LABELS are parallel arrays: manifest item i must carry IDS[i] and LABELS[i], in this
     * order.
     */
    static final String[] IDS = {
            "house", "calendar", "tasks", "chores",
            "meals", "lists", "photos", "finance"};
    static final String[] LABELS = {
            "House", "Calendar", "Tasks", "Chores & Rewards",
            "Meals", "Lists", "Photos", "Finance"};

    interface Fetcher {
        Blob get(String path, int limit) throws Exception;
    }

    interface Sink {
        /** Install one complete, checksum-validated snapshot. */
        void commit(Snapshot snapshot) throws Exception;
    }

    static final class Snapshot {
        final String version;
        final byte[][] images;

        Snapshot(String version, byte[][] images) {
            this.version = version;
            this.images = images;
        }
    }

    static final class Blob {
        final String type;
        final byte[] bytes;

        Blob(String type, byte[] bytes) {
            this.type = type;
            this.bytes = bytes;
        }
    }

    /**
     * The first loop checks every manifest item, so a bad item anywhere stops the run before any
     * image request; the second loop reads the same items again for the size, checksum and
     * dimension comparisons.
     */
    static void refresh(Fetcher fetch, Sink sink) throws Exception {
        Blob blob = fetch.get("manifest.json", JSON_LIMIT);
        requireType(blob, "application/json", JSON_LIMIT);
        JSONObject manifest = new JSONObject(new String(blob.bytes, StandardCharsets.UTF_8));
        requireKeys(manifest, "schema", "version", "items");
        // Only schema 2 is accepted.
        if (integer(manifest, "schema") != 2) {
            throw new IOException("Unknown schema");
        }
        String version = string(manifest, "version");
        // The version must be 64 lowercase hex digits; it also becomes a path segment of each
        // image request.
        if (!version.matches("[0-9a-f]{64}")) {
            throw new IOException("Invalid version");
        }
        Object rawItems = manifest.get("items");
        if (!(rawItems instanceof JSONArray)) {
            throw new IOException("Invalid items");
        }
        JSONArray items = (JSONArray) rawItems;
        if (items.length() != IDS.length) {
            throw new IOException("Wrong item count");
        }
        byte[][] images = new byte[IDS.length][];
        for (int i = 0; i < IDS.length; i++) {
            JSONObject item = items.getJSONObject(i);
            requireKeys(item, "id", "label", "sha256", "bytes", "width", "height");
            if (!IDS[i].equals(string(item, "id"))
                    || !LABELS[i].equals(string(item, "label"))) {
                throw new IOException("Unapproved ID or label");
            }
            if (!string(item, "sha256").matches("[0-9a-f]{64}")) {
                throw new IOException("Invalid checksum");
            }
            int size = integer(item, "bytes");
            int width = integer(item, "width");
            int height = integer(item, "height");
            // The minimum, PNG.length + 25 = 33 bytes, covers the signature and the header fields
            // read at offsets 8 to 23; width must lie in 64..512 and equal height.
            if (size < PNG.length + 25 || size > IMAGE_LIMIT
                    || width < 64 || width > 512 || width != height) {
                throw new IOException("Invalid dimensions or size");
            }
        }
        for (int i = 0; i < IDS.length; i++) {
            // Interruption is checked before each download and again before the commit, so an
            // interrupted run never commits.
            if (Thread.currentThread().isInterrupted()) {
                throw new InterruptedException();
            }
            JSONObject item = items.getJSONObject(i);
            Blob art = fetch.get("assets/" + version + "/" + IDS[i] + ".png", IMAGE_LIMIT);
            requireType(art, "image/png", IMAGE_LIMIT);
            // Size and checksum must both match the manifest; sha256 yields the same 64-character
            // lowercase hex form that the manifest value was checked against.
            if (art.bytes.length != integer(item, "bytes")
                    || !sha256(art.bytes).equals(string(item, "sha256"))) {
                throw new IOException("Checksum mismatch");
            }
            // After the signature, the big-endian words at offsets 8 and 12 must equal the first
            // chunk's fixed length and type, and those at 16 and 20 the manifest's width and
            // height.
            if (!Arrays.equals(PNG, Arrays.copyOf(art.bytes, PNG.length))
                    || be32(art.bytes, 8) != 13
                    || be32(art.bytes, 12) != 0x49484452
                    || be32(art.bytes, 16) != integer(item, "width")
                    || be32(art.bytes, 20) != integer(item, "height")) {
                throw new IOException("Invalid PNG header");
            }
            images[i] = art.bytes;
        }
        if (Thread.currentThread().isInterrupted()) {
            throw new InterruptedException();
        }
        sink.commit(new Snapshot(version, images));
    }

    static void requireKeys(JSONObject object, String... names) throws Exception {
        // The key sets must match exactly, so a missing key and an extra key both fail.
        Set<String> expected = new HashSet<>(Arrays.asList(names));
        Set<String> found = new HashSet<>();
        for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
            found.add(keys.next());
        }
        if (!found.equals(expected)) {
            throw new IOException("Unexpected manifest fields");
        }
    }

    /**
     * Only values the JSON parser stored as Integer pass; a number it stored as Long or Double,
     * such as 2.0, fails.
     */
    static int integer(JSONObject object, String name) throws Exception {
        Object value = object.get(name);
        if (!(value instanceof Integer)) {
            throw new IOException("Invalid integer");
        }
        return (Integer) value;
    }

    static String string(JSONObject object, String name) throws Exception {
        Object value = object.get(name);
        if (!(value instanceof String)) {
            throw new IOException("Invalid string");
        }
        return (String) value;
    }

    static void requireType(Blob blob, String expected, int limit) throws Exception {
        // Only the media type before any ';' is compared, ignoring case, so "image/png; charset=x"
        // matches image/png; an empty body or one over the limit also fails.
        if (blob.type == null
                || !blob.type.split(";", 2)[0].trim().equalsIgnoreCase(expected)
                || blob.bytes.length == 0 || blob.bytes.length > limit) {
            throw new IOException("Invalid content");
        }
    }

    static String sha256(byte[] bytes) throws Exception {
        StringBuilder out = new StringBuilder();
        // Each digest byte is masked to 0..255 and written as two lowercase hex digits, giving 64
        // characters.
        for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) {
            out.append(String.format(Locale.ROOT, "%02x", b & 0xff));
        }
        return out.toString();
    }

    /**
     * Reads four bytes as a big-endian int; for example, bytes 00 00 01 00 give 256.
     */
    static int be32(byte[] bytes, int offset) {
        return ((bytes[offset] & 0xff) << 24) | ((bytes[offset + 1] & 0xff) << 16)
                | ((bytes[offset + 2] & 0xff) << 8) | (bytes[offset + 3] & 0xff);
    }

    static Blob https(String path, int limit) throws Exception {
        // Only the manifest path or an image path built from a 64-hex version and one of the eight
        // IDS passes; anything else is refused before any connection is made.
        if (!path.equals("manifest.json")
                && !path.matches("assets/[0-9a-f]{64}/(house|calendar|tasks|chores|meals|lists|photos|finance)\\.png")) {
            throw new IOException("Unapproved path");
        }
        NetGate.check(BASE + path);
        HttpsURLConnection connection =
                (HttpsURLConnection) new URL(BASE + path).openConnection();
        // Redirects are not followed, so a 3xx response fails the 200 check below.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(10_000);
        connection.setReadTimeout(10_000);
        connection.setUseCaches(false);
        connection.setRequestProperty("Accept", path.endsWith("json") ? "application/json" : "image/png");
        connection.setRequestProperty("Accept-Encoding", "identity");
        try {
            if (connection.getResponseCode() != 200) {
                throw new IOException("HTTP response refused");
            }
            // The declared length is checked early; an unknown length reports -1 and passes,
            // leaving bounded to enforce the limit while reading.
            if (connection.getContentLengthLong() > limit) {
                throw new IOException("Response too large");
            }
            try (InputStream in = connection.getInputStream()) {
                return new Blob(connection.getContentType(), bounded(in, limit));
            }
        } finally {
            // The connection is disconnected on every path, including the successful return.
            connection.disconnect();
        }
    }

    static byte[] bounded(InputStream in, int limit) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) {
            // A body of exactly limit bytes is accepted and one more throws; for the manifest, 32
            // 768 bytes pass and 32 769 fail.
            if (out.size() + read > limit) {
                throw new IOException("Response too large");
            }
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }
}
