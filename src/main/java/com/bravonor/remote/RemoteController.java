package com.bravonor.remote;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Headless remote-control logic: loads the TV menu, sends taps, home/back and key
 * presses through a {@link Box}, and maps the replies to plain-language {@link Outcome}s.
 * It never draws anything.
 *
 * Every outgoing call carries a fresh id from {@link Trust#id16()} taken at the call site.
 */
public final class RemoteController {

    /** Wording shown when the TV could not leave the screen it is on. */
    public static final String FENCED_LINE =
            "The TV couldn\u2019t switch from the screen it\u2019s on. " +
            "Your tap was sent; nothing changed on the TV.";

    /** Wording for a TV that is still getting ready for this phone. */
    public static final String GETTING_READY_LINE =
            "Getting the TV ready for this phone\u2026 " +
            "This can take a minute after you trust it.";

    /** Whether the box has not yet received its revocation state. */
    public static boolean gettingReady(String code) {
        return "no_revocation_state".equals(code);
    }

    /**
     * Whether the error code is a session hiccup: no session opened yet
     * ({@code no_session}) or a replayed request counter ({@code ctr_replay}).
     */
    public static boolean sessionHiccup(String code) {
        return "no_session".equals(code)
                || "ctr_replay".equals(code);
    }

    /**
     * Whether a refusal line ({@link Outcome#line} from {@link #refusal}) is the line of
     * one of the trust-ending codes (see {@link #trustEnding}).
     */
    public static boolean trustEndingLine(String line) {
        if (line == null) return false;
        for (String code : new String[] {
                "revoked",
                "grant_expired",
                "clock_unknown",
                "box_identity_unavailable",
                "bad_challenge"}) {
            // Matching is by wording, so box_identity_unavailable and bad_challenge, which share a
            // line, both match. Changing the wording in refusal() keeps this check in step. This
            // list must match the one in trustEnding.
            if (refusal(code).line.equals(line)) return true;
        }
        return false;
    }

    /**
     * Whether an error code means the phone is no longer trusted: revoked, grant expired,
     * or a failed challenge.
     */
    public static boolean trustEnding(String code) {
        return "revoked".equals(code)
                || "grant_expired".equals(code)
                || "clock_unknown".equals(code)
                || "box_identity_unavailable".equals(code)
                || "bad_challenge".equals(code);
    }

    static final Set<String> PAD = new HashSet<>(Arrays.asList(
            "up", "down", "left", "right", "center"));

    public static final class Tile {
        public final String a;      // kind: open_menu | open_app | published_channel | channel_folder | open_wall | show_go
        public final String q;      // key
        public final String label;
        public final String menuVersion;
        /** child tiles (menus and folders); empty otherwise */
        public final List<Tile> items;
        /** show_go only: poster URL (null if absent) */
        public final String poster;
        /** true when the tile was built from a reply's {@code shows} rows */
        public final boolean showsSupplied;
        /** show_go only: the box's {@code app} for this show; null when absent. */
        public final String matchApp;
        /** show_go only: the box's {@code copy} text; null when absent. */
        public final String matchCopy;
        /** show_go only: season count (1..99); -1 when unknown. */
        public final int seasons;
        /** show_go only: per-season episode counts. */
        public final Map<Integer, Integer> epCounts;
        /** show_go only: per-season ordered episode titles. */
        public final Map<Integer, List<String>> epTitles;
        /** show_go only: per-season copy text. */
        public final Map<Integer, String> seasonCopies;
        /** published_channel only: optional network name. */
        public final String network;
        /** published_channel only: optional logo. */
        public final String logo;

        Tile(String kind, String key, String label, String menuVersion) {
            this(kind, key, label, menuVersion, Collections.<Tile>emptyList());
        }

        Tile(String kind, String key, String label, String menuVersion,
             List<Tile> items) {
            this(kind, key, label, menuVersion, items, null, false);
        }

        private Tile(String kind, String key, String label, String menuVersion,
                     List<Tile> items, String poster, boolean showsSupplied) {
            this(kind, key, label, menuVersion, items, poster, showsSupplied, null, null);
        }

        private Tile(String kind, String key, String label, String menuVersion,
                     List<Tile> items, String poster, boolean showsSupplied,
                     String matchApp, String matchCopy) {
            this(kind, key, label, menuVersion, items, poster, showsSupplied, matchApp, matchCopy, -1);
        }

        private Tile(String kind, String key, String label, String menuVersion,
                     List<Tile> items, String poster, boolean showsSupplied,
                     String matchApp, String matchCopy, int seasons) {
            this(kind, key, label, menuVersion, items, poster, showsSupplied, matchApp, matchCopy, seasons,
                    Collections.<Integer, Integer>emptyMap(), Collections.<Integer, List<String>>emptyMap(),
                    Collections.<Integer, String>emptyMap());
        }

        private Tile(String kind, String key, String label, String menuVersion,
                     List<Tile> items, String poster, boolean showsSupplied,
                     String matchApp, String matchCopy, int seasons,
                     Map<Integer, Integer> epCounts, Map<Integer, List<String>> epTitles,
                     Map<Integer, String> seasonCopies) {
            this(kind, key, label, menuVersion, items, poster, showsSupplied, matchApp, matchCopy, seasons,
                    epCounts, epTitles, seasonCopies, null, null);
        }

        private Tile(String kind, String key, String label, String menuVersion,
                     List<Tile> items, String poster, boolean showsSupplied,
                     String matchApp, String matchCopy, int seasons,
                     Map<Integer, Integer> epCounts, Map<Integer, List<String>> epTitles,
                     Map<Integer, String> seasonCopies, String network, String logo) {
            this.a = kind;
            this.q = key;
            this.label = label;
            this.menuVersion = menuVersion;
            // The list is wrapped but not copied. Callers hand over ownership and must not change
            // the list afterwards. The maps below are copied into TreeMaps, so seasons iterate in
            // ascending order.
            this.items = Collections.unmodifiableList(items);
            this.poster = poster;
            this.showsSupplied = showsSupplied;
            this.matchApp = matchApp;
            this.matchCopy = matchCopy;
            this.seasons = seasons;
            this.epCounts = Collections.unmodifiableMap(new TreeMap<>(epCounts));
            Map<Integer, List<String>> lists = new TreeMap<>();
            for (Map.Entry<Integer, List<String>> e : epTitles.entrySet()) {
                // Each title list is copied before wrapping, so later changes to the caller's
                // lists do not reach the tile.
                lists.put(e.getKey(), Collections.unmodifiableList(new ArrayList<>(e.getValue())));
            }
            this.epTitles = Collections.unmodifiableMap(lists);
            this.seasonCopies = Collections.unmodifiableMap(new TreeMap<>(seasonCopies));
            this.network = network;
            this.logo = logo;
        }

        Tile withEpisodeData(Map<Integer, Integer> epCounts,
                             Map<Integer, List<String>> epTitles,
                             Map<Integer, String> seasonCopies) {
            return new Tile(a, q, label, menuVersion, items, poster, showsSupplied,
                    matchApp, matchCopy, seasons, epCounts, epTitles, seasonCopies, network, logo);
        }

        Tile withChannelData(String network, String logo) {
            return new Tile(a, q, label, menuVersion, items, poster, showsSupplied,
                    matchApp, matchCopy, seasons, epCounts, epTitles, seasonCopies, network, logo);
        }

        Tile withVersion(String version) {
            return new Tile(a, q, label, version, items, poster, showsSupplied,
                    matchApp, matchCopy, seasons, epCounts, epTitles, seasonCopies, network, logo);
        }

        Tile withVersionDeep(String version) {
            List<Tile> rows = new ArrayList<>();
            for (Tile row : items) rows.add(row.withVersionDeep(version));
            return new Tile(a, q, label, version, rows, poster, showsSupplied,
                    matchApp, matchCopy, seasons, epCounts, epTitles, seasonCopies, network, logo);
        }
    }

    public static final class Outcome {
        /** the tapped tile, or for a confirmed wall open the wall with its show rows; else null */
        public final Tile menu;
        public final String line;
        public final boolean refreshMenu;
        /** True when the TV confirmed the destination. */
        public final boolean opened;
        /**
         * Episode status reported for a targeted show tap; null for ordinary refusals
         * and non-episode actions.
         */
        public final String episodeStatus;
        /** Landed season/episode reported by the TV for a targeted show tap;
         *  {@code -1} when unknown. */
        public final int landedSeason;
        public final int landedEpisode;

        Outcome(String line, boolean refreshMenu) {
            this(line, refreshMenu, false);
        }

        private Outcome(String line, boolean refreshMenu, boolean opened) {
            this(line, refreshMenu, opened, null);
        }

        private Outcome(String line, boolean refreshMenu, boolean opened, Tile menu) {
            this(line, refreshMenu, opened, menu, null, -1, -1);
        }

        private Outcome(String line, boolean refreshMenu, boolean opened, Tile menu,
                        String episodeStatus, int landedSeason, int landedEpisode) {
            this.menu = menu;
            this.line = line;
            this.refreshMenu = refreshMenu;
            this.opened = opened;
            this.episodeStatus = episodeStatus;
            this.landedSeason = landedSeason;
            this.landedEpisode = landedEpisode;
        }
    }

    /**
     * The TV box the controller talks to. Each call takes a fresh request id as its
     * first argument.
     */
    public interface Box {
        JSONObject menu() throws Exception;
        BoxClient.Reply action(String requestId, String menuVersion,
                               String kind, String key) throws Exception;
        BoxClient.Reply keys(String requestId, List<String> keys) throws Exception;
        /** An action aimed at a season/episode; by default a plain action. */
        default BoxClient.Reply actionTargeted(String requestId, String menuVersion,
                                               String kind, String key, int season, int episode)
                throws Exception {
            return action(requestId, menuVersion, kind, key);
        }
    }

    // --- MENU -----------------------------------------------------------------

    public String menuVersion = "";
    /** prematch_seq read off the /menu reply; -1 when absent. */
    public long prematchSeq = -1L;
    public final List<Tile> tiles = new ArrayList<>();

    final Box box;

    public RemoteController(Box box) {
        this.box = box;
    }

    /** GET /menu and rebuild {@link #tiles}: watch apps, menus, channel menus, walls. */
    public void loadMenu() throws Exception {
        // The reply is fetched before anything is cleared, so a failed fetch leaves tiles and
        // menuVersion as they were.
        JSONObject m = box.menu();
        this.menuVersion = m.optString("menu_version", "");
        this.prematchSeq = m.optLong("prematch_seq", -1L);
        // Tiles are rebuilt in a fixed order: watch apps, menus, channel folders, then walls.
        // findTile returns the first match in this order.
        tiles.clear();
        JSONArray watch = m.optJSONArray("watch");
        if (watch != null) {
            for (int i = 0; i < watch.length(); i++) {
                tiles.add(new Tile("open_app", watch.getJSONObject(i).getString("id"),
                        watch.getJSONObject(i).getString("label"), menuVersion));
            }
        }
        JSONArray menus = m.optJSONArray("menus");
        if (menus != null) {
            for (int i = 0; i < menus.length(); i++) {
                JSONObject menu = menus.getJSONObject(i);
                JSONArray apps = menu.optJSONArray("apps");
                List<Tile> sub = new ArrayList<>();
                if (apps != null) {
                    for (int j = 0; j < apps.length(); j++) {
                        JSONObject app = apps.getJSONObject(j);
                        sub.add(new Tile("open_app", app.getString("id"), app.getString("label"),
                                menuVersion));
                    }
                }
                tiles.add(new Tile("open_menu", menu.getString("id"), menu.getString("name"),
                        menuVersion, sub));
            }
        }
        JSONArray channelMenus = m.optJSONArray("channel_menus");
        if (channelMenus != null) {
            for (int i = 0; i < channelMenus.length(); i++) {
                tiles.add(channelFolder(channelMenus.getJSONObject(i)));
            }
        }
        JSONArray walls = m.optJSONArray("walls");
        if (walls != null) {
            for (int i = 0; i < walls.length(); i++) {
                tiles.add(new Tile("open_wall", walls.getJSONObject(i).getString("id"),
                        walls.getJSONObject(i).getString("name"), menuVersion));
            }
        }
    }

    private Tile channelFolder(JSONObject group) throws JSONException {
        // A folder's label is used as both its key and its label. Two folders with the same label
        // therefore share a key, and findTile returns the first one.
        String groupId = group.getString("label");
        List<Tile> sub = new ArrayList<>();
        JSONArray feeds = group.optJSONArray("feeds");
        if (feeds != null) {
            for (int i = 0; i < feeds.length(); i++) {
                JSONObject feed = feeds.getJSONObject(i);
                // The channel number becomes the tile key as a decimal string, for example 7
                // becomes "7".
                String number = String.valueOf(feed.getInt("number"));
                String network = feed.optString("network", "").trim();
                String logo = feed.optString("logo", "").trim();
                Tile tile = new Tile("published_channel", number,
                        feed.getString("label"), menuVersion);
                // Blank network and logo values are stored as null. Tiles without either keep the
                // plain constructor's nulls.
                if (!network.isEmpty() || !logo.isEmpty()) {
                    tile = tile.withChannelData(network.isEmpty() ? null : network,
                            logo.isEmpty() ? null : logo);
                }
                sub.add(tile);
            }
        }
        JSONArray groups = group.optJSONArray("groups");
        if (groups != null) {
            for (int i = 0; i < groups.length(); i++) {
                // Nested groups are added after the channels, so a folder lists its channels
                // before its subfolders.
                sub.add(channelFolder(groups.getJSONObject(i)));
            }
        }
        return new Tile("channel_folder", groupId, groupId, menuVersion, sub);
    }

    // --- TAP ------------------------------------------------------------------

    /** Taps a tile; a {@code menu_changed} refusal reloads the menu and resends once. */
    public Outcome tap(Tile t) {
        Outcome first = tapOnce(t);
        if (!isMenuChanged(first)) return first;
        // Only one retry is made. The resend goes through tapShowOnce, not tap, so a second
        // menu_changed is returned to the caller as it is.
        return resendAfterRefresh(t, 0, 0);
    }

    private Outcome tapOnce(Tile t) {
        // The destination the TV must report as "landed" to confirm this tap.
        String line = t.a.equals("open_menu") ? "TvMenuActivity"
                : t.a.equals("open_wall") ? "TvWallActivity"
                : t.a.equals("show_go") ? "CatalogShowPage:" + t.q
                : t.q;
        return send(() -> box.action(Trust.id16(), t.menuVersion, t.a, t.q),
                t.label, line, t);
    }

    /** True only for the {@code menu_changed} refusal. */
    static boolean isMenuChanged(Outcome outcome) {
        // Matching is done by wording as well as refreshMenu. not_in_menu also sets refreshMenu,
        // but it is never retried.
        return outcome != null && outcome.refreshMenu
                && refusal("menu_changed").line.equals(outcome.line);
    }

    /** Reloads the menu and resends a tap against the new version. */
    public Outcome resendStaleTap(Tile attempted) {
        return resendAfterRefresh(attempted, 0, 0);
    }

    /** Reloads the menu and resends a season/episode tap against the new version. */
    public Outcome resendStaleShow(Tile attempted,
                                   int season, int episode) {
        return resendAfterRefresh(attempted, season, episode);
    }

    private Outcome resendAfterRefresh(Tile attempted,
                                       int season, int episode) {
        // The menu is reloaded first so that findTile searches the new tiles and menuVersion holds
        // the new version.
        try {
            loadMenu();
        } catch (Exception e) {
            // A failed reload yields the menu_changed outcome again, with refreshMenu set. Callers
            // see the same wording as a stale menu.
            return refusal("menu_changed");
        }
        // Prefer the same (kind, key) tile from the new menu; else re-stamp the old one.
        Tile fresh = findTile(attempted.a, attempted.q);
        // withVersion stamps only this tile. Its children keep their old version, unlike
        // reversioned().
        Tile retry = fresh == null ? attempted.withVersion(menuVersion) : fresh;
        return tapShowOnce(retry, season, episode);
    }

    private Tile findTile(String kind, String key) {
        for (Tile tile : tiles) {
            Tile found = findTile(tile, kind, key);
            if (found != null) return found;
        }
        return null;
    }

    private Tile findTile(Tile tile, String kind, String key) {
        // The search compares both kind and key, so an app and a channel with the same key are
        // never confused. It goes depth-first, in menu order.
        if (tile.a.equals(kind) && tile.q.equals(key)) return tile;
        for (Tile item : tile.items) {
            Tile found = findTile(item, kind, key);
            if (found != null) return found;
        }
        return null;
    }

    /** The tile (and its children) stamped with the current menu version. */
    public Tile reversioned(Tile tile) {
        // This returns the same instance when the version already matches. Null passes through
        // unchanged.
        return tile == null || tile.menuVersion.equals(menuVersion)
                ? tile : tile.withVersionDeep(menuVersion);
    }

    /**
     * Show tap, optionally aimed at a season/episode; season and episode both 0 is a
     * plain tap. A {@code menu_changed} refusal reloads the menu and resends once.
     */
    public Outcome tapShow(Tile t, int season, int episode) {
        Outcome first = tapShowOnce(t, season, episode);
        if (isMenuChanged(first)) {
            return resendAfterRefresh(t, season, episode);
        }
        return first;
    }

    private Outcome tapShowOnce(Tile t, int season, int episode) {
        // Season and episode both 0 or below means a plain open. Season 0 with episode 3 is not a
        // plain open; it reaches the range check and nothing is sent.
        if (season <= 0 && episode <= 0) {
            return tapOnce(t); // plain open
        }
        // Season must be 1..99. Episode must be 0..500, where 0 aims at the season only. For
        // example, (2, 0) opens Season 2, and (100, 1) is refused here.
        if (season < 1 || season > 99 || episode < 0 || episode > 500) {
            // Out-of-range numbers; nothing is sent. episode == 0 means season only.
            return new Outcome(
                    "That season or episode number doesn't look right. Nothing was sent.",
                    false);
        }
        String mismatch = EpisodePicker.validateError(t, season, episode);
        // A non-null text means the numbers do not fit this show. The text is shown with "Nothing
        // was sent." and no call is made.
        if (mismatch != null) {
            return new Outcome(mismatch + " Nothing was sent.", false);
        }
        String line = "CatalogShowPage:" + t.q;
        return send(() -> box.actionTargeted(Trust.id16(), t.menuVersion, t.a, t.q, season, episode),
                t.label, line, t, season, episode);
    }

    /**
     * The outcome wording for a season/episode tap, by the TV's episode status.
     * Landed numbers reported by the TV win over the requested ones.
     */
    static String episodeLine(String status, String label,
                              int season, int episode,
                              int landedSeason, int landedEpisode) {
        switch (status) {
            case "landed": {
                // Landed numbers win only when positive. send() has already turned out-of-range
                // values into -1. For example, asking for S2E5 when the TV reports landed S2E6
                // gives "Season 2, Episode 6". Statuses other than "landed" always quote the
                // requested numbers.
                int landS = landedSeason > 0 ? landedSeason : season;
                int landE = landedEpisode > 0 ? landedEpisode : episode;
                return "Opened " + label + " - Season " + landS
                        + ", Episode " + landE + ".";
            }
            case "season_not_found":
                return "The TV couldn't find Season " + season
                        + " of " + label + ".";
            case "episode_not_found":
                return "The TV couldn't find Episode " + episode
                        + " in Season " + season + " of " + label + ".";
            case "landing_unverified":
                return "The TV couldn't confirm it landed on Season " + season
                        + ", Episode " + episode + " of " + label + ".";
            default:
                return "The TV couldn't land that episode of " + label + ".";
        }
    }

    // --- HOME / BACK ----------------------------------------------------------

    public Outcome homeOrBack(String which) {
        if (!which.equals("home") && !which.equals("back")) {
            throw new IllegalArgumentException(which);
        }
        // Home and back send a null key against the current menu version. No landed destination is
        // required for them to count as done.
        return send(() -> box.action(Trust.id16(), menuVersion, which, null),
                which.equals("home") ? "TV home" : "Back");
    }

    // --- KEYS -----------------------------------------------------------------

    public Outcome key(String pad) {
        if (!PAD.contains(pad)) throw new IllegalArgumentException(pad);
        // Each call sends exactly one pad key. An unknown key throws before anything is sent.
        return send(() -> box.keys(Trust.id16(), Collections.singletonList(pad)), null);
    }

    // --- shared send + uniform reply handling ----------------------------------

    interface Call {
        BoxClient.Reply run() throws Exception;
    }

    Outcome send(Call call, String line) {
        return send(call, line, null, null);
    }

    private Outcome send(Call call, String line, String refreshLandedKey, Tile refreshTile) {
        return send(call, line, refreshLandedKey, refreshTile, 0, 0);
    }

    /**
     * Runs the call and maps the reply to an outcome. A non-null
     * {@code refreshLandedKey} must match the reply's {@code landed} for the tap to count
     * as opened; a positive {@code season} reads the reply's episode status.
     */
    private Outcome send(Call call, String line, String refreshLandedKey, Tile refreshTile,
                         int season, int episode) {
        BoxClient.Reply reply;
        try {
            reply = call.run();
        } catch (BoxClient.Refused e) {
            return refusal(e.code); // transport-level refusal
        } catch (Exception e) {
            // Any other failure, including a timeout, is reported as uncertain rather than
            // refused, because the TV may still have acted.
            return new Outcome("Not sure the TV got that. Look at the TV.", false);
        }
        JSONObject j;
        try {
            j = reply.json();
        } catch (Exception e) {
            return new Outcome("Not sure the TV got that. Look at the TV.", false);
        }
        if (!j.optBoolean("ok", false)) {
            // When a reply has ok false and no error code, the lookup key is "". That falls
            // through to the generic "The TV said no."
            return refusal(j.optString("error", ""));
        }
        // A repeat is checked before result, so a replayed reply is never mapped to opened,
        // refused or not found.
        if (j.optBoolean("repeat", false)) {
            return new Outcome("Already done.", false);
        }
        String result = j.optString("result", "done");
        // An uncertain result is never reported as opened or refused.
        if (result.equals("uncertain")) {
            return new Outcome("Not sure the TV got that. Look at the TV.", false);
        }
        if (result.equals("refused")) {
            return refusal(j.optString("why", ""));
        }
        // This check runs for every reply, plain taps included. An episode_status of "not_found"
        // ends the call here before any landed check.
        if (result.equals("not_found") || "not_found".equals(j.optString("episode_status", ""))) {
            return new Outcome(notFoundLine(refreshTile), false);
        }
        // Note the two readings of "result". The local result defaults to "done" when the field is
        // absent, but this check reads it with no default. A reply without a result field
        // therefore never confirms a plain tap, even when landed matches.
        boolean opened = refreshLandedKey != null
                && "done".equals(j.optString("result")) && refreshLandedKey.equals(j.optString("landed"));
        // Only targeted show taps pass a season above 0. Plain taps, home/back and keys always
        // skip the episode branch, even if the reply carries an episode_status.
        String episodeStatus = season > 0 ? j.optString("episode_status", "") : "";
        if (!episodeStatus.isEmpty() && !"no_target".equals(episodeStatus)) {
            // On the episode path, a reply with no result field does count as done. Opened is true
            // only when the status is "landed" and either the landed key matched or result is
            // "done" or absent.
            opened = ("landed".equals(episodeStatus) && (opened || "done".equals(result)));
            int ls = j.optInt("landed_season", -1);
            if (ls < 1 || ls > 99) ls = -1;
            int le = j.optInt("landed_episode", -1);
            if (le < 1 || le > 500) le = -1;
            return new Outcome(episodeLine(episodeStatus, refreshTile.label, season, episode, ls, le),
                    false, opened, null, episodeStatus, ls, le);
        }
        // A tap that names a destination fails when the TV reports a different landed value, or no
        // landed value at all. Home/back and keys pass null and skip this check.
        if (refreshLandedKey != null && !opened) {
            return new Outcome("The TV did not confirm the destination.", false);
        }
        Tile menu = refreshTile;
        JSONArray shows = j.optJSONArray("shows");
        // Show rows replace the wall's children only when the open was confirmed. The rebuilt tile
        // has showsSupplied set, so callers can tell it from the menu's own wall tile.
        if (opened && refreshTile != null && refreshTile.a.equals("open_wall") && shows != null) {
            menu = new Tile(refreshTile.a, refreshTile.q, refreshTile.label,
                    refreshTile.menuVersion, showRows(shows, refreshTile.menuVersion), null, true);
        }
        // Key presses pass a null line, so a successful press yields an empty line.
        return new Outcome(line != null ? "Opened " + line + "." : "", false, opened, menu);
    }

    static String notFoundLine(Tile tile) {
        String label = tile == null || tile.label.isEmpty() ? "that show" : tile.label;
        return "Couldn't find " + label + " in Heat.";
    }

    /** The number as an int when it is whole and within [min, max]; else -1. */
    static int wholeNumber(Object value, int min, int max) {
        if (!(value instanceof Number)) {
            return -1;
        }
        double d = ((Number) value).doubleValue();
        // NaN fails the floor test, and infinities fail the range test, so both give -1. For
        // example, 3.0 gives 3, 3.5 gives -1, and the string "3" gives -1 because it is not a
        // Number. -1 can stand for "invalid" only because every caller's min is at least 1.
        if (d == Math.floor(d) && !(d < min) && !(d > max)) {
            return (int) d;
        }
        return -1;
    }

    /** A season number key (1..99), or -1 when the key is not one. */
    static int seasonKey(String key) {
        try {
            // parseInt accepts leading zeros and a plus sign. "03", "+3" and "3" all become season
            // 3, and the last one iterated overwrites the others in the map.
            return wholeNumber(Integer.parseInt(key), 1, 99);
        } catch (Exception e) {
            return -1;
        }
    }

    /** Per-season episode counts {"N":count}; invalid entries are skipped. */
    static Map<Integer, Integer> parseEpCounts(JSONObject json) {
        Map<Integer, Integer> out = new TreeMap<>();
        if (json != null) {
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String k = keys.next();
                int season = seasonKey(k);
                if (season < 1) continue;
                // Counts must be whole and within 1..500. A count of 0 drops the season rather
                // than storing it.
                int count = wholeNumber(json.opt(k), 1, 500);
                if (count > 0) out.put(season, count);
            }
        }
        return out;
    }

    /** Per-season episode titles {"N":[...]}; blank titles are skipped, at most 500 per season. */
    static Map<Integer, List<String>> parseEpTitles(JSONObject json) {
        Map<Integer, List<String>> out = new TreeMap<>();
        if (json != null) {
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String k = keys.next();
                int season = seasonKey(k);
                if (season < 1) continue;
                JSONArray titles = json.optJSONArray(k);
                if (titles == null) continue;
                List<String> list = new ArrayList<>();
                // The cap of 500 counts only kept titles. Blank entries are skipped and do not use
                // up the limit.
                for (int i = 0; i < titles.length() && list.size() < 500; i++) {
                    String title = titles.optString(i, "").trim();
                    if (!title.isEmpty()) list.add(title);
                }
                if (!list.isEmpty()) out.put(season, list);
            }
        }
        return out;
    }

    /** Per-season copy {"N":"..."}; blank entries are skipped. */
    static Map<Integer, String> parseSeasonCopies(JSONObject json) {
        Map<Integer, String> out = new TreeMap<>();
        if (json != null) {
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String k = keys.next();
                int season = seasonKey(k);
                if (season < 1) continue;
                String copy = json.optString(k, "").trim();
                if (!copy.isEmpty()) out.put(season, copy);
            }
        }
        return out;
    }

    /**
     * Turns a reply's {@code shows} rows into show_go tiles. Rows without a key or
     * title are skipped; optional {@code app}/{@code copy}, season count and per-season
     * data are carried over when present.
     */
    public static List<Tile> showRows(JSONArray shows, String menuVersion) {
        List<Tile> out = new ArrayList<>();
        for (int i = 0; i < shows.length(); i++) {
            JSONObject r = shows.optJSONObject(i);
            if (r == null || r.optString("key").isEmpty() || r.optString("title").isEmpty()) continue;
            // isNull is true both for a missing poster and for JSON null, so both give a null
            // poster. rowsOf writes JSON null back out, which keeps the round trip stable.
            String poster = r.isNull("poster") ? null : r.optString("poster");
            String app = r.optString("app", "");
            String copy = r.optString("copy", "");
            int seasons = r.optInt("seasons", -1);
            // Outside 1..99, the season count is treated as unknown (-1). rowsOf then omits it.
            if (seasons < 1 || seasons > 99) seasons = -1;
            Tile row = new Tile("show_go", r.optString("key"), r.optString("title"),
                    menuVersion, Collections.<Tile>emptyList(), poster, false,
                    app.isEmpty() ? null : app, copy.isEmpty() ? null : copy, seasons);
            Map<Integer, Integer> epCounts = parseEpCounts(r.optJSONObject("ep_counts"));
            Map<Integer, List<String>> epTitles = parseEpTitles(r.optJSONObject("ep_titles"));
            Map<Integer, String> seasonCopies = parseSeasonCopies(r.optJSONObject("season_copies"));
            // The three maps are attached only when at least one holds data. Otherwise the row
            // keeps the shared empty maps from the constructor.
            if (!epCounts.isEmpty() || !epTitles.isEmpty() || !seasonCopies.isEmpty()) {
                row = row.withEpisodeData(epCounts, epTitles, seasonCopies);
            }
            out.add(row);
        }
        return out;
    }

    /** Writes show_go tiles back to the JSON row shape read by {@link #showRows}. */
    public static JSONArray rowsOf(List<Tile> rows) {
        JSONArray out = new JSONArray();
        try {
            for (Tile r : rows) {
                // Only show_go tiles have a row shape. Any other kind is dropped from the output.
                if (!"show_go".equals(r.a)) continue;
                JSONObject row = new JSONObject()
                        .put("key", r.q)
                        .put("title", r.label)
                        .put("poster", r.poster == null ? JSONObject.NULL : r.poster);
                if (r.matchApp != null) row.put("app", r.matchApp);
                if (r.matchCopy != null) row.put("copy", r.matchCopy);
                if (r.seasons > 0) row.put("seasons", r.seasons);
                if (!r.epCounts.isEmpty()) {
                    JSONObject ec = new JSONObject();
                    for (java.util.Map.Entry<Integer, Integer> e : r.epCounts.entrySet())
                        ec.put(String.valueOf(e.getKey()), e.getValue());
                    row.put("ep_counts", ec);
                }
                if (!r.epTitles.isEmpty()) {
                    JSONObject et = new JSONObject();
                    for (java.util.Map.Entry<Integer, List<String>> e : r.epTitles.entrySet())
                        et.put(String.valueOf(e.getKey()), new JSONArray(e.getValue()));
                    row.put("ep_titles", et);
                }
                if (!r.seasonCopies.isEmpty()) {
                    JSONObject sc = new JSONObject();
                    for (java.util.Map.Entry<Integer, String> e : r.seasonCopies.entrySet())
                        sc.put(String.valueOf(e.getKey()), e.getValue());
                    row.put("season_copies", sc);
                }
                out.put(row);
            }
        } catch (org.json.JSONException ignored) {}
        return out;
    }

    // --- refusal wording --------------------------------------------------------

    /** The plain-language outcome for an error or refusal code. */
    public static Outcome refusal(String error) {
        switch (error) {
            case "menu_changed":
                return new Outcome("The TV's menu changed. Here's the new one.", true);
            case "not_in_menu":
                return new Outcome("That isn't on the TV's menu any more.", true);
            case "revoked":
                return new Outcome("This phone is no longer trusted for the TV remote.",
                        false);
            case "grant_expired":
                return new Outcome("This phone's TV trust has run out. The home "
                        + "server must re-trust it.", false);
            case "clock_unknown":
                return new Outcome("The TV's clock isn't set yet. Try again in a minute.",
                        false);
            case "box_identity_unavailable":
            case "bad_challenge":
                return new Outcome("TV identity not confirmed yet.", false);
            case "audit_unavailable":
                return new Outcome("The TV can't record actions right now, so it "
                        + "isn't taking any.", false);
            case "no_revocation_state":
                return new Outcome("TV remote not ready yet: the TV hasn't received its "
                        + "safety list from the home server.", false);
            case "fenced_front":
                return new Outcome(FENCED_LINE, false);
            case "show_go_running":
                return new Outcome("The TV is still loading a show. Try again in a moment.",
                        false);
            case "busy":
                return new Outcome("The TV is busy with another action.", false);
            case "rate_limited":
                return new Outcome("The TV asked to slow down. Try again in a few seconds.",
                        false);
            case "no_session":
            case "ctr_replay":
                return new Outcome("Didn't reach the TV. Tap again.", false);
            default:
                return new Outcome("The TV said no.", false);
        }
    }
}
