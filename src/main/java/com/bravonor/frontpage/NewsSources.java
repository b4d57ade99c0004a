package com.bravonor.frontpage;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/** Per-source on/off state, keyed by feed and source. */
final class NewsSources {
    /** Source name of the fallback filler stories. */
    static final String FILLER = "Google News";
    static final String PREFS = "news-paper-sources";

    static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * The NUL separator keeps "ab"+"c" and "a"+"bc" from sharing a key.
     */
    static String key(String source, String label) { return source + "\0" + label; }

    /** An explicit user choice wins; otherwise optional sources default off
     * and everything else defaults on. */
    static boolean on(Context c, String file, String label, boolean optionalDefault) {
        // The stored default is the inverse of optionalDefault: true gives off, false gives on.
        return prefs(c).getBoolean(key(file, label), !optionalDefault);
    }

    static void set(Context c, String file, String label, boolean enabled) {
        // commit writes synchronously, so a read right after sees the new value.
        prefs(c).edit().putBoolean(key(file, label), enabled).commit();
    }

    /** Would this story actually run? Filler stories follow their feed's
     * filler switch, which defaults on. */
    static boolean runs(Context c, FeedData.Story s) {
        // Passing false makes the filler switch default on.
        if (s.filler) return on(c, s.feed, FILLER, false);
        return on(c, s.feed, s.source, s.optional);
    }

    static List<FeedData.Story> filter(Context c, List<FeedData.Story> stories) {
        List<FeedData.Story> out = new ArrayList<>();
        for (FeedData.Story s : stories) if (runs(c, s)) out.add(s);
        return out;
    }

    /** Raw prefs, sorted by key. */
    static String print(Context c) {
        // Keys contain NUL separators between feed and source.
        return new TreeMap<String, Object>(prefs(c).getAll()).toString();
    }
}
