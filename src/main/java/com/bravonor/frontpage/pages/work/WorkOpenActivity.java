package com.bravonor.frontpage.pages.work;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.provider.AlarmClock;
import android.widget.Toast;

import com.bravonor.frontpage.GlassSurface;

import java.util.List;

/**
 * Opens one Work widget tap: slots 0-4 the picked work apps, 5 the weather app, 6 the alarms, 7
 * the colony briefing and 8 the 3D prototype. An app slot with no working pick asks for one first.
 */
public final class WorkOpenActivity extends Activity {
    static final int WEATHER = 5, CLOCK = 6;

    @Override public void onCreate(Bundle state) {
        ThemeSurface.prepare(this);
        super.onCreate(state);
        int widget = getIntent().getIntExtra("widget", -1), slot = getIntent().getIntExtra("slot", -1);
        // Missing extras read as -1 and close the activity.
        if (slot < 0 || slot > PrototypeDestination.SLOT || !WorkWidget.valid(this, widget)) { finish(); return; }
        if (slot == CLOCK) { start(new Intent(AlarmClock.ACTION_SHOW_ALARMS), "No clock app handles alarms on this phone."); finish(); return; }
        if (slot == ColonyDestination.SLOT) { start(ColonyDestination.open(this), "The briefing is unavailable."); finish(); return; }
        if (slot == PrototypeDestination.SLOT) { start(PrototypeDestination.intent(), "No browser can open the 3D prototype."); finish(); return; }
        String key = WorkApps.selected(this, widget, slot);
        if (!key.isEmpty()) {
            // A failed launch falls through to the picker so a replacement can be chosen.
            try { WorkApps.launch(this, key); finish(); return; }
            catch (Exception unavailable) { Toast.makeText(this, "App unavailable. Choose a replacement.", Toast.LENGTH_LONG).show(); }
        }
        pick(this, widget, slot, () -> {
            try { WorkApps.launch(this, WorkApps.selected(this, widget, slot)); }
            catch (Exception unavailable) { Toast.makeText(this, "App unavailable.", Toast.LENGTH_LONG).show(); }
        });
    }

    private void start(Intent target, String missing) {
        try { startActivity(target); }
        catch (ActivityNotFoundException e) { Toast.makeText(this, missing, Toast.LENGTH_LONG).show(); }
    }

    /**
     * Lists the apps of every profile for one slot. A pick is saved, the widgets are redrawn and
     * then done runs. The dialog finishes a WorkOpenActivity host when it closes.
     */
    static void pick(Activity a, int widget, int slot, Runnable done) {
        List<WorkApps.Entry> apps = WorkApps.available(a);
        String[] rows = new String[apps.size()];
        for (int i = 0; i < rows.length; i++) rows[i] = apps.get(i).display(a);
        AlertDialog dialog = new AlertDialog.Builder(a)
                .setTitle(slot == WEATHER ? "Open weather with" : "Open " + WorkModel.LABELS[slot] + " with")
                .setItems(rows, (d, which) -> {
                    WorkApps.save(a, widget, slot, apps.get(which).key());
                    WorkWidget.updateAll(a);
                    done.run();
                })
                .setNegativeButton("Cancel", null).create();
        if (a instanceof WorkOpenActivity) dialog.setOnDismissListener(d -> a.finish());
        dialog.show();
        GlassSurface.dialog(dialog);
    }
}
