/*
 * Keeps the chosen preset in "phone-theme-selection" and accepts names from the built-in list or
 * from custom themes. get() repairs a missing or unknown choice while holding GlassMigration.LOCK.
 * commit() stores a downloaded theme only if the choice is still the one it was fetched for and no
 * migration is pending.
 */
package com.bravonor.frontpage.pages.work;

import android.content.Context;

import com.bravonor.frontpage.CustomThemes;
import com.bravonor.frontpage.GlassMigration;

import java.io.IOException;

final class ThemeSelection {
    static final String DEFAULT = "glass-look";
    static final String[] PRESETS = {
            DEFAULT, "halloween", "clear-glass-black", "woodland-glass",
            "approved-glass", "christmas", "fall", "spring", "tropical",
            "easter", "packers", "brewers"};

    static boolean valid(String value) {
        for (String preset : PRESETS) if (preset.equals(value)) return true;
        return CustomThemes.has(value);
    }

    static String get(Context context) {
        // recover() runs before the lock is taken.
        GlassMigration.recover(context);
        synchronized (GlassMigration.LOCK) {
            String selected = context.getSharedPreferences("phone-theme-selection", Context.MODE_PRIVATE)
                    .getString("preset", null);
            if (valid(selected)) return selected;
            String current = context.getSharedPreferences("complete-theme", Context.MODE_PRIVATE)
                    .getString("name", "");
            // With no complete theme, the default is stored through set(), which re-enters the
            // held lock and also writes "glass-migrated".
            if (current.isEmpty()) {
                set(context, DEFAULT);
                return DEFAULT;
            }
            // Otherwise the installed theme's display name picks the preset; this path does not
            // write "glass-migrated".
            selected = initial(current);
            context.getSharedPreferences("phone-theme-selection", Context.MODE_PRIVATE)
                    .edit().putString("preset", selected).commit();
            return selected;
        }
    }

    /**
     * Any unlisted name, such as "Fall", maps to "halloween".
     */
    static String initial(String name) {
        switch (name) {
            case "Clear Glass on Black": return "clear-glass-black";
            case "Woodland Glass": return "woodland-glass";
            case "Approved Glass": return "approved-glass";
            case "Christmas": return "christmas";
            default: return "halloween";
        }
    }

    static void set(Context context, String value) {
        // An invalid value throws before anything is written; commit() makes the write finish
        // before this returns.
        if (!valid(value)) throw new IllegalArgumentException("Unknown theme");
        synchronized (GlassMigration.LOCK) {
            context.getSharedPreferences("phone-theme-selection", Context.MODE_PRIVATE)
                    .edit().putString("preset", value)
                    .putBoolean("glass-migrated", true).commit();
        }
    }

    static void commit(Context context, String selected, ThemeClient.Snapshot snapshot)
            throws Exception {
        synchronized (GlassMigration.LOCK) {
            // Checked under the same lock that set() uses, so a selection changed during a
            // download throws here instead of storing the wrong theme.
            if (!selected.equals(get(context))) {
                throw new IOException("Theme selection changed during download");
            }
            if (GlassMigration.pending(context)) {
                throw new IOException("A move is still being put back");
            }
            ThemeStore.commit(context, snapshot);
        }
    }
}
