/*
 * Picks the newest task-ledger delivery out of the house's feed state and turns its untapped
 * topics into card objects. read() fetches /feed/api/state through House.transport and parses it
 * with parse(). On success it may also store the response body through FeedSync, and on failure it
 * falls back to FeedSync's cached state. badge() then counts the topics that are still open, using
 * choices resolved locally.
 */
package com.bravonor.briefing;

import android.content.Context;

import com.bravonor.frontpage.FeedSync;

import java.io.IOException;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// The newest task-ledger-* delivery. The reader asks the feed first and falls
// back to the last snapshot FeedSync cached.
final class LedgerEdition {
    final String delivery;
    final String edition;
    final JSONArray topics;
    final JSONArray cards;

    /**
     * A null delivery, meaning no ledger delivery was found, gives an empty id, a null edition and
     * empty topics and cards. Without an edition field the id minus its prefix is used, so
     * "task-ledger-abc" gives "abc".
     */
    private LedgerEdition(JSONObject delivery) throws JSONException {
        this.delivery = delivery == null ? "" : delivery.getString("delivery_id");
        edition = delivery == null ? null : Words.str(delivery, "edition") != null
            ? Words.str(delivery, "edition")
            : this.delivery.substring("task-ledger-".length());
        topics = delivery == null ? new JSONArray() : delivery.getJSONArray("topics");
        cards = new JSONArray();
        for (int i = 0; i < topics.length(); i++) {
            JSONObject topic = topics.getJSONObject(i);
            // Topics with no id or an existing tap get no card. Each card is a copy, so the added
            // fields never change topics.
            if (Words.str(topic, "topic_id") == null || topic.optJSONObject("tap") != null) continue;
            JSONObject card = new JSONObject(topic.toString());
            card.put("delivery_id", this.delivery);
            // The headline uses text, then task, then "" when both are missing.
            card.put("headline", topic.optString("text", topic.optString("task")));
            // isNull is true for a missing or JSON-null blocker, so detail is set only when one is
            // present.
            if (!topic.isNull("blocker")) card.put("detail", topic.getString("blocker"));
            cards.put(card);
        }
    }

    // The newest task-ledger-* delivery by delivered_at, with the delivery_id as a
    // tiebreak.
    static LedgerEdition parse(JSONObject state) {
        if (state == null) return null;
        try {
            JSONObject briefings = state.optJSONObject("briefings");
            if (briefings == null) return null;
            JSONArray deliveries = briefings.optJSONArray("deliveries");
            if (deliveries == null) return null;
            JSONObject newest = null;
            for (int i = 0; i < deliveries.length(); i++) {
                JSONObject delivery = deliveries.getJSONObject(i);
                String id = delivery.optString("delivery_id");
                if (!id.startsWith("task-ledger-")) continue;
                // The first ledger delivery is taken outright. After that, delivered_at strings
                // compare lexically, and a missing stamp counts as "" and loses to any stamp. On
                // equal stamps the larger id wins, so "task-ledger-b" beats "task-ledger-a".
                int cmp = newest == null ? 1 : at(delivery).compareTo(at(newest));
                if (cmp > 0 || (cmp == 0 && id.compareTo(newest.getString("delivery_id")) > 0)) {
                    newest = delivery;
                }
            }
            // When the deliveries array holds no ledger entry, this returns an empty edition, not
            // null.
            return new LedgerEdition(newest);
        } catch (JSONException unreadable) {
            // A non-object delivery, or a ledger delivery without delivery_id or topics, makes the
            // whole state unreadable.
            return null;
        }
    }

    // Performs network I/O; call off the main thread.
    static LedgerEdition read() {
        // With no context there is no cache write and no fallback, so a failed fetch yields null.
        return read(null);
    }

    static LedgerEdition read(Context context) {
        try {
            House.Reply reply = House.transport.send("GET", "/feed/api/state", null);
            // Only a 200 with a non-empty body is parsed; any other reply falls through to the
            // cache.
            if (reply != null && reply.code == 200 && reply.body != null && !reply.body.isEmpty()) {
                JSONObject state = new JSONObject(reply.body);
                LedgerEdition edition = parse(state);
                if (edition != null) {
                    // Warm FeedSync's cache from the same body.
                    if (context != null && state.optJSONObject("news") != null) {
                        FeedSync.saveCachedState(context, reply.body, System.currentTimeMillis());
                    }
                    return edition;
                }
            }
        } catch (IOException | JSONException offline) {
            // Fall back to the cached state below.
        }
        // A missing cache reaches parse as null and so yields null.
        return context == null ? null : parse(FeedSync.cachedState(context));
    }

    private static String at(JSONObject delivery) {
        String at = Words.str(delivery, "delivered_at");
        return at == null ? "" : at;
    }

    // Counts topics not marked DONE whose choice, local or from the tap, is not
    // white.
    int badge(Map<String, BriefingActivity.Tapped> resolved) {
        int count = 0;
        for (int i = 0; i < topics.length(); i++) {
            JSONObject topic = topics.optJSONObject(i);
            String id = Words.str(topic, "topic_id");
            if (id == null) continue;
            String status = Words.str(topic, "status");
            // With no status, text starting with "done" in any case counts as done. Text shorter
            // than four characters does not match.
            boolean done = status == null
                ? topic.optString("text").trim().regionMatches(true, 0, "DONE", 0, 4)
                : "DONE".equalsIgnoreCase(status.trim());
            JSONObject tap = topic.optJSONObject("tap");
            // Keys use the "delivery|topic_id" form that Store.Target.key() builds for topics. A
            // local choice overrides the one in the tap.
            BriefingActivity.Tapped local = resolved.get(delivery + "|" + id);
            String choice = local != null ? local.choice
                : tap == null ? "" : tap.optString("choice");
            if (!done && !"white".equals(choice)) count++;
        }
        return count;
    }
}
