/*
 * Stores the chosen theme id in private preferences and accepts either a built-in preset or an id
 * that CustomThemes reports as present. get falls back to mapping an older complete-theme pack
 * name, or else to the default, and stores the result. Reads and writes hold GlassMigration.LOCK,
 * so they are serialized with that class's work. commit stores a downloaded snapshot only if the
 * selection is unchanged and no move is pending.
 */
package com.bravonor.frontpage;

import android.content.Context;

final class ThemeSelection {
    static final String DEFAULT = "glass-look";
    /**
     * The first entry is the default; valid checks ids against this list before asking
     * CustomThemes.
     */
    static final String[] PRESETS = {
        DEFAULT, "halloween", "clear-glass-black", "woodland-glass", "approved-glass", "christmas",
        "fall", "spring", "tropical", "easter", "packers", "brewers"
    };

    static boolean valid(String theme) {
        for (String preset : PRESETS) if (preset.equals(theme)) return true;
        return CustomThemes.has(theme);
    }

    static String get(Context context) {
        GlassMigration.recover(context);
        synchronized (GlassMigration.LOCK) {
            String saved = context.getSharedPreferences("phone-theme-selection",
                Context.MODE_PRIVATE).getString("preset", null);
            if (valid(saved)) return saved;
            String pack = context.getSharedPreferences("complete-theme", Context.MODE_PRIVATE)
                .getString("name", "");
            // With no older pack name, the default is stored through set, which also records
            // glass-migrated.
            if (pack.isEmpty()) {
                set(context, DEFAULT);
                return DEFAULT;
            }
            String inferred = initial(pack);
            // Unlike set, this write leaves glass-migrated untouched.
            context.getSharedPreferences("phone-theme-selection", Context.MODE_PRIVATE)
                .edit().putString("preset", inferred).commit();
            return inferred;
        }
    }

    // Maps an older complete-theme pack name to a preset id.
    static String initial(String pack) {
        switch (pack) {
            case "Christmas":
                return "christmas";
            case "Clear Glass on Black":
                return "clear-glass-black";
            case "Woodland Glass":
                return "woodland-glass";
            case "Approved Glass":
                return "approved-glass";
            default:
                // Any pack name not listed above maps to halloween.
                return "halloween";
        }
    }

    static void set(Context context, String theme) {
        if (!valid(theme)) throw new IllegalArgumentException("Unknown theme");
        synchronized (GlassMigration.LOCK) {
            context.getSharedPreferences("phone-theme-selection", Context.MODE_PRIVATE).edit()
                .putString("preset", theme).putBoolean("glass-migrated", true).commit();
        }
    }

    static void commit(Context context, String theme, ThemeClient.Snapshot snapshot)
            throws Exception {
        synchronized (GlassMigration.LOCK) {
            // get takes the same lock again; Java monitors are reentrant, so this nesting does not
            // deadlock.
            if (!theme.equals(get(context)))
                throw new java.io.IOException("Theme selection changed during download");
            if (GlassMigration.pending(context))
                throw new java.io.IOException("A move is still being put back");
            ThemeStore.commit(context, snapshot);
        }
    }
}
