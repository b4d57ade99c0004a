package com.bravonor.remote;

import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Phone-side verification and reading of the link statements.
 *  Fixed audience and box are pinned constants. */
public final class Statements {
    public static final String AUD = "remote";
    public static final String BOX = "v6-plus";
    /**
     * Listed in ascending order, the order grantV2 requires for boxes.
     */
    public static final List<String> BOX_IDS =
            Collections.unmodifiableList(Arrays.asList("v6-cabin", "v6-home"));
    /** Longest allowed grant lifetime: 180 days in milliseconds. */
    static final long MAX_GRANT_MS = 180L * 24L * 60L * 60L * 1000L;

    private Statements() {}

    /** Converts the JSON **canonical already-parsed** wire artifacts into plain
     *  Java structures (name-sorted maps; integer numbers only as ``Long``);
     *  any other value type is rejected. */
    static Object plain(final Object value) {
        // JSON null becomes a Java null value, which TreeMap keeps under its key.
        if (value == null || value == JSONObject.NULL) return null;
        if (value instanceof JSONObject) {
            final JSONObject object = (JSONObject) value;
            final Map<String, Object> out = new TreeMap<>();
            for (final Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                final String key = keys.next();
                out.put(key, plain(object.opt(key)));
            }
            return out;
        }
        if (value instanceof JSONArray) {
            final JSONArray array = (JSONArray) value;
            final List<Object> out = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) out.add(plain(array.opt(i)));
            return out;
        }
        // Integer widens to Long so the Long.valueOf comparisons below match; doubles and any
        // other type throw, and the callers turn that into null.
        if (value instanceof Integer || value instanceof Long) return ((Number) value).longValue();
        if (value instanceof String || value instanceof Boolean) return value;
        throw new IllegalArgumentException("not canonical");
    }

    /** Verifies the **single** signature over a wire body of the shape
     *  {@code {"statement": <statement>, "sig": <b64url>}} against
     *  {@code identityPub}, and returns the inner statement — or null on any failure. */
    public static Map<String, Object> open(final JSONObject wire,
                                           final PublicKey identityPub, final String type) {
        try {
            // Exactly two members: any extra top-level field rejects the whole body.
            if (wire == null || wire.length() != 2
                    || !wire.has("statement") || !wire.has("sig")) return null;
            @SuppressWarnings("unchecked")
            final Map<String, Object> statement =
                    (Map<String, Object>) plain(wire.getJSONObject("statement"));
            // The signature covers the canonical re-encoding of the parsed statement, not the raw
            // wire text, and is checked before type or version is read.
            if (!Sig.verify(identityPub, Canon.bytes(statement), wire.getString("sig"))) return null;
            if (!type.equals(statement.get("type")) || !Long.valueOf(1).equals(statement.get("v"))) return null;
            return statement;
        } catch (final RuntimeException | JSONException e) { return null; }
    }

    /** A device grant is minted only for THIS installed key, for {@code now}:
     *  exact fixed fields, grant lifetime {@code 0 < exp-iat <= MAX_GRANT_MS},
     *  {@code now < exp}. */
    public static Map<String, Object> grant(final JSONObject wire, final PublicKey identityPub,
                                            final String installedSpki, final long now) {
        final Map<String, Object> g = open(wire, identityPub, "device_grant");
        if (g == null) return null;
        final Object iat = g.get("iat"), exp = g.get("exp");
        // These literals equal AUD and BOX.
        if (!"remote".equals(g.get("aud")) || !"v6-plus".equals(g.get("box"))
                || !Long.valueOf(1).equals(g.get("slot"))
                || !(g.get("grant_id") instanceof String) || !(g.get("gen") instanceof Long)
                || !installedSpki.equals(g.get("device_pub"))
                || !(iat instanceof Long) || !(exp instanceof Long)
                || (Long) exp <= (Long) iat || (Long) exp - (Long) iat > MAX_GRANT_MS
                || now >= (Long) exp) return null;
        return g;
    }

    /** Returns the statement only when it is for {@code BOX}, carries a valid P-256
     *  ``spki``, and ``seq`` is no lower than {@code highestSeq}
     *  (equal = idempotent re-pair). */
    public static Map<String, Object> boxIdentity(final JSONObject wire,
                                                  final PublicKey boxPub, final long highestSeq) {
        final Map<String, Object> b = open(wire, boxPub, "box_identity");
        if (b == null || !"v6-plus".equals(b.get("box")) || !(b.get("spki") instanceof String)
                || !(b.get("seq") instanceof Long)) return null;
        // An equal seq passes; only a lower one is refused.
        if ((Long) b.get("seq") < highestSeq) return null;
        // The embedded spki must itself load as a P-256 key.
        try { Sig.publicKey((String) b.get("spki")); } catch (final Exception e) { return null; }
        return b;
    }

    // ---- protocol v2 (multi-box) statement validators ----

    /** Verifies a v2 body ({@code v:2}); mirrors {@link #open} for v1. */
    public static Map<String, Object> openV2(final JSONObject wire,
                                             final PublicKey identityPub, final String type) {
        try {
            if (wire == null || wire.length() != 2
                    || !wire.has("statement") || !wire.has("sig")) return null;
            @SuppressWarnings("unchecked")
            final Map<String, Object> statement =
                    (Map<String, Object>) plain(wire.getJSONObject("statement"));
            if (!Sig.verify(identityPub, Canon.bytes(statement), wire.getString("sig"))) return null;
            // Same as open except that the version must be 2.
            if (!type.equals(statement.get("type")) || !Long.valueOf(2).equals(statement.get("v"))) return null;
            return statement;
        } catch (final RuntimeException | JSONException e) { return null; }
    }

    /** A v2 grant checks the same fields as v1 and also names its allowlisted
     *  boxes: 1..4 members of {@link #BOX_IDS}, strictly ascending. */
    public static Map<String, Object> grantV2(final JSONObject wire, final PublicKey identityPub,
                                              final String installedSpki, final long now) {
        final Map<String, Object> g = openV2(wire, identityPub, "device_grant");
        if (g == null) return null;
        final Object iat = g.get("iat"), exp = g.get("exp"), boxes = g.get("boxes");
        if (!"remote".equals(g.get("aud")) || !"v6-plus".equals(g.get("box"))
                || !Long.valueOf(1).equals(g.get("slot"))
                || !(g.get("grant_id") instanceof String) || !(g.get("gen") instanceof Long)
                || !installedSpki.equals(g.get("device_pub"))
                || !(iat instanceof Long) || !(exp instanceof Long)
                || (Long) exp <= (Long) iat || (Long) exp - (Long) iat > MAX_GRANT_MS
                || now >= (Long) exp) return null;
        // Strictly ascending members of a two-entry allowlist also rule out duplicates, so at most
        // two boxes can pass despite the limit of 4.
        if (!(boxes instanceof List) || ((List<?>) boxes).isEmpty()
                || ((List<?>) boxes).size() > 4) return null;
        String previous = null;
        for (final Object id : (List<?>) boxes) {
            if (!(id instanceof String) || !BOX_IDS.contains(id)
                    || (previous != null && previous.compareTo((String) id) >= 0)) return null;
            previous = (String) id;
        }
        return g;
    }

    /** Returns the v2 box-identity statement when it names an allowlisted box
     *  and carries a valid P-256 ``spki``; no ``seq`` floor. */
    public static Map<String, Object> boxIdentityV2(final JSONObject wire,
                                                    final PublicKey boxPub) {
        final Map<String, Object> b = openV2(wire, boxPub, "box_identity");
        // seq must be present as an integer even though its value is not compared.
        if (b == null || !"v6-plus".equals(b.get("box")) || !(b.get("box_id") instanceof String)
                || !BOX_IDS.contains(b.get("box_id")) || !(b.get("spki") instanceof String)
                || !(b.get("seq") instanceof Long)) return null;
        try { Sig.publicKey((String) b.get("spki")); } catch (final Exception e) { return null; }
        return b;
    }

    /** The box's current LAN location.  Accepted only when the signature
     *  verifies, {@code iat ≤ now < exp}, the host is a canonical dotted-quad on a
     *  PRIVATE IPv4 network, the port is 8767 and the box is allowlisted. */
    public static Map<String, Object> boxAddress(final JSONObject wire,
                                                 final PublicKey identityPub, final long now) {
        try {
            if (wire == null || wire.length() != 2
                    || !wire.has("statement") || !wire.has("sig")) return null;
            @SuppressWarnings("unchecked")
            final Map<String, Object> a =
                    (Map<String, Object>) plain(wire.getJSONObject("statement"));
            if (!Sig.verify(identityPub, Canon.bytes(a), wire.getString("sig"))) return null;
            // Read inline rather than through open: version 1 is required here, while box_id must
            // still be allowlisted.
            if (!"box_address".equals(a.get("type")) || !Long.valueOf(1).equals(a.get("v"))
                    || !"v6-plus".equals(a.get("box")) || !(a.get("box_id") instanceof String)
                    || !BOX_IDS.contains(a.get("box_id"))) return null;
            if (!Long.valueOf(BoxClient.PORT).equals(a.get("port")) || !(a.get("addr") instanceof String)) return null;
            final String addr = (String) a.get("addr");
            if (!addr.endsWith(":" + BoxClient.PORT)) return null;
            final String host = addr.substring(0, addr.length() - 5);
            // Canonical dotted-quad only: no octet with a leading zero.
            if (!RemoteDiscovery.privateV4(host) || !canonicalV4(host)) return null;
            final Object iat = a.get("iat"), exp = a.get("exp");
            if (!(iat instanceof Long) || !(exp instanceof Long)
                    || (Long) exp <= (Long) iat
                    || now < (Long) iat || now >= (Long) exp) return null;
            return a;
        } catch (final RuntimeException | JSONException e) { return null; }
    }

    static boolean canonicalV4(final String host) {
        for (final String p : host.split("\\.")) {
            if (p.length() > 1 && p.charAt(0) == '0') return false;
        }
        return true;
    }

    /** True when both wire bodies carry statements with the same canonical bytes. */
    public static boolean identical(final JSONObject left, final JSONObject right) {
        if (left == null || right == null) return false;
        try {
            // Only the statements are compared and the sig fields are ignored; a missing statement
            // gives false.
            final byte[] a = Canon.bytes(plain(left.getJSONObject("statement")));
            final byte[] b = Canon.bytes(plain(right.getJSONObject("statement")));
            return Arrays.equals(a, b);
        } catch (final RuntimeException | JSONException e) { return false; }
    }

    /** The out-of-band pin value of a base64url raw P-256 public key. */
    public static String pin(final String pubB64) { return Sig.sha256Hex(Sig.unb64(pubB64)); }
}
