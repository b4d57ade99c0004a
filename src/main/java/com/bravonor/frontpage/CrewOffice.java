package com.bravonor.frontpage;

import java.time.Instant;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The state/model layer of the Crew Office scene: the team seat manifest,
 * feed state mapping, feed/history parsing and the desk/lounge placement
 * of the office scene.
 *
 * Pure Java + org.json, no Android classes in any signature, so the logic
 * unit-tests on a plain JVM.
 */
public final class CrewOffice {

    // ---- feed locations ----

    /** Location of the live agent-state feed. */
    public static final String STATE_URL =
        "https://crew-feed.example/family/theme-art/v1/assets/d856f6eaab462f48a67d9cfd2557c6b64959d61c749a98c64c60c16537cf67ca.png";

    /** Location of the work-history feed. */
    public static final String HISTORY_URL =
        "https://crew-feed.example/family/theme-art/v1/assets/43f94efd41e3d21062ab457e3f50d938056569cba0e0a423945f1f9424e8b65f.png";

    /** A snapshot older than this is stale. */
    public static final long STALE_MS = 10L * 60L * 1000L;

    // ---- state ----

    public enum State { BUSY, IDLE, OFFLINE, BLOCKED }

    public static final class Seat {
        /** null = an open chair, always offline. */
        public final String feedId;
        public final String display;
        public final String role;       // e.g. "Claude"
        public final boolean captain;
        public final boolean kitSide;   // shares Kit's status
        public final boolean fenced;    // backend-only seat: no actions
        Seat(String f, String d, String r, boolean cap, boolean kit, boolean f2) {
            feedId = f; display = d; role = r; captain = cap; kitSide = kit; fenced = f2;
        }
        /**
         * This is always false while canChat returns false. The fenced flag only matters once chat
         * is enabled.
         */
        public boolean hasActions() { return canChat() && !fenced; }
        /** No seat currently accepts chat. */
        public boolean canChat() { return false; }
    }

    /** Team rosters, seats in display order. */
    public static List<CrewOffice.Team> teams() {
        List<CrewOffice.Team> ts = new ArrayList<>();

        // Each call builds fresh lists. Arrays.asList lists are fixed-size, so seats can be
        // replaced but not added or removed.
        ts.add(new CrewOffice.Team("Team 1", Arrays.asList(
            kit("Team 1 Captain", "Captain (Kit-side Muse)", true),
            kit("Muse — Team 1 A", "Muse seat (Kit-side)", false),
            kit("Muse — Team 1 B", "Muse seat (Kit-side)", false),
            seat("launcherclaude", "launcherclaude", "Claude"),
            open("Team 1 — Codex seat", "Codex (seat open on the Dell)"),
            seat("canaryargon", "canaryargon", "Gemini"),
            seat("canarygrok", "canarygrok", "Grok"),
            seat("canaryhermes", "canaryhermes", "Open-source (Hermes)"))));

        ts.add(new CrewOffice.Team("Team 2", Arrays.asList(
            kit("Team 2 Captain", "Captain (Kit-side Muse)", true),
            kit("Muse — Team 2 A", "Muse seat (Kit-side)", false),
            kit("Muse — Team 2 B", "Muse seat (Kit-side)", false),
            seat("canaryclaude", "canaryclaude", "Claude"),
            open("Team 2 — Codex seat", "Codex (seat open on the Dell)"),
            seat("canaryagy2", "canaryagy2", "Gemini"),
            seat("canarygrok2", "canarygrok2", "Grok"),
            fenced("canarynas", "Nas — Dell", "Open-source (Nas)"))));

        ts.add(new CrewOffice.Team("Team 3", Arrays.asList(
            kit("Team 3 Captain", "Captain (Kit-side Muse)", true),
            kit("Muse — Team 3 A", "Muse seat (Kit-side)", false),
            kit("Muse — Team 3 B", "Muse seat (Kit-side)", false),
            seat("colonyclaude", "colonyclaude", "Claude"),
            open("Team 3 — Codex seat", "Codex (seat open on the Dell)"),
            seat("canaryagy3", "canaryagy3", "Gemini"),
            seat("canarygrok3", "canarygrok3", "Grok"),
            seat("canaryhermes", "Shared pool — Hermes/Nas (Dell)", "Open-source (shared pool)"))));

        // This seat shares a feed id with Team 2's fenced seat, so both show one status. Team 1
        // and Team 3 likewise share another id.
        ts.add(new CrewOffice.Team("Team 4", Arrays.asList(
            kit("Team 4 Captain", "Captain (Kit-side Muse)", true),
            kit("Muse — Team 4 A", "Muse seat (Kit-side)", false),
            kit("Muse — Team 4 B", "Muse seat (Kit-side)", false),
            seat("securityclaude", "securityclaude", "Claude"),
            open("Team 4 — Codex seat", "Codex (seat open on the Dell)"),
            seat("canaryagy4", "canaryagy4", "Gemini"),
            seat("canarygrok4", "canarygrok4", "Grok"),
            fenced("canarynas", "Shared pool — Nas/Hermes (Dell)", "Open-source (shared pool)"))));

        ts.add(new CrewOffice.Team("Team 5 — Laptop", Arrays.asList(
            kit("Team 5 Captain", "Captain (Kit-side Muse)", true),
            kit("Muse — Team 5 A", "Muse seat (Kit-side)", false),
            kit("Muse — Team 5 B", "Muse seat (Kit-side)", false),
            seat("nausclaude", "nausclaude", "Claude (laptop, builder)"),
            seat("nauscanary", "nauscanary", "Claude (laptop, checker)"),
            seat("jarvis_laptop", "Jarvis — Laptop", "Codex (laptop)"),
            open("Team 5 — Gemini seat", "Gemini (unstaffed on the laptop)"),
            open("Team 5 — Grok seat", "Grok (unstaffed on the laptop)"),
            fenced("nas_laptop", "Nas — Laptop", "Open-source (Nas, laptop)"),
            seat("seth", "Seth", "Open-source (house mini)"))));

        return ts;
    }

    /** Floating bench (no team): extra Claude seats and the backend-only
     * special seats. */
    public static List<CrewOffice.Seat> bench() {
        return Arrays.asList(
            seat("canaryclaude2", "canaryclaude2", "Claude (floating bench seat)"),
            seat("launcherclaude2", "launcherclaude2", "Claude (floating bench seat)"),
            fenced("canarykane", "Kane", "Backend-only special seat"),
            fenced("abel", "Abel", "Cabin agent (backend only)")
        );
    }

    /**
     * All Kit-side seats carry the feed id "kit", so they always move together.
     */
    private static CrewOffice.Seat kit(String d, String r, boolean cap) { return new CrewOffice.Seat("kit", d, r, cap, true, false); }
    private static CrewOffice.Seat seat(String f, String d, String r) { return new CrewOffice.Seat(f, d, r, false, false, false); }
    private static CrewOffice.Seat fenced(String f, String d, String r) { return new CrewOffice.Seat(f, d, r, false, false, true); }
    /**
     * A null feed id marks the chair as open. stateOf and historyFor both check for it before any
     * lookup.
     */
    private static CrewOffice.Seat open(String d, String r) { return new CrewOffice.Seat(null, d, r, false, false, false); }

    public static final class Team {
        public final String name;
        public final List<CrewOffice.Seat> seats;
        Team(String n, List<CrewOffice.Seat> s) { name = n; seats = s; }
    }

    // ---- state mapping ----

    /** Raw feed states → seat states. "problem" reads as blocked;
     * absent or unrecognised words all read OFFLINE. */
    public static State mapState(String raw) {
        // This check must stay ahead of the switch, because switching on a null String throws.
        if (raw == null) return State.OFFLINE;
        switch (raw) {
            case "working": return State.BUSY;
            case "idle": case "done": return State.IDLE;
            case "blocked": case "problem": return State.BLOCKED;
            default: return State.OFFLINE; // "", "unknown", anything new
        }
    }

    // ---- feed parsing ----

    public static final class AgentState {
        public final State state;
        public final String note;
        public final String task;
        AgentState(State s, String n, String t) { state = s; note = n; task = t; }
    }

    public static final class Feed {
        public final long asOfMs;
        public final Map<String, AgentState> agents;
        Feed(long a, Map<String, AgentState> ag) { asOfMs = a; agents = ag; }
    }

    /** Parse the live feed JSON → per-agent states + the snapshot time. */
    public static Feed parseFeed(String json) throws Exception {
        JSONObject o = new JSONObject(json);
        long asOf = parseAsOf(o.getString("asOf"));
        JSONObject agents = o.getJSONObject("agents");
        Map<String, AgentState> m = new LinkedHashMap<>();
        JSONArray names = agents.names();
        // names() can return null for an empty object, so an empty "agents" gives an empty map
        // instead of throwing. The map keeps the order names() returns.
        for (int i = 0; i < (names == null ? 0 : names.length()); i++) {
            String key = names.getString(i);
            JSONObject a = agents.getJSONObject(key);
            m.put(key, new AgentState(
                mapState(a.optString("status", "")),
                a.optString("note", ""),
                a.optString("task", "")));
        }
        return new Feed(asOf, m);
    }

    /** asOf arrives as ISO-8601, with an offset or as an instant.
     * Unparseable → 0, which renders as stale. */
    static long parseAsOf(String iso) {
        try {
            // The offset form is tried first. Any text neither parser accepts yields 0, and
            // isStale treats 0 as stale.
            return OffsetDateTime.parse(iso).toInstant().toEpochMilli();
        } catch (Exception e) {
            try { return Instant.parse(iso).toEpochMilli(); }
            catch (Exception e2) { return 0L; }
        }
    }

    /** A snapshot older than STALE_MS at being rendered IS stale. */
    public static boolean isStale(long asOfMs, long nowMs) {
        // At the boundary, a snapshot exactly 600000 ms old is still fresh and one 600001 ms old
        // is stale. A timestamp later than nowMs is never stale.
        return asOfMs <= 0 || nowMs - asOfMs > STALE_MS;
    }

    /** Counts from a feed snapshot:
     * active = working + blocked + idle; busy = working. */
    public static int[] counts(List<CrewOffice.Seat> seats, CrewOffice.Feed feed) {
        // Returns {active, busy}. OFFLINE seats, including open chairs and seats missing from the
        // feed, count toward neither. Since each team has three Kit-side seats, a working "kit"
        // entry adds 3 to both active and busy for that team.
        int active = 0, busy = 0;
        for (CrewOffice.Seat s : seats) {
            State st = stateOf(s, feed).state;
            if (st == State.BUSY) { active++; busy++; }
            else if (st == State.IDLE || st == State.BLOCKED) active++;
        }
        return new int[]{active, busy};
    }

    /** One seat's live state from a feed snapshot. Kit-side seats share
     * Kit's own status (noted). null feed → offline. */
    public static CrewOffice.AgentState stateOf(CrewOffice.Seat seat, CrewOffice.Feed feed) {
        // The open-chair check runs before the feed check, so an open seat always reports "not
        // staffed", even before any snapshot has arrived.
        if (seat.feedId == null) return new CrewOffice.AgentState(State.OFFLINE, "seat open — not staffed", "");
        if (feed == null) return new CrewOffice.AgentState(State.OFFLINE, "no feed snapshot yet", "");
        CrewOffice.AgentState a = feed.agents.get(seat.feedId);
        if (a == null) return new CrewOffice.AgentState(State.OFFLINE, "not in the live feed", "");
        // A Kit-side seat keeps the agent's state and task but replaces the note. Every Kit-side
        // seat reads the same "kit" entry.
        if (seat.kitSide)
            return new CrewOffice.AgentState(a.state, "Kit-side seat — shared Kit status", a.task);
        return a;
    }

    // ---- work history ----

    public static final class WorkItem {
        public final String title;
        public final String outcome;
        public final String at;
        WorkItem(String t, String o, String a) { title = t; outcome = o; at = a; }
        /**
         * A part that is empty is dropped along with its separator, so a title alone with no
         * outcome or time prints as just the title.
         */
        public String line() { return title + (outcome.isEmpty() ? "" : " — " + outcome) + (at.isEmpty() ? "" : " (" + at + ")"); }
    }

    public static final class History {
        public final String source;
        public final String coverage;
        public final Map<String, List<WorkItem>> agents;
        History(String s, String c, Map<String, List<WorkItem>> a) { source = s; coverage = c; agents = a; }
    }

    /** Parse the history JSON into per-agent work items. */
    public static History parseHistory(String json) throws Exception {
        JSONObject o = new JSONObject(json);
        Map<String, List<WorkItem>> m = new LinkedHashMap<>();
        // A missing "agents" gives an empty map, but an agent whose value is not an array throws.
        JSONObject agents = o.optJSONObject("agents");
        if (agents != null) {
            JSONArray names = agents.names();
            for (int i = 0; i < (names == null ? 0 : names.length()); i++) {
                String key = names.getString(i);
                JSONArray arr = agents.getJSONArray(key);
                List<WorkItem> items = new ArrayList<>();
                for (int j = 0; j < arr.length(); j++) {
                    JSONObject it = arr.getJSONObject(j);
                    items.add(new WorkItem(
                        it.optString("title", ""),
                        it.optString("outcome", ""),
                        it.optString("at", "")));
                }
                m.put(key, items);
            }
        }
        return new History(o.optString("source", ""), o.optString("coverage", ""), m);
    }

    /** A seat's history by feed id. canarykane falls back to `kane` and
     * nas_laptop to `nas`. */
    public static List<WorkItem> historyFor(CrewOffice.Seat seat, CrewOffice.History hist) {
        if (hist == null || seat.feedId == null) return new ArrayList<>();
        // A fallback key is consulted only when the seat's own id has no entry. A hit returns the
        // stored list itself, and a miss returns a new empty list.
        List<WorkItem> h = hist.agents.get(seat.feedId);
        if (h == null && "canarykane".equals(seat.feedId)) h = hist.agents.get("kane");
        if (h == null && "nas_laptop".equals(seat.feedId)) h = hist.agents.get("nas");
        return h != null ? h : new ArrayList<WorkItem>();
    }

    /** Last-activity stamp for a seat (first history entry's date). */
    public static String lastActivity(CrewOffice.Seat seat, CrewOffice.History hist) {
        List<WorkItem> h = historyFor(seat, hist);
        // Uses the first entry as the list holds it; nothing is sorted here.
        return h.isEmpty() ? "" : h.get(0).at;
    }

    // ---- sprite routing ----

    /** Captain desk sprite, derived from the seat state. */
    static String captainSprite(State st) {
        switch (st) {
            case BUSY: return "desk_captain_busy";
            case BLOCKED: return "desk_captain_blocked";
            // IDLE falls through to the offline desk sprite here and in regularSprite. An idle
            // seat is shown by its lounge figure instead.
            default: return "desk_captain_offline";
        }
    }

    /** Regular desk sprite; busy desks alternate between two sprites by slot. */
    static String regularSprite(State st, int slot) {
        switch (st) {
            // Parity uses the raw slot counter, so busy desks still alternate after the anchor
            // index stops advancing.
            case BUSY: return (slot % 2 == 0) ? "desk_busy_a" : "desk_busy_b";
            case BLOCKED: return "desk_blocked";
            default: return "desk_offline";
        }
    }

    // ---- desk placement ----
    // Fixed anchors authored onto the 1920x1280 canvas.

    /** The canvas the anchors below were authored against. */
    public static final int CANVAS_W = 1920, CANVAS_H = 1280;

    // Desk anchors: x, y, draw width.
    public static final int[][] SLOT_ANCHORS = {
        {915, 615, 380}, {1090, 660, 400}, {1255, 735, 410},
        {1420, 810, 430}, {1570, 885, 450}, {960, 770, 440},
        {1125, 845, 460}, {1290, 920, 470}, {1455, 995, 480},
    };
    public static final int[] CAPTAIN_ANCHOR = {1010, 1145, 620};

    // Lounge anchors: x, y, draw height.
    public static final int[][] LOUNGE_ANCHORS = {
        {500, 1055, 200}, {650, 1100, 205}, {790, 1135, 195},
        {580, 1160, 210}, {880, 1150, 200}, {420, 1120, 195},
    };

    public static final class DeskPlacement {
        public final int seatIndex;
        public final int slotIndex;     // -1 for the captain desk
        public final boolean captain;
        public final String sprite;
        public final int anchorX, anchorY, drawWidth;
        public final State state;
        DeskPlacement(int seatIndex, int slotIndex, boolean captain, String sprite,
                      int anchorX, int anchorY, int drawWidth, State state) {
            this.seatIndex = seatIndex; this.slotIndex = slotIndex; this.captain = captain;
            this.sprite = sprite; this.anchorX = anchorX; this.anchorY = anchorY;
            this.drawWidth = drawWidth; this.state = state;
        }
    }

    public static final class LoungePlacement {
        public final int seatIndex;
        public final String sprite;
        public final int anchorX, anchorY, drawHeight;
        LoungePlacement(int seatIndex, String sprite, int anchorX, int anchorY, int drawHeight) {
            this.seatIndex = seatIndex; this.sprite = sprite;
            this.anchorX = anchorX; this.anchorY = anchorY; this.drawHeight = drawHeight;
        }
    }

    public static final class ScenePlan {
        public final List<DeskPlacement> desks;
        public final List<LoungePlacement> lounge;
        ScenePlan(List<DeskPlacement> d, List<LoungePlacement> l) { desks = d; lounge = l; }
    }

    /** Places non-captain seats at desk slots in seat order (the last slot
     * is reused once they run out), the captain at its own desk listed last,
     * and idle seats additionally at the lounge anchors, shifted right on
     * each wrap. */
    public static ScenePlan scenePlan(List<CrewOffice.Seat> seats, List<State> states) {
        List<DeskPlacement> desks = new ArrayList<>();
        List<LoungePlacement> lounge = new ArrayList<>();
        DeskPlacement captain = null;
        int slot = 0;
        int idleSlot = 0;
        for (int i = 0; i < seats.size(); i++) {
            CrewOffice.Seat s = seats.get(i);
            // A missing, short or null-holding state list defaults the seat to OFFLINE, so seats
            // and states may differ in length.
            State st = states != null && i < states.size() && states.get(i) != null
                ? states.get(i) : State.OFFLINE;
            if (s.captain) {
                captain = new DeskPlacement(i, -1, true, captainSprite(st),
                    CAPTAIN_ANCHOR[0], CAPTAIN_ANCHOR[1], CAPTAIN_ANCHOR[2], st);
            } else {
                // Nine anchors are available. Team 5's ten seats with one captain give nine desks,
                // which fills them exactly. A tenth non-captain seat would draw at the last anchor
                // on top of the ninth, while its slot number keeps counting.
                int[] a = SLOT_ANCHORS[Math.min(slot, SLOT_ANCHORS.length - 1)];
                desks.add(new DeskPlacement(i, slot, false, regularSprite(st, slot),
                    a[0], a[1], a[2], st));
                slot++;
            }
            if (st == State.IDLE) {
                // Anchors wrap every six idle seats, and each wrap shifts 36 px right. For
                // idleSlot 7: anchor 1, x = 650 + 36 = 686, sprite lounge_fig_2.
                int[] a = LOUNGE_ANCHORS[idleSlot % LOUNGE_ANCHORS.length];
                int x = a[0] + (idleSlot / LOUNGE_ANCHORS.length) * 36;
                lounge.add(new LoungePlacement(i,
                    "lounge_fig_" + (idleSlot % 3 + 1), x, a[1], a[2]));
                idleSlot++;
            }
        }
        List<DeskPlacement> all = new ArrayList<>(desks);
        // The captain is appended after all regular desks, so it comes last in the list.
        if (captain != null) all.add(captain);
        return new ScenePlan(all, lounge);
    }

    private CrewOffice() {}
}
