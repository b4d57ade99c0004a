/*
 * Caches feed data in an app-private "feed" directory: fetched packets with their fetch times, a
 * truck image with its hash, a queue of taps, and check values not yet acknowledged. The
 * constructor loads taps and checks, and every change rewrites the whole file through write, which
 * writes a temporary file, syncs it and renames it over the target. A tap is created by record,
 * read back through unsent, marked by sent(id), and removed by prune once the house data reflects
 * it. Most access locks on the store instance.
 */
package com.bravonor.frontpage;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class FeedStore {
    /**
     * Kept in recording order and mirrored as a whole to taps.json by persist.
     */
    final List<Tap> taps = new ArrayList<>();
    final File dir;

    static final class Tap {
        /**
         * at is an offset timestamp cut to whole seconds, and sent marks a tap the house has
         * received.
         */
        final String id, delivery, topic, choice, at;
        boolean sent;

        Tap(String id, String delivery, String topic, String choice, String at, boolean sent) {
            this.id = id; this.delivery = delivery; this.topic = topic;
            this.choice = choice; this.at = at; this.sent = sent;
        }

        /**
         * The keys match the ones the constructor reads back.
         */
        JSONObject json() throws JSONException {
            return new JSONObject().put("tap_id", id).put("delivery_id", delivery)
                    .put("topic_id", topic).put("choice", choice).put("at", at).put("sent", sent);
        }
    }

    FeedStore(Context context) {
        dir = new File(context.getFilesDir(), "feed");
        try {
            // A missing or malformed file leaves the list empty, and an error partway keeps the
            // taps already added. An item with no "at" or "sent" gets "" and false.
            JSONArray loaded = new JSONArray(read("taps.json"));
            for (int i = 0; i < loaded.length(); i++) {
                JSONObject item = loaded.getJSONObject(i);
                taps.add(new Tap(item.getString("tap_id"), item.getString("delivery_id"),
                        item.getString("topic_id"), item.getString("choice"), item.optString("at"),
                        item.optBoolean("sent")));
            }
        } catch (IOException | JSONException ignored) {}
        // checks is already initialized here because field initializers run before the constructor
        // body, even though the field is declared lower down.
        try { JSONObject saved = new JSONObject(read("checks.json")); Iterator<String> it = saved.keys();
            while (it.hasNext()) { String k = it.next(); checks.put(k, saved.getBoolean(k)); } }
        catch (IOException | JSONException ignored) {}
    }

    synchronized void saveState(String packet, long at) throws IOException, JSONException {
        // The packet must parse as a JSON object, or a JSONException is thrown before anything is
        // written.
        write("state.json", new JSONObject().put("fetched_at", at).put("state", new JSONObject(packet)).toString());
    }

    synchronized void saveKinni(String packet, long at) throws IOException, JSONException {
        write("kinni.json", new JSONObject().put("fetched_at", at).put("kinni", new JSONObject(packet)).toString());
    }

    /**
     * Returns null when state.json is missing, unreadable or lacks "state" or "fetched_at". A
     * missing or bad kinni file only makes kinni null.
     */
    synchronized FeedData load() {
        try {
            JSONObject stored = new JSONObject(read("state.json"));
            JSONObject kinni = null;
            try { kinni = new JSONObject(read("kinni.json")).optJSONObject("kinni"); }
            catch (IOException | JSONException ignored) {}
            return new FeedData(stored.getJSONObject("state"), kinni, stored.getLong("fetched_at"));
        } catch (IOException | JSONException | RuntimeException ignored) {}
        return null;
    }

    synchronized void saveDaily(String packet, long at) throws IOException, JSONException {
        write("daily.json", new JSONObject().put("fetched_at", at).put("daily", new JSONObject(packet)).toString());
    }

    JSONObject daily() {
        // Takes the same lock that the synchronized methods use.
        synchronized (this) {
            try { return new JSONObject(read("daily.json")).optJSONObject("daily"); }
            catch (IOException | JSONException ignored) { return null; }
        }
    }

    /**
     * Every caller shown (record, sent, prune, drop) holds the lock. Any write failure is rethrown
     * as IllegalStateException.
     */
    void persist() {
        try {
            JSONArray out = new JSONArray();
            for (Tap tap : taps) out.put(tap.json());
            write("taps.json", out.toString());
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("Tap could not be recorded", e);
        }
    }

    synchronized Tap record(String delivery, String topic, String choice) {
        // withNano(0) drops the fractional seconds, so the time is written as hours, minutes and
        // seconds plus the offset.
        Tap tap = new Tap(UUID.randomUUID().toString(), delivery, topic, choice, OffsetDateTime.now().withNano(0).toString(), false);
        taps.add(tap);
        // On failure the tap is removed again, so the memory list matches the file before the
        // exception is rethrown.
        try { persist(); return tap; }
        catch (IllegalStateException e) { taps.remove(tap); throw e; }
    }

    synchronized List<Tap> unsent() {
        List<Tap> out = new ArrayList<>();
        // Returns a new list, so the caller can iterate it while the store changes.
        for (Tap tap : taps) if (!tap.sent) out.add(tap);
        return out;
    }

    synchronized int queued() { return unsent().size(); }

    synchronized void sent(String id) {
        // Marks every tap with this id. An unknown id still rewrites the file.
        for (Tap tap : taps) if (tap.id.equals(id)) tap.sent = true;
        persist();
    }

    synchronized void prune(FeedData data) {
        // Unsent taps always stay. A sent tap is dropped when the data reports its pair as tapped
        // or no longer has the pair, and the file is rewritten only if something was removed.
        if (taps.removeIf(tap -> tap.sent && (data.tapped(tap.delivery, tap.topic)
                || !data.has(tap.delivery, tap.topic)))) persist();
    }

    synchronized Map<String, String> choices() {
        Map<String, String> out = new HashMap<>();
        // A later tap for the same delivery and topic overwrites an earlier one, so the last
        // recorded choice wins.
        for (Tap tap : taps) out.put(FeedData.key(tap.delivery, tap.topic), tap.choice);
        return out;
    }

    synchronized Set<String> keys() {
        Set<String> out = new HashSet<>();
        for (Tap tap : taps) out.add(FeedData.key(tap.delivery, tap.topic));
        return out;
    }

    /**
     * Removes every tap with the id and rewrites the file even if none matched.
     */
    synchronized void drop(String id) { taps.removeIf(tap -> tap.id.equals(id)); persist(); }

    // Controls packet from the house, cached with its fetch time.
    synchronized void saveControls(String packet, long at) throws IOException, JSONException {
        // controls() returns this whole wrapper, including fetched_at, unlike daily() and
        // rawState().
        write("controls.json", new JSONObject().put("fetched_at", at).put("controls", new JSONObject(packet)).toString());
    }
    JSONObject controls() {
        synchronized (this) {
            try { return new JSONObject(read("controls.json")); } catch (IOException | JSONException e) { return null; }
        }
    }

    // The truck image bytes and their content hash.
    synchronized void saveTruck(byte[] jpeg, String sha256) throws IOException {
        // The image is written before its hash, each as a separate atomic replace.
        write("truck.jpg", jpeg); write("truck.sha", sha256);
    }
    /**
     * Returns an empty string when no hash has been saved or it can't be read.
     */
    synchronized String truckSha() { try { return read("truck.sha"); } catch (IOException e) { return ""; } }
    /**
     * Returns null when no image file exists.
     */
    synchronized File truck() { File f = new File(dir, "truck.jpg"); return f.isFile() ? f : null; }

    // A check handed out as a snapshot stays pending until the house has it; it is cleared
    // only if the acknowledged value is still the latest one.
    synchronized Map<String, Boolean> pendingChecks() { return new LinkedHashMap<>(checks); }
    /**
     * Example: check("a", true), then a snapshot is sent, then check("a", false). checked("a",
     * true) does not match false, so "a" stays pending. A failed write is ignored here.
     */
    synchronized void checked(String id, boolean done) {
        Boolean current = checks.get(id);
        if (Boolean.valueOf(done).equals(current)) { checks.remove(id); try { write("checks.json", new JSONObject(checks).toString()); } catch (IOException ignored) {} }
    }

    // Human checks, recorded locally until acknowledged; last-write-wins per id.
    final Map<String, Boolean> checks = new LinkedHashMap<>();
    synchronized void check(String id, boolean done) {
        // Removing before putting moves the id to the end, so iteration follows the order of
        // latest change.
        checks.remove(id); checks.put(id, done);
        // A failed write throws, but the new value remains in memory.
        try { write("checks.json", new JSONObject(checks).toString()); }
        catch (IOException e) { throw new IllegalStateException("Tick could not be recorded", e); }
    }

    // The raw state packet, or null when none has been saved or it can't be read.
    synchronized JSONObject rawState() {
        try { return new JSONObject(read("state.json")).optJSONObject("state"); } catch (IOException | JSONException e) { return null; }
    }

    String read(String name) throws IOException {
        // A missing file throws an IOException, which callers treat as no data.
        return new String(java.nio.file.Files.readAllBytes(new File(dir, name).toPath()), StandardCharsets.UTF_8);
    }

    void write(String name, String contents) throws IOException { write(name, contents.getBytes(StandardCharsets.UTF_8)); }

    void write(String name, byte[] bytes) throws IOException {
        // Creates the directory on first write.
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("Feed cache unavailable");
        File temporary = new File(dir, name + ".tmp");
        // Syncing forces the bytes to disk before the rename, so a crash cannot leave a renamed
        // but empty file.
        try (FileOutputStream output = new FileOutputStream(temporary)) { output.write(bytes); output.getFD().sync(); }
        // The atomic replace means a reader sees either the old file or the new one whole, never a
        // partial write.
        java.nio.file.Files.move(temporary.toPath(), new File(dir, name).toPath(),
                java.nio.file.StandardCopyOption.ATOMIC_MOVE, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
    }
}
