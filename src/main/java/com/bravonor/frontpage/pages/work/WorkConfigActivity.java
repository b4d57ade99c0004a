/*
 * Builds the options screen for one Work widget, or for the fullscreen Work page through its
 * reserved ID. onCreate reads the widget ID, sets a cancelled result, checks the ID and then calls
 * show(). show() rebuilds the whole view tree on every call. Picks go through
 * WorkOpenActivity.pick with show as the callback, so a saved app appears at once. Done redraws
 * the Work widgets and returns RESULT_OK with the same ID.
 */
package com.bravonor.frontpage.pages.work;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.bravonor.frontpage.GlassSurface;

import java.util.HashMap;
import java.util.Map;

/**
 * Options for one Work widget, or for the fullscreen Work page through its reserved ID: the app of
 * each sphere, the weather app, the phone theme and the artwork refresh.
 */
public final class WorkConfigActivity extends Activity {
    /**
     * Read once in onCreate and used for every lookup, save, pick and result, so all rows on this
     * screen belong to one widget.
     */
    private int widgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

    @Override public void onCreate(Bundle state) {
        ThemeSurface.prepare(this);
        super.onCreate(state);
        widgetId = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        // Cancelled until Done, so backing out leaves a new widget unconfigured.
        setResult(RESULT_CANCELED, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId));
        // An ID that fails the check closes the screen with the cancelled result already set.
        if (!WorkWidget.valid(this, widgetId)) { finish(); return; }
        WorkArtJob.schedule(this);
        show();
    }

    /** Rebuilds the whole screen, so a new pick shows at once. */
    private void show() {
        ScrollView scroll = new ScrollView(this);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(32, 64, 32, 48);
        scroll.addView(root);
        TextView help = new TextView(this);
        help.setTextSize(20);
        help.setText("Work widget\n\nChoose the app each sphere opens; apps from every profile on this phone are listed.\n");
        root.addView(help);
        // Maps each available key to its name, built once per rebuild for the button labels below.
        Map<String, String> labels = new HashMap<>();
        for (WorkApps.Entry app : WorkApps.available(this)) labels.put(app.key(), app.name());
        // Runs ids 0 to WEATHER, which is the five sphere slots plus one weather row. Id 5 takes
        // the "Weather" label because LABELS has only five entries.
        for (int id = 0; id <= WorkOpenActivity.WEATHER; id++) {
            // An effectively final copy of the loop index, which the click lambda needs to
            // capture.
            int slot = id;
            String key = WorkApps.selected(this, widgetId, slot);
            // A saved app that is no longer installed reads as unavailable.
            String current = key.isEmpty() ? "choose app" : labels.getOrDefault(key, "unavailable app");
            Button button = new Button(this);
            button.setAllCaps(false);
            button.setText((slot == WorkOpenActivity.WEATHER ? "Weather" : WorkModel.LABELS[slot]) + ": " + current);
            // show is passed as the done callback, so after a save the screen rebuilds with the
            // new label.
            button.setOnClickListener(v -> WorkOpenActivity.pick(this, widgetId, slot, this::show));
            root.addView(button);
        }
        ThemeActions.add(this, root);
        Button art = new Button(this);
        art.setText("Refresh Work artwork now");
        // Rebuilds after queueing, so the status line reads ThemeStatus again.
        art.setOnClickListener(v -> { WorkArtJob.refresh(this); show(); });
        root.addView(art);
        Button weather = new Button(this);
        weather.setText("Refresh weather");
        weather.setOnClickListener(v -> Toast.makeText(this, WorkWeatherJob.refresh(this)
                ? "Refresh queued; requests are limited to every 15 minutes." : "Refresh could not be queued.", Toast.LENGTH_LONG).show());
        root.addView(weather);
        TextView status = new TextView(this);
        status.setText(ThemeStatus.message(this));
        root.addView(status);
        Button done = new Button(this);
        done.setText("Done");
        done.setOnClickListener(v -> {
            // Redraws every Work widget so new picks show before the host receives RESULT_OK.
            WorkWidget.updateAll(this);
            setResult(RESULT_OK, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId));
            finish();
        });
        root.addView(done);
        ThemeSurface.apply(this, scroll);
        GlassSurface.apply(this, scroll);
        setContentView(scroll);
    }
}
