/*
 * Describes the preset apps for each folder and shortcut and matches them against a snapshot of
 * installed apps. A Target matches by exact package when pkg is non-empty, and otherwise by
 * case-insensitive equality with one of its labels. resolve accepts a target only when exactly one
 * valid component matches it, and records every other outcome as a report line. TARGETS maps
 * folder slots and SHORTCUTS maps shortcut slots to their targets, both kept in insertion order,
 * which is the order seeding walks them.
 */
package com.bravonor.frontpage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

/** Installed-package matching rules used to seed the Front Page library. */
final class FrontSeedModel {
  static final class App {
    final String component;
    final String packageName;
    final String label;

    App(String component, String packageName, String label) {
      this.component = component;
      this.packageName = packageName;
      this.label = label;
    }
  }

  static final class Target {
    final String name;
    final String pkg;
    final String[] labels;

    Target(String name, String pkg, String... labels) {
      this.name = name;
      this.pkg = pkg;
      this.labels = labels;
    }
  }

  /**
   * Filled in the static block below in the order 1, 0, 2, 3, 4, 5, 6, and the LinkedHashMap keeps
   * that order.
   */
  static final Map<Integer, List<Target>> TARGETS = new LinkedHashMap<>();

  /** Shortcut launchers are seeded only once and remain ordinary user-managed slots afterwards. */
  static final Map<Integer, Target> SHORTCUTS = new LinkedHashMap<>();
  static {
    TARGETS.put(1, Arrays.asList(
        named("CoinGecko"), named("NinjaTrader"), named("Xaman"), named("TradingView"),
        named("OANDA"), named("Kraken Pro"), named("Zypto"), named("SafePal")));
    TARGETS.put(0, Arrays.asList(named("Claude"), named("ChatGPT"), named("Gemini"),
        known("Chrome Remote Desktop", "com.google.chromeremotedesktop"),
        named("Grok"), named("Muse"), known("Fleet Remote", "com.kinni.fleetremote")));
    TARGETS.put(2, Arrays.asList(
        named("Docs", "Docs", "Google Docs"), named("Drive", "Drive", "Google Drive"),
        known("Files by Google", "com.google.android.apps.nbu.files"), named("Gmail"), named("Google"),
        named("Google Play Store", "Google Play Store", "Play Store"),
        named("Google Wallet", "Google Wallet", "Wallet"), named("Home", "Home", "Google Home"),
        named("Maps", "Maps", "Google Maps"), named("Photos", "Photos", "Google Photos"),
        named("Keep Notes", "Keep Notes", "Keep notes", "Google Keep"),
        named("Sheets", "Sheets", "Google Sheets"), named("Calendar", "Calendar", "Google Calendar")));
    // The "unresolved" package never matches, so that entry is always reported for a manual choice.
    TARGETS.put(3, Arrays.asList(
        named("Settings"), named("Flashlight"), named("Camera"), named("Calculator"), named("Clock"),
        new Target("Phone Power (choose its shortcut manually)", "unresolved"), named("V380 Pro")));
    TARGETS.put(4, Arrays.asList(
        known("Cash App", "com.squareup.cash"),
        known("Robinhood", "com.robinhood.android"),
        known("Robinhood Credit Card", "com.robinhood.money"),
        known("Capital One", "com.konylabs.capitalone"),
        known("PayPal", "com.paypal.android.p2pmobile"), known("Venmo", "com.venmo"),
        known("WESTconsin Credit Union", "com.ifs.banking.fiid8117")));
    TARGETS.put(5, Arrays.asList(
        named("YouTube"), named("Spotify"), named("YouTube Kids", "YouTube Kids", "YT Kids"),
        named("Pandora"), named("TikTok"), named("Facebook")));
    TARGETS.put(6, Arrays.asList(
        named("Phone"), named("Contacts"), named("Messages"), named("Messenger"),
        named("Gmail"), named("Yahoo Mail", "Yahoo Mail", "Yahoo mail")));
    // Shortcut slots 9 and 10 each get one target; slots 8 and 11 have none.
    SHORTCUTS.put(9, named("Muse"));
    SHORTCUTS.put(10, known("Gemini", "com.google.android.apps.bard"));
  }

  static Target named(String name, String... labels) {
    // A named target has an empty package, so it matches by label only; with no labels given, the
    // name itself is the one label.
    return new Target(name, "", labels.length == 0 ? new String[] {name} : labels);
  }

  static Target known(String name, String packageName) {
    // A known target has no labels, so only the package can match it.
    return new Target(name, packageName);
  }

  static final class Result {
    final List<String> chosen;
    final List<String> unresolved;

    Result(List<String> chosen, List<String> unresolved) {
      this.chosen = chosen;
      this.unresolved = unresolved;
    }
  }

  static Result resolve(Collection<String> initial, List<App> apps, List<Target> targets) {
    // Starts from the caller's components; duplicates in initial collapse here.
    LinkedHashSet<String> chosen = new LinkedHashSet<>(initial);
    LinkedHashSet<String> added = new LinkedHashSet<>();
    List<String> unresolved = new ArrayList<>();
    for (Target target : targets) {
      LinkedHashSet<String> matches = new LinkedHashSet<>();
      for (App app : apps) {
        boolean exact =
            !target.pkg.isEmpty() ? target.pkg.equals(app.packageName)
                : java.util.Arrays.stream(target.labels)
                    .anyMatch(label -> label.equalsIgnoreCase(app.label.trim()));
        // Components that fail validComponent are skipped and never count as a match.
        if (exact && FrontModel.validComponent(app.component)) matches.add(app.component);
      }
      // Two apps sharing the package or label give two matches and are reported as multiple
      // matches rather than guessed.
      if (matches.size() == 1) {
        String component = matches.iterator().next();
        // A component already present is accepted even at the cap, since adding it changes
        // nothing.
        if (chosen.size() >= FrontModel.MAX_APPS && !chosen.contains(component)) {
          unresolved.add(target.name + ": folder full");
        } else {
          chosen.add(component);
          added.add(component);
        }
      } else {
        unresolved.add(target.name + (matches.isEmpty() ? ": not matched"
            : ": multiple matches - choose one"));
      }
    }
    // Newly matched components come first, then the initial ones: initial [a] plus a match b
    // returns [b, a].
    added.addAll(chosen);
    return new Result(new ArrayList<>(added), unresolved);
  }

  static List<String> seedShortcut(Collection<String> initial, List<App> apps, Target target) {
    // A non-empty shortcut is returned as a copy and never resolved; otherwise the result holds
    // zero or one component.
    if (!initial.isEmpty()) return new ArrayList<>(initial);
    return resolve(initial, apps, java.util.Collections.singletonList(target)).chosen;
  }
}
