/*
 * Shows a dialog that lets the user pick installed apps for one slot of one widget and saves the
 * pick through FrontApps. The checked set of component keys holds the selection: it starts from
 * the stored selection, click handling edits it, and the apply runnable rebuilds the filtered list
 * from it whenever the search text changes. Folder slots allow up to 48 checks and shortcut slots
 * allow one. Save stores the set and Clear stores an empty list, and both then run the done
 * callback; Cancel stores nothing.
 */
package com.bravonor.frontpage;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Chooses installed apps for one folder or shortcut with search filtering. */
final class FrontPicker {
  static void show(
      Activity activity, int widgetId, int slot, Runnable done) {
    List<FrontApps.Entry> apps = FrontApps.available(activity);
    List<FrontApps.Entry> visible = new ArrayList<>();
    // Keys are kept here rather than as list positions, so picks hidden by the current search
    // survive refiltering.
    LinkedHashSet<String> checked = new LinkedHashSet<>(FrontApps.selected(activity, widgetId, slot));
    LinearLayout root = new LinearLayout(activity);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setPadding(16, 8, 16, 8);
    SearchView search = new SearchView(activity);
    search.setIconifiedByDefault(false);
    search.setQueryHint("Find an installed app");
    root.addView(search);
    ListView list = new ListView(activity);
    list.setChoiceMode(slot < FrontModel.MAX_FAVORITES ? ListView.CHOICE_MODE_MULTIPLE : ListView.CHOICE_MODE_SINGLE);
    root.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
        Math.round(activity.getResources().getDisplayMetrics().density * 340)));
    Runnable apply = () -> {
      visible.clear();
      // An empty query matches every app, since every string contains the empty string.
      String text = search.getQuery().toString().toLowerCase(Locale.ROOT);
      List<String> labels = new ArrayList<>();
      Map<String, Integer> counts = new HashMap<>();
      // Counted across all apps, not just matches, so a label shared by two apps gets its package
      // name appended even when the search shows only one of them.
      for (FrontApps.Entry app : apps) counts.put(app.label, counts.getOrDefault(app.label, 0) + 1);
      for (FrontApps.Entry app : apps) {
        boolean match = app.label.toLowerCase(Locale.ROOT).contains(text)
            || app.component.getPackageName().toLowerCase(Locale.ROOT).contains(text);
        if (!match) continue;
        visible.add(app);
        labels.add(app.label + (counts.get(app.label) > 1 ? " (" + app.component.getPackageName() + ")" : ""));
      }
      list.setAdapter(new ArrayAdapter<>(activity, slot < FrontModel.MAX_FAVORITES
          ? android.R.layout.simple_list_item_multiple_choice
          : android.R.layout.simple_list_item_single_choice, labels));
      // A new adapter starts without checks, so the list's check state is cleared and rebuilt by
      // position from the checked set.
      list.clearChoices();
      for (int index = 0; index < visible.size(); index++)
        list.setItemChecked(index, checked.contains(visible.get(index).key()));
    };
    list.setOnItemClickListener((parent, view, position, id) -> {
      String key = visible.get(position).key();
      // In a shortcut slot a click replaces the whole selection with this one key.
      if (slot >= FrontModel.MAX_FAVORITES) {
        checked.clear();
        checked.add(key);
      } else if (list.isItemChecked(position)) {
        if (checked.size() >= FrontModel.MAX_APPS) {
          // At 48 keys the new check is undone in the list and the set is left unchanged.
          list.setItemChecked(position, false);
          Toast.makeText(activity, "Up to 48 apps per folder", Toast.LENGTH_SHORT).show();
        } else {
          checked.add(key);
        }
      } else {
        checked.remove(key);
      }
    });
    search.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
      @Override
      public boolean onQueryTextSubmit(String text) {
        // Returning false leaves submit to the search view's default handling; filtering already
        // happens on each text change.
        return false;
      }

      @Override
      public boolean onQueryTextChange(String text) {
        apply.run();
        return true;
      }
    });
    AlertDialog dialog = new AlertDialog.Builder(activity)
        .setTitle(FrontModel.LABELS[slot] + (slot < FrontModel.MAX_FAVORITES ? " · choose apps" : " · choose one app"))
        .setView(root)
        .setPositiveButton("Save", (ignored, which) -> {
          FrontApps.save(activity, widgetId, slot, checked);
          done.run();
        })
        .setNeutralButton("Clear", (ignored, which) -> {
          FrontApps.save(activity, widgetId, slot, Collections.emptyList());
          done.run();
        })
        .setNegativeButton("Cancel", null)
        .create();
    // Fills the list once with an empty query before the dialog appears.
    apply.run();
    dialog.show();
    GlassSurface.dialog(dialog);
  }
}
