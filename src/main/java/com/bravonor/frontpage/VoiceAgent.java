package com.bravonor.frontpage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns what was said into the remote's fixed commands. A plain local parser, quick enough for
 * the UI thread: clauses split on "and", "then" and commas, each one command, with a count.
 */
final class VoiceAgent {
    private VoiceAgent() {}

    /** One command, its argument (package, text or room index) and how many presses. */
    static final class Step {
        final String cmd;
        final String arg;
        final int times;

        Step(String cmd, String arg, int times) {
            this.cmd = cmd;
            this.arg = arg;
            this.times = times;
        }
    }

    /** An app on the box, by the label said and the package opened. */
    static final class App {
        final String label;
        final String pkg;

        App(String label, String pkg) {
            this.label = label;
            this.pkg = pkg;
        }
    }

    /** Every command RemoteCommands.run handles, with the name its answers use. */
    static final Map<String, String> COMMANDS;
    static {
        Map<String, String> m = new LinkedHashMap<>();
        m.put("tv_volume_up", "TV volume up");
        m.put("tv_volume_down", "TV volume down");
        m.put("tv_mute", "TV mute");
        m.put("tv_power", "TV power");
        m.put("tv_show_box", "Switch the TV to the box");
        m.put("room", "Room");
        m.put("box_open", "Open an app on the box");
        m.put("box_type", "Typing on the box");
        m.put("box_up", "Up");
        m.put("box_down", "Down");
        m.put("box_left", "Left");
        m.put("box_right", "Right");
        m.put("box_ok", "OK");
        m.put("box_back", "Back");
        m.put("box_home", "Box Home");
        m.put("box_power", "Box power");
        COMMANDS = Collections.unmodifiableMap(m);
    }

    private static final String[] NUMBERS = {"zero", "one", "two", "three", "four", "five", "six",
            "seven", "eight", "nine", "ten"};
    private static final Pattern TYPE = Pattern.compile(
            "(?i)\\b(?:type|search for|search|write)\\s+(.+?)[.!?]*$");
    private static final Pattern OPEN = Pattern.compile(
            "\\b(?:open|launch|start|play|put on|watch|go to|switch to)\\b");

    private static final Pattern POWER = Pattern.compile(" (?:turn|switch|shut) (?:\\S+ )*?(?:on|off) ");

    /** The steps for what was heard; empty when nothing in it is a command. */
    static List<Step> plan(String heard, List<App> apps) {
        List<Step> steps = new ArrayList<>();
        if (heard == null) return steps;
        // Typing takes the rest as it was said, so its words are not split or read as commands.
        String typed = null;
        Matcher t = TYPE.matcher(heard);
        if (t.find()) {
            typed = t.group(1).trim();
            heard = heard.substring(0, t.start());
        }
        String said = heard.toLowerCase(Locale.US).replace("okay", "ok").replace("+", " plus");
        for (String clause : said.split("\\s*(?:[,;.!?]|\\band then\\b|\\bthen\\b|\\band\\b)\\s*")) {
            clause(" " + clause.replaceAll("[^a-z0-9 ]", " ").replaceAll("\\s+", " ").trim() + " ",
                    apps, steps);
        }
        if (typed != null && !typed.isEmpty()) steps.add(new Step("box_type", typed, 1));
        return steps;
    }

    /** Adds the steps of one clause: a room first if one is named, then its command. */
    private static void clause(String c, List<App> apps, List<Step> steps) {
        for (int i = 0; i < Ecp.TVS.length; i++) {
            String room = " " + Ecp.TVS[i][0].toLowerCase(Locale.US) + " ";
            if (c.contains(room)) {
                steps.add(new Step("room", String.valueOf(i), 1));
                c = c.replace(room, " ");
            }
        }
        if (OPEN.matcher(c).find()) {
            App app = app(c, apps);
            if (app != null) { steps.add(new Step("box_open", app.pkg, 1)); return; }
        }
        String cmd = command(c);
        if (cmd != null) steps.add(new Step(cmd, null, times(c)));
    }

    private static String command(String c) {
        boolean box = has(c, "box");
        boolean power = has(c, "power", "shut down", "wake up") || POWER.matcher(c).find();
        if (has(c, "volume up", "louder", "turn it up", "turn up", "raise the volume", "increase the volume"))
            return "tv_volume_up";
        if (has(c, "volume down", "quieter", "softer", "turn it down", "turn down", "lower the volume",
                "decrease the volume")) return "tv_volume_down";
        if (has(c, "mute", "unmute")) return "tv_mute";
        if (power) return box ? "box_power" : "tv_power";
        if (box || has(c, "input")) return has(c, "home") ? "box_home" : "tv_show_box";
        if (has(c, "home")) return "box_home";
        if (has(c, "back")) return "box_back";
        if (has(c, "ok", "select", "enter", "choose")) return "box_ok";
        if (has(c, "up")) return "box_up";
        if (has(c, "down")) return "box_down";
        if (has(c, "left")) return "box_left";
        if (has(c, "right")) return "box_right";
        return null;
    }

    /** "3", "three", "three times", "twice": one when no count is said. */
    private static int times(String c) {
        Matcher d = Pattern.compile(" (\\d{1,2}) ").matcher(c);
        if (d.find()) return Math.max(1, Integer.parseInt(d.group(1)));
        if (has(c, "twice")) return 2;
        for (int n = NUMBERS.length - 1; n > 1; n--) if (has(c, NUMBERS[n])) return n;
        return 1;
    }

    /** The app whose label is in the clause, spaces and case aside; the longest label wins. */
    private static App app(String c, List<App> apps) {
        String words = squash(c);
        App best = null;
        int length = 0;
        for (App a : apps) {
            String label = squash(a.label.toLowerCase(Locale.US).replace("+", " plus"));
            if (label.length() > length && words.contains(label)) {
                best = a;
                length = label.length();
            }
        }
        return best;
    }

    private static String squash(String s) {
        return s.replaceAll("[^a-z0-9]", "");
    }

    private static boolean has(String c, String... phrases) {
        for (String p : phrases) if (c.contains(" " + p + " ")) return true;
        return false;
    }
}
