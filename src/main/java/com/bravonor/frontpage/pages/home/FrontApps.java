/*
 * Lists launchable apps and keeps the components the user picked for each widget id and slot. The
 * picks are stored as JSON, through FrontModel, in a private SharedPreferences file under keys of
 * the form widget:slot. available is the single source for both the picker list and launch, so
 * launch only starts a component that is still listed and enabled.
 */
package com.bravonor.frontpage.pages.home;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class FrontApps {
    static final class Entry {
        final ComponentName component; final String label;
        Entry(ComponentName component, String label) { this.component = component; this.label = label; }
        /**
         * The flattened component string is the dedup key in available and the value stored in
         * preferences and compared by launch.
         */
        String key() { return component.flattenToString(); }
    }
    static List<Entry> available(Context context) {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Map<String, Entry> result = new LinkedHashMap<>();
        for (ResolveInfo item : context.getPackageManager().queryIntentActivities(main, 0)) {
            ActivityInfo info = item.activityInfo;
            // Non-exported activities and disabled activities or applications are skipped.
            if (info == null || !info.exported || !info.enabled || !info.applicationInfo.enabled) continue;
            ComponentName component = new ComponentName(info.packageName, info.name);
            // Keyed by the flattened component, so an activity returned twice appears once,
            // keeping its first position and its latest label.
            result.put(component.flattenToString(),
                    new Entry(component, item.loadLabel(context.getPackageManager()).toString()));
        }
        List<Entry> entries = new ArrayList<>(result.values());
        // Sorted by label ignoring case, then by component string, so apps with equal labels still
        // keep a fixed order.
        entries.sort(Comparator.comparing((Entry item) -> item.label,
                String.CASE_INSENSITIVE_ORDER).thenComparing(Entry::key));
        return entries;
    }
    static List<String> selected(Context context, int widget, int slot) {
        // A missing key reads as an empty JSON array, and decode returns an empty list for
        // anything malformed.
        return FrontModel.decode(context.getSharedPreferences("home-front-folders-local", Context.MODE_PRIVATE)
                .getString(widget + ":" + slot, "[]"), slot);
    }
    static void save(Context context, int widget, int slot, Collection<String> components) {
        // Widget ids must be positive. encode throws for a bad slot, too many apps or an invalid
        // component, so nothing is written in those cases.
        if (widget <= 0) throw new IllegalArgumentException();
        context.getSharedPreferences("home-front-folders-local", Context.MODE_PRIVATE).edit()
                .putString(widget + ":" + slot, FrontModel.encode(components, slot)).apply();
    }
    static void delete(Context context, int widget) {
        SharedPreferences preferences = context.getSharedPreferences("home-front-folders-local", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        // Matches the id followed by a colon, so deleting widget 1 does not remove keys of widget
        // 12.
        for (String key : preferences.getAll().keySet()) if (key.startsWith(widget + ":")) editor.remove(key);
        editor.apply();
    }
    static void launch(Context context, String component) throws Exception {
        Entry selected = null;
        // A component string is accepted only if it matches an entry available right now;
        // otherwise ActivityNotFoundException reaches the caller.
        for (Entry entry : available(context)) if (entry.key().equals(component)) { selected = entry; break; }
        if (selected == null) throw new ActivityNotFoundException();
        // RESET_TASK_IF_NEEDED with NEW_TASK brings the app up as a home-screen launch would.
        context.startActivity(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setComponent(selected.component)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED));
    }
}
