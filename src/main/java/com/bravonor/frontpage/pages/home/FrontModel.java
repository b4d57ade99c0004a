/*
 * Defines twelve front slots with parallel ids and labels, and converts a slot's chosen app
 * components to and from a JSON array of strings. Decoding is all-or-nothing and never throws,
 * while encoding throws on any bad input, so values written through encode pass decode's checks.
 */
package com.bravonor.frontpage.pages.home;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;

import org.json.JSONArray;

final class FrontModel {
    /**
     * IDS and LABELS are parallel, and a slot number is a position in them. Slots 0 to 7 hold up
     * to 48 apps each; slots 8 to 11 hold one.
     */
    static final String[] IDS = {"ai", "markets", "docs", "settings", "bank", "media",
            "phone", "google", "portrait1", "portrait2", "portrait3", "portrait4"};
    static final String[] LABELS = {"AI", "Markets", "Docs", "Settings", "Bank", "Media",
            "Phone", "Google", "Shortcut 1", "Shortcut 2", "Shortcut 3", "Shortcut 4"};
    /**
     * Expects a package of at least two dot-separated parts, one slash, then a class name, under
     * 512 characters. For example, com.example/com.example.Main passes, and a value containing a
     * space fails.
     */
    static boolean validComponent(String value) {
        return value != null && value.length() < 512
                && value.matches("[A-Za-z0-9_]+(?:\\.[A-Za-z0-9_]+)+/[A-Za-z0-9_.$]+")
                && value.indexOf('/') == value.lastIndexOf('/');
    }
    static List<String> decode(String value, int slot) {
        List<String> result = new ArrayList<>();
        // An invalid slot, a null value or more than 32768 characters gives an empty list without
        // parsing.
        if (!validSlot(slot) || value == null || value.length() > 32768) return result;
        try {
            JSONArray array = new JSONArray(value);
            // An oversize array is rejected whole rather than truncated.
            if (array.length() > (slot < 8 ? 48 : 1)) return result;
            for (int i = 0; i < array.length(); i++) {
                Object item = array.get(i);
                // One bad element empties the whole result.
                if (!(item instanceof String) || !validComponent((String) item)) return new ArrayList<>();
                // Duplicates are dropped, keeping the first occurrence.
                if (!result.contains(item)) result.add((String) item);
            }
        } catch (Exception ignored) {
            // Any parse failure also yields an empty list.
            result.clear();
        }
        return result;
    }
    static String encode(Collection<String> components, int slot) {
        if (!validSlot(slot)) throw new IllegalArgumentException("Invalid slot");
        // Duplicates are removed before the size check, so [a, a] counts as one app in a
        // single-app slot.
        LinkedHashSet<String> unique = new LinkedHashSet<>(components);
        if (unique.size() > (slot < 8 ? 48 : 1)) throw new IllegalArgumentException("Too many apps");
        JSONArray array = new JSONArray();
        for (String component : unique) {
            if (!validComponent(component)) throw new IllegalArgumentException("Invalid app");
            array.put(component);
        }
        return array.toString();
    }
    static boolean validSlot(int value) { return value >= 0 && value < IDS.length; }
}
