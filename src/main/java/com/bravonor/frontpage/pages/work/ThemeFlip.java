/*
 * Runs ThemeClient.refresh() against two different sources. prefetch() uses the full https() chain
 * and discards the snapshot, so its only effect is to fill ThemeCache. stage() reads only
 * ThemeCache and stores the result through ThemeStore, with pointer updates held back for the
 * caller, so it finds every file only after an earlier fetch has cached them.
 */
package com.bravonor.frontpage.pages.work;

import android.content.Context;
import android.content.SharedPreferences;

import com.bravonor.frontpage.ThemeCache;

import java.io.IOException;
import java.util.List;

public final class ThemeFlip {
    private ThemeFlip() {}

    public static void prefetch(String preset) throws Exception {
        // The Sink does nothing, because https() caches each download as a side effect.
        ThemeClient.refresh((path, limit) -> ThemeClient.https(preset, path, limit),
                snapshot -> {});
    }

    /** Verifies and stores the theme using only data already cached on the device; the
     *  theme pointer editors are added to the given list instead of being committed. */
    public static void stage(Context context, String preset,
                             List<SharedPreferences.Editor> editors)
            throws Exception {
        // Set before refresh() so that ThemeStore.commit sees the list on this same thread.
        ThemeStore.HELD.set(editors);
        try {
            ThemeClient.refresh((path, limit) -> {
                byte[] cached;
                if (path.startsWith("assets/")) {
                    cached = ThemeCache.asset(path, limit);
                } else {
                    cached = ThemeCache.manifest(preset, path, limit);
                }
                if (cached == null) {
                    throw new IOException("Not on this device: " + path);
                }
                return new ThemeClient.Blob(
                        path.startsWith("assets/") ? "image/png" : "application/json",
                        cached);
            }, snapshot -> ThemeStore.commit(context, snapshot));
        } finally {
            // Cleared even on failure, so later commits on a reused thread write their pointer
            // normally.
            ThemeStore.HELD.remove();
        }
    }
}
