package com.bravonor.frontpage;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The dashboard data contract: section counts, project groups and the
 * delivered task ledger, read from a parsed dashboard payload.
 */
final class Dashboard {

  // The section keys/names.
  static final String[] KEYS = { "brief", "projects", "money", "cal", "tasks" };
  /**
   * Parallel to KEYS by index.
   */
  static final String[] NAMES =
      { "Briefing", "Projects", "Money", "Calendar", "AI Tasks" };

  static final String DASH = "–";

  /**
   * Count labels for briefing, projects, money and calendar from a parsed
   * dashboard payload; a failed section reads as a dash, not zero.
   * null payload → all dashes.
   */
  static String[] counts(JSONObject dash) {
    // Only four slots: briefing, projects, money and calendar. The tasks section gets no count
    // here.
    String[] c = { DASH, DASH, DASH, DASH };
    if (dash == null) return c;
    // sect never returns null, so the opt calls below need no null checks.
    JSONObject brief = sect(dash, "briefing");
    JSONObject cal = sect(dash, "calendar");
    JSONObject money = sect(dash, "money");
    JSONObject proj = sect(dash, "projects_summary");

    c[0] = failed(brief) ? DASH : String.valueOf(len(brief.optJSONArray("topics")));
    // Projects = open groups plus lone waiting items.
    int groups = groups(dash).size();
    // If any group exists, the count is shown even when projects_summary reports an error.
    c[1] = failed(proj) && groups == 0
        ? DASH : String.valueOf(groups + loneWaiting(dash).size());
    JSONArray mg = money.optJSONArray("groups");
    // Unlike the others, money shows a dash for an empty or missing groups array rather than 0.
    c[2] = (mg == null || mg.length() == 0 || failed(money))
        ? DASH : String.valueOf(mg.length());
    c[3] = failed(cal) ? DASH : String.valueOf(len(cal.optJSONArray("events")));
    return c;
  }

  static JSONObject sect(JSONObject dash, String k) {
    JSONObject s = dash.optJSONObject(k);
    return s != null ? s : new JSONObject();
  }

  static boolean failed(JSONObject sect) {
    // An "error" that is JSON null or blank does not count as a failure.
    return sect.has("error") && !sect.isNull("error")
        && !sect.optString("error").trim().isEmpty();
  }

  static int len(JSONArray a) {
    return a == null ? 0 : a.length();
  }

  /**
   * A missing, JSON-null or blank value all give null. A non-string value comes back as its text.
   */
  static String str(JSONObject o, String k) {
    if (o == null || o.isNull(k)) return null;
    String s = o.optString(k, "").trim();
    return s.isEmpty() ? null : s;
  }

  /**
   * The distinct tags (project groups) of todos, email items and briefing
   * topics, in first-seen order.
   */
  static List<String> groups(JSONObject dash) {
    LinkedHashSet<String> tags = new LinkedHashSet<>();
    JSONObject todos = dash.optJSONObject("todos");
    JSONObject email = dash.optJSONObject("email");
    JSONObject briefing = dash.optJSONObject("briefing");
    if (todos != null)
      for (String k : new String[] { "needs_call", "decisions", "loose_ends" })
        tag(tags, todos.optJSONArray(k));
    if (email != null) tag(tags, email.optJSONArray("items"));
    if (briefing != null) tag(tags, briefing.optJSONArray("topics"));
    return new ArrayList<>(tags);
  }

  static void tag(Set<String> acc, JSONArray items) {
    for (int i = 0; items != null && i < items.length(); i++) {
      String t = str(items.optJSONObject(i), "tag");
      if (t != null) acc.add(t);
    }
  }

  /**
   * projects_summary.waiting entries whose id is not one of the groups.
   */
  static List<String> loneWaiting(JSONObject dash) {
    List<String> groups = groups(dash);
    List<String> out = new ArrayList<>();
    JSONArray w = sect(dash, "projects_summary").optJSONArray("waiting");
    for (int i = 0; w != null && i < w.length(); i++) {
      JSONObject e = w.optJSONObject(i);
      if (e == null) continue;
      String id = str(e, "id");
      // A waiting entry with no id still counts, as "".
      if (id == null || !groups.contains(id))
        out.add(id == null ? "" : id);
    }
    return out;
  }

  // --- The delivered ledger ------------------------------------------
  // dashboard.briefings.deliveries carries the delivered task ledgers
  // (delivery ids starting with "task-ledger-").

  /** The newest delivered task ledger. */
  static final class Ledger {
    final String delivery, edition;
    final List<Task> tasks = new ArrayList<>();

    Ledger(String delivery, String edition) {
      this.delivery = delivery;
      this.edition = edition;
    }
  }

  /**
   * One topic of a delivered ledger. {@code text} is the shipped
   * DONE/NOT DONE verdict. When the structured {@code task} or
   * {@code blocker} fields are missing, they are parsed from {@code text}.
   */
  static final class Task {
    final String id, task;
    final boolean done;   // status DONE
    final String blocker; // the correction, distilled
    final String text, serverTap;  // raw verdict + synced tap

    Task(String id, String task, boolean done, String blocker,
         String text, String serverTap) {
      this.id = id; this.task = task; this.done = done; this.blocker = blocker;
      this.text = text; this.serverTap = serverTap;
    }
  }

  // Newest by delivered_at, ties broken by the larger delivery id.
  static Ledger ledger(JSONObject dash) {
    JSONObject briefings = dash == null ? null : dash.optJSONObject("briefings");
    JSONArray deliveries = briefings == null ? null : briefings.optJSONArray("deliveries");
    Ledger out = null;
    String best = "";
    for (int i = 0; deliveries != null && i < deliveries.length(); i++) {
      JSONObject d = deliveries.optJSONObject(i);
      if (d == null) continue;
      String id = d.optString("delivery_id", "");
      if (!id.startsWith("task-ledger-")) continue;
      // Timestamps are compared as strings, so they order correctly only if they share one
      // fixed-width format. A missing value loses to any dated ledger.
      String at = d.isNull("delivered_at") ? "" : d.optString("delivered_at", "");
      // The first ledger is always taken. After that, skip a ledger unless it is later, or equally
      // recent with a larger delivery id.
      if (out != null && at.compareTo(best) <= 0 &&
          !(at.equals(best) && id.compareTo(out.delivery) > 0)) continue;
      best = at;
      String edition = str(d, "edition");
      // With no edition, "task-ledger-42" gets edition "42".
      out = new Ledger(id, edition != null ? edition : id.substring("task-ledger-".length()));
      JSONArray topics = d.optJSONArray("topics");
      // Tasks belong to the new best ledger. Tasks of the ledger it replaces are discarded with
      // it.
      for (int t = 0; topics != null && t < topics.length(); t++) {
        JSONObject topic = topics.optJSONObject(t);
        if (topic == null) continue;
        String tid = str(topic, "topic_id");
        // A topic without a topic_id is dropped.
        if (tid != null) out.tasks.add(task(tid, topic,
            topic.optJSONObject("tap") == null ? null
                : str(topic.optJSONObject("tap"), "choice")));
      }
    }
    return out;
  }

  static Task task(String id, JSONObject topic, String tap) {
    String text = topic.optString("text", "").trim();
    String task = str(topic, "task"), status = str(topic, "status"),
        blocker = str(topic, "blocker");
    int lead = leading(text);
    String corr = strip(text, lead);
    // An explicit status wins, and "NOT_DONE" normalises to "NOT DONE", which is not done. Without
    // a status, only text starting "DONE" (lead 4) counts as done.
    boolean done = status != null
        ? status.replace('_', ' ').trim().equalsIgnoreCase("DONE") : lead == 4;
    if (task == null || blocker == null) {
      // For example, "NOT DONE — Call bank: waiting on form" gives task "Call bank" and blocker
      // "waiting on form". A leading ": " is not treated as a split.
      int cut = corr.indexOf(": ");
      String legacy = cut > 0 ? corr.substring(0, cut).trim() : corr.trim();
      String why = cut > 0 ? corr.substring(cut + 2).trim() : "";
      if (task == null) task = legacy;
      // A blocker is only taken from the text for tasks that are not done.
      if (blocker == null && !done && !why.isEmpty()) blocker = why;
    }
    return new Task(id, task, done, blocker, text, tap);
  }

  // Length of a leading "NOT DONE" or "DONE" verdict, else 0.
  static int leading(String s) {
    return s.regionMatches(true, 0, "NOT DONE", 0, 8) ? 8 :
        s.regionMatches(true, 0, "DONE", 0, 4) ? 4 : 0;
  }

  static String strip(String s, int prefix) {
    // Repeats until no leading dash, en or em dash, or colon remains, e.g. " — : x" becomes "x".
    s = s.substring(Math.min(prefix, s.length())).trim();
    while (s.startsWith("-") || s.startsWith("—") ||
        s.startsWith("–") || s.startsWith(":")) {
      s = s.substring(1).trim();
    }
    return s;
  }

  /** The effective tap choice: the phone's own tap first, else the
   *  synced tap embedded in the delivery. */
  static String choice(Ledger ledger, Task task, Map<String, String> taps) {
    String tap = taps == null ? null : taps.get(FeedData.key(ledger.delivery, task.id));
    return tap != null ? tap : task.serverTap;
  }

  // badge = tasks not done and not tapped "white".
  static int badge(Ledger ledger, Map<String, String> taps) {
    if (ledger == null) return 0;
    int count = 0;
    for (Task task : ledger.tasks)
      if (!task.done && !"white".equals(choice(ledger, task, taps))) count++;
    return count;
  }

  /** A topic is shown until a tap of any kind settles it. */
  static boolean shown(Ledger ledger, Task task, Map<String, String> taps) {
    // Any tap hides the topic, including "white".
    return choice(ledger, task, taps) == null;
  }

}
