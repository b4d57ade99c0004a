package com.bravonor.frontpage.pages.home;

import android.content.Context;
import android.content.SharedPreferences;

import com.bravonor.frontpage.ThemeCache;

import java.io.IOException;
import java.util.List;

public final class ThemeFlip {
    private ThemeFlip() {}

    /** Fetches and validates a theme's art without committing it. */
    public static void prefetch(String theme) throws Exception {
        // The snapshot is discarded. This only warms the cache through https and surfaces
        // validation failures.
        ThemeClient.refresh((path, max) -> ThemeClient.https(theme, path, max), ignored -> {});
    }

    /** Builds the theme from art already cached on this device; pointer edits are added to target instead of committed. */
    public static void stage(Context c, String theme, List<SharedPreferences.Editor> target) throws Exception {
        // While HELD is set, ThemeStore.commit queues its pointer editor in target. The finally
        // clears it so later commits on this thread commit normally.
        ThemeStore.HELD.set(target);
        try {
            ThemeClient.refresh((path, max) -> {
                // Never uses the network. Any piece missing from the cache fails the whole stage.
                byte[] local = path.startsWith("assets/") ? ThemeCache.asset(path, max)
                        : ThemeCache.manifest(theme, path, max);
                if (local == null) throw new IOException("Not on this device: " + path);
                return new ThemeClient.Blob(path.startsWith("assets/") ? "image/png" : "application/json", local);
            }, snapshot -> ThemeStore.commit(c, snapshot));
        } finally { ThemeStore.HELD.remove(); }
    }
}
