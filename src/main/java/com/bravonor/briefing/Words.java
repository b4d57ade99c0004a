package com.bravonor.briefing;

import java.text.Normalizer;
import java.text.NumberFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.LongSupplier;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The Briefing screen's words: field reads, times and ages, greetings, section notes,
 * money lines and the Keep messages.
 */
final class Words {
    /** The clock the counts are judged against; replaceable. */
    static LongSupplier now = System::currentTimeMillis;
    /** The zone every time on the screen is shown in. */
    static ZoneId zone = ZoneId.systemDefault();

    /** An email count older than this is no longer current. */
    static final long EMAIL_FRESH_MS = 3 * 3_600_000L;
    /** Balances read this many days ago or more are old. */
    static final long MONEY_OLD_DAYS = 2;
    /** Longest to-do text Keep is sent. */
    static final int KEEP_MAX = 200;

    static final DateTimeFormatter CLOCK = DateTimeFormatter.ofPattern("h:mm a", Locale.US);
    static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("EEE MMM d", Locale.US);
    static final DateTimeFormatter AS_OF = DateTimeFormatter.ofPattern("MMM d, h:mm a", Locale.US);
    static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("EEEE, MMMM d", Locale.US);

    private Words() {
    }

    /** A missing, JSON-null or blank value gives null; o may be null. */
    static String str(JSONObject o, String key) {
        if (o == null || o.isNull(key)) return null;
        String s = o.optString(key, "").trim();
        return s.isEmpty() ? null : s;
    }

    // --- times ----------------------------------------------------------

    /** "9:41 AM" in the screen's zone. */
    static String clock(long epochMs) {
        return CLOCK.format(Instant.ofEpochMilli(epochMs).atZone(zone));
    }

    /** An event time: "9:41 AM", or the day for a bare date; unreadable text comes back as is. */
    static String clock(String isoStart) {
        ZonedDateTime at = when(isoStart);
        if (at == null) return isoStart == null ? "" : isoStart;
        return isoStart.trim().length() <= 10 ? DAY.format(at) : CLOCK.format(at);
    }

    /** "today at 9:41 AM", "yesterday at 9:41 AM" or "Mon Mar 3 at 9:41 AM". */
    static String dayClock(long epochMs) {
        ZonedDateTime at = Instant.ofEpochMilli(epochMs).atZone(zone);
        LocalDate today = Instant.ofEpochMilli(now.getAsLong()).atZone(zone).toLocalDate();
        LocalDate day = at.toLocalDate();
        String d = day.equals(today) ? "today" : day.equals(today.minusDays(1)) ? "yesterday"
                : DAY.format(at);
        return d + " at " + CLOCK.format(at);
    }

    /** A date ("2025-03-03") or a date-time, with or without an offset, in the screen's zone; null when unreadable. */
    static ZonedDateTime when(String startCell) {
        if (startCell == null || startCell.trim().isEmpty()) return null;
        String s = startCell.trim();
        try {
            // A bare date starts at that day's midnight.
            if (s.length() <= 10) return LocalDate.parse(s).atStartOfDay(zone);
            try {
                return OffsetDateTime.parse(s).atZoneSameInstant(zone);
            } catch (RuntimeException local) {
                // No offset: read as a wall time in the screen's zone.
                return LocalDateTime.parse(s).atZone(zone);
            }
        } catch (RuntimeException unreadable) {
            return null;
        }
    }

    /** How long ago an ISO time was: "just now", "5 min ago", "3 hours ago", "2 days ago". */
    static String ago(String isoTimestamp, long nowMs) {
        ZonedDateTime at = when(isoTimestamp);
        if (at == null) return isoTimestamp == null ? "" : isoTimestamp.trim();
        // A time ahead of this clock reads as just now.
        long minutes = Math.max(0, nowMs - at.toInstant().toEpochMilli()) / 60_000;
        if (minutes < 1) return "just now";
        if (minutes < 60) return minutes + " min ago";
        long hours = minutes / 60;
        if (hours < 24) return hours + (hours == 1 ? " hour ago" : " hours ago");
        long days = hours / 24;
        return days + (days == 1 ? " day ago" : " days ago");
    }

    /** The front-page greeting for an hour of the day (0 to 23). */
    static String greeting(int hourOfDay) {
        if (hourOfDay >= 5 && hourOfDay < 12) return "Good morning";
        if (hourOfDay >= 12 && hourOfDay < 17) return "Good afternoon";
        return "Good evening";
    }

    // --- counts and notes -----------------------------------------------

    /**
     * The Email tile count from the brief's counts ("email", "email_as_of"); below zero when
     * it is missing, has no time, or is older than {@link #EMAIL_FRESH_MS}.
     */
    static int emailNeedingYou(JSONObject counts, long nowMs) {
        if (counts == null || counts.isNull("email")) return -1;
        int n = counts.optInt("email", -1);
        ZonedDateTime at = when(str(counts, "email_as_of"));
        if (n < 0 || at == null) return -1;
        return nowMs - at.toInstant().toEpochMilli() > EMAIL_FRESH_MS ? -1 : n;
    }

    /** The section's error as a sentence, or null when it has none. */
    private static String failure(JSONObject section) {
        String error = str(section, "error");
        if (error == null) return null;
        return error.endsWith(".") ? error : error + ".";
    }

    static String todoNote(JSONObject todos) {
        return failure(todos);
    }

    static String keepNote(JSONObject keepTodos) {
        return failure(keepTodos);
    }

    static String emailNote(JSONObject email) {
        return failure(email);
    }

    /** The error, else the calendar's day ("Tuesday, March 3"). */
    static String calendarNote(JSONObject calendar) {
        String error = failure(calendar);
        if (error != null) return error;
        ZonedDateTime day = when(str(calendar, "date"));
        return day == null ? null : DATE.format(day);
    }

    static String briefingNote(JSONObject briefing) {
        return failure(briefing);
    }

    static String projectsNote(JSONObject projectsSummary) {
        return failure(projectsSummary);
    }

    /** Called only for a money section without an error that has groups. */
    static String moneyNote(JSONObject money) {
        JSONArray groups = money.optJSONArray("groups");
        int n = groups == null ? 0 : groups.length();
        return n + (n == 1 ? " group" : " groups") + ", as the house last read the accounts. "
                + "Balances " + MONEY_OLD_DAYS + " days old or more are marked.";
    }

    /**
     * Splits text into sentences at '.', '!' or '?' followed by whitespace, and at line
     * breaks; whitespace runs collapse and blank parts are dropped.
     */
    static List<String> sentences(String text) {
        List<String> out = new ArrayList<>();
        if (text == null) return out;
        for (String part : text.split("(?<=[.!?])\\s+|\\n")) {
            String s = part.replaceAll("\\s+", " ").trim();
            if (!s.isEmpty()) out.add(s);
        }
        return out;
    }

    // --- money ----------------------------------------------------------

    /** A group's total ("total") as dollars, with a minus sign when below zero; a dash when unknown. */
    static String money(JSONObject group) {
        if (group == null || group.isNull("total")) return "\u2013";
        double total = group.optDouble("total");
        if (Double.isNaN(total)) return "\u2013";
        String figure = NumberFormat.getCurrencyInstance(Locale.US).format(Math.abs(total));
        // Rounding to cents first, so -0.001 shows no minus sign.
        return Math.round(total * 100) < 0 ? "\u2212" + figure : figure;
    }

    /** "as of Mar 3, 9:41 AM" from the group's "as_of", or "as of: unknown". */
    static String moneyAsOf(JSONObject group) {
        ZonedDateTime at = when(str(group, "as_of"));
        return at == null ? "as of: unknown" : "as of " + AS_OF.format(at);
    }

    /** True when the group's balances were read {@link #MONEY_OLD_DAYS} days or more ago; unknown is not old. */
    static boolean moneyOld(JSONObject group, long nowMs) {
        ZonedDateTime at = when(str(group, "as_of"));
        if (at == null) return false;
        return nowMs - at.toInstant().toEpochMilli() >= MONEY_OLD_DAYS * 86_400_000L;
    }

    // --- Keep -----------------------------------------------------------

    /** The line for a row with a Keep change under way; null when there is none. */
    static String keepPending(String pendingCode) {
        if (pendingCode == null) return null;
        switch (pendingCode) {
            case "check": return "Marking done in Keep\u2026";
            case "add": return "Adding to Keep\u2026";
            default: return "Waiting for Keep\u2026";
        }
    }

    /** The text for a Keep notice that came without its own. */
    static String keepNotice(String outcome) {
        if ("conflict".equals(outcome)) {
            return "A to-do changed in Keep before your change landed, so Keep\u2019s version was kept.";
        }
        if ("rejected".equals(outcome) || "failed".equals(outcome)) {
            return "Keep didn\u2019t take one of your changes. The list shows what Keep has now.";
        }
        return "Your Keep list changed. The list shows what Keep has now.";
    }

    /** Null when the typed to-do can be sent, otherwise what is wrong with it. */
    static String keepAddProblem(String typed) {
        String text = keepNorm(typed);
        if (text.isEmpty()) return "Type a to-do first.";
        if (text.length() > KEEP_MAX) {
            return "That\u2019s too long for one to-do \u2014 keep it under " + KEEP_MAX
                    + " characters.";
        }
        return null;
    }

    /** The typed to-do as sent: composed Unicode, whitespace runs as one space, trimmed. */
    static String keepNorm(String typed) {
        if (typed == null) return "";
        return Normalizer.normalize(typed, Normalizer.Form.NFC).replaceAll("\\s+", " ").trim();
    }
}
