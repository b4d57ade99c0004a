/*
 * Handles a tap on a home header bubble: the "clock" kind opens the alarm list and closes at once,
 * and otherwise the saved weather app is launched directly. A settings screen is built only when
 * choosing was requested, nothing is saved yet, or the launch threw. The picker dialog writes the
 * chosen entry's key into the same private preferences file and key that onCreate reads, so the
 * next tap goes straight to that app. The file name and key appear twice and must stay identical.
 */
package com.bravonor.frontpage.pages.home;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.bravonor.frontpage.GlassSurface;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class HomeHeaderActivity extends Activity {

    @Override public void onCreate(Bundle state) {
        // Runs ahead of super.onCreate so that any theme it sets is in place before the window is
        // created.
        ThemeSurface.prepare(this);
        super.onCreate(state);
        String surrogateKind = getIntent().getStringExtra("kind");
        if ("clock".equals(surrogateKind)) {
            try { startActivity(new Intent(android.provider.AlarmClock.ACTION_SHOW_ALARMS)); }
            catch (ActivityNotFoundException missing) {
                Toast.makeText(this, "No clock app handles alarms on this phone.",
                        Toast.LENGTH_LONG).show();
            }
            // Finishes whether or not the alarm screen opened, so the clock case never shows this
            // activity's own layout.
            finish();
            return;
        }

        SharedPreferences settings = getSharedPreferences(
                "home-home-weather-app", MODE_PRIVATE);
        // The empty-string default stands for "nothing chosen"; a non-empty value is an entry key
        // as written by pick().
        String selected = settings.getString("component", "");
        // A direct launch is tried only when the intent does not ask to choose and a key is saved.
        // Any exception from the launch, for example a removed app, falls through to the chooser
        // screen after a toast, instead of finishing.
        if (!getIntent().getBooleanExtra("choose", false) && !selected.isEmpty()) {
            try {
                FrontApps.launch(this, selected);
                finish();
                return;
            } catch (Exception unavailable) {
                Toast.makeText(this, "Weather app unavailable. Choose a replacement.",
                        Toast.LENGTH_LONG).show();
            }
        }

        // Padding is given in raw pixels; HomeUi.show later adds the system-bar, cutout and
        // keyboard insets on top of it.
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(24, 40, 24, 24);
        TextView title = new TextView(this);
        title.setText("Weather bubble");
        title.setTextSize(26);
        root.addView(title);
        TextView note = new TextView(this);
        note.setText("River Falls, WI · °F\nWeather data by Open-Meteo (open-meteo.com). "
                + "Uses the same fixed city as Family HQ, not this phone's location. "
                + "Refreshes about hourly when Android allows. An observation time is "
                + "always shown; saved or stale readings are labeled.\n\n"
                + "Choose an installed weather app to open when you tap the bubble.");
        root.addView(note);
        Button pick = new Button(this);
        pick.setText("Choose weather app");
        pick.setOnClickListener(v -> pick());
        root.addView(pick);
        Button refresh = new Button(this);
        refresh.setText("Refresh weather");
        // HomeWeatherJob.refresh reports whether the request was queued, and that boolean picks
        // the toast text.
        refresh.setOnClickListener(v -> Toast.makeText(this,
                HomeWeatherJob.refresh(this)
                        ? "Refresh queued; requests are limited to every 15 minutes."
                        : "Refresh could not be queued.",
                Toast.LENGTH_LONG).show());
        root.addView(refresh);
        TextView current = new TextView(this);
        // "Not selected" remains when the saved key is empty or matches no currently available
        // entry. If several entries share the key, the last one's label wins.
        String label = "Not selected";
        for (FrontApps.Entry app : FrontApps.available(this)) {
            if (app.key().equals(selected)) label = app.label;
        }
        current.setText("Weather app: " + label);
        root.addView(current);
        HomeUi.show(this, root);
    }

    /**
     * Shows a searchable list of available apps; tapping a row saves that app's key and closes the
     * whole activity.
     */
    private void pick() {
        List<FrontApps.Entry> source = FrontApps.available(this);
        // shown is a mutable copy kept row-for-row in step with the adapter, so a clicked index
        // maps back to an entry. source stays untouched as the base for filtering.
        List<FrontApps.Entry> shown = new ArrayList<>(source);
        ArrayAdapter<String> adapter =
                new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        for (FrontApps.Entry entry : shown) {
            adapter.add(entry.label + "\n" + entry.component.getPackageName());
        }

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        SearchView search = new SearchView(this);
        search.setIconified(false);
        search.setQueryHint("Find your weather app");
        layout.addView(search);
        ListView list = new ListView(this);
        list.setAdapter(adapter);
        // A height of 0 with weight 1 lets the list fill whatever space the search field leaves.
        layout.addView(list, new LinearLayout.LayoutParams(-1, 0, 1f));

        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("Open weather with")
                .setView(layout)
                .setNegativeButton("Cancel", null)
                .create();
        // Each keystroke rebuilds both shown and the adapter from source, which keeps them
        // index-aligned. A row matches when its lower-cased label, a space and its package name
        // contain the query. For example, "Rad" becomes "rad" and matches the label "Radar Now";
        // an empty query matches every entry.
        search.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override public boolean onQueryTextChange(String query) {
                shown.clear();
                adapter.clear();
                String needle = query.toLowerCase(Locale.ROOT);
                for (FrontApps.Entry entry : source) {
                    String text = (entry.label + " " + entry.component.getPackageName())
                            .toLowerCase(Locale.ROOT);
                    if (text.contains(needle)) {
                        shown.add(entry);
                        adapter.add(entry.label + "\n" + entry.component.getPackageName());
                    }
                }
                return true;
            }
            // Submit is consumed and ignored, since filtering already happens on every change.
            @Override public boolean onQueryTextSubmit(String query) { return true; }
        });
        // index is valid for shown only because the filter refills shown and the adapter in the
        // same order.
        list.setOnItemClickListener((parent, view, index, id) -> {
            getSharedPreferences("home-home-weather-app", MODE_PRIVATE)
                    .edit()
                    .putString("component", shown.get(index).key())
                    .apply();
            dialog.dismiss();
            Toast.makeText(this, "Weather app selected", Toast.LENGTH_SHORT).show();
            // Closing the activity as well as the dialog means the next bubble tap launches the
            // new choice directly.
            finish();
        });
        dialog.show();
        GlassSurface.dialog(dialog);
        // A width of -1 fills the screen width, and the height is 80% of the display height; for
        // example, 2400 px gives 1920 px.
        dialog.getWindow().setLayout(-1,
                (int) (getResources().getDisplayMetrics().heightPixels * 0.8));
    }
}
