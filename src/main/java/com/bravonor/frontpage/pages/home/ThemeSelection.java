/*
 * Keeps the phone's chosen theme id in shared preferences, accepting only listed presets or custom
 * themes. get migrates an older stored theme name on first use. Reads and writes happen under
 * GlassMigration.LOCK. commit stores a downloaded snapshot only if the selection still matches and
 * no migration move is pending.
 */
package com.bravonor.frontpage.pages.home;

import android.content.Context;
import android.content.SharedPreferences;

import com.bravonor.frontpage.CustomThemes;
import com.bravonor.frontpage.GlassMigration;

import java.io.IOException;

final class ThemeSelection {
    static final String DEFAULT = "glass-look";
    static final String[] PRESETS = {"glass-look", "halloween", "clear-glass-black",
            "woodland-glass", "approved-glass", "christmas", "fall", "spring", "tropical",
            "easter", "packers", "brewers"};

    static boolean valid(String theme) {
        for (String preset : PRESETS) if (preset.equals(theme)) return true;
        return CustomThemes.has(theme);
    }

    static String get(Context context) {
        GlassMigration.recover(context);
        synchronized (GlassMigration.LOCK) {
            SharedPreferences selected = context.getSharedPreferences("phone-theme-selection", Context.MODE_PRIVATE);
            String selectedName = selected.getString("preset", null);
            if (valid(selectedName)) return selectedName;

            SharedPreferences old = context.getSharedPreferences("complete-theme", Context.MODE_PRIVATE);
            String oldName = old.getString("name", "");
            if (oldName.isEmpty()) {
                set(context, DEFAULT);
                return DEFAULT;
            }
            String migrated = initial(oldName);
            // The migrated id is written back, so later calls return from the first branch.
            selected.edit().putString("preset", migrated).commit();
            return migrated;
        }
    }

    /**
     * Maps an older display name to a preset id. Any name not listed here, including unknown ones,
     * becomes halloween.
     */
    static String initial(String oldName) {
        switch (oldName) {
            case "Clear Glass on Black": return "clear-glass-black";
            case "Woodland Glass": return "woodland-glass";
            case "Approved Glass": return "approved-glass";
            case "Christmas": return "christmas";
            default: return "halloween";
        }
    }

    static void set(Context context, String preset) {
        if (!valid(preset)) throw new IllegalArgumentException("Unknown theme");
        synchronized (GlassMigration.LOCK) {
            context.getSharedPreferences("phone-theme-selection", Context.MODE_PRIVATE).edit()
                    .putString("preset", preset).putBoolean("glass-migrated", true).commit();
        }
    }

    static void commit(Context context, String selection, ThemeClient.Snapshot snapshot) throws Exception {
        synchronized (GlassMigration.LOCK) {
            // get runs inside the same lock; Java monitors are reentrant, so this does not block.
            // If another thread switched the theme while the download ran, the commit fails
            // instead of storing the wrong art.
            if (!selection.equals(get(context))) throw new IOException("Theme selection changed during download");
            if (GlassMigration.pending(context)) throw new IOException("A move is still being put back");
            ThemeStore.commit(context, snapshot);
        }
    }
}
