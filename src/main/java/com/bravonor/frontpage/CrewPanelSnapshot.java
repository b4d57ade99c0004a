/*
 * Parses a crew-status JSON body into the generation time, the rows and a freshness flag, then
 * turns one row at a time into a Card with a state, a display label and newline-joined detail
 * lines. The constructor rejects bodies that lack the top-level fields, any of the three named
 * feeds, or any row's agent, activity or gate. Staleness, decided from the freshness flag and the
 * snapshot's age, forces the header to "Feed stale", the state to idle and the label to "Last
 * known". Times are shown in US Central time.
 */
package com.bravonor.frontpage;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class CrewPanelSnapshot {
    static final List<String> FACES = Arrays.asList(
            "kit", "kane", "naus", "jarvis", "launcherclaude", "launcherclaude2",
            "colonyclaude", "securityclaude", "canaryclaude", "canaryclaude2",
            "tvclaude", "agentsclaude", "flexclaude", "nausclaude", "nauscanary", "other");

    /**
     * card() only ever produces one of these five values as a Card's state.
     */
    static final List<String> STATES = Arrays.asList(
            "idle", "working", "blocked", "waiting", "done");

    static final class Card {
        final String agent;
        final String state;
        final String label;
        final String detail;

        Card(String agent, String state, String label, String detail) {
            this.agent = agent; this.state = state; this.label = label; this.detail = detail;
        }
    }

    /**
     * Formats as abbreviated month, day and 12-hour time with AM/PM, in the America/Chicago zone.
     */
    private static final DateTimeFormatter CENTRAL = DateTimeFormatter.ofPattern(
            "MMM d, h:mm a", Locale.US).withZone(ZoneId.of("America/Chicago"));

    final Instant generated;
    final JSONArray rows;
    final boolean fresh;

    CrewPanelSnapshot(String body) throws JSONException {
        JSONObject root = new JSONObject(body);
        generated = Instant.parse(root.getString("generated_utc"));
        rows = root.getJSONArray("rows");
        JSONObject feeds = root.getJSONObject("feeds");
        // A missing all_feeds_current counts as false, and every one of herdr, gate_records and
        // board must also report the state "fresh".
        boolean calculated = root.optBoolean("all_feeds_current");
        for (String name : Arrays.asList("herdr", "gate_records", "board")) {
            calculated &= "fresh".equals(feeds.getJSONObject(name).getString("state"));
        }
        fresh = calculated;
        // Every row must carry its required fields; a missing one fails the whole snapshot.
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            row.getString("agent");
            row.getJSONObject("activity");
            row.getJSONObject("gate");
        }
    }

    // Stale when a feed is not fresh, or the snapshot is over 90 s old or over 2 min in the future.
    boolean stale(long nowMillis) {
        // A snapshot generated 100 s ago has age 100,000 and is stale, and one stamped 3 min ahead
        // has age -180,000 and is also stale.
        long age = nowMillis - generated.toEpochMilli();
        return !fresh || age > 90_000 || age < -120_000;
    }

    String header(long nowMillis) {
        if (stale(nowMillis)) return "Feed stale";
        return "Updated " + CENTRAL.format(generated) + " CT";
    }

    static String display(String value) {
        // Only whole words match, case-insensitively: "naus-claude" becomes "Nas-claude", while
        // "nausclaude" is left unchanged.
        return value.replaceAll("(?i)\\b(?:naus|nous)\\b", "Nas");
    }

    static String duration(long seconds) {
        // Examples: -1 gives "Unavailable", 0 gives "0 min", 45 gives "<1 min", and 3725 gives 62
        // minutes, shown as "1h 2m".
        if (seconds < 0) return "Unavailable";
        long minutes = seconds / 60;
        if (minutes == 0) return seconds == 0 ? "0 min" : "<1 min";
        return minutes < 60 ? minutes + " min" : (minutes / 60) + "h " + (minutes % 60) + "m";
    }

    Card card(int index, long nowMillis) throws JSONException {
        JSONObject row = rows.getJSONObject(index);
        JSONObject gate = row.getJSONObject("gate");
        String agent = row.getString("agent");
        String activity = row.getJSONObject("activity").optString("value");
        JSONObject times = row.optJSONObject("indexed_time");
        JSONObject jobTimes = times == null ? null : times.optJSONObject("job_seconds");
        JSONArray jobs = gate.optJSONArray("jobs");
        List<String> detail = new ArrayList<>();
        // Each condition counts toward terminal, COMPLETED_PER_KIT also counts as completed, and
        // NO_OPEN_LEGS adds nothing more. Any other kind is open and makes its job live, and
        // BLOCKED or WAITING_ON are also tallied separately.
        int open = 0, blocked = 0, wait = 0, completed = 0, terminal = 0;
        for (int j = 0; j < (jobs == null ? 0 : jobs.length()); j++) {
            JSONObject job = jobs.getJSONObject(j);
            JSONArray conditions = job.optJSONArray("conditions");
            boolean live = false;
            for (int c = 0; c < (conditions == null ? 0 : conditions.length()); c++) {
                String kind = conditions.getJSONObject(c).optString("kind");
                terminal++;
                if (kind.equals("COMPLETED_PER_KIT")) completed++;
                else if (!kind.equals("NO_OPEN_LEGS")) {
                    open++; live = true;
                    if (kind.equals("BLOCKED")) blocked++;
                    if (kind.equals("WAITING_ON")) wait++;
                }
            }
            if (live) {
                String id = job.optString("job_id");
                String title = job.optString("summary", "");
                detail.add("Job   " + (title.isEmpty() ? id : title));
                // A job's time is looked up by its job_id in job_seconds, and a missing entry or
                // map gives -1, shown as "Unavailable".
                long seconds = jobTimes == null ? -1 : jobTimes.optLong(id, -1);
                detail.add("Time on indexed job   " + duration(seconds));
            }
        }
        if (detail.isEmpty()) detail.add("Job   " + (
                gate.optBoolean("available") ? "None indexed" : "Unavailable"));
        // Only a non-service row whose activity is idle, done_per_herdr or no_live_source, with an
        // available gate, gets a derived state. Two open conditions that are both BLOCKED give
        // "blocked", but one BLOCKED and one WAITING_ON give "idle". Three conditions with two
        // completed and one NO_OPEN_LEGS also give "idle".
        String indexed = stale(nowMillis) ? "idle" :
                (activity.equals("working") ? "working" :
                !row.optString("group").equals("service") &&
                        Arrays.asList("idle", "done_per_herdr", "no_live_source")
                        .contains(activity) && gate.optBoolean("available") ?
                (open > 0 && open == blocked ? "blocked" :
                (open > 0 && open == wait ? "waiting" :
                (terminal > 0 && completed == terminal ? "done" : "idle"))) : "idle");
        JSONObject board = row.optJSONObject("board");
        if (board != null && board.optBoolean("found")) {
            try {
                // A missing utc becomes an empty string, which fails to parse and just leaves the
                // line out, as does a post later than the snapshot.
                Instant posted = Instant.parse(board.optString("utc"));
                if (!posted.isAfter(generated)) {
                    detail.add("Last board post   " + CENTRAL.format(posted) + " CT");
                }
            } catch (DateTimeParseException ignored) {}
        }
        detail.add("Blocked / waiting today (indexed)   " + duration(
                times == null ? -1 : times.optLong("wait_seconds", -1)));
        detail.add("Jobs finished today (indexed)   " + (
                times == null || times.isNull("finished") ? "Unavailable" : times.optString("finished")));
        JSONObject report = row.optJSONObject("limit_report");
        // A limit report is shown only for a fresh, non-working card whose reset time is still in
        // the future.
        if (report != null && !stale(nowMillis) && !indexed.equals("working")) {
            try {
                if (Instant.parse(report.optString("reset")).toEpochMilli() > nowMillis) {
                    detail.add("Last reported limit   " + report.optString("text"));
                }
            } catch (DateTimeParseException ignored) {}
        }
        // A derived idle state whose raw activity is not literally "idle", such as done_per_herdr,
        // is labelled "Unknown" instead.
        String label = stale(nowMillis) ? "Last known" :
                (indexed.equals("idle") && !activity.equals("idle") ? "Unknown" : indexed);
        // The word replacement in display() runs over the joined detail text, but not over the
        // agent name or the label.
        return new Card(agent, indexed, label, display(String.join("\n", detail)));
    }
}
