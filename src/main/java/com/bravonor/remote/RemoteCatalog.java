/*
 * Turns a catalog JSON document into an immutable list of phone tiles, and can add channel folders
 * built from a separate channel-index JSON string. parse checks the document header and hands off
 * to build. build groups titles by platform and by kind, then emits tiles in a fixed order. Show
 * rows come from showTiles, which feeds the titles through a RemoteController driving a scripted
 * in-memory box. The channel helpers each reparse the channel string on their own, and folderRow
 * recurses through nested groups. A failure inside a channel helper drops only that folder, while
 * a failure anywhere in build makes parse return null.
 */
package com.bravonor.remote;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * CLIENT: builds phone tiles from a catalog document (platforms, titles and a
 * sequence number) and an optional published-channel index.
 */
public final class RemoteCatalog {
    /**
     * The first element of each pair is looked up in the feed map by its number string; the second
     * element is not read in this class. Array order sets the order of tiles inside the locals
     * folder.
     */
    static final String[][] TWIN_CITIES_LOCALS = {
        {"450", "KARE"}, {"451", "WCCO"}, {"452", "KSTP"},
        {"453", "KMSP"}, {"727", "KTCA"}
    };

    /**
     * An immutable snapshot of one parsed catalog; the services list is wrapped unmodifiable, so
     * callers cannot reorder or extend it.
     */
    public static final class Catalog {
        /** The catalog's sequence number. */
        public final long seq;
        /**
         * Derived from seq rather than read from the document, so a catalog with seq 42 always
         * reports "local:42", the same string build stamps on every tile.
         */
        public final String menuVersion;
        public final List<RemoteController.Tile> services;
        /**
         * These counts are raw array lengths taken by build, so they include entries that build
         * skipped for missing fields.
         */
        public final int platformCount;
        public final int titleCount;

        Catalog(long seq, List<RemoteController.Tile> services, int platformCount, int titleCount) {
            this.seq = seq;
            this.menuVersion = "local:" + seq;
            this.services = Collections.unmodifiableList(services);
            this.platformCount = platformCount;
            this.titleCount = titleCount;
        }

        /**
         * Linear scan over services; the first match wins and null comes back when nothing
         * matches, including for a null-safe miss on an empty list.
         */
        public RemoteController.Tile service(String key) {
            for (RemoteController.Tile service : services) {
                if (service.q.equals(key)) return service;
            }
            return null;
        }
    }

    private RemoteCatalog() { }

    public static Catalog parse(byte[] catalogJson) {
        return parse(catalogJson, null);
    }

    /**
     * Returns null instead of throwing for every rejection: a null or empty byte array, a schema
     * other than 1, a missing or negative seq, an empty platforms or titles array, or any
     * exception raised while building.
     */
    public static Catalog parse(byte[] catalogJson, String channelsJson) {
        try {
            if (catalogJson == null || catalogJson.length == 0) return null;
            JSONObject doc = new JSONObject(new String(catalogJson, StandardCharsets.UTF_8));
            // A missing schema defaults to -1, so documents without the field are rejected just
            // like unknown schema versions.
            if (doc.optInt("schema", -1) != 1) return null;
            long seq = doc.optLong("seq", -1);
            if (seq < 0) return null;

            JSONArray platforms = doc.optJSONArray("platforms");
            JSONArray titles = doc.optJSONArray("titles");
            // Both arrays must be present and non-empty; a catalog with platforms but no titles
            // yields null rather than empty tiles.
            if (platforms == null || platforms.length() == 0 || titles == null || titles.length() == 0) {
                return null;
            }
            return build(doc, seq, platforms, titles, channelsJson);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Tiles are added in a fixed top-level order: platforms in document order, the three profile
     * walls, the channel-index folder, the Sports folder, then TV Shows and Movies.
     */
    static Catalog build(JSONObject doc, long seq, JSONArray platforms, JSONArray titles,
                         String channelsJson) throws Exception {
        String menuVersion = "local:" + seq;
        // LinkedHashMap keeps titles in document order within each platform's list; a title
        // listing the same platform twice is added to that list twice.
        Map<String, List<JSONObject>> byPlatform = new LinkedHashMap<>();
        List<JSONObject> tv = new ArrayList<>();
        List<JSONObject> movies = new ArrayList<>();
        for (int i = 0; i < titles.length(); i++) {
            JSONObject title = titles.optJSONObject(i);
            // A title needs both a non-empty key and a non-empty title to appear anywhere; skipped
            // ones are still counted in titleCount.
            if (title == null || title.optString("key").isEmpty() || title.optString("title").isEmpty()) continue;
            // Only the exact kind "movie" routes to Movies; a missing, empty or unknown kind falls
            // into the TV list.
            if ("movie".equals(title.optString("kind"))) movies.add(title);
            else tv.add(title);
            JSONArray titlePlatforms = title.optJSONArray("platforms");
            for (int p = 0; titlePlatforms != null && p < titlePlatforms.length(); p++) {
                String platform = titlePlatforms.optString(p);
                if (platform.isEmpty()) continue;
                byPlatform.computeIfAbsent(platform, k -> new ArrayList<>()).add(title);
            }
        }

        List<RemoteController.Tile> services = new ArrayList<>();
        // Pluto and Tubi are left out of the phone's service list.
        for (int i = 0; i < platforms.length(); i++) {
            JSONObject platform = platforms.optJSONObject(i);
            if (platform == null) continue;
            String id = platform.optString("id");
            // An empty id is skipped as well, since it could never match a title's platform entry.
            if (id.isEmpty() || id.equals("pluto") || id.equals("tubi")) continue;
            // A platform with no matching titles still gets a tile; showTiles returns an empty
            // child list for it.
            List<JSONObject> found = byPlatform.getOrDefault(id, java.util.Collections.emptyList());
            services.add(new RemoteController.Tile("open_wall", "platform:" + id,
                platform.optString("name", id), menuVersion, showTiles(found, menuVersion)));
        }

        // the profile order and labels.
        for (String[] profile : new String[][] {
                {"family:alex", "Alex\u2019s Shows"},
                {"family:sam", "Sam\u2019s Shows"},
                {"family:jordan", "Jordan\u2019s Shows"}}) {
            // These profile walls use the four-argument constructor, so no child tiles are
            // attached to them here.
            services.add(new RemoteController.Tile("open_wall", profile[0], profile[1], menuVersion));
        }

        // Published channel folders and the Sports folder precede the
        // library rows at this top level.
        RemoteController.Tile channelsFolder = channelFolder(channelsJson, menuVersion);
        // Each optional folder is added only when its helper returns non-null; a null or empty
        // channel string omits both.
        if (channelsFolder != null) services.add(channelsFolder);
        RemoteController.Tile sports = sportsFolder(channelsJson, menuVersion);
        if (sports != null) services.add(sports);
        services.add(new RemoteController.Tile("open_wall", "library:tv", "TV Shows", menuVersion,
            showTiles(tv, menuVersion)));
        services.add(new RemoteController.Tile("open_wall", "library:movie", "Movies", menuVersion,
            showTiles(movies, menuVersion)));
        // platforms.length() counts every platform entry, including skipped and excluded ids.
        return new Catalog(seq, services, platforms.length(), titles.length());
    }

    /**
     * Catalog titles as show tiles: the titles are turned into a TvWallActivity
     * reply from a scripted box, and the tiles are the wall that
     * {@link RemoteController} builds from tapping its first tile.
     */
    static List<RemoteController.Tile> showTiles(List<JSONObject> titles, final String menuVersion)
            throws Exception {
        // Returning early also avoids building a controller for an empty list, so empty platforms
        // never touch RemoteController.
        if (titles.isEmpty()) return Collections.emptyList();
        JSONArray shows = new JSONArray();
        for (JSONObject title : titles) {
            JSONObject show = new JSONObject();
            show.put("key", title.optString("key"));
            show.put("title", title.optString("title"));
            String poster = title.optString("poster_url", "");
            // An empty or absent poster_url becomes JSON null rather than an empty string.
            show.put("poster", poster.isEmpty() ? JSONObject.NULL : poster);
            // Only a positive count is written; a title with no season data carries no seasons
            // field at all.
            int seasons = seasonCount(title);
            if (seasons > 0) show.put("seasons", seasons);
            // Copy the per-season episode counts and titles.
            JSONObject seasonsDetail = title.optJSONObject("seasons_detail");
            if (seasonsDetail != null) {
                JSONObject epCounts = new JSONObject();
                JSONObject epTitles = new JSONObject();
                java.util.Iterator<String> seasonKeys = seasonsDetail.keys();
                while (seasonKeys.hasNext()) {
                    String season = seasonKeys.next();
                    JSONObject info = seasonsDetail.optJSONObject(season);
                    if (info == null) continue;
                    // A season with zero or missing episodes is left out of ep_counts but may
                    // still contribute its titles below.
                    int eps = info.optInt("episodes", 0);
                    if (eps > 0) epCounts.put(season, eps);
                    JSONArray epTitleList = info.optJSONArray("titles");
                    if (epTitleList != null && epTitleList.length() > 0) {
                        epTitles.put(season, epTitleList);
                    }
                }
                if (epCounts.length() > 0) show.put("ep_counts", epCounts);
                if (epTitles.length() > 0) show.put("ep_titles", epTitles);
            }
            // app and season_copies are read from episode_verdict, not from the top level of the
            // title.
            JSONObject verdict = title.optJSONObject("episode_verdict");
            if (verdict != null) {
                String app = verdict.optString("app", "");
                if (!app.isEmpty()) show.put("app", app);
                // Per-season copies, only when present.
                JSONObject copies = verdict.optJSONObject("season_copies");
                if (copies != null && copies.length() > 0) {
                    show.put("season_copies", copies);
                }
            }
            shows.put(show);
        }
        // The payload is serialised once and shared by every action call, so repeated taps on the
        // scripted box return identical bytes.
        final String payload = new JSONObject()
            .put("ok", true)
            .put("result", "done")
            .put("landed", "TvWallActivity")
            .put("shows", shows)
            .toString();
        // The scripted box answers menu with a single wall whose version equals menuVersion,
        // returns the show payload for every action regardless of its arguments, and returns an
        // empty object for key requests.
        RemoteController.Box wall = new RemoteController.Box() {
            @Override public JSONObject menu() throws Exception {
                return new JSONObject("{\"menu_version\":\"" + menuVersion
                    + "\",\"walls\":[{\"id\":\"library:tv\",\"name\":\"TV Shows\"}]}");
            }
            @Override public BoxClient.Reply action(String id, String key, String menu, String platform)
                    throws Exception {
                return new BoxClient.Reply(200, payload.getBytes(StandardCharsets.UTF_8));
            }
            @Override public BoxClient.Reply keys(String menu, List<String> storeIds) throws Exception {
                return new BoxClient.Reply(200, "{}".getBytes(StandardCharsets.UTF_8));
            }
        };
        // Driving a real controller means show tiles are built by the same parsing path the
        // controller uses for live replies, so any change there changes catalog tiles too.
        RemoteController controller = new RemoteController(wall);
        controller.loadMenu();
        // The scripted menu holds exactly one wall, which is why the first tile is the one tapped.
        RemoteController.Tile tvWall = controller.tiles.get(0);
        RemoteController.Outcome result = controller.tap(tvWall);
        // An outcome without a menu throws; the exception propagates out of build, and parse then
        // returns null for the whole catalog.
        if (result.menu == null) {
            throw new IllegalStateException("show-row parse produced no wall");
        }
        return result.menu.items;
    }

    /**
     * Takes the largest of three candidates: the number of seasons_detail keys, each integer value
     * in seasons, and the key count of each inner seasons_eps object. For example, three
     * seasons_detail keys with seasons {"1":5} gives 5; non-integer values count as 0.
     */
    static int seasonCount(JSONObject title) {
        int best = 0;
        JSONObject seasonsDetail = title.optJSONObject("seasons_detail");
        if (seasonsDetail != null) best = Math.max(best, seasonsDetail.length());
        JSONObject seasons = title.optJSONObject("seasons");
        if (seasons != null) {
            java.util.Iterator<String> seasonKeys = seasons.keys();
            while (seasonKeys.hasNext()) {
                best = Math.max(best, seasons.optInt(seasonKeys.next(), 0));
            }
        }
        // seasons_eps maps each season to an object of its episodes; the
        // inner object's key count is taken as a candidate.
        JSONObject seasonsEps = title.optJSONObject("seasons_eps");
        if (seasonsEps != null) {
            java.util.Iterator<String> seasonKeys = seasonsEps.keys();
            while (seasonKeys.hasNext()) {
                JSONObject episodes = seasonsEps.optJSONObject(seasonKeys.next());
                if (episodes != null) best = Math.max(best, episodes.length());
            }
        }
        return best;
    }

    /**
     * The published-channel index as a phone folder, built from its first group.
     * A missing or unparseable document simply omits the folder.
     */
    static RemoteController.Tile channelFolder(String channelsJson, String menuVersion) {
        // Only the first JSON-object entry of the index becomes a folder; later roots are ignored,
        // and non-object entries are skipped over.
        if (channelsJson == null || channelsJson.isEmpty()) return null;
        try {
            JSONArray roots = new JSONArray(channelsJson);
            for (int i = 0; i < roots.length(); i++) {
                JSONObject root = roots.optJSONObject(i);
                if (root == null) continue;
                return folderRow(root, menuVersion);
            }
        } catch (Exception e) {
            // A malformed index or a group missing label, number or feed label throws inside
            // folderRow, and the whole folder is dropped.
            return null;
        }
        return null;
    }

    /**
     * The Sports folder: ESPN and Big Ten Network as single channel tiles, the
     * MLB Network, NFL Network and NCAAB groups as folders, and the Twin Cities
     * locals taken from the Comcast feeds. Returns null when nothing is found
     * or the document cannot be read.
     */
    static RemoteController.Tile sportsFolder(String channelsJson, String menuVersion) {
        if (channelsJson == null || channelsJson.isEmpty()) return null;
        try {
            JSONArray roots = new JSONArray(channelsJson);
            // The feed map is keyed by the feed's number converted to a string, so lookups
            // elsewhere must also use String.valueOf of an int.
            Map<String, JSONObject> comcast = new HashMap<>();
            Map<String, JSONObject> sportsGroups = new HashMap<>();
            for (int i = 0; i < roots.length(); i++) {
                JSONObject root = roots.optJSONObject(i);
                if (root == null) continue;
                JSONArray feeds = root.optJSONArray("feeds");
                // Roots are matched by exact label; a second root with the same label adds to or
                // overwrites the same map entries, and the later feed wins on a number clash.
                if ("Comcast".equals(root.optString("label")) && feeds != null) {
                    for (int f = 0; f < feeds.length(); f++) {
                        // getJSONObject and getInt throw on a non-object entry or a missing
                        // number, which drops the entire Sports folder through the catch below.
                        JSONObject feed = feeds.getJSONObject(f);
                        comcast.put(String.valueOf(feed.getInt("number")), feed);
                    }
                }
                JSONArray groups = root.optJSONArray("groups");
                if ("SPORTS".equals(root.optString("label")) && groups != null) {
                    for (int g = 0; g < groups.length(); g++) {
                        JSONObject group = groups.getJSONObject(g);
                        // Groups are keyed by label, so a later group with the same label replaces
                        // an earlier one.
                        sportsGroups.put(group.optString("label"), group);
                    }
                }
            }
            List<RemoteController.Tile> children = new ArrayList<>();
            // ESPN and Big Ten Network each get their own single tile.
            RemoteController.Tile espn = singleChannel(sportsGroups.get("ESPN"), comcast, "ESPN", menuVersion);
            if (espn != null) children.add(espn);
            // singleChannel returns null unless the group has exactly one feed, so a two-feed
            // group is left out instead of becoming a folder.
            RemoteController.Tile btn = singleChannel(
                sportsGroups.get("BTN (Big Ten Network)"), comcast, "Big Ten Network", menuVersion);
            if (btn != null) children.add(btn);
            // These groups are always folders.
            for (String[] pair : new String[][] {
                    {"MLB Network", "MLB Network"},
                    {"NFL Network", "NFL Network"},
                    {"NCAAB", "NCAA"}}) {
                JSONObject group = sportsGroups.get(pair[0]);
                if (group == null) continue;
                // folderRow builds the nested structure; only its direct leaf items are then
                // swapped for feed-map tiles, and nested subfolders pass through unchanged.
                RemoteController.Tile tile = folderRow(group, menuVersion);
                // The folder's display name comes from the second element of the pair, so the
                // group labelled NCAAB shows as NCAA.
                children.add(new RemoteController.Tile("channel_folder", pair[1], pair[1],
                        menuVersion, withComcastData(tile.items, comcast)));
            }
            // The twin-city locals fold into a single locals tile.
            List<RemoteController.Tile> locals = new ArrayList<>();
            for (String[] local : TWIN_CITIES_LOCALS) {
                JSONObject feed = comcast.get(local[0]);
                // Numbers absent from the feed map are skipped silently; if none are found, no
                // locals folder is added.
                if (feed != null) locals.add(channelTile(feed, menuVersion));
            }
            if (!locals.isEmpty()) {
                children.add(new RemoteController.Tile("channel_folder", "Twin Cities locals",
                        "Twin Cities locals", menuVersion, locals));
            }
            // Returns null rather than an empty Sports folder when no group and no local matched.
            if (children.isEmpty()) return null;
            return new RemoteController.Tile("channel_folder", "Sports", "Sports", menuVersion, children);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * A group with exactly one feed as a single channel tile under the given
     * name, carrying the Comcast feed's network and logo when known.
     */
    private static RemoteController.Tile singleChannel(JSONObject group, Map<String, JSONObject> comcast,
                                                      String name, String menuVersion) throws Exception {
        // Number and label are read from the group's single feed; when the feed map has that
        // number, its tile supplies network and logo, otherwise a plain tile using the group
        // feed's label is used.
        if (group == null) return null;
        JSONArray feeds = group.optJSONArray("feeds");
        if (feeds == null || feeds.length() != 1) return null;
        String number = String.valueOf(feeds.getJSONObject(0).getInt("number"));
        JSONObject feed = comcast.get(number);
        RemoteController.Tile base = feed != null ? channelTile(feed, menuVersion)
                : new RemoteController.Tile("published_channel", number,
                        feeds.getJSONObject(0).getString("label"), menuVersion);
        // The result reuses the base tile's identity but replaces its label with the given display
        // name, so the group's own feed label is never shown.
        return new RemoteController.Tile("published_channel", base.q, name, menuVersion)
                .withChannelData(base.network, base.logo);
    }

    /** The tile one Comcast feed becomes (with network and logo when known). */
    private static RemoteController.Tile channelTile(JSONObject feed, String menuVersion)
            throws Exception {
        // Whitespace-only values are trimmed to empty and then treated as absent; when both are
        // empty the plain tile is returned without channel data.
        String network = feed.optString("network", "").trim();
        String rawLogo = feed.optString("logo", "").trim();
        RemoteController.Tile tile = new RemoteController.Tile("published_channel",
                String.valueOf(feed.getInt("number")), feed.getString("label"), menuVersion);
        if (!network.isEmpty() || !rawLogo.isEmpty()) {
            tile = tile.withChannelData(network.isEmpty() ? null : network,
                    rawLogo.isEmpty() ? null : rawLogo);
        }
        return tile;
    }

    /** Replace each channel leaf with its Comcast feed's tile when one exists. */
    private static List<RemoteController.Tile> withComcastData(
            List<RemoteController.Tile> items, Map<String, JSONObject> comcast) throws Exception {
        List<RemoteController.Tile> details = new ArrayList<>();
        for (RemoteController.Tile item : items) {
            // Only published_channel items are looked up; folders and any other tiles pass through
            // unchanged, as do channels with no feed-map entry.
            JSONObject c = "published_channel".equals(item.a) ? comcast.get(item.q) : null;
            details.add(c != null ? channelTile(c, item.menuVersion) : item);
        }
        return details;
    }

    /** Recurse one channel-index group into its folder tile. */
    private static RemoteController.Tile folderRow(JSONObject group, String menuVersion) throws Exception {
        // getString throws when the label is missing, aborting the whole folder being built,
        // including any parent that is recursing.
        String label = group.getString("label");
        List<RemoteController.Tile> items = new ArrayList<>();
        JSONArray feeds = group.optJSONArray("feeds");
        // Direct feeds come first, followed by nested subgroups, so in every folder the leaf
        // channels sort ahead of its subfolders.
        for (int i = 0; feeds != null && i < feeds.length(); i++) {
            JSONObject feed = feeds.getJSONObject(i);
            String number = String.valueOf(feed.getInt("number"));
            String network = feed.optString("network", "").trim();
            String rawLogo = feed.optString("logo", "").trim();
            RemoteController.Tile item = new RemoteController.Tile(
                "published_channel", number, feed.getString("label"), menuVersion);
            if (!network.isEmpty() || !rawLogo.isEmpty()) {
                item = item.withChannelData(network.isEmpty() ? null : network,
                        rawLogo.isEmpty() ? null : rawLogo);
            }
            items.add(item);
        }
        JSONArray children = group.optJSONArray("groups");
        for (int i = 0; children != null && i < children.length(); i++) {
            // Recursion has no depth limit; each nested group becomes a channel_folder tile inside
            // its parent.
            items.add(folderRow(children.getJSONObject(i), menuVersion));
        }
        return new RemoteController.Tile("channel_folder", label, label, menuVersion, items);
    }
}
