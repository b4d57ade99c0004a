/*
 * Fetches a versioned manifest and a fixed set of PNG images, checks all of them, and hands the
 * set to a sink only when every check passes. refresh depends only on the Fetcher and Sink
 * interfaces, so transport and storage can be swapped; https is one Fetcher-shaped transport that
 * allows only a fixed set of paths and caps the response size. Checking runs in two passes: the
 * whole manifest is validated before any image is requested, then each image is fetched and
 * compared with its manifest entry. Every failure throws, so the sink never receives a partial
 * set.
 */
package com.bravonor.frontpage;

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

public final class FrontArtClient {
    static final String BASE = "https://art-host.example/family/front-art/v1/";
    /**
     * The caps are 32768 bytes for JSON and 262144 bytes for images; https and bounded enforce
     * them during transfer, and checkType checks them again on the result.
     */
    static final int JSON_LIMIT = 32 * 1024;
    static final int IMAGE_LIMIT = 256 * 1024;
    /**
     * These arrays fix the order: manifest items and snapshot images are matched to them by
     * position.
     */
    static final String[] IDS = FrontModel.IDS;
    static final String[] LABELS = FrontModel.LABELS;
    /**
     * The standard 8-byte PNG signature, compared with the first 8 bytes of each downloaded image.
     */
    static final byte[] PNG = {(byte)0x89,'P','N','G','\r','\n',0x1A,'\n'};

    interface Fetcher { Blob get(String path, int limit) throws Exception; }
    interface Sink { void commit(Snapshot snapshot) throws Exception; }
    static final class Blob {
        final String type; final byte[] bytes;
        Blob(String type, byte[] bytes) { this.type = type; this.bytes = bytes; }
    }
    static final class Snapshot {
        final String version; final byte[][] images;
        Snapshot(String version, byte[][] images) { this.version = version; this.images = images; }
    }

    static void refresh(Fetcher fetcher, Sink sink) throws Exception {
        Blob json = fetcher.get("manifest.json", JSON_LIMIT);
        checkType(json, "application/json", JSON_LIMIT);
        JSONObject manifest = new JSONObject(new String(json.bytes, StandardCharsets.UTF_8));
        // The manifest must have exactly these three keys; a missing or extra key throws.
        keys(manifest, "schema","version","items");
        if (integer(manifest, "schema") != 3) throw new IOException("Unknown schema");
        String version = string(manifest, "version");
        // The version must be 64 lowercase hex characters, because it becomes a path segment in
        // every asset request.
        if (!version.matches("[0-9a-f]{64}")) throw new IOException("Invalid version");
        Object raw = manifest.get("items");
        if (!(raw instanceof JSONArray)) throw new IOException("Invalid items");
        JSONArray items = (JSONArray)raw;
        // Items are matched to IDS by index, so the count must be equal.
        if (items.length() != IDS.length) throw new IOException("Wrong item count");
        byte[][] images = new byte[IDS.length][];
        for (int i = 0; i < IDS.length; i++) {
            JSONObject item = items.getJSONObject(i);
            keys(item, "id","label","sha256","bytes","width","height");
            // A reordered or renamed item fails here, because the id and label at index i must
            // equal IDS[i] and LABELS[i].
            if (!IDS[i].equals(string(item, "id")) || !LABELS[i].equals(string(item, "label"))) throw new IOException("Unapproved ID or label");
            if (!string(item, "sha256").matches("[0-9a-f]{64}")) throw new IOException("Invalid checksum");
            // For example, bytes=5000 with a 128x128 image passes, while 128x64, 32x32 or 600x600
            // is rejected.
            int size = integer(item, "bytes"), width = integer(item, "width"), height = integer(item, "height");
            // 33 bytes: PNG signature plus the complete IHDR chunk
            if (size < 33 || size > IMAGE_LIMIT || width < 64 || width > 512 || width != height) throw new IOException("Invalid dimensions or size");
        }
        // The second pass only starts after every entry has passed, so a bad manifest downloads no
        // images.
        for (int i = 0; i < IDS.length; i++) {
            // Checking before each download lets an interrupt from the job stop the work between
            // images.
            if (Thread.currentThread().isInterrupted()) throw new InterruptedException();
            JSONObject item = items.getJSONObject(i);
            Blob image = fetcher.get("assets/" + version + "/" + IDS[i] + ".png", IMAGE_LIMIT);
            checkType(image, "image/png", IMAGE_LIMIT);
            // The length must equal the manifest size, which is at least 33, so the header reads
            // below stay inside the array.
            if (image.bytes.length != integer(item, "bytes") || !sha256(image.bytes).equals(string(item, "sha256"))) throw new IOException("Checksum mismatch");
            // First chunk must be IHDR (length 13) carrying the declared width and height
            if (!Arrays.equals(PNG, Arrays.copyOf(image.bytes, PNG.length)) || be32(image.bytes, 8) != 13
                    || be32(image.bytes, 12) != 0x49484452 || be32(image.bytes, 16) != integer(item, "width")
                    || be32(image.bytes, 20) != integer(item, "height")) throw new IOException("Invalid PNG header");
            images[i] = image.bytes;
        }
        // A last interrupt check means a stopped job never commits.
        if (Thread.currentThread().isInterrupted()) throw new InterruptedException();
        sink.commit(new Snapshot(version, images));
    }

    /**
     * Compares sets of key names, so key order does not matter, but any missing or extra key
     * throws.
     */
    static void keys(JSONObject object, String... expected) throws Exception {
        Set<String> wanted = new HashSet<>(Arrays.asList(expected));
        Set<String> actual = new HashSet<>();
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) actual.add(keys.next());
        if (!actual.equals(wanted)) throw new IOException("Unexpected manifest fields");
    }

    /**
     * Only Integer values pass; a value that org.json stores as another type, such as a decimal,
     * is rejected rather than converted.
     */
    static int integer(JSONObject object, String key) throws Exception {
        Object value = object.get(key); if (!(value instanceof Integer)) throw new IOException("Invalid integer"); return (Integer)value;
    }
    static String string(JSONObject object, String key) throws Exception {
        Object value = object.get(key); if (!(value instanceof String)) throw new IOException("Invalid string"); return (String)value;
    }
    /**
     * Produces 64 lowercase hex characters, two per digest byte, which is the same format the
     * manifest checksum must use.
     */
    static String sha256(byte[] bytes) throws Exception {
        StringBuilder out = new StringBuilder(); for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) out.append(String.format(Locale.ROOT, "%02x", b & 255)); return out.toString();
    }
    /**
     * Reads four bytes as a big-endian int; masking with 255 stops sign extension, so bytes 49 48
     * 44 52 give 0x49484452.
     */
    static int be32(byte[] bytes, int offset) { return ((bytes[offset]&255)<<24)|((bytes[offset+1]&255)<<16)|((bytes[offset+2]&255)<<8)|(bytes[offset+3]&255); }
    /**
     * Only the media type before any ';' parameter is compared, ignoring case, so "image/PNG; x=y"
     * counts as image/png; an empty or oversized body fails.
     */
    static void checkType(Blob blob, String expected, int limit) throws Exception {
        if (blob.type == null || !blob.type.split(";",2)[0].trim().equalsIgnoreCase(expected) || blob.bytes.length == 0 || blob.bytes.length > limit) throw new IOException("Invalid content");
    }

    static Blob https(String path, int limit) throws Exception {
        // Besides the manifest, only asset paths with a 64-hex version and one of twelve fixed
        // names are allowed.
        if (!path.equals("manifest.json") && !path.matches("assets/[0-9a-f]{64}/(ai|markets|docs|settings|bank|media|phone|google|portrait1|portrait2|portrait3|portrait4)\\.png")) throw new IOException("Unapproved path");
        NetGate.check(BASE + path);
        HttpsURLConnection connection = (HttpsURLConnection)new URL(BASE + path).openConnection();
        // Redirects are not followed, so a 3xx reply fails the status check below instead of being
        // fetched.
        connection.setInstanceFollowRedirects(false); connection.setConnectTimeout(10000); connection.setReadTimeout(10000);
        connection.setUseCaches(false); connection.setRequestProperty("Accept", path.endsWith("json") ? "application/json" : "image/png");
        // Identity encoding keeps the received byte count equal to the body that is hashed and
        // size-checked.
        connection.setRequestProperty("Accept-Encoding", "identity");
        try {
            if (connection.getResponseCode() != 200) throw new IOException("HTTP response refused");
            // A declared length over the limit fails before reading; an unknown length of -1
            // passes here and relies on bounded.
            if (connection.getContentLengthLong() > limit) throw new IOException("Response too large");
            try (InputStream input = connection.getInputStream()) { return new Blob(connection.getContentType(), bounded(input, limit)); }
        } finally { connection.disconnect(); }
    }
    /**
     * Reads in 8192-byte chunks and throws as soon as the total would pass the limit; with a limit
     * of 32768, four full chunks are accepted and one more byte fails.
     */
    static byte[] bounded(InputStream input, int limit) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream(); byte[] buffer = new byte[8192]; int read;
        while ((read = input.read(buffer)) != -1) { if (output.size() + read > limit) throw new IOException("Response too large"); output.write(buffer,0,read); }
        return output.toByteArray();
    }
}
