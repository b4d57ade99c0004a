/*
 * Lists the device's launchable activities, stores per-widget, per-slot app selections in a
 * private preferences file, and starts a chosen app. Entry.key, the flattened component string, is
 * the identifier that launch matches against. Selections are stored under "widgetId:slot" keys,
 * with FrontModel doing the encoding, so save, selected and delete must use the same file name and
 * key form.
 */
package com.bravonor.frontpage;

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
        final ComponentName component;
        final String label;

        Entry(ComponentName component, String label) {
            this.component = component;
            this.label = label;
        }

        String key() {
            return component.flattenToString();
        }
    }

    static List<Entry> available(Context context) {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Map<String, Entry> byKey = new LinkedHashMap<>();
        // Only exported, enabled activities of enabled applications are kept. Keying by the
        // flattened component in a LinkedHashMap collapses duplicate resolve results into one
        // entry, and the last one seen wins.
        for (ResolveInfo resolved : context.getPackageManager().queryIntentActivities(intent, 0)) {
            ActivityInfo activity = resolved.activityInfo;
            if (activity == null || !activity.exported || !activity.enabled
                    || !activity.applicationInfo.enabled) {
                continue;
            }
            ComponentName component = new ComponentName(activity.packageName, activity.name);
            byKey.put(component.flattenToString(), new Entry(component,
                    resolved.loadLabel(context.getPackageManager()).toString()));
        }
        List<Entry> entries = new ArrayList<>(byKey.values());
        // Sorts by label ignoring case, with the component key breaking ties so that two apps with
        // the same label keep a stable order.
        entries.sort(Comparator.comparing((Entry entry) -> entry.label, String.CASE_INSENSITIVE_ORDER)
                .thenComparing(Entry::key));
        return entries;
    }

    /**
     * The preference key is "widgetId:slot", for example "3:17". A missing key decodes as
     * an empty list.
     */
    static List<String> selected(Context context, int widgetId, int slot) {
        return FrontModel.decode(context.getSharedPreferences("front-folders-local",
                Context.MODE_PRIVATE).getString(widgetId + ":" + slot, "[]"), slot);
    }

    static void save(Context context, int widgetId, int slot, Collection<String> apps) {
        // Only positive widget ids are accepted; zero or a negative id throws before anything is
        // written.
        if (widgetId <= 0) throw new IllegalArgumentException();
        context.getSharedPreferences("front-folders-local", Context.MODE_PRIVATE).edit()
                .putString(widgetId + ":" + slot, FrontModel.encode(apps, slot))
                .apply();
    }

    static void delete(Context context, int widgetId) {
        SharedPreferences preferences = context.getSharedPreferences("front-folders-local",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        for (String key : preferences.getAll().keySet()) {
            // The prefix includes the colon, so deleting widget 3 removes "3:17" but leaves
            // "31:17" untouched.
            if (key.startsWith(widgetId + ":")) editor.remove(key);
        }
        editor.apply();
    }

    static void launch(Context context, String component) throws Exception {
        Entry target = null;
        // The launchable list is queried afresh, so a component that was uninstalled or disabled
        // since it was saved throws ActivityNotFoundException instead of being started.
        for (Entry candidate : available(context)) {
            if (candidate.key().equals(component)) {
                target = candidate;
                break;
            }
        }
        if (target == null) throw new ActivityNotFoundException();
        // FLAG_ACTIVITY_NEW_TASK lets the start succeed from a non-activity context, and
        // RESET_TASK_IF_NEEDED resets an existing task of that app if needed when it is brought
        // forward.
        context.startActivity(new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER)
                .setComponent(target.component)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED));
    }
}
