/*
 * Configuration screen for the home widget. It closes at once when the widget ID neither is the
 * reserved dashboard ID nor belongs to FamilyWidget. Otherwise it builds a themed status page in
 * code with buttons to refresh artwork, re-read status and confirm. The result stays
 * RESULT_CANCELED until Done, so leaving any other way tells the host that setup did not finish.
 * Status text is rebuilt from three preference reads each time the page opens or resumes.
 */
package com.bravonor.frontpage.pages.home;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bravonor.frontpage.GlassSurface;

import java.text.DateFormat;
import java.util.Date;

public final class WidgetConfigActivity extends Activity {
    private TextView status;
    private int widgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

    private void showStatus() {
        // Rebuilds the text from scratch on each call: the artwork status with its default, then
        // the last tap only if one was recorded, then the last successful check only when its
        // timestamp is positive, formatted for the device locale.
        status.setText("Version 0.24\n" + getSharedPreferences("home-art", MODE_PRIVATE).getString("status", "Using bundled artwork"));
        String tap = getSharedPreferences("home-widget-taps", MODE_PRIVATE).getString("last", "");
        if (!tap.isEmpty()) status.append("\nLast tap: " + tap);
        long success = getSharedPreferences("home-art", MODE_PRIVATE).getLong("success", 0);
        if (success > 0) status.append("\nLast artwork check: " + DateFormat.getDateTimeInstance().format(new Date(success)));
    }

    @Override public void onCreate(Bundle state) {
        // The style overlay must be on the theme before super.onCreate and any view creation, or
        // the controls keep the default look.
        ThemeSurface.prepare(this);
        super.onCreate(state);
        setResult(RESULT_CANCELED);
        widgetId = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        // Set again with the widget ID so that a back press or an early finish reports a cancel
        // for this widget.
        setResult(RESULT_CANCELED, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId));
        // The reserved fullscreen ID skips the provider check; any other ID must belong to FamilyWidget.
        AppWidgetProviderInfo provider = getSystemService(AppWidgetManager.class).getAppWidgetInfo(widgetId);
        if (widgetId != FullscreenDashboard.DASHBOARD_ID && (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID || provider == null
                || !new ComponentName(this, FamilyWidget.class).equals(provider.provider))) {
            finish();
            return;
        }

        ScrollView scroll = new ScrollView(this);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(32, 64, 32, 48);
        scroll.addView(root);

        TextView help = new TextView(this);
        help.setTextSize(20);
        help.setText("Home widget\n\nTap a sphere to open its page. To return here, long-press the widget and choose its settings or edit option.\n");
        root.addView(help);

        status = new TextView(this);
        status.setTextSize(16);
        root.addView(status);

		ThemeActions.add(this, root);
        Button refresh = new Button(this);
        refresh.setText("Refresh artwork now");
        root.addView(refresh);
        refresh.setOnClickListener(v -> {
			// The returned flag only says whether work was queued; the outcome shows up later
			// through Check status.
			boolean queued = ArtJob.refresh(this);
            showStatus();
            status.append(queued ? "\nRefresh queued; tap Check status for the result." : "\nRefresh could not be queued. Try again when connected.");
        });

        Button check = new Button(this);
        check.setText("Check status");
        root.addView(check);
        check.setOnClickListener(v -> {
            FamilyWidget.updateAll(this);
            showStatus();
        });

        Button done = new Button(this);
        done.setText("Done");
        root.addView(done);
        done.setOnClickListener(v -> {
			FamilyWidget.updateAll(this);
            setResult(RESULT_OK, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId));
            finish();
        });

        // Opening the screen schedules the periodic job, queues an immediate refresh and redraws
        // widgets before the first status read.
        ArtJob.schedule(this);
        ArtJob.refresh(this);
        FamilyWidget.updateAll(this);
        showStatus();
        ThemeSurface.apply(this, scroll);
		GlassSurface.apply(this, scroll);
        setContentView(scroll);
    }

    @Override public void onResume() {
        super.onResume();
        // status stays null when onCreate finished early on a rejected ID, so nothing is refreshed
        // then.
        if (status != null) {
            FamilyWidget.updateAll(this);
            showStatus();
        }
    }
}
