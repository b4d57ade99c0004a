package com.bravonor.remote;

import java.io.IOException;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Fetches the gateway's box-address notes and keeps only addresses that verify under
 *  the given key and name one of the caller's boxes. Best-effort: any failure yields
 *  an empty list. */
public final class BoxAddressNotes {

    public static final String PATH = "/remote/box-addresses";

    private BoxAddressNotes() {}

    /** addr carries a five-character port suffix, which the returned form strips. */
    public static List<RemoteDiscovery.Found> verified(
            String body, PublicKey issuerKey, List<String> boxIds, long now) {
        List<RemoteDiscovery.Found> out = new ArrayList<>();
        try {
            // A body that Canon.parse does not turn into a Map yields an empty list before any
            // JSON parsing.
            if (!(Canon.parse(body) instanceof Map)) return out;
            JSONArray notes = new JSONObject(body).optJSONArray("notes");
            if (notes == null) return out;
            for (int i = 0; i < notes.length(); i++) {
                Map<String, Object> p = Statements.boxAddress(
                        notes.optJSONObject(i), issuerKey, now);
                // Notes that Statements.boxAddress rejects, or that name a box outside boxIds, are
                // skipped.
                if (p == null || !boxIds.contains(p.get("box_id"))) continue;
                String addr = (String) p.get("addr");
                out.add(new RemoteDiscovery.Found((String) p.get("box_id"),
                        addr.substring(0, addr.length() - 5)));
            }
        } catch (RuntimeException | JSONException ignored) {
            // Any failure discards notes already accepted from this body, not just the bad one.
            return new ArrayList<>();
        }
        return out;
    }

    /** GET of PATH over the enrollment transport; [] on any failure. */
    public static List<RemoteDiscovery.Found> fetch(
            PublicKey issuerKey, List<String> boxIds, long now, Attempt at) {
        try {
            RelayEnroll.Reply r = new GatewayEnrollTransport().get(PATH, at);
            // Any status other than 200 yields an empty list without reading the body.
            return r.status == 200 ? verified(r.body, issuerKey, boxIds, now) : new ArrayList<>();
        } catch (IOException e) {
            return new ArrayList<>();
        }
    }
}
