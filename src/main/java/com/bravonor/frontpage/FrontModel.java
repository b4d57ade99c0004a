/*
 * Holds the twelve tile slots and converts each slot's app list to and from a JSON array of
 * component strings. Slots 0 to 7 are folders holding up to 48 components, and slots 8 to 11 are
 * shortcuts holding one; validSlot, decode and encode all apply that split. decode never throws
 * and answers an empty list for any bad input, while encode throws IllegalArgumentException, so
 * bad data is refused on write and dropped on read.
 */
package com.bravonor.frontpage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;

import org.json.JSONArray;

/** Validates tile identifiers and their private JSON list serialization format. */
final class FrontModel {
  static final int MAX_FAVORITES = 8;

  static final int MAX_APPS = 48;

  static final int MAX_SHORTCUT_APPS = 1;
  static final String[] IDS = {
    "ai", "markets", "docs", "settings", "bank", "media", "phone", "google",
    "portrait1", "portrait2", "portrait3", "portrait4"
  };
  static final String[] LABELS = {
    "AI", "Markets", "Docs", "Settings", "Bank", "Media", "Phone", "Google",
    "Shortcut 1", "Shortcut 2", "Shortcut 3", "Shortcut 4"
  };

  static boolean validComponent(String value) {
    // Requires a dotted package of two or more segments, one slash, then a class name that may
    // hold dots or '$'; for example "a.b/.Main" passes but "ab/Main" fails.
    return value != null && value.length() < 512
        && value.matches("[A-Za-z0-9_]+(?:\\.[A-Za-z0-9_]+)+/[A-Za-z0-9_.$]+")
        && value.indexOf('/') == value.lastIndexOf('/');
  }

  static List<String> decode(String json, int slot) {
    List<String> apps = new ArrayList<>();
    // Input over 32768 characters is refused before parsing.
    if (!validSlot(slot) || json == null || json.length() > 1 << 15) return apps;
    try {
      JSONArray array = new JSONArray(json);
      // The cap is checked on the raw array, before duplicates are dropped.
      if (array.length() > (slot < MAX_FAVORITES ? MAX_APPS : MAX_SHORTCUT_APPS)) return apps;
      for (int index = 0; index < array.length(); index++) {
        Object value = array.get(index);
        // One bad entry discards the whole list rather than keeping the valid ones.
        if (!(value instanceof String) || !validComponent((String) value)) return new ArrayList<>();
        if (!apps.contains(value)) apps.add((String) value);
      }
    } catch (Exception ignored) {
      // Malformed JSON clears any entries collected so far, so the caller sees an empty list.
      apps.clear();
    }
    return apps;
  }

  static String encode(Collection<String> components, int slot) {
    if (!validSlot(slot)) throw new IllegalArgumentException("Invalid slot");
    // Duplicates are dropped in first-seen order before the count limit is applied; a null element
    // later fails validComponent and throws.
    LinkedHashSet<String> unique = new LinkedHashSet<>(components);
    if (unique.size() > (slot < MAX_FAVORITES ? MAX_APPS : MAX_SHORTCUT_APPS))
      throw new IllegalArgumentException("Too many apps");
    JSONArray array = new JSONArray();
    for (String component : unique) {
      if (!validComponent(component)) throw new IllegalArgumentException("Invalid app");
      array.put(component);
    }
    return array.toString();
  }

  static boolean validSlot(int slot) {
    return slot >= 0 && slot < 12;
  }
}
