/*
 * Pure list and text rules that patch presets already written by seeding, without touching
 * storage. repair adds one known card app to the bank folder and rewrites the bank and phone
 * reports, while repairAi strips the packages in STOCK_RUSTDESK_PACKAGES from the AI folder and
 * adds one known package. Both resolve their single target through FrontSeedModel.resolve against
 * the installed-app snapshot and respect the 48-app folder cap. Results come back as new lists for
 * the caller to encode and store.
 */
package com.bravonor.frontpage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

/** Pure rules for repairing already-seeded presets. */
final class FrontPresetRepair {

  /** Robinhood's separate card application has a distinct package from the trading app. */
  static final String CARD_PACKAGE = "com.robinhood.money";

  /**
   * apply is false only when repair was told the change was already made, and then the other
   * fields carry the input unchanged.
   */
  static final class Result {
    final boolean apply;
    final List<String> bank;
    final String bankReport;
    final String phoneReport;

    Result(boolean apply, List<String> bank, String bankReport, String phoneReport) {
      this.apply = apply;
      this.bank = bank;
      this.bankReport = bankReport;
      this.phoneReport = phoneReport;
    }
  }

  /**
   * Returns the text before the first slash, for example "a.b/.Main" gives "a.b", or the whole
   * string when there is no slash.
   */
  static String packageOf(String component) {
    int slash = component.indexOf('/');
    return slash < 0 ? component : component.substring(0, slash);
  }

  static final class AiResult {
    final boolean fleetDone;
    final List<String> ai;

    AiResult(boolean fleetDone, List<String> ai) {
      this.fleetDone = fleetDone;
      this.ai = ai;
    }
  }

  /** Replace the removed stock RustDesk by adding Fleet Remote once. */
  static AiResult repairAi(List<String> ai, List<FrontSeedModel.App> apps) {
    LinkedHashSet<String> next = new LinkedHashSet<>();
    // Stock entries are dropped first so they free room under the cap before the new app is added.
    for (String component : ai) if (!isStockRustDesk(component)) next.add(component);
    FrontSeedModel.Result fleet = FrontSeedModel.resolve(
        Collections.<String>emptyList(), apps, java.util.Collections.singletonList(FLEET));
    // The resolved app is added only if the folder has room or already holds it.
    for (String component : fleet.chosen) if (next.size() < FrontModel.MAX_APPS || next.contains(component))
      next.add(component);
    boolean done = false;
    // fleetDone turns true when any remaining entry has the target package, including one the user
    // placed earlier, and stays false when nothing installed matches.
    for (String component : next) if (FLEET_PACKAGE.equals(packageOf(component))) done = true;
    return new AiResult(done, new ArrayList<>(next));
  }

  /** Add only the distinct Robinhood card app and clean its repaired unresolved state. */
  static Result repair(boolean applied, List<String> bank, String bankReport,
      String phoneReport, List<FrontSeedModel.App> apps) {
    // An already applied repair returns a copy of the bank list and the reports untouched.
    if (applied) return new Result(false, new ArrayList<>(bank), bankReport, phoneReport);
    FrontSeedModel.Result card = FrontSeedModel.resolve(
        Collections.<String>emptyList(), apps, java.util.Collections.singletonList(CARD));
    LinkedHashSet<String> next = new LinkedHashSet<>(bank);
    // Starts with any not-matched or multiple-matches line for the card, and gains a folder-full
    // line when the bank is at 48 without it.
    ArrayList<String> unresolved = new ArrayList<>(card.unresolved);
    for (String component : card.chosen) {
      if (next.size() >= FrontModel.MAX_APPS && !next.contains(component)) {
        unresolved.add(CARD.name + ": folder full");
      } else next.add(component);
    }
    // Obsolete lines from earlier seeding are removed by prefix before the new unresolved lines
    // are appended with a newline separator.
    String mergedBank = clean(bankReport, "Credit Card (confirm app identity):", "Robinhood Credit Card:");
    if (!unresolved.isEmpty())
      mergedBank = mergedBank + (mergedBank.isEmpty() ? "" : "\n") + String.join("\n", unresolved);
    return new Result(true, new ArrayList<>(next), mergedBank,
        clean(phoneReport, "Red null shortcut (identity unknown):"));
  }

  static String clean(String report, String... obsolete) {
    List<String> kept = new ArrayList<>();
    // Blank lines are dropped too: lines "A", empty, "X: old" and "B" with obsolete prefix "X:"
    // join to "A" and "B" on two lines.
    for (String line : report.split("\n")) {
      if (line.isEmpty()) continue;
      boolean remove = false;
      for (String text : obsolete) remove |= line.startsWith(text);
      if (!remove) kept.add(line);
    }
    return String.join("\n", kept);
  }

  static final FrontSeedModel.Target CARD = FrontSeedModel.known("Robinhood Credit Card", CARD_PACKAGE);

  static final String FLEET_PACKAGE = "com.kinni.fleetremote";

  static final FrontSeedModel.Target FLEET = FrontSeedModel.known("Fleet Remote", FLEET_PACKAGE);

  /** Stock placements to remove before mutating the seeded AI folder. */
  static final String[] STOCK_RUSTDESK_PACKAGES =
      {"com.carriez.rustdesk", "com.carriez.flutter_hbb"};

  static boolean isStockRustDesk(String component) {
    for (String pkg : STOCK_RUSTDESK_PACKAGES)
      if (pkg.equals(packageOf(component))) return true;
    return false;
  }
}
