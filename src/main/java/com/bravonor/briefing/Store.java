/*
 * Saves the last brief to last-brief.json in the app's files directory, along with the time it was
 * saved. save() writes a temporary file and moves it into place. load() reads the file back and
 * accepts it only if the brief is marked ok. drop() and dropMoney() each load, edit and save, so
 * they do nothing when no valid brief is stored. Target says which entry drop() removes.
 */
package com.bravonor.briefing;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.json.JSONArray;
import org.json.JSONObject;

// Keeps the last brief on disk as last-brief.json.
final class Store {
    /**
     * Holds the brief object and the saved_at value that was passed to save.
     */
    static final class Saved {
        final JSONObject brief;
        final long at;
        Saved(JSONObject brief, long at) { this.brief = brief; this.at = at; }
    }

    // What to remove from the stored brief: a topic by topic and delivery id,
    // or any other item by item id.
    static final class Target {
        final boolean topic;
        final String itemId, edition;             // non-topic
        final String topicId, deliveryId;         // topic

        private Target(boolean topic, String itemId, String edition, String topicId, String deliveryId) {
            this.topic = topic; this.itemId = itemId; this.edition = edition;
            this.topicId = topicId; this.deliveryId = deliveryId;
        }

        static Target item(String itemId, String edition) {
            return new Target(false, itemId, edition, null, null);
        }

        static Target topic(String topicId, String deliveryId) {
            return new Target(true, null, null, topicId, deliveryId);
        }

        /**
         * Topic keys use the "delivery|topic_id" form that LedgerEdition.badge looks up; other
         * keys are the bare item id.
         */
        String key() {
            return topic ? deliveryId + "|" + topicId : itemId;
        }

        /**
         * Topic targets need both ids to match. optString returns "" for a missing field, so such
         * an item never matches a non-empty id.
         */
        boolean matches(JSONObject item) {
            if (topic) return topicId.equals(item.optString("topic_id"))
                && deliveryId.equals(item.optString("delivery_id"));
            return itemId.equals(item.optString("item_id"));
        }
    }

    private final Context app;
    private final File file;

    Store(Context context) {
        app = context.getApplicationContext();
        file = new File(app.getFilesDir(), "last-brief.json");
    }

    // Returns the snapshot regardless of age; null when absent, unreadable or
    // not ok.
    Saved load() {
        try {
            JSONObject root = new JSONObject(new String(
                Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            JSONObject brief = root.getJSONObject("brief");
            // A brief without ok set to true is treated as absent.
            if (!brief.optBoolean("ok")) return null;
            return new Saved(brief, root.getLong("saved_at"));
        } catch (Exception absent) {
            return null;
        }
    }

    void save(JSONObject brief, long at) {
        try {
            // The temporary file sits beside the target so the move can be atomic and readers
            // never see a half-written file. Any failure leaves the previous file as it was.
            File tmp = new File(file.getPath() + ".tmp");
            Files.write(tmp.toPath(),
                new JSONObject().put("saved_at", at).put("brief", brief)
                    .toString().getBytes(StandardCharsets.UTF_8));
            Files.move(tmp.toPath(), file.toPath(),
                StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (Exception ignored) {
        }
    }

    // Removes the target from every list that can hold it and rewrites the file.
    void drop(Target target) {
        Saved cached = load();
        if (cached == null) return;
        try {
            if (target.topic) {
                // Topics live under briefing.topics. A missing briefing object throws, which is
                // caught below, and the file stays as it was.
                prune(cached.brief.getJSONObject("briefing").getJSONArray("topics"), target);
            } else {
                JSONObject todos = cached.brief.getJSONObject("todos");
                for (String key : new String[]{"needs_call", "decisions", "loose_ends"}) {
                    prune(todos.optJSONArray(key), target);
                }
                JSONObject holding = cached.brief.optJSONObject("keep_todos");
                if (holding != null) prune(holding.optJSONArray("items"), target);
                prune(cached.brief.getJSONObject("email").optJSONArray("items"), target);
            }
            // The original saved_at is kept, so an edit does not make the brief look newer.
            save(cached.brief, cached.at);
        } catch (Exception malformed) {
            // A cache we cannot edit is no worse than one we cannot read.
        }
    }

    private static void prune(JSONArray items, Target target) {
        if (items == null) return;
        // Walking backward keeps unvisited indexes stable as entries are removed, and every match
        // goes. Removing a from [a,b,a] drops index 2, keeps b, drops index 0, and leaves [b].
        for (int i = items.length() - 1; i >= 0; i--) {
            JSONObject item = items.optJSONObject(i);
            if (item != null && target.matches(item)) items.remove(i);
        }
    }

    // Removes the money section from the stored brief.
    void dropMoney() {
        Saved cached = load();
        // The has check avoids a rewrite when there is nothing to remove.
        if (cached != null && cached.brief.has("money")) {
            cached.brief.remove("money");
            save(cached.brief, cached.at);
        }
    }

    void forget() {
        // A missing file is fine; a failed delete is ignored.
        try { Files.deleteIfExists(file.toPath()); } catch (IOException ignored) {}
    }
}
