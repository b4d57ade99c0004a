package com.bravonor.frontpage;

import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class FeedData {
    static final int UNKNOWN = 0, FRESH = 1, DELL_OFFLINE = 2, FEED_OFFLINE = 3, SIGNED_OUT = 4;
    static final String[] IDS = {"briefing", "kinni", "top", "sports", "local", "world", "outdoors", "crypto", "business"},
            TITLES = {"Briefing", "Kinni", "Top Headlines", "Sports", "Local News", "World News", "Hunting & Fishing", "Crypto", "Business"};
    static final String[][] FEEDS = {null, null, {"top"}, {"packers", "brewers", "mlb", "nfl"}, {"twincities", "riverfalls"}, {"world"}, {"outdoors"}, {"crypto"}, {"business"}};

    final List<Delivery> deliveries = new ArrayList<>();
    final List<Story> news = new ArrayList<>();
    final List<Source> sources = new ArrayList<>();
    final String briefingError;
    final JSONObject newsMeta;
    final long fetchedAt;
    final long serverTime;
    final JSONObject kinni;

    FeedData(JSONObject o, JSONObject k, long fetchedAt) throws JSONException {
        this.fetchedAt = fetchedAt;
        long parsed = time(o.optString("generated_at", ""));
        serverTime = parsed > 0 ? parsed : fetchedAt;
        JSONObject b = o.optJSONObject("briefings");
        JSONArray ds = b == null ? null : b.optJSONArray("deliveries");
        briefingError = b == null || b.isNull("error") ? null : b.optString("error", null);
        for (int i = 0; ds != null && i < ds.length(); i++) {
            JSONObject d = ds.getJSONObject(i);
            Delivery delivery = new Delivery(
                    d.getString("delivery_id"),
                    d.isNull("delivered_at") ? null : d.optString("delivered_at", null),
                    d.optString("priority"),
                    d.optString("label", d.optString("priority").toUpperCase(Locale.US)),
                    d.optString("tone", "white")
            );
            JSONArray ts = d.getJSONArray("topics");
            for (int j = 0; j < ts.length(); j++) {
                JSONObject t = ts.getJSONObject(j), tap = t.optJSONObject("tap");
                delivery.topics.add(new Topic(t.getString("topic_id"), t.getString("text"),
                        tap == null ? null : tap.optString("choice", null)));
            }
            deliveries.add(delivery);
        }
        newsMeta = o.optJSONObject("news");
        JSONArray stories = newsMeta == null ? null : newsMeta.optJSONArray("items");
        for (int i = 0; stories != null && i < stories.length(); i++) {
            JSONObject item = stories.optJSONObject(i);
            if (item == null) continue;
            String url = item.optString("url", "");
            if (url.startsWith("https://") || url.startsWith("http://")) {
                news.add(new Story(item.optString("title", ""), item.optString("source", ""), url,
                        item.optString("published_at", ""), item.optString("feed", ""),
                        item.isNull("summary") ? "" : item.optString("summary", ""), photo(item),
                        item.optBoolean("optional"), item.optBoolean("filler")));
            }
        }
        JSONArray optStories = newsMeta == null ? null : newsMeta.optJSONArray("optional_items");
        for (int i = 0; optStories != null && i < optStories.length(); i++) {
            JSONObject item = optStories.optJSONObject(i);
            if (item == null) continue;
            String url = item.optString("url", "");
            if (url.startsWith("https://") || url.startsWith("http://")) {
                news.add(new Story(item.optString("title", ""), item.optString("source", ""), url,
                        item.optString("published_at", ""), item.optString("feed", ""),
                        item.isNull("summary") ? "" : item.optString("summary", ""), photo(item),
                        true, false));
            }
        }
        JSONArray metaSources = newsMeta == null ? null : newsMeta.optJSONArray("sources");
        for (int i = 0; metaSources != null && i < metaSources.length(); i++) {
            JSONObject s = metaSources.optJSONObject(i);
            if (s != null && !s.optString("feed").isEmpty() && !s.optString("name").isEmpty()) {
                sources.add(new Source(s.optString("feed"), s.optString("name"),
                        s.optBoolean("optional"), s.optBoolean("filler"), s.optBoolean("paywall")));
            }
        }
        JSONObject start = o.optJSONObject("kinni");
        kinni = start == null ? k : start;
    }

    static String photo(JSONObject item) {
        String url = item.isNull("image") ? "" : item.optString("image", "");
        return url.startsWith("https://") && url.length() <= 2048 ? url : null;
    }

    static final class Delivery {
        final String id, at, priority, label, tone;
        final List<Topic> topics = new ArrayList<>();

        Delivery(String id, String at, String priority, String label, String tone) {
            this.id = id;
            this.at = at;
            this.priority = priority;
            this.label = label;
            this.tone = tone;
        }
    }

    static final class Topic {
        final String id, text, tap;

        Topic(String id, String text, String tap) {
            this.id = id;
            this.text = text;
            this.tap = tap;
        }
    }

    static final class Story {
        final String title, source, url, at, feed, summary, image;
        final boolean optional, filler;

        Story(String title, String source, String url, String at, String feed, String summary, String image) {
            this(title, source, url, at, feed, summary, image, false, false);
        }

        Story(String title, String source, String url, String at, String feed, String summary, String image,
              boolean optional, boolean filler) {
            this.title = title;
            this.source = source;
            this.url = url;
            this.at = at;
            this.feed = feed;
            this.summary = summary;
            this.image = image;
            this.optional = optional;
            this.filler = filler;
        }
    }

    static final class Source {
        final String feed, name;
        final boolean optional, filler, paywall;

        Source(String feed, String name, boolean optional, boolean filler, boolean paywall) {
            this.feed = feed;
            this.name = name;
            this.optional = optional;
            this.filler = filler;
            this.paywall = paywall;
        }
    }

    static String key(String deliveryId, String topicId) { return deliveryId + '\u0000' + topicId; }

    static boolean open(Delivery delivery, Topic topic, Set<String> tapped) {
        return topic.tap == null && !tapped.contains(key(delivery.id, topic.id));
    }

    static int openCount(Delivery delivery, Set<String> tapped) {
        int open = 0;
        for (Topic topic : delivery.topics) if (open(delivery, topic, tapped)) open++;
        return open;
    }

    boolean has(String deliveryId, String topicId) {
        for (Delivery delivery : deliveries) if (delivery.id.equals(deliveryId)) {
            for (Topic topic : delivery.topics) if (topic.id.equals(topicId)) return true;
        }
        return false;
    }

    boolean tapped(String deliveryId, String topicId) {
        for (Delivery delivery : deliveries) if (delivery.id.equals(deliveryId)) {
            for (Topic topic : delivery.topics) if (topic.id.equals(topicId)) return topic.tap != null;
        }
        return false;
    }

    List<Delivery> shown(Set<String> tapped) {
        List<Delivery> result = new ArrayList<>();
        for (int i = 0; i < deliveries.size(); i++) if (i == 0 || openCount(deliveries.get(i), tapped) > 0) result.add(deliveries.get(i));
        return result;
    }

    String briefingPrint(Set<String> tapped) { // locally answered topics are left out
        StringBuilder print = new StringBuilder(String.valueOf(briefingError));
        for (Delivery delivery : shown(tapped)) {
            print.append('|').append(delivery.id).append(delivery.label).append(delivery.at);
            for (Topic topic : delivery.topics) if (open(delivery, topic, tapped)) print.append('\u0001').append(topic.id).append(topic.text);
        }
        return print.toString();
    }

    List<Story> stories(int feed) {
        List<Story> result = new ArrayList<>();
        for (Story story : news) for (String id : FEEDS[feed]) if (id.equals(story.feed)) result.add(story);
        Collections.sort(result, (left, right) -> right.at.compareTo(left.at)); // newest first
        return result;
    }

    boolean paywalled(Story story) {
        if (story.filler) return false;
        for (Source source : sources) {
            if (source.paywall && source.feed.equals(story.feed) && source.name.equals(story.source)) return true;
        }
        return false;
    }

    String newsPrint(int feed) {
        StringBuilder print = new StringBuilder();
        for (Story story : stories(feed)) print.append(story.url).append(' ').append(story.image).append('\n');
        return print.toString();
    }

    String kinniPrint() { return String.valueOf(kinni); }

    String newsLine(long now) {
        if (newsMeta == null || newsMeta.isNull("age_s")) return null;
        long ageMs = newsMeta.optLong("age_s") * 1000 + Math.max(0, now - fetchedAt);
        JSONArray failed = newsMeta.optJSONArray("failed_feeds");
        int failures = failed == null ? 0 : failed.length();
        boolean broken = !newsMeta.isNull("last_error") && !newsMeta.optString("last_error", "").isEmpty();
        if (newsMeta.optBoolean("stale") || (broken && failures >= 6)) {
            return "News last updated " + ago(ageMs) + (broken ? " (refresh failed)" : "");
        }
        if (failures > 0) {
            List<String> names = new ArrayList<>();
            for (int i = 0; i < failures; i++) names.add(failed.optString(i));
            return "News updated " + ago(ageMs) + " \u00b7 not reporting: " + String.join(", ", names);
        }
        return null; // healthy and fresh: stay quiet
    }

    static String ago(long ms) { // Last-updated age — never "2s ago"
        long minutes = ms / 60000;
        if (minutes < 1) return "moments ago";
        if (minutes < 60) return minutes + " min ago";
        long hours = minutes / 60;
        return hours < 24 ? hours + (hours == 1 ? " hour ago" : " hours ago")
                : (hours / 24) + ((hours / 24) == 1 ? " day ago" : " days ago");
    }

    static long time(String iso) {
        if (iso == null || iso.isEmpty()) return 0;
        try { return OffsetDateTime.parse(iso).toInstant().toEpochMilli(); }
        catch (RuntimeException ignored) {
            try { return LocalDateTime.parse(iso).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli(); }
            catch (RuntimeException e) { return 0; }
        }
    }

    static String clock(long ms) { return new SimpleDateFormat("h:mm a", Locale.US).format(new Date(ms)); }

    static boolean sameDay(long a, long b, int offset) {
        Calendar first = Calendar.getInstance(), second = Calendar.getInstance();
        first.setTimeInMillis(a);
        second.setTimeInMillis(b);
        second.add(Calendar.DAY_OF_YEAR, -offset);
        return first.get(Calendar.YEAR) == second.get(Calendar.YEAR) && first.get(Calendar.DAY_OF_YEAR) == second.get(Calendar.DAY_OF_YEAR);
    }

    static String age(long then, long now) { // minutes, clock, or date + clock
        long delta = Math.max(0, now - then);
        return delta < 60_000 ? "just now" : delta < 3_600_000 ? delta / 60_000 + "m ago" : when(then, now);
    }

    static String when(long then, long now) {
        if (sameDay(then, now, 0)) return clock(then);
        if (now - then < 24 * 3600_000L && sameDay(then, now, 1)) return "yesterday " + clock(then);
        return new SimpleDateFormat("MMM d", Locale.US).format(new Date(then)) + ", " + clock(then);
    }

    static String taps(int count) { return count + (count == 1 ? " tap" : " taps"); }

    static String reason(int state) { return state == SIGNED_OUT ? "sign in to refresh" : state == FEED_OFFLINE ? "Feed offline" : "Dell offline"; }

    static String pill(int state, long lastAttempt, int queued, int syncing, long now) {
        if (syncing > 0) return "Syncing " + taps(syncing) + "\u2026";
        String offline = queued > 0 ? " \u00b7 " + taps(queued) + " queued" : "";
        if (offline(state)) return (lastAttempt > 0 ? "Last update " + age(lastAttempt, now) : "Not downloaded yet") + " \u2014 " + reason(state) + offline;
        return queued > 0 ? taps(queued) + " queued" : null;
    }

    static String stamp(int state, long lastAttempt, int queued, int syncing, long now) {
        if (syncing > 0 || offline(state)) return pill(state, lastAttempt, queued, syncing, now);
        String queue = queued > 0 ? " \u00b7 " + taps(queued) + " queued" : "";
        if (lastAttempt <= 0) return "Not downloaded yet" + queue;
        return "Updated " + (now - lastAttempt < 60_000 ? "just now" : when(lastAttempt, now)) + queue;
    }

    static boolean offline(int state) { return state == DELL_OFFLINE || state == FEED_OFFLINE || state == SIGNED_OUT; }
}
