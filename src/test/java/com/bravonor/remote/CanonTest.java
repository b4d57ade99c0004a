/*
 * Tests canonical JSON and its use in signed box address notes. A statement map is encoded by
 * Canon.bytes, signed with a fresh P-256 key, re-wrapped through org.json as it would arrive on
 * the wire, and checked by BoxAddressNotes.verified against a key, an allowed box id list and a
 * fixed time. A second test pins how strict Canon.parse is, and checks that Canon.bytes refuses
 * doubles.
 */
package com.bravonor.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.spec.ECGenParameterSpec;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CanonTest {
    /**
     * A fixed "now" in milliseconds, so the statement's iat (one second earlier) and exp (one
     * minute later) fall inside the window on every run.
     */
    static final long NOW = 1_700_000_000_000L;

    static KeyPair p256() throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
        // secp256r1 is P-256; each call makes a new, unrelated pair, which the wrong-key check
        // below relies on.
        g.initialize(new ECGenParameterSpec("secp256r1"));
        return g.generateKeyPair();
    }

    static String notes(Map<String, Object> statement, String sig) throws Exception {
        // org.json writes "/" as "\/" and in its own key order: the canonical re-encoding must undo both.
        JSONObject wire = new JSONObject().put("statement", new JSONObject(new String(Canon.bytes(statement), StandardCharsets.UTF_8)))
                .put("sig", sig);
        // The notes array holds a single entry, so the verifier finds at most one address.
        return new JSONObject().put("notes", new JSONArray().put(wire)).toString();
    }

    /** A box address note signed over Canon.bytes verifies through BoxAddressNotes/Statements. */
    @Test public void signedNoteVerifiesOverCanonicalBytes() throws Exception {
        KeyPair issuer = p256();
        Map<String, Object> st = Canon.map("type", "box_address", "v", 1L, "box", "v6-plus", "box_id", "v6-home",
                "port", 8767L, "addr", "10.0.0.7:8767", "iat", NOW - 1000, "exp", NOW + 60_000, "via", "relay/notes", "note", null);
        // Canonical form sorts keys, keeps the null member, writes longs without a fraction and
        // leaves "/" unescaped, unlike org.json.
        assertEquals("{\"addr\":\"10.0.0.7:8767\",\"box\":\"v6-plus\",\"box_id\":\"v6-home\",\"exp\":1700000060000,"
                + "\"iat\":1699999999000,\"note\":null,\"port\":8767,\"type\":\"box_address\",\"v\":1,\"via\":\"relay/notes\"}",
                new String(Canon.bytes(st), StandardCharsets.UTF_8));
        String sig = Sig.sign(issuer.getPrivate(), Canon.bytes(st));
        // Only box id v6-home is allowed, and the host is taken from addr without its port.
        List<RemoteDiscovery.Found> found = BoxAddressNotes.verified(notes(st, sig), issuer.getPublic(), Arrays.asList("v6-home"), NOW);
        assertEquals(1, found.size());
        assertEquals("10.0.0.7", found.get(0).host);
        // Another key, or a changed statement, no longer verifies.
        assertTrue(BoxAddressNotes.verified(notes(st, sig), p256().getPublic(), Arrays.asList("v6-home"), NOW).isEmpty());
        // st is mutable, so changing addr after signing makes its canonical bytes differ from the
        // signed ones while the old signature is reused.
        st.put("addr", "10.0.0.8:8767");
        assertTrue(BoxAddressNotes.verified(notes(st, sig), issuer.getPublic(), Arrays.asList("v6-home"), NOW).isEmpty());
    }

    /** Parse is strict (whole numbers, no repeated names, no trailing text); bytes refuses doubles. */
    @Test public void strictParseAndNoDoubles() {
        @SuppressWarnings("unchecked")
        Map<String, Object> m = (Map<String, Object>) Canon.parse(" {\"b\": null, \"a\": [1, \"x\\/y\", true]} ");
        assertTrue(m.containsKey("b"));
        assertNull(m.get("b"));
        assertEquals(Arrays.asList(1L, "x/y", true), m.get("a"));
        // In order the strings hold a fraction, an exponent, a repeated name, a leading zero,
        // trailing text and a cut-off value; each must throw IllegalArgumentException.
        for (String bad : new String[] {"{\"a\":1.5}", "{\"a\":1e3}", "{\"a\":1,\"a\":2}", "{\"a\":01}", "{} x", "{\"a\":"}) {
            try { Canon.parse(bad); fail(bad); } catch (IllegalArgumentException expected) { }
        }
        // 1.0 is refused although its value is whole, because its type is Double, not a long.
        try { Canon.bytes(Canon.map("x", 1.0)); fail(); } catch (IllegalArgumentException expected) { }
    }
}
