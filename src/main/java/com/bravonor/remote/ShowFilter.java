package com.bravonor.remote;

/**
 * Show library search: the shared title-matching rule.
 */
public final class ShowFilter {

    private ShowFilter() { }

    /** The library rows visible under {@code query}: blank shows everything;
     *  anything else keeps rows whose label {@linkplain #titleMatches matches},
     *  and published-channel rows whose key matches. */
    public static java.util.List<RemoteController.Tile> filter(
            java.util.List<RemoteController.Tile> source, String query) {
        String q = query == null ? "" : query.trim();
        // A blank or null query returns the source list itself, not a copy.
        if (q.isEmpty()) return source;
        java.util.List<RemoteController.Tile> kept = new java.util.ArrayList<>();
        for (RemoteController.Tile t : source) {
            if (titleMatches(t.label, q)
                    || ("published_channel".equals(t.a) && titleMatches(t.q, q))) {
                kept.add(t);
            }
        }
        return kept;
    }

    /** Does {@code title} contain {@code query}? Blank query always matches.
     *  Case-insensitive "contains", checked as is and again with only letters
     *  and digits kept ("3 Body Problem" vs "3 BODY-PROBLEM"). */
    public static boolean titleMatches(String title, String query) {
        if (title == null || query == null) return false;
        String t = title.toLowerCase(java.util.Locale.ROOT);
        String q = query.trim().toLowerCase(java.util.Locale.ROOT);
        if (q.isEmpty()) return true;
        if (t.contains(q)) return true;
        String ts = squash(t), qs = squash(q);
        // The second pass compares letters and digits only, so "3 body problem" and "3
        // body-problem" both become "3bodyproblem". A query of only punctuation squashes to empty
        // and must not match every title.
        return !qs.isEmpty() && ts.contains(qs);
    }

    /** Keep letters and digits only — punctuation and whitespace don't
     *  matter for title comparison. */
    public static String squash(String s) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (Character.isLetterOrDigit(c)) out.append(c);
        }
        return out.toString();
    }
}
