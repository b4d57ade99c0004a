/*
 * Builds in code the configuration screen for the app-folders widget. It is started with a widget
 * id. For an id that FrontWidget.valid rejects, it lists the existing widgets to pick from and
 * offers to pin a new one; for a valid id, it lists one button per slot that opens FrontPicker,
 * plus a Save button. The whole layout is rebuilt on each resume and after each picker change.
 */
package com.bravonor.frontpage;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

public final class FrontConfigActivity extends Activity {
    private int widget;
    @Override public void onCreate(Bundle state) {
        ThemeSurface.prepare(this); super.onCreate(state);
        widget = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        // The result stays canceled unless Save replaces it with RESULT_OK for the same widget id.
        setResult(RESULT_CANCELED, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widget));
    }
    /**
     * Rebuilding on every resume keeps the app counts and status text current after changes made
     * elsewhere.
     */
    @Override public void onResume() { super.onResume(); show(); }
    private void show() {
        // FrontSeed.ensure runs only for a valid id.
        if (FrontWidget.valid(this, widget)) FrontSeed.ensure(this, widget);
        ScrollView scroll = new ScrollView(this); LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(24,40,24,24); scroll.addView(root);
        TextView title = new TextView(this); title.setText("Front Page \u00b7 App Folders"); title.setTextSize(24); root.addView(title);
        TextView explain = new TextView(this); explain.setText("Seven folders, a direct Chrome search sphere, and four one-app shortcuts. Choose apps installed in this phone profile. Selections stay on this phone. Artwork and River Falls weather are downloaded. Existing SmartLauncher folders are unchanged."); root.addView(explain);
        if (!FrontWidget.valid(this, widget)) {
            AppWidgetManager manager = getSystemService(AppWidgetManager.class);
            for (int id : manager.getAppWidgetIds(new ComponentName(this, FrontWidget.class))) {
                Button existing = new Button(this); existing.setText("Configure app folders widget " + id);
                // Choosing an existing widget switches this screen to that id and rebuilds it in
                // place.
                existing.setOnClickListener(view -> { widget = id; show(); }); root.addView(existing);
            }
            Button add = new Button(this); add.setText("Add app folders widget");
            add.setOnClickListener(view -> {
            // Pin requests depend on launcher support; otherwise a toast explains how to add the
            // widget by hand.
            if (manager.isRequestPinAppWidgetSupported())
                manager.requestPinAppWidget(new ComponentName(this, FrontWidget.class), null, null);
            else Toast.makeText(this, "Long-press your home screen, open Widgets, and choose Front Page \u00b7 App Folders.", Toast.LENGTH_LONG).show();
            }); root.addView(add);
            TextView hint = new TextView(this); hint.setText("After placing it, return here or tap any sphere to choose its apps. Resize to fill the available home screen; clock and weather are included."); root.addView(hint);
        } else {
            // Slot 7 is the Chrome search sphere and has no app selection
            for (int id = 0; id < 12; id++) {
                if (id == 7) continue;
                int count = FrontApps.selected(this, widget, id).size();
                Button button = new Button(this); button.setAllCaps(false);
                // Slots 0 to 6 show a count, such as "label · 5 apps"; slots 8 to 11 hold a single
                // app and show "choose app" or "1 app selected".
                button.setText(FrontModel.LABELS[id] + " \u00b7 " + (id < 8 ? (count + " apps") : (count == 0 ? "choose app" : "1 app selected")));
                // The slot is copied into a final local for the lambda; after a pick, all widgets
                // are updated and the screen rebuilds.
                int slot = id; button.setOnClickListener(view -> FrontPicker.show(this, widget, slot, () -> { FrontWidget.updateAll(this); show(); }));
                root.addView(button);
            }
            Button save = new Button(this); save.setText("Save and finish");
            // Updates the widgets, makes sure the periodic job exists, queues a manual refresh,
            // then returns RESULT_OK.
            save.setOnClickListener(view -> { FrontWidget.updateAll(this); FrontArtJob.schedule(this); FrontArtJob.refresh(this);
                setResult(RESULT_OK, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widget)); finish(); }); root.addView(save);
        }
        Button weather = new Button(this); weather.setText("Choose weather app / refresh weather");
        weather.setOnClickListener(view -> startActivity(new Intent(this, FrontHeaderActivity.class).putExtra("choose", true)));
        root.addView(weather);
        Button refresh = new Button(this); refresh.setText("Refresh front-page artwork");
        refresh.setOnClickListener(view -> Toast.makeText(this, FrontArtJob.refresh(this) ? "Artwork refresh queued" : "Refresh could not be queued", Toast.LENGTH_SHORT).show());
        root.addView(refresh);
        // Shows the last status written to the "front-art" preferences, or the default text when
        // none exists.
        TextView status = new TextView(this); status.setText(getSharedPreferences("front-art", MODE_PRIVATE).getString("status", "Bundled artwork ready")); root.addView(status);
        FrontUi.show(this, scroll);
    }
}
