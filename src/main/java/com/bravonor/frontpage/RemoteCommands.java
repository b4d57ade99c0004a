/*
 * Turns steps into TV and box actions and decides which of them may run. execute walks a plan in
 * order, asks refusal whether each step is allowed, then dispatches it through run, stopping at
 * the first refusal or exception so later steps never fire. TV steps go through Ecp to the host
 * and launch target in the Ecp.TVS row for the saved room; box steps go to AtvRemote.Box. Most
 * steps need their button proven first, shown by a "proven:" entry in the shared prefs from
 * AtvRemote or by membership in MATRIX.
 */
package com.bravonor.frontpage;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

// the remote as a small set of fixed commands, as used by RemoteCommandActivity
final class RemoteCommands {
    private RemoteCommands() {}

    // tags that count as proven without a tap on the page
    static final Set<String> MATRIX = new HashSet<>(
            Arrays.asList("tv-volup", "tv-voldown", "box-input"));
    /**
     * Maps each command name to its page tag; commands without a row, such as room, box_open and
     * box_type, have no tag.
     */
    static final String[][] TAGS = {
        {"tv_volume_up", "tv-volup"}, {"tv_volume_down", "tv-voldown"},
        {"tv_mute", "tv-mute"}, {"tv_power", "tv-power"},
        {"tv_show_box", "box-input"},
        {"box_up", "box-up"}, {"box_down", "box-down"},
        {"box_left", "box-left"}, {"box_right", "box-right"},
        {"box_ok", "box-ok"}, {"box_back", "box-back"},
        {"box_home", "box-home"}, {"box_power", "box-power"},
    };
    static String tagOf(String cmd) {
        // Linear scan in table order; an unknown or null command gives null.
        for (String[] row : TAGS) if (row[0].equals(cmd)) return row[1];
        return null;
    }

    static SharedPreferences proofs(Context c) { return AtvRemote.prefs(c); }
    static boolean proven(Context c, String tag) {
        // A tag is proven when it is in MATRIX or a "proven:" + tag string is stored; "tv-mute" is
        // proven only once "proven:tv-mute" exists.
        return MATRIX.contains(tag) || proofs(c).getString("proven:" + tag, null) != null;
    }

    // the chosen room: an index into Ecp.TVS
    static int room(Context c) {
        // Room 0 when none was ever saved; "room" steps write this value.
        return c.getSharedPreferences("remote", Context.MODE_PRIVATE).getInt("room", 0);
    }

    // the apps in the cached box page: "watch" and each menu's "apps"
    static List<VoiceAgent.App> apps(Context c) {
        List<VoiceAgent.App> out = new ArrayList<>();
        JSONObject box = BoxLan.cached(c);
        // No cached page gives an empty list.
        if (box == null) return out;
        JSONArray watch = box.optJSONArray("watch");
        // Apps from "watch" come first, then each menu's apps in order; entries that aren't
        // objects are skipped and missing fields become empty strings.
        if (watch != null) for (int i = 0; i < watch.length(); i++) {
            JSONObject a = watch.optJSONObject(i);
            if (a != null) out.add(new VoiceAgent.App(a.optString("label"), a.optString("package")));
        }
        JSONArray menus = box.optJSONArray("menus");
        if (menus != null) for (int m = 0; m < menus.length(); m++) {
            JSONArray apps = menus.optJSONObject(m) == null ? null
                    : menus.optJSONObject(m).optJSONArray("apps");
            if (apps == null) continue;
            for (int i = 0; i < apps.length(); i++) {
                JSONObject a = apps.optJSONObject(i);
                if (a != null) out.add(new VoiceAgent.App(a.optString("label"), a.optString("package")));
            }
        }
        return out;
    }

    // null = runnable, else the reason the step is refused
    static String refusal(Context c, VoiceAgent.Step s) {
        // Checks run in this order, so an unknown command is refused before pairing or proof is
        // looked at.
        if (!VoiceAgent.COMMANDS.containsKey(s.cmd)) return "That isn't a command the remote has.";
        // Changing the room needs neither pairing nor proof.
        if (s.cmd.equals("room")) return null;
        // Every box_ command, box_open and box_type included, needs a paired box first.
        if (s.cmd.startsWith("box_") && !AtvRemote.box.paired(c))
            return "The box isn't paired yet - tap Pair the box on the page first.";
        if (s.cmd.equals("box_open")) {
            return proofs(c).getString("menu-proof", null) != null ? null
                    : "Opening apps isn't tested yet - tap an app in Heat apps once first.";
        }
        if (s.cmd.equals("box_type")) {
            return proven(c, "box-ok") ? null
                    : "Typing isn't tested yet - tap OK once on the page first.";
        }
        // Remaining commands need their tag proven; a listed command without a tag falls through
        // as runnable.
        String tag = tagOf(s.cmd);
        if (tag != null && !proven(c, tag))
            return RemotePage.name(tag)
                    + " isn't tested yet - tap it once on the page first.";
        return null;
    }

    // runs a plan; stops at the first refusal or failure, returns every line
    static List<String> execute(Context c, List<VoiceAgent.Step> steps) {
        List<String> results = new ArrayList<>();
        for (VoiceAgent.Step s : steps) {
            String blocked = refusal(c, s);
            // The refusal line is kept as the last result, so the caller can see why the plan
            // stopped.
            if (blocked != null) { results.add(blocked); break; }
            try { results.add(run(c, s)); }
            catch (Exception e) {
                // TV failures get Ecp.silent's wording for the current room, told whether the step
                // was power; box and room failures quote the exception message.
                results.add(s.cmd.startsWith("tv_")
                        ? Ecp.silent(Ecp.TVS[room(c)][0] + " TV", s.cmd.equals("tv_power"))
                        : VoiceAgent.COMMANDS.get(s.cmd) + " didn't go through: " + e.getMessage());
                break;
            }
        }
        return results;
    }

    // in the saved room, on the shared box
    static String run(Context c, VoiceAgent.Step s) throws Exception {
        return run(c, s, room(c), AtvRemote.box);
    }
    static String run(Context c, VoiceAgent.Step s, int roomIdx,
                      AtvRemote.Box box) throws Exception {
        // In the Ecp.TVS row, column 0 is the room name, 2 the TV host and 3 the target launched
        // to show the box.
        String host = Ecp.TVS[roomIdx][2];
        String roomName = Ecp.TVS[roomIdx][0] + " TV";
        // times 3 gives " ×3"; 1 or less gives no suffix.
        String times = s.times > 1 ? " ×" + s.times : "";
        switch (s.cmd) {
            case "tv_volume_up": case "tv_volume_down": case "tv_mute": case "tv_power": {
                String key = s.cmd.equals("tv_volume_up") ? "VolumeUp"
                        : s.cmd.equals("tv_volume_down") ? "VolumeDown"
                        : s.cmd.equals("tv_mute") ? "VolumeMute" : "Power";
                // Presses are sent one by one; with times 3, a non-200 reply on the second press
                // returns the refusal after one press already took effect.
                for (int i = 0; i < s.times; i++) {
                    Ecp.Reply r = Ecp.key(host, key);
                    if (r.code != 200) return Ecp.refused(roomName,
                            VoiceAgent.COMMANDS.get(s.cmd), r.code);
                }
                return "✓ " + VoiceAgent.COMMANDS.get(s.cmd) + times + " (" + roomName + ")";
            }
            case "tv_show_box": {
                Ecp.Reply r = Ecp.launch(host, Ecp.TVS[roomIdx][3]);
                return r.code == 200 ? "✓ Switched the " + roomName + " to the box"
                        : Ecp.refused(roomName, "the switch to the box", r.code);
            }
            case "room": {
                // A non-numeric or missing arg throws here and execute reports it; an out-of-range
                // index returns "No such room" without saving.
                int i = Integer.parseInt(s.arg);
                if (i < 0 || i >= Ecp.TVS.length) return "No such room";
                c.getSharedPreferences("remote", Context.MODE_PRIVATE)
                        .edit().putInt("room", i).apply();
                return "Room: " + Ecp.TVS[i][0];
            }
            case "box_open": {
                String label = s.arg;
                // The label starts as the package name and ends as the label of the last cached
                // app whose package matches.
                for (VoiceAgent.App a : apps(c))
                    if (a.pkg.equals(s.arg)) label = a.label;
                box.launch(c, BoxLan.link(BoxLan.cached(c), s.arg));
                return "✓ Opening " + label + " on the box";
            }
            case "box_type":
                box.type(c, s.arg);
                return "✓ Typed “" + s.arg + "” on the box (open the app's search first)."
                        + " Finding which Heat app carries a title isn't built yet.";
            default: { // the box keys
                String tag = tagOf(s.cmd);
                // Column 2 of the page's key row is parsed as the key code sent to the box.
                int code = Integer.parseInt(RemotePage.key(tag)[2]);
                for (int i = 0; i < s.times; i++) box.key(c, code);
                return "✓ " + RemotePage.name(tag) + times + " on the box";
            }
        }
    }
}
