package com.bravonor.frontpage;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Applies the preset defaults and repairs once per Android user. */
final class FrontSeed {
  /**
   * Synchronized so two callers in this process cannot seed the same user at once. Each step has
   * its own marker key, so finished steps are skipped.
   */
  static synchronized void ensure(Context context, int userId) {
    // User ids of zero or below are never seeded.
    if (userId <= 0) return;
    SharedPreferences prefs = context.getSharedPreferences("front-folders-local", Context.MODE_PRIVATE);
    List<FrontSeedModel.App> cached = null;
    for (Map.Entry<Integer, List<FrontSeedModel.Target>> folder : FrontSeedModel.TARGETS.entrySet()) {
      int slot = folder.getKey();
      String done = userId + ":preset-v1:" + slot;
      if (prefs.getBoolean(done, false)) continue;
      // The installed-app list is loaded at most once per call, and only if some step still needs
      // it.
      if (cached == null) {
        cached = new ArrayList<>();
        for (FrontApps.Entry app : FrontApps.available(context))
          cached.add(new FrontSeedModel.App(app.key(), app.component.getPackageName(), app.label));
      }
      // The current selection is kept, and preset matches are placed ahead of it.
      FrontSeedModel.Result result = FrontSeedModel.resolve(
          FrontApps.selected(context, userId, slot), cached, folder.getValue());
      // The selection, marker and report go into one edit, so they are saved together.
      prefs.edit()
          .putString(userId + ":" + slot, FrontModel.encode(result.chosen, slot))
          .putBoolean(done, true)
          .putString(userId + ":preset-report:" + slot, String.join("\n", result.unresolved))
          .apply();
    }
    // A pre-existing user assignment always wins; an empty shortcut is pre-populated once.
    for (Map.Entry<Integer, FrontSeedModel.Target> shortcut : FrontSeedModel.SHORTCUTS.entrySet()) {
      int slot = shortcut.getKey();
      String done = userId + ":preset-v1:" + slot;
      if (prefs.getBoolean(done, false)) continue;
      if (cached == null) {
        cached = new ArrayList<>();
        for (FrontApps.Entry app : FrontApps.available(context))
          cached.add(new FrontSeedModel.App(app.key(), app.component.getPackageName(), app.label));
      }
      List<String> existing = FrontApps.selected(context, userId, slot);
      List<String> chosen = FrontSeedModel.seedShortcut(existing, cached, shortcut.getValue());
      // The marker is set even when the shortcut already has a user choice, so that slot is never
      // seeded later.
      SharedPreferences.Editor editor = prefs.edit().putBoolean(done, true);
      if (existing.isEmpty()) {
        editor.putString(userId + ":" + slot, FrontModel.encode(chosen, slot))
            .putString(userId + ":preset-report:" + slot,
                chosen.isEmpty() ? shortcut.getValue().name + ": not matched" : "");
      }
      editor.apply();
    }

    String repair = userId + ":preset-repair-v1.2";
    if (!prefs.getBoolean(repair, false)) {
      if (cached == null) {
        cached = new ArrayList<>();
        for (FrontApps.Entry app : FrontApps.available(context))
          cached.add(new FrontSeedModel.App(app.key(), app.component.getPackageName(), app.label));
      }
      // This reads the slot 4 and 6 reports that may have just been written above. apply() updates
      // the in-memory preferences at once, so this call sees them.
      FrontPresetRepair.Result fixed = FrontPresetRepair.repair(false,
          FrontApps.selected(context, userId, 4),
          report(context, userId, 4),
          report(context, userId, 6), cached);
      prefs.edit()
          .putString(userId + ":4", FrontModel.encode(fixed.bank, 4))
          .putString(userId + ":preset-report:4", fixed.bankReport)
          .putString(userId + ":preset-report:6", fixed.phoneReport)
          .putBoolean(repair, true)
          .apply();
    }

    String repairAi = userId + ":preset-repair-v1.3";
    if (!prefs.getBoolean(repairAi, false)) {
      if (cached == null) {
        cached = new ArrayList<>();
        for (FrontApps.Entry app : FrontApps.available(context))
          cached.add(new FrontSeedModel.App(app.key(), app.component.getPackageName(), app.label));
      }
      FrontPresetRepair.AiResult ai = FrontPresetRepair.repairAi(
          FrontApps.selected(context, userId, 0), cached);
      // Slot 0 is rewritten on every attempt until the marker is set, removing stock RustDesk each
      // time.
      SharedPreferences.Editor editor =
          prefs.edit().putString(userId + ":0", FrontModel.encode(ai.ai, 0));
      // Leave the one-time marker absent if no installed package matches yet, so a later
      // launch can retry without user action.
      if (ai.fleetDone) editor.putBoolean(repairAi, true);
      editor.apply();
    }
  }

  static String report(Context context, int userId, int slot) {
    return context.getSharedPreferences("front-folders-local", Context.MODE_PRIVATE)
        .getString(userId + ":preset-report:" + slot, "");
  }

}
