package com.bravonor.remote;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/** Enrolls the device key with the relay. Anything unexpected in the reply
 *  means the outcome is unknown rather than refused. */
public final class RelayEnroll {
    private RelayEnroll() {}

    /** HTTP status and body of a relay reply. */
    public static final class Reply {
        public final int status;
        public final String body;
        public Reply(int status, String body) { this.status = status; this.body = body; }
    }

    /** The host-transport seam RelayEnroll POSTs through. */
    public interface Transport { Reply post(String path, byte[] body) throws IOException; }

    /** The enrollment outcomes. MAY_HAVE_COMPLETED and NOT_VERIFIED are kept
     *  distinct from REFUSED: only a refusal is known not to have happened. */
    public enum Result {
        ENROLLED,            // relay replied with a receipt that verified
        REFUSED,             // relay declined (non-200, below 500)
        MAY_HAVE_COMPLETED,  // transport failed, server fault or unreadable
                             // reply: the enrollment may have gone through
        NOT_VERIFIED         // relay replied, but the receipt did not verify
    }

    /** One enrollment probe: reuses K_device if it exists, else creates it, and
     *  sends its public key to the relay. */
    public static Result enroll(Transport tx, Keys keys, Trust trust, long nowS)
            throws GeneralSecurityException, IOException {
        // An existing K_device is reused, so re-running enroll does not replace the key the relay
        // may already hold.
        KeyPair device = keys.device() != null ? keys.device() : keys.createDevice();

        // Only the public key is sent. A post failure is ambiguous: the relay
        // may still have received the request.
        Reply reply;
        try {
            byte[] body = Canon.bytes(Canon.map(
                    "device_pub", Sig.spki(device.getPublic())));
            reply = tx.post("/remote/enroll-device", body);
        } catch (IOException e) {
            return Result.MAY_HAVE_COMPLETED;
        }
        // A server fault may have happened after the enrollment was written.
        if (reply.status >= 500) return Result.MAY_HAVE_COMPLETED;
        if (reply.status != 200) return Result.REFUSED;

        Object parsed;
        // The body must parse as an object before org.json reads it. A parse failure makes the
        // result unknown, not refused.
        try { parsed = Canon.parse(reply.body); }
        catch (IllegalArgumentException e) { return Result.MAY_HAVE_COMPLETED; }  // malformed body
        if (!(parsed instanceof Map)) return Result.MAY_HAVE_COMPLETED;

        JSONObject env;
        try { env = new JSONObject(reply.body); }
        catch (JSONException e) { return Result.MAY_HAVE_COMPLETED; }
        JSONObject receipt = env.optJSONObject("grant");
        JSONObject box = env.optJSONObject("box_identity");
        // The multi-identity form applies only when box_identity is absent. If both are present,
        // the single-box path wins.
        if (receipt != null && box == null && env.optJSONArray("box_identities") != null) {
            return trust.enrolledV2(receipt, env.optJSONArray("box_identities"), nowS)
                    ? Result.ENROLLED : Result.NOT_VERIFIED;
        }
        // A 200 without a receipt and a box identity leaves the outcome unknown.
        if (receipt == null || box == null) return Result.MAY_HAVE_COMPLETED;
        return trust.enrolled(receipt, box, nowS) ? Result.ENROLLED : Result.NOT_VERIFIED;
    }
}
