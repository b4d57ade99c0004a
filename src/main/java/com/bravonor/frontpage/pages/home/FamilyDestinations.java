/*
 * Defines the family destinations as three parallel arrays that share one index: keys, labels and
 * web paths. url joins ORIGIN with a path, indexOf maps a full URL back to its index, and door
 * returns a native activity intent for some indices.
 */
package com.bravonor.frontpage.pages.home;

import android.content.Context;
import android.content.Intent;

import com.bravonor.frontpage.MealsDoorActivity;

/** Home destinations: keys, labels and web paths by index. */
final class FamilyDestinations {
    static final String ORIGIN = "https://family.example";
    static final String[] KEYS = {
        "house", "calendar", "tasks", "chores", "meals", "lists",
        "photos", "finance", "notes", "timer", "settings"
    };
    static final String[] LABELS = {
        "Security", "Calendar", "Lighting", "Chores & Rewards", "Meals",
        "HVAC", "Photos", "Finance", "Notes", "Timer", "Settings"
    };
    static final String[] PATHS = {
        "/family/security.html", "/family/#calendar",
        "/family/security3d.html#lights", "/family/#chores",
        "/family/#meals", "/family/security3d.html#hvac",
        "/family/#photos", "/finance?v=2", "/family/#notes",
        "/family/#timer", "/family/#settings"
    };

    /**
     * Throws for an index outside PATHS.
     */
    static String url(int index) { return ORIGIN + PATHS[index]; }

    /** Native activity for a destination, or null when it has none. */
    static Intent door(Context c, int index) {
        // Indices 3, 8, 9 and 10 (chores, notes, timer, settings) fall to the default and return
        // null, as does any out-of-range index.
        switch (index) {
            case 0: return HouseActivity.open(c, "security");
            case 1: return HouseActivity.open(c, "calendar");
            case 2: return HouseActivity.open(c, "lighting");
            case 4: return MealsDoorActivity.open(c);
            case 5: return HouseActivity.open(c, "hvac");
            case 6: return new Intent(c, PhotosDoorActivity.class);
            case 7: return HouseActivity.open(c, "finance");
            default: return null;
        }
    }

    /**
     * Needs an exact match on the full URL, origin included, so a bare path or an added query
     * returns -1.
     */
    static int indexOf(String value) {
        for (int i = 0; i < PATHS.length; ++i)
            if (url(i).equals(value)) return i;
        return -1;
    }
}
