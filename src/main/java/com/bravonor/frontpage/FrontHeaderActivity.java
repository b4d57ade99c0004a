/*
 * Handles the widget's two header actions, chosen by intent extras. With kind "clock" it opens the
 * system alarm list and closes. Otherwise it launches the saved weather app, unless the "choose"
 * extra is set or no app is saved. When nothing is launched, it shows a page with buttons to pick
 * a weather app or queue a weather refresh, plus the name of the current choice. pick lists
 * installed apps in a searchable dialog and stores the chosen key in the "front-weather-app"
 * preferences, which the launch path reads on later visits.
 */
package com.bravonor.frontpage;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.provider.AlarmClock;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Opens the one user-selected weather app or the device's alarm application. */
public final class FrontHeaderActivity extends Activity {
    @Override public void onCreate(Bundle state) {
        ThemeSurface.prepare(this);
        super.onCreate(state);
        if ("clock".equals(getIntent().getStringExtra("kind"))) {
            try { startActivity(new Intent(AlarmClock.ACTION_SHOW_ALARMS)); }
            catch (ActivityNotFoundException ignored) { Toast.makeText(this,
                    "No clock app handles alarms on this phone.", Toast.LENGTH_LONG).show(); }
            // finish runs whether or not the alarm screen opened.
            finish(); return;
        }
        // The key stored by pick; empty when nothing has been chosen.
        String selected = getSharedPreferences("front-weather-app", MODE_PRIVATE)
                .getString("component", "");
        // The "choose" extra forces the page even when an app is saved, and a failed launch also
        // falls through to it so a replacement can be picked.
        if (!getIntent().getBooleanExtra("choose", false) && !selected.isEmpty()) {
            try { FrontApps.launch(this, selected); finish(); return; }
            catch (Exception ignored) { Toast.makeText(this,
                    "Weather app unavailable. Choose a replacement.", Toast.LENGTH_LONG).show(); }
        }
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        // These padding values are raw pixels, not dp.
        page.setPadding(24, 40, 24, 24);
        TextView title = new TextView(this); title.setText("Weather bubble"); title.setTextSize(26);
        page.addView(title);
        TextView body = new TextView(this);
        body.setText("River Falls, WI \u00b7 \u00b0F\n"
                + "Weather data by Open-Meteo (open-meteo.com). Uses the same fixed city as Family HQ, not this phone's location. Refreshes about hourly when Android allows. An observation time is always shown; saved or stale readings are labeled.\n\nChoose an installed weather app to open when you tap the bubble.");
        page.addView(body);
        Button choose = new Button(this); choose.setText("Choose weather app");
        choose.setOnClickListener(ignored -> pick());
        page.addView(choose);
        Button refresh = new Button(this); refresh.setText("Refresh weather");
        // FrontWeatherJob.refresh reports whether the request was queued, and the toast shows
        // either outcome.
        refresh.setOnClickListener(ignored -> Toast.makeText(this,
                FrontWeatherJob.refresh(this) ? "Refresh queued; requests are limited to every 15 minutes."
                        : "Refresh could not be queued.", Toast.LENGTH_LONG).show());
        page.addView(refresh);
        TextView current = new TextView(this);
        String label = "Not selected";
        // A saved key with no installed match leaves the "Not selected" label.
        for (FrontApps.Entry app : FrontApps.available(this))
            if (app.key().equals(selected)) label = app.label;
        current.setText("Weather app: " + label);
        page.addView(current);
        FrontUi.show(this, page);
    }

    private void pick() {
        // all keeps the full list, while shown mirrors the adapter rows, so a tapped position
        // always indexes the entry that row displays.
        List<FrontApps.Entry> all = FrontApps.available(this), shown = new ArrayList<>(all);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        for (FrontApps.Entry app : shown) adapter.add(app.label + "\n" + app.component.getPackageName());
        LinearLayout page = new LinearLayout(this); page.setOrientation(LinearLayout.VERTICAL);
        SearchView search = new SearchView(this); search.setIconified(false);
        search.setQueryHint("Find your weather app"); page.addView(search);
        ListView list = new ListView(this); list.setAdapter(adapter);
        page.addView(list, new LinearLayout.LayoutParams(-1, 0, 1));
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("Open weather with").setView(page)
                .setNegativeButton("Cancel", null).create();
        search.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            // Submitting is consumed without action, because filtering already happens as the text
            // changes.
            @Override public boolean onQueryTextSubmit(String query) { return true; }
            // Case-insensitive substring match on label plus package name; an empty query matches
            // every app and restores the full list.
            @Override public boolean onQueryTextChange(String query) {
                shown.clear(); adapter.clear();
                for (FrontApps.Entry app : all)
                    if ((app.label + " " + app.component.getPackageName()).toLowerCase(Locale.ROOT)
                            .contains(query.toLowerCase(Locale.ROOT))) {
                        shown.add(app); adapter.add(app.label + "\n" + app.component.getPackageName());
                    }
                return true;
            }
        });
        list.setOnItemClickListener((adapterView, item, position, id) -> {
            // Stores the entry key, which onCreate later passes to FrontApps.launch.
            getSharedPreferences("front-weather-app", MODE_PRIVATE).edit()
                    .putString("component", shown.get(position).key()).apply();
            dialog.dismiss();
            Toast.makeText(this, "Weather app selected", Toast.LENGTH_SHORT).show(); finish();
        });
        // GlassSurface styling is applied after show. The window is then set to full width and 80%
        // of the screen height; for example, a 1920px-tall screen gives 1536px.
        dialog.show(); GlassSurface.dialog(dialog);
        dialog.getWindow().setLayout(-1, (int) (getResources().getDisplayMetrics().heightPixels * 0.8));
    }
}
