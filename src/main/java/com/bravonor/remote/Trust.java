/*
 * Keeps a phone's trust in its home service: the issuer-signed device grant, the grant it
 * replaced, a pending refresh id, and the pinned host statements. Host statements are either one
 * v1 host with its generation, or a v2 map of per-box statements, sequences and last good
 * addresses. The constructor loads the file, and mutating paths end by calling save, which writes
 * a temp file, syncs it and renames it over the state file. Statements checks signatures and
 * times, while this class decides which checked statement replaces which, by generation and
 * authority. Each public instance method runs under the instance lock.
 */
package com.bravonor.remote;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Device trust state for the phone app, persisted atomically to one local file. */
public final class Trust {
    /**
     * Box ids; HOME is the only box a v1 grant can reach and the preferred selection whenever a
     * grant authorizes it.
     */
    public static final String HOME = "v6-home";
    public static final String CABIN = "v6-cabin";
    /**
     * Not final; when set, a v1 install that has seen a matching v2 home statement adds box_id to
     * session proofs and popBoxId.
     */
    static boolean UPGRADE_SESSION_V2 = true;

    /**
     * sessionRevoked returns RETRY_WITH_PREV when the previous grant was reinstated and REVOKED
     * when all trust was dropped.
     */
    public enum Open { OK, RETRY_WITH_PREV, REVOKED }

    /**
     * 30 days in milliseconds (30 × 86,400,000); a grant within this of its exp is due for refresh
     * and shows EXPIRY_LINE.
     */
    static final long REFRESH_WINDOW_MS = 2592000000L;
    static final SecureRandom RNG = new SecureRandom();

    final File file;
    final PublicKey issuer;
    final Keys keys;
    /**
     * grant is the live device grant, prev the grant it replaced (kept so sessionRevoked can fall
     * back), box the pinned v1 host statement, null under v2.
     */
    JSONObject grant, prev, box;
    /**
     * Refresh id from id16, kept on disk so every retry of one refresh sends the same id.
     */
    String pending;
    /**
     * save does not write this flag, so after a reload it starts false again until acceptBox sees
     * the v2 home statement.
     */
    boolean upgradeSeen;
    /**
     * Generation of the v1 host statement; -1 when none is pinned, and always -1 under a v2 grant.
     */
    long boxSeq = -1;
    /**
     * v2 catalog keyed by box id; save unboxes seqs for every key in boxes, so both maps must keep
     * the same keys, while addrs may hold fewer.
     */
    final TreeMap<String, JSONObject> boxes = new TreeMap<>();
    final TreeMap<String, Long> seqs = new TreeMap<>();
    final TreeMap<String, String> addrs = new TreeMap<>();
    String selected = HOME;
    public final static String EXPIRY_LINE =
            "If your phone doesn't reach home for 180 days, you'll need to trust it again.";

    public Trust(File file, PublicKey issuerPub, Keys keys) throws IOException {
        this.file = file; this.issuer = issuerPub; this.keys = keys; load();
    }

    /**
     * 16 random bytes, encoded by Sig.b64; used as the persistent refresh id.
     */
    public static String id16() {
        byte[] b = new byte[16]; RNG.nextBytes(b); return Sig.b64(b);
    }

    void load() throws IOException {
        // No file means a fresh, unenrolled state with HOME selected.
        if (!file.exists()) return;
        try {
            JSONObject o = new JSONObject(new String(Files.readAllBytes(file.toPath()),
                    StandardCharsets.UTF_8));
            grant = o.optJSONObject("grant");
            prev = o.optJSONObject("prev");
            box = o.optJSONObject("box");
            // The isNull test keeps a stored JSON null from coming back as the string "null".
            pending = o.isNull("pending") ? null : o.optString("pending", null);
            boxSeq = o.optLong("box_seq", -1);
            selected = o.optString("selected_box", HOME);
            JSONObject bs = o.optJSONObject("boxes");
            if (bs != null) for (Iterator<String> it = bs.keys(); it.hasNext();) {
                // getJSONObject and getLong throw JSONException, so a box record missing its
                // statement or seq fails the whole load.
                String id = it.next(); JSONObject r = bs.getJSONObject(id);
                boxes.put(id, r.getJSONObject("statement"));
                seqs.put(id, r.getLong("seq"));
                // addr is optional: absent or null means no known good address
                if (!r.isNull("addr")) addrs.put(id, r.optString("addr"));
            }
            // Both checks run after every field is read, so a state mixing v1 and v2 data makes
            // the constructor throw.
            if (isV2() && box != null)
                throw new IOException("mixed v1/v2 trust state; refused, never repaired by guess");
            if (!isV2() && !boxes.isEmpty())
                throw new IOException("v2 box records without a v2 grant; refused");
        } catch (JSONException e) {
            // Parse errors become IOException so the constructor fails instead of starting over
            // with empty trust.
            throw new IOException("trust state unreadable; never reset silently", e);
        }
    }

    void save() throws IOException {
        JSONObject o = new JSONObject();
        try {
            JSONObject bs = new JSONObject();
            // Each record carries statement, seq and addr, with addr written as JSON null when no
            // address is known, which load reads back as absent.
            for (Map.Entry<String, JSONObject> e : boxes.entrySet())
                bs.put(e.getKey(), new JSONObject().put("statement", e.getValue())
                        .put("seq", seqs.get(e.getKey()).longValue())
                        .put("addr", addrs.containsKey(e.getKey()) ? addrs.get(e.getKey())
                                : JSONObject.NULL));
            o.put("grant", grant == null ? JSONObject.NULL : grant)
                    .put("prev", prev == null ? JSONObject.NULL : prev)
                    .put("box", box == null ? JSONObject.NULL : box)
                    .put("pending", pending == null ? JSONObject.NULL : pending)
                    .put("box_seq", boxSeq).put("boxes", bs).put("selected_box", selected);
        } catch (JSONException e) { throw new IOException(e); }
        File tmp = new File(file.getPath() + ".tmp");
        try (FileOutputStream out = new FileOutputStream(tmp)) {
            out.write(o.toString().getBytes(StandardCharsets.UTF_8));
            // Flushes the bytes to the device before the rename, so the state file is replaced
            // only with fully written content.
            out.getFD().sync();
        }
        // If the plain rename fails, Files.move replaces the target atomically or throws, leaving
        // the old state file in place.
        if (!tmp.renameTo(file))
            Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
    }

    /**
     * SPKI of this device's public key; grants are checked against it, so nothing can be enrolled
     * or refreshed before keys.device() exists.
     */
    String myPub() throws GeneralSecurityException {
        KeyPair kp = keys.device();
        if (kp == null) throw new GeneralSecurityException("not enrolled");
        return Sig.spki(kp.getPublic());
    }

    /**
     * Recomputed by verifying the stored grant each call; a v1 grant or one that no longer opens
     * under the issuer gives false.
     */
    public synchronized boolean isV2() {
        return grant != null && Statements.openV2(grant, issuer, "device_grant") != null;
    }

    Map<String, Object> grantStatement() {
        synchronized (this) {
            if (grant == null) return null;
            Map<String, Object> v2 = Statements.openV2(grant, issuer, "device_grant");
            // Tries v2 first, then v1; null when there is no grant or it opens as neither.
            return v2 != null ? v2 : Statements.open(grant, issuer, "device_grant");
        }
    }

    public synchronized List<String> authorizedBoxes() {
        Map<String, Object> v2 = isV2() ? Statements.openV2(grant, issuer, "device_grant") : null;
        // Without a v2 grant the only reachable box is HOME; with one, the grant's own boxes list.
        return v2 == null ? Collections.singletonList(HOME) : (List<String>) v2.get("boxes");
    }

    public synchronized String selectedBox() { return selected; }

    public boolean select(String box) throws IOException {
        synchronized (this) {
            // Only boxes the current grant lists can be selected; the file is written only when
            // the selection changes.
            if (!authorizedBoxes().contains(box)) return false;
            if (!box.equals(selected)) { selected = box; save(); }
            return true;
        }
    }

    /**
     * Null when the selected box has no address recorded.
     */
    public synchronized String lastGoodAddress() { return addrs.get(selected); }

    public synchronized void goodAddress(String addr) throws IOException {
        // Recorded only under v2, for a box that already has a statement, and only when the
        // address differs, so repeated reports cause no writes.
        if (isV2() && boxes.containsKey(selected) && !addr.equals(addrs.get(selected))) {
            addrs.put(selected, addr); save();
        }
    }

    public synchronized boolean hasStatement(String box) {
        return isV2() && boxes.containsKey(box);
    }

    public synchronized boolean needsBootstrap() {
        // True when the selected v2 box has no stored statement yet, which acceptBox refuses;
        // bootstrapAccept must pin it first.
        return isV2() && !boxes.containsKey(selected);
    }

    /** Returns false when old grant and old host keep their positions. */
    public boolean enrolled(JSONObject g, JSONObject b, long now)
            throws IOException, GeneralSecurityException {
        synchronized (this) {
        // Refuses to replace a v2 enrollment with v1.
        if (isV2()) return false;
        Map<String, Object> gs = Statements.grant(g, issuer, myPub(), now);
        if (gs == null) return false;
        // -1 matches the empty boxSeq, as no v1 host is pinned yet.
        Map<String, Object> bi = Statements.boxIdentity(b, issuer, -1);
        if (bi == null) return false;
        // Resets all state to this grant and host; any v2 catalog and selection are cleared.
        grant = g; prev = null; pending = null; box = b; upgradeSeen = false;
        boxSeq = (Long) bi.get("seq");
        boxes.clear(); seqs.clear(); addrs.clear(); selected = HOME;
        save(); return true;
        }
    }

    /** Enroll the gen-2 surface transactionally.  A failed check or a failed save
        leaves the previous grant, host, refresh id, box map, and selection live. */
    public boolean enrolledV2(JSONObject g, JSONArray entries, long now)
            throws IOException, GeneralSecurityException {
        synchronized (this) {
        if (isV2()) return false;
        Map<String, Object> gs = Statements.grantV2(g, issuer, myPub(), now);
        if (gs == null) return false;
        // entries drops malformed, duplicated and unverifiable statements; retainAll then keeps
        // only boxes the new grant lists.
        TreeMap<String, JSONObject> parsed = entries(entries);
        parsed.keySet().retainAll((List<String>) gs.get("boxes"));
        // With no usable box left, nothing has changed and enrollment fails.
        if (parsed.isEmpty()) return false;
        Object[] plain = snapshot();
        grant = g; prev = null; pending = null; box = null; boxSeq = -1; upgradeSeen = false;
        boxes.clear(); seqs.clear(); addrs.clear();
        for (Map.Entry<String, JSONObject> e : parsed.entrySet()) {
            boxes.put(e.getKey(), e.getValue());
            // The statements already passed boxIdentityV2 inside entries, so the lookup here
            // yields their seq.
            seqs.put(e.getKey(),
                    (Long) Statements.boxIdentityV2(e.getValue(), issuer).get("seq"));
        }
        // HOME if delivered, else the smallest id, e.g. only "v6-cabin" delivered selects
        // v6-cabin.
        selected = parsed.containsKey(HOME) ? HOME : parsed.firstKey();
        try { save(); return true; }
        catch (IOException e) { restore(plain); throw e; }
        }
    }

    Object[] snapshot() {
        // Maps are copied but JSON objects are shared; the index order must match restore.
        return new Object[] { grant, prev, box, pending, boxSeq, new TreeMap<>(boxes),
                new TreeMap<>(seqs), new TreeMap<>(addrs), selected, upgradeSeen };
    }

    void restore(Object[] plain) {
        grant = (JSONObject) plain[0]; prev = (JSONObject) plain[1];
        box = (JSONObject) plain[2]; pending = (String) plain[3];
        boxSeq = (Long) plain[4]; boxes.clear(); boxes.putAll((TreeMap<String, JSONObject>) plain[5]);
        seqs.clear(); seqs.putAll((TreeMap<String, Long>) plain[6]);
        addrs.clear(); addrs.putAll((TreeMap<String, String>) plain[7]);
        selected = (String) plain[8]; upgradeSeen = (Boolean) plain[9];
    }

    /** Store a host statement only after exact authority and exact-time signature.
        A lower generation is ignored; an equal generation must have identical bytes. */
    public synchronized boolean acceptBox(JSONObject statement) throws IOException {
        // On a v1 install a v2 statement is never stored; it only signals an upgrade when it is
        // for HOME, HOME is selected, and its spki equals the pinned v1 host's spki.
        if (!isV2()) {
            Map<String, Object> id2 = Statements.boxIdentityV2(statement, issuer);
            if (id2 != null) {
                JSONObject oldBox = box;
                Map<String, Object> oldV1 = oldBox == null ? null
                        : Statements.open(oldBox, issuer, "box_identity");
                boolean same = HOME.equals(id2.get("box_id")) && HOME.equals(selected)
                        && oldV1 != null && oldV1.get("spki").equals(id2.get("spki"));
                // upgradeSeen lives only in memory; it makes refreshDue report a refresh and
                // refreshIntent ask for version 2.
                if (same) upgradeSeen = true;
                return same;
            }
        }
        if (isV2()) {
            Map<String, Object> id = Statements.boxIdentityV2(statement, issuer);
            // Only the selected box can be updated, and only while the grant still lists it.
            if (id == null || !selected.equals(id.get("box_id")) || !authorizedBoxes().contains(selected))
                return false;
            // a selected box without a stored statement must go through bootstrapAccept first
            if (!boxes.containsKey(selected)) return false;
            return storeIfNewer(selected, statement, (Long) id.get("seq"));
        }
        // v1 path: boxIdentity is given the current boxSeq along with the statement.
        Map<String, Object> id = Statements.boxIdentity(statement, issuer, boxSeq);
        if (id == null) return false;
        long s = (Long) id.get("seq");
        JSONObject old = box;
        Map<String, Object> oldId = old == null ? null : Statements.open(old, issuer, "box_identity");
        // At the pinned generation a different spki is rejected.
        if (s == boxSeq && oldId != null && !oldId.get("spki").equals(id.get("spki")))
            return false;
        // A higher seq is stored; an equal one with the same spki returns true without a write,
        // e.g. boxSeq 3: seq 3 gives true with no save, seq 4 is pinned and saved.
        if (s > boxSeq) { box = statement; boxSeq = s; save(); }
        return true;
    }

    /** Stores a box statement unless its generation is older than the stored one;
        an equal generation passes only for byte-identical re-deliveries. */
    boolean storeIfNewer(String id, JSONObject statement, long seq) throws IOException {
        // With stored seq 5: seq 4 returns false, seq 5 returns true only for identical bytes, seq
        // 6 replaces the statement and is saved.
        Long old = seqs.get(id);
        if (old != null && seq < old) return false;   // downgrade: ignore, no error
        if (old != null && seq == old)                // equal gen: must be the same bytes
            return Statements.identical(statement, boxes.get(id));
        boxes.put(id, statement); seqs.put(id, seq); save();
        return true;
    }

    /** Deliberate host-key transition: no old spki exists to authenticate, so the
        expected spki is supplied by the caller.  The host statement carrying it is
        still issuer-signed and checked (Statements.boxIdentityV2). */
    public synchronized boolean bootstrapAccept(JSONObject statement, String spki)
            throws IOException {
        // The caller's spki must match the issuer-signed statement for the selected, authorized
        // box; generation rules still apply through storeIfNewer.
        if (!isV2() || spki == null) return false;
        Map<String, Object> id = Statements.boxIdentityV2(statement, issuer);
        if (id == null || !selected.equals(id.get("box_id"))
                || !authorizedBoxes().contains(selected) || !spki.equals(id.get("spki")))
            return false;
        return storeIfNewer(selected, statement, (Long) id.get("seq"));
    }

    public synchronized String pinnedSpki() {
        // Under v2 the pin is the selected box's statement; null when that box has none.
        if (isV2()) {
            JSONObject s = boxes.get(selected);
            Map<String, Object> id = s == null ? null : Statements.boxIdentityV2(s, issuer);
            return id == null ? null : (String) id.get("spki");
        }
        // Under v1 the pin is the single host statement's spki, or null when none opens.
        JSONObject b = box;
        Map<String, Object> id = b == null ? null : Statements.open(b, issuer, "box_identity");
        return id == null ? null : (String) id.get("spki");
    }

    /** Parse all bundle entries against one snapshot.  Malformed, duplicate, unknown,
        invalid, or unauthorized entries are ignored individually. */
    public int acceptBatch(JSONArray statements) throws IOException {
        synchronized (this) {
        // A v1 install ignores batches entirely and reports 0.
        if (!isV2()) return 0;
        int extended = batchInto(statements);
        // Written only when at least one box was added or advanced.
        if (extended > 0) save();
        return extended;
        }
    }

    /** Every entry statement must carry a string `box_id` and the bundle must be
        sorted by that id; null means shape-invalid.  Otherwise returns the ids that
        occur more than once. */
    static Set<String> preflight(JSONArray statements) {
        // E.g. ids "a","b","b" give {"b"}; ids "b","a" give null because the bundle is out of
        // order.
        Set<String> seen = new HashSet<>(); TreeSet<String> dup = new TreeSet<>();
        String prev = null;
        for (int i = 0; i < statements.length(); i++) {
            JSONObject record = statements.optJSONObject(i);
            JSONObject s = record == null ? null : record.optJSONObject("statement");
            Object rawId = s == null ? null : s.opt("box_id");
            // One entry that is not an object, lacks a statement object, or has a non-string
            // box_id voids the whole bundle.
            if (!(rawId instanceof String)) return null;
            // Ascending order is required; equal neighbours pass here and are reported as
            // duplicates.
            if (prev != null && ((String) rawId).compareTo(prev) < 0) return null;
            prev = (String) rawId;
            if (!seen.add(prev)) dup.add(prev);
        }
        return dup;
    }

    TreeMap<String, JSONObject> entries(JSONArray statements) {
        TreeMap<String, JSONObject> parsed = new TreeMap<>();
        if (statements == null) return parsed;
        Set<String> dup = preflight(statements);
        // A shape-invalid bundle yields no entries at all rather than a partial set.
        if (dup == null) return parsed;
        for (int i = 0; i < statements.length(); i++) {
            // preflight has already confirmed each wrapper and its statement object exist.
            JSONObject wrapper = statements.optJSONObject(i);
            String id = wrapper.optJSONObject("statement").optString("box_id");
            // Every copy of a duplicated id is dropped, not just the later ones.
            if (dup.contains(id)) continue;
            // The whole wrapper is verified, and the verified box_id must equal the raw one read
            // above.
            Map<String, Object> checked = Statements.boxIdentityV2(wrapper, issuer);
            if (checked != null && id.equals(checked.get("box_id"))) parsed.put(id, wrapper);
        }
        return parsed;
    }

    int batchInto(JSONArray statements) {
        int extended = 0;
        if (statements == null) return 0;
        // Read once from the current grant; refreshed calls this after installing the new grant,
        // so the new grant's list applies.
        List<String> authorized = authorizedBoxes();
        for (Map.Entry<String, JSONObject> parsed : entries(statements).entrySet()) {
            String id = parsed.getKey();
            JSONObject wrapper = parsed.getValue();
            Map<String, Object> checked = Statements.boxIdentityV2(wrapper, issuer);
            if (checked == null || !authorized.contains(id)) continue;
            long seq = (Long) checked.get("seq");
            Long old = seqs.get(id);
            // Only strictly newer generations enter; an equal seq is skipped even with identical
            // bytes.
            if (old != null && (seq < old || seq == old)) continue;
            // Nothing is saved here; acceptBatch and refreshed write after merging.
            boxes.put(id, wrapper); seqs.put(id, seq);
            extended++;
        }
        return extended;
    }

    public synchronized JSONObject grantInUse() { return grant; }

    public synchronized Map<String, Object> sessionSigned(String pop, String nonce,
                                                          String bootId)
            throws GeneralSecurityException {
        // Works with either a v1 or v2 grant.
        Map<String, Object> s = grantStatement();
        if (s == null) throw new GeneralSecurityException("no usable grant");
        Map<String, Object> m = Canon.map("grant_id", s.get("grant_id"), "pop_pub", pop,
                "nonce", nonce, "box_boot", bootId, "aud", "remote", "box", "v6-plus");
        // a v2 gen has no implicit default host; v1 never carries the field
        // unless the upgrade was seen and UPGRADE_SESSION_V2 is on
        if (isV2() || (upgradeSeen && UPGRADE_SESSION_V2)) m.put("box_id", selected);
        return m;
    }

    /** The box_id carried in session proofs, or null when none is sent. */
    public synchronized String popBoxId() {
        return isV2() || (upgradeSeen && UPGRADE_SESSION_V2) ? selected : null;
    }

    public synchronized Open sessionRevoked() throws IOException {
        Map<String, Object> cur = grantStatement();
        // prev is opened with the same version as the live grant.
        Map<String, Object> old = prev == null ? null : (isV2()
                ? Statements.openV2(prev, issuer, "device_grant")
                : Statements.open(prev, issuer, "device_grant"));
        // When the live grant names prev as its parent, prev becomes live again and the caller
        // retries with it.
        if (cur != null && old != null && old.get("grant_id").equals(cur.get("prev_grant_id"))) {
            grant = prev; prev = null; pending = null; save();
            return Open.RETRY_WITH_PREV;
        }
        // Otherwise the grant and all host pins are dropped and the device must enroll again.
        grant = null; prev = null; pending = null; box = null;
        boxes.clear(); seqs.clear(); addrs.clear(); save();
        return Open.REVOKED;
    }

    public synchronized boolean refreshDue(long now) {
        Map<String, Object> s = grantStatement();
        // E.g. exp minus now of 29 days is due; a v1 install with upgradeSeen is also due so the
        // upgrade to v2 can be requested.
        return s != null && ((Long) s.get("exp") - now <= REFRESH_WINDOW_MS
                || (!isV2() && upgradeSeen));
    }

    public synchronized String expiryNotice(long now) {
        Map<String, Object> s = grantStatement();
        return s != null && (Long) s.get("exp") - now <= REFRESH_WINDOW_MS ? EXPIRY_LINE : null;
    }

    /** Persist one refresh identity across app death and retry exactly those bytes. */
    public synchronized Map<String, Object> refreshIntent(String nonce, String bootId, long now)
            throws IOException, GeneralSecurityException {
        Map<String, Object> s = grantStatement();
        if (s == null) throw new GeneralSecurityException("no usable grant");
        // The id is created and saved before the request is built, so a restart reuses it;
        // refreshed and sessionRevoked clear it.
        if (pending == null) { pending = id16(); save(); }
        // A v1 install that has seen the v2 home statement asks for version 2.
        boolean v2 = isV2() || upgradeSeen;
        long version = v2 ? 2 : 1;
        Map<String, Object> statement = Canon.map("type", "grant_refresh", "v", version,
                "refresh_id", pending, "grant_id", s.get("grant_id"), "slot", 1L,
                "gen", s.get("gen"), "device_pub_sha256", keys.devicePubSha256(),
                "nonce", nonce, "box_boot", bootId, "aud", "remote", "box", "v6-plus", "t", now);
        // Before the upgrade no selection is meaningful, so HOME is named.
        if (v2) statement.put("box_id", isV2() ? selected : HOME);
        return statement;
    }

    /** Install a signed gen+1 only when its mechanical parent is the grant in use. */
    public synchronized boolean refreshed(JSONObject next, long now)
            throws IOException, GeneralSecurityException {
        return refreshed(next, null, now);
    }

    /** Same rule, plus the refresh response's nullable box statements, merged by
        generation into an active v2 catalog.  A v1 grant moving to v2 needs a
        v6-home host statement whose spki matches the pinned v1 host. */
    public synchronized boolean refreshed(JSONObject next, JSONArray boxStatements, long now)
            throws IOException, GeneralSecurityException {
        Map<String, Object> cur = grantStatement();
        if (cur == null) return false;
        if (isV2()) {
            // A v2 grant can only move to another v2 grant with the same authority chain.
            Map<String, Object> parsed = Statements.grantV2(next, issuer, myPub(), now);
            if (parsed == null || !sameAuthority(cur, parsed)) return false;
            // The old grant stays as prev for sessionRevoked.
            prev = grant; grant = next; pending = null;
            // Bundle statements merge after the swap, so only boxes the new grant lists are taken.
            batchInto(boxStatements);
            List<String> ok = authorizedBoxes();
            // If the selection lost authorization, HOME or else the smallest listed id is chosen;
            // an empty list leaves it unchanged.
            if (!ok.contains(selected) && !ok.isEmpty())
                selected = ok.contains(HOME) ? HOME : new TreeSet<>(ok).first();
            save(); return true;
        }
        // v1 to v1: same authority check, no host changes.
        Map<String, Object> parsed = Statements.grant(next, issuer, myPub(), now);
        if (parsed != null) {
            if (!sameAuthority(cur, parsed)) return false;
            prev = grant; grant = next; pending = null; save(); return true;
        }
        // v1 to v2: the new grant must list HOME, and the bundle's HOME statement must carry the
        // spki of the pinned v1 host.
        parsed = Statements.grantV2(next, issuer, myPub(), now);
        if (parsed == null || !sameAuthority(cur, parsed)
                || !((List<String>) parsed.get("boxes")).contains(HOME)) return false;
        JSONObject home = entries(boxStatements).get(HOME);
        Map<String, Object> old = home == null ? null : Statements.boxIdentityV2(home, issuer);
        JSONObject pinned = box;
        Map<String, Object> pin = pinned == null ? null
                : Statements.open(pinned, issuer, "box_identity");
        if (old == null || !HOME.equals(old.get("box_id")) || pin == null
                || !pin.get("spki").equals(old.get("spki"))) return false;

        // The v1 host pin is discarded in favour of the verified HOME statement and its seq.
        prev = grant; grant = next; pending = null; box = null; boxSeq = -1; upgradeSeen = false;
        boxes.clear(); seqs.clear(); boxes.put(HOME, home);
        seqs.put(HOME, (Long) old.get("seq"));
        // The HOME entry in the bundle is skipped here, since its seq now equals the stored one.
        batchInto(boxStatements);
        if (!authorizedBoxes().contains(selected)) selected = HOME;
        save(); return true;
    }

    /**
     * E.g. current grant_id "g1", gen 2, exp 100 and next prev_grant_id "g1", gen 2, exp 200 pass;
     * the same exp would fail.
     */
    static boolean sameAuthority(Map<String, Object> cur, Map<String, Object> next) {
        return cur.get("grant_id").equals(next.get("prev_grant_id"))
                && cur.get("gen").equals(next.get("gen"))
                && (Long) next.get("exp") > (Long) cur.get("exp");
    }

    public synchronized String pendingRefreshId() { return pending; }

    public synchronized boolean hasPrev() { return prev != null; }
}
