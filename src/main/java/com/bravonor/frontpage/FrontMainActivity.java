/*
 * Serves as the app's setup screen for the home-screen widget. A launch with ACTION_MAIN goes
 * straight to FullscreenDashboard and finishes. Any other intent builds a scrolling page with
 * buttons to request widget pinning, refresh artwork, open the weather chooser and list placed
 * widgets. status and widgets are created in onCreate and reused by showWidgets and pin, and
 * onResume treats a non-null widgets as proof that the page was built.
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

public final class FrontMainActivity extends Activity {
    /**
     * One line of feedback shared by pin, showWidgets and the artwork button.
     */
    private TextView status;
    /**
     * Refilled with one configure button per placed widget; stays null when onCreate redirected,
     * which onResume checks.
     */
    private LinearLayout widgets;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        ThemeSurface.prepare(this);
        super.onCreate(savedInstanceState);
        // Only the MAIN action redirects; other intents reaching this activity get the setup page.
        if (Intent.ACTION_MAIN.equals(getIntent().getAction())) {
            startActivity(new Intent(this, FullscreenDashboard.class)); finish(); return;
        }
        ScrollView scroll = new ScrollView(this);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL); root.setPadding(24,48,24,24);
        scroll.addView(root);
        TextView title = new TextView(this); title.setText("Front Page");
        title.setTextSize(28); root.addView(title);
        TextView copy = new TextView(this); copy.setText("Live clock, River Falls weather, seven app folders, direct Chrome search and four app shortcuts. Add this widget, then choose the apps for each sphere. Your selections stay on this phone.");
        root.addView(copy);
        Button add = new Button(this); add.setText("Add Front Page widget");
        add.setOnClickListener(button -> pin()); root.addView(add);
        // ThemeActions adds its views right after the status line.
        status = new TextView(this); root.addView(status); ThemeActions.add(this, root);
        widgets = new LinearLayout(this); widgets.setOrientation(LinearLayout.VERTICAL);
        root.addView(widgets);
        Button check = new Button(this); check.setText("Check placed widgets");
        check.setOnClickListener(button -> showWidgets()); root.addView(check);
        Button theme = new Button(this); theme.setText("Refresh artwork");
        theme.setOnClickListener(button -> { ThemeActions.refreshAll(this); status.setText("Artwork refresh queued. Android runs it when a network is available."); });
        root.addView(theme);
        Button weather = new Button(this); weather.setText("Choose weather app / refresh weather");
        weather.setOnClickListener(b -> startActivity(new Intent(this,
                FrontHeaderActivity.class).putExtra("choose", true))); root.addView(weather);
        TextView note = new TextView(this); note.setText("Clock and weather are included. Resize to fill the available home screen. You can also long-press the home screen, open Widgets, and choose Front Page - App Folders.\n\nUpdating Front Page keeps your folder choices. Screenshot presets add installed matches once. Use Edit apps to review or change them. The Google sphere opens Google Search directly in Chrome.\n\nVersion 1.12");
        root.addView(note);
        FrontUi.show(this, scroll);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes every widget and the list each time the screen returns, for example after the
        // launcher confirms a pin or a config screen closes.
        if (widgets != null) { FrontWidget.updateAll(this); showWidgets(); }
    }

    private void showWidgets() {
        // Ids of all placed FrontWidget instances; the button list is rebuilt from scratch on each
        // call.
        int[] ids = getSystemService(AppWidgetManager.class).getAppWidgetIds(
                new ComponentName(this, FrontWidget.class));
        widgets.removeAllViews();
        status.setText(ids.length == 0 ? "No Front Page widget placed yet." : ids.length + " Front Page widget(s) available.");
        for (int id : ids) {
            Button configure = new Button(this);
            configure.setText("Configure Front Page " + id);
            // Each button captures its own id and passes it as "appWidgetId".
            configure.setOnClickListener(button -> startActivity(new Intent(this,
                    FrontConfigActivity.class).putExtra("appWidgetId", id)));
            widgets.addView(configure);
        }
    }

    private void pin() {
        AppWidgetManager manager = getSystemService(AppWidgetManager.class);
        ComponentName provider = new ComponentName(this, FrontWidget.class);
        // Without pin support, the user is pointed to the launcher's widget picker instead.
        if (!manager.isRequestPinAppWidgetSupported()) {
            status.setText("Use your launcher's Widgets picker and choose Front Page - App Folders.");
            return;
        }
        try {
            // A true result only means the launcher took the request; the widget appears after the
            // user confirms, and onResume then lists it.
            boolean accepted = manager.requestPinAppWidget(provider, null, null);
            status.setText(accepted
                    ? "Confirm Add in your launcher. Then return here to configure the new Front Page widget."
                    : "The launcher did not accept the request. Use its Widgets picker and choose Front Page.");
        } catch (RuntimeException ignored) {
            status.setText("Placement could not start. Use your launcher's Widgets picker and choose Front Page.");
        }
    }
}
