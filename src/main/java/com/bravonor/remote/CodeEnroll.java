package com.bravonor.remote;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * CLIENT: enrolls this device with a code. Posts the code plus this device's
 * SPKI, then hands the returned grant and box identities to {@link Trust}.
 */
public final class CodeEnroll {
    public enum Result {
        ENROLLED,
        /** The relay refused the code. */
        CODE_REFUSED,
        /** The relay was unavailable. */
        UNAVAILABLE,
        /** A response arrived but did not prove this device enrolled. */
        NOT_VERIFIED,
        /** transport/server/decode ambiguity after this device may have redeemed. */
        MAY_HAVE_COMPLETED
    }

    public interface CodeTransport {
        RelayEnroll.Reply post(String path, byte[] body) throws IOException;
    }

    private CodeEnroll() { }

    public static Result enroll(CodeTransport transport, String code, Keys keys, Trust trust, long nowSec)
            throws GeneralSecurityException, IOException {
        // Reuses the stored device key and creates one only when none exists, so a retry posts the
        // same SPKI.
        KeyPair device = keys.device() != null ? keys.device() : keys.createDevice();
        RelayEnroll.Reply reply;
        try {
            reply = transport.post("/remote/code-enroll",
                Canon.bytes(Canon.map("code", code, "device_pub", Sig.spki(device.getPublic()))));
        } catch (IOException e) {
            // the request may have reached the relay before the connection failed
            return Result.MAY_HAVE_COMPLETED;
        }
        // 503 is checked before the general 5xx test so it reads as unavailable; any other 5xx may
        // have redeemed the code.
        if (reply.status == 403) return Result.CODE_REFUSED;
        if (reply.status == 503) return Result.UNAVAILABLE;
        if (reply.status >= 500) return Result.MAY_HAVE_COMPLETED;
        // Any other non-200 status, including redirects, counts as refused.
        if (reply.status != 200) return Result.CODE_REFUSED;
        final Object parsed;
        try {
            // A 200 body must parse canonically to a map. A 200 that fails this is ambiguous,
            // because the code may already be spent.
            parsed = Canon.parse(reply.body);
        } catch (IllegalArgumentException e) { return Result.MAY_HAVE_COMPLETED; }
        if (!(parsed instanceof Map)) return Result.MAY_HAVE_COMPLETED;
        final JSONObject doc;
        try { doc = new JSONObject(reply.body); }
        catch (JSONException e) { return Result.MAY_HAVE_COMPLETED; }
        JSONObject grant = doc.optJSONObject("grant");
        JSONObject single = doc.optJSONObject("box_identity");
        // The list form is used only when no single box_identity is present. A reply with both
        // takes the single path.
        if (grant != null && single == null && doc.optJSONArray("box_identities") != null) {
            return trust.enrolledV2(grant, doc.optJSONArray("box_identities"), nowSec)
                    ? Result.ENROLLED : Result.NOT_VERIFIED;
        }
        if (grant != null && single != null) {
            return trust.enrolled(grant, single, nowSec)
                    ? Result.ENROLLED : Result.NOT_VERIFIED;
        }
        // A 200 without a usable grant cannot show whether the code was redeemed.
        return Result.MAY_HAVE_COMPLETED;
    }
}
