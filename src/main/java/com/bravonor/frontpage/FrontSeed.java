/*
 * Writes the preset folder and shortcut contents into a widget's local preferences the first time
 * it is set up, then runs two repairs once each. Each step checks its own boolean marker key, so a
 * finished step is skipped on every later call. The installed-app snapshot is built lazily, at
 * most once per call, shared by all steps, and only when some step still needs it. Lists are
 * stored as the JSON text from FrontModel.encode under widgetId:slot, and unresolved targets as
 * newline-joined text under widgetId:preset-report:slot.
 */
package com.bravonor.frontpage;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Applies the preset defaults and repairs once per widget. */
final class FrontSeed {
  /**
   * Synchronized so two callers in this process cannot seed the same widget at once. Each step has
   * its own marker key, so finished steps are skipped.
   */
  static synchronized void ensure(Context context, int widgetId) {
    // Widget ids of zero or below are never seeded.
    if (widgetId <= 0) return;
    SharedPreferences prefs = context.getSharedPreferences("front-folders-local", Context.MODE_PRIVATE);
    List<FrontSeedModel.App> cached = null;
    for (Map.Entry<Integer, List<FrontSeedModel.Target>> folder : FrontSeedModel.TARGETS.entrySet()) {
      int slot = folder.getKey();
      // Marker key per widget and slot; for example widget 7, slot 4 gives "7:preset-v1:4".
      String done = widgetId + ":preset-v1:" + slot;
      if (prefs.getBoolean(done, false)) continue;
      // Built on first need only; if every marker is already set, the installed apps are never
      // queried.
      if (cached == null) {
        cached = new ArrayList<>();
        for (FrontApps.Entry app : FrontApps.available(context))
          cached.add(new FrontSeedModel.App(app.key(), app.component.getPackageName(), app.label));
      }
      FrontSeedModel.Result result = FrontSeedModel.resolve(
          FrontApps.selected(context, widgetId, slot), cached, folder.getValue());
      // The list, the marker and the report go through one editor, so they are applied together.
      prefs.edit()
          .putString(widgetId + ":" + slot, FrontModel.encode(result.chosen, slot))
          .putBoolean(done, true)
          .putString(widgetId + ":preset-report:" + slot, String.join("\n", result.unresolved))
          .apply();
    }
    // A pre-existing user assignment always wins; an empty shortcut is pre-populated once.
    for (Map.Entry<Integer, FrontSeedModel.Target> shortcut : FrontSeedModel.SHORTCUTS.entrySet()) {
      int slot = shortcut.getKey();
      String done = widgetId + ":preset-v1:" + slot;
      if (prefs.getBoolean(done, false)) continue;
      if (cached == null) {
        cached = new ArrayList<>();
        for (FrontApps.Entry app : FrontApps.available(context))
          cached.add(new FrontSeedModel.App(app.key(), app.component.getPackageName(), app.label));
      }
      List<String> existing = FrontApps.selected(context, widgetId, slot);
      List<String> chosen = FrontSeedModel.seedShortcut(existing, cached, shortcut.getValue());
      // The marker is set even when a user choice already exists, so the shortcut is not seeded
      // later after the user clears it.
      SharedPreferences.Editor editor = prefs.edit().putBoolean(done, true);
      if (existing.isEmpty()) {
        editor.putString(widgetId + ":" + slot, FrontModel.encode(chosen, slot))
            .putString(widgetId + ":preset-report:" + slot,
                chosen.isEmpty() ? shortcut.getValue().name + ": not matched" : "");
      }
      editor.apply();
    }

    String repair = widgetId + ":preset-repair-v1.2";
    if (!prefs.getBoolean(repair, false)) {
      if (cached == null) {
        cached = new ArrayList<>();
        for (FrontApps.Entry app : FrontApps.available(context))
          cached.add(new FrontSeedModel.App(app.key(), app.component.getPackageName(), app.label));
      }
      // Always passes false, so the card merge and report cleanup run whenever this marker is
      // absent; slot 4 is "bank" and slot 6 is "phone" in FrontModel.IDS.
      FrontPresetRepair.Result fixed = FrontPresetRepair.repair(false,
          FrontApps.selected(context, widgetId, 4),
          report(context, widgetId, 4),
          report(context, widgetId, 6), cached);
      prefs.edit()
          .putString(widgetId + ":4", FrontModel.encode(fixed.bank, 4))
          .putString(widgetId + ":preset-report:4", fixed.bankReport)
          .putString(widgetId + ":preset-report:6", fixed.phoneReport)
          .putBoolean(repair, true)
          .apply();
    }

    String repairAi = widgetId + ":preset-repair-v1.3";
    if (!prefs.getBoolean(repairAi, false)) {
      if (cached == null) {
        cached = new ArrayList<>();
        for (FrontApps.Entry app : FrontApps.available(context))
          cached.add(new FrontSeedModel.App(app.key(), app.component.getPackageName(), app.label));
      }
      FrontPresetRepair.AiResult ai = FrontPresetRepair.repairAi(
          FrontApps.selected(context, widgetId, 0), cached);
      SharedPreferences.Editor editor =
          prefs.edit().putString(widgetId + ":0", FrontModel.encode(ai.ai, 0));
      // Leave the one-time marker absent if no installed package matches yet, so a later
      // launch can retry without user action.
      if (ai.fleetDone) editor.putBoolean(repairAi, true);
      editor.apply();
    }
  }

  static String report(Context context, int widgetId, int slot) {
    // A missing report reads as the empty string.
    return context.getSharedPreferences("front-folders-local", Context.MODE_PRIVATE)
        .getString(widgetId + ":preset-report:" + slot, "");
  }

}
