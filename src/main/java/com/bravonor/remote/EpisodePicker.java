package com.bravonor.remote;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

/** Pure decision logic for the TV season/episode picker (SHOW tiles only).
 *   - MOVIE tiles never get a picker.
 *   - epTitles wins over epCounts; seasons with a count but no titles get
 *     synthesised "Episode N" labels.
 *   - Validation only produces a message; it never blocks anything itself. */
public final class EpisodePicker {
    /**
     * Static helpers only; never instantiated.
     */
    private EpisodePicker() {}

    /** True for movie tiles (query starts with "movie:"). */
    public static boolean isMovie(RemoteController.Tile t) {
        // A null tile or null query counts as not a movie rather than throwing.
        return t != null && t.q != null && t.q.startsWith("movie:");
    }

    /** True when this tile should host season/episode pickers: a show_go tile
     *  that is not a movie. */
    public static boolean wantsPicker(RemoteController.Tile t) {
        // A null tile gets no picker; the action must be exactly "show_go".
        return t != null && "show_go".equals(t.a) && !isMovie(t);
    }

    /** Every season number the picker may offer, in ascending order: the union
     *  of the keys of epCounts, epTitles and seasonCopies, plus 1..seasons when
     *  a season total is known. */
    public static List<Integer> seasons(RemoteController.Tile t) {
        // TreeSet both drops duplicates and sorts. For example, epCounts {2:10}, epTitles {5:...}
        // and seasons 3 give [1, 2, 3, 5].
        TreeSet<Integer> found = new TreeSet<>();
        found.addAll(t.epCounts.keySet());
        found.addAll(t.epTitles.keySet());
        found.addAll(t.seasonCopies.keySet());
        // A zero or negative total adds nothing; seasons listed in the maps past the total are
        // still offered.
        if (t.seasons > 0) {
            for (int s = 1; s <= t.seasons; s++) found.add(s);
        }
        return new ArrayList<>(found);
    }

    /** Known episode count for a season, or -1 when neither epCounts nor
     *  epTitles has an entry for it. */
    public static int episodeCount(RemoteController.Tile t, int season) {
        // epCounts wins even when it disagrees with the titles list, and a stored 0 returns 0, not
        // -1.
        Integer c = t.epCounts.get(season);
        if (c != null) return c;
        List<String> titles = t.epTitles.get(season);
        if (titles != null) return titles.size();
        return -1;
    }

    /** Names the picker can label its episode control with: the real titles when
     *  known, else synthesised "Episode N" labels (1..episode count). Empty when
     *  the count is unknown. */
    public static List<String> episodes(RemoteController.Tile t, int season) {
        List<String> titles = t.epTitles.get(season);
        // An empty titles list falls through to synthesised labels, so an empty season never
        // yields blank names.
        if (titles != null && !titles.isEmpty()) return new ArrayList<>(titles);
        List<String> synth = new ArrayList<>();
        int count = episodeCount(t, season);
        // A count of -1 or 0 yields an empty list; a count of 3 yields "Episode 1" to "Episode 3".
        for (int e = 1; count > 0 && e <= count; e++) synth.add("Episode " + e);
        return synth;
    }

    /** Draft check: null when the numbers look plausible, else a sentence to
     *  show the user. Episode 0 is always accepted. */
    public static String validateError(RemoteController.Tile t, int season, int episode) {
        // Checks run in order: season presence, season total, episode sign, then episode count.
        // Only the first failure is reported.
        if (season < 1) return "Type a season number first.";
        // With an unknown total (0 or less), any season from 1 up passes.
        if (t.seasons > 0 && season > t.seasons) {
            return t.label + " has " + t.seasons + (t.seasons == 1 ? " season" : " seasons")
                    + " - Season " + season + " isn't one of them.";
        }
        if (episode < 0) return "That episode number doesn't look right.";
        if (episode > 0) {
            int count = episodeCount(t, season);
            // Unknown (-1) or zero counts impose no upper bound, so any positive episode passes.
            if (count > 0 && episode > count) {
                return "Season " + season + " of " + t.label + " has " + count
                        + (count == 1 ? " episode" : " episodes") + " - Episode "
                        + episode + " isn't one of them.";
            }
        }
        return null;
    }
}
