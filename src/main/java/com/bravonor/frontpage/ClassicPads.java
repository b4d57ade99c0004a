/*
 * Builds a vertical remote view with one pad for the selected box ("v6-home" or "v6-cabin") and a
 * note line below it that explains dimmed keys. Navigation, Back, Box Home and Heat apps keys go
 * through press and send to host.ctl. TV power, volume, mute, Box power, TALK and Voice selector
 * go through legacyPress. That path either starts speech recognition, whose result comes back
 * through heard, or runs a step plan on host.control against a paired box or a Roku checked by
 * serial. Asynchronous paths recheck the selection and the host.surface generation captured at the
 * press, so stale work is dropped. refresh must be called after connection or preference changes
 * to update enabled state and spoken descriptions.
 */
package com.bravonor.frontpage;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.bravonor.remote.RemoteController;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;
import java.util.function.IntConsumer;

final class ClassicPads extends LinearLayout {
    /**
     * Preference key in the "remote" preferences that holds the chosen Cabin Roku's serial; room()
     * matches it against column 1 of Ecp.TVS.
     */
    private static final String CABIN_ROKU = "classic-cabin-roku-serial";

    /**
     * dispatch opens a paired box through the pairedRoute field, so the connection step can be
     * replaced within the package without changing dispatch.
     */
    interface PairedRoute {
        AtvRemote.PairedBox open(Context context, String host) throws IOException;
    }

    private final BoxRemoteActivity host;
    private final boolean enrolled;
    private final TextView note;
    /**
     * Filled by setMenu; supplies the Heat apps popup entries and decides whether that key can be
     * enabled.
     */
    private final List<RemoteController.Tile> heatTiles = new ArrayList<>();
    /**
     * Only buttons that got a click listener (selected pad, enrolled) are added here, and refresh
     * updates only these.
     */
    private final List<Button> directKeys = new ArrayList<>();
    private Button cabinPicker;
    private String selected;
    /**
     * Set when an enrolled selection change is saved or fails to save; while set, active() is
     * false and refresh disables every direct key.
     */
    private boolean switching;
    /**
     * Last connection state given to refresh, reused when a preference change triggers a refresh
     * so the connection state is not lost.
     */
    private boolean ready;
    /**
     * Captured when TALK starts, together with the room and host below, so heard can reject a
     * result if the pad or Cabin Roku changed meanwhile.
     */
    private String listeningBox;
    private int listeningRoom;
    private String listeningHost;
    /**
     * Created lazily by speak; spoken holds the newest text so the engine's init callback speaks
     * the latest answer, not the first.
     */
    private TextToSpeech speaker;
    private boolean speakerReady;
    private String spoken;

    PairedRoute pairedRoute = AtvRemote.Real::forSelected;

    ClassicPads(BoxRemoteActivity host, boolean enrolled) {
        super(host);
        this.host = host;
        this.enrolled = enrolled;
        selected = host.trust.selectedBox();
        setOrientation(VERTICAL);
        setTag("classic-pads");
        Shell first = pad(selected);
        addView(first, new LayoutParams(-1, -2));
        note = host.text("");
        note.setTextSize(13);
        addView(note);
        // refresh writes into note, so it must run after note exists; passing false keeps direct
        // keys disabled until a connection is reported.
        refresh(false);
    }

    private void select(String box) {
        if (switching || box.equals(selected)) {
            return;
        }
        // Unenrolled mode swaps the pad in place at index 0, leaving note at index 1; cabinPicker
        // and directKeys are reset first because pad() fills them again.
        if (!enrolled) {
            selected = box;
            removeViewAt(0);
            cabinPicker = null;
            directKeys.clear();
            Shell next = pad(box);
            addView(next, 0, new LayoutParams(-1, -2));
            refresh(false);
            return;
        }
        try {
            // A false return means this phone has no setup for the box, so nothing changes.
            if (!host.trust.select(box)) {
                host.line.setText("This phone is not set up for that TV.");
                return;
            }
            switching = true;
            selected = box;
            refresh(false);
            // switching stays set so nothing can be pressed while the activity recreates for the
            // new box.
            host.recreate();
        } catch (IOException e) {
            // switching is set even on a failed save, so the pad stays locked until the remote is
            // reopened.
            switching = true;
            refresh(false);
            host.line.setText("Could not save the TV selection. Reopen the remote.");
        }
    }

    private Shell pad(String box) {
        Shell pad = new Shell(box);
        Button badge = key("TV", "pick:" + box);
        RemoteFinish.key(badge, "v6-home".equals(box), true);
        // Example: for "v6-cabin" the badge reads "Cabin TV  /  Switch to Home" and clicking it
        // selects "v6-home".
        String active = "v6-home".equals(box) ? "Home" : "Cabin";
        String target = "v6-home".equals(box) ? "Cabin" : "Home";
        badge.setText(active + " TV  /  Switch to " + target);
        badge.setContentDescription(active + " TV selected. Switch to " + target + " TV");
        badge.setOnClickListener(v -> select("v6-home".equals(box) ? "v6-cabin" : "v6-home"));
        pad.addView(badge, new LayoutParams(-1, host.dp(48)));
        TextView readiness = new TextView(host);
        readiness.setGravity(Gravity.CENTER);
        readiness.setTextSize(12);
        readiness.setTextColor(0xffdbe4ec);
        // The readiness line always takes 24dp but only has text for an enrolled Home pad on a v2
        // trust store without a statement for the box.
        if ("v6-home".equals(box) && enrolled && host.trust.isV2() && !host.trust.hasStatement(box)) {
            readiness.setText("Waiting for setup");
        }
        pad.addView(readiness, new LayoutParams(-1, host.dp(24)));
        if ("v6-cabin".equals(box)) {
            cabinPicker = key("Choose Roku", "roku-picker");
            RemoteFinish.key(cabinPicker, false, false);
            cabinPicker.setOnClickListener(v -> {
                // The dialog is built fresh on each click and only for the active pad, so a stale
                // pad cannot change the stored Roku.
                if (!active(box)) {
                    return;
                }
                LinearLayout entries = new LinearLayout(host);
                AlertDialog picker = new AlertDialog.Builder(host)
                        .setTitle("Choose the Cabin Roku")
                        .setView(entries)
                        .create();
                bindRokuPicker(label -> {
                    Button entry = key(label, "");
                    RemoteFinish.key(entry, false, false);
                    entries.addView(entry, new LayoutParams(0, -2, 1));
                    return entry;
                }, chosen -> {
                    if (active(box)) {
                        host.getSharedPreferences("remote", Context.MODE_PRIVATE).edit()
                                .putString(CABIN_ROKU, Ecp.TVS[chosen][1]).apply();
                        refresh(ready);
                    }
                    // The dialog closes even when the pad is no longer active, so a stale choice
                    // is discarded.
                    picker.dismiss();
                });
                picker.show();
            });
            pad.addView(cabinPicker, new LayoutParams(-1, host.dp(48)));
        } else {
            // The Home pad shows row 0 of Ecp.TVS, matching room() which always returns 0 for
            // "v6-home".
            pad.addView(host.text("Roku: " + Ecp.TVS[0][0]), new LayoutParams(-1, host.dp(48)));
        }
        RemoteFinish.shell(pad, "v6-home".equals(box), true);
        row(pad, box, "Power");
        row(pad, box, "Vol -", "Mute", "Vol +");
        row(pad, box, "TALK");
        row(pad, box, "Voice selector");
        // Empty labels become blank spacers, so these three rows form a cross-shaped direction pad
        // around OK.
        row(pad, box, "", "Up", "");
        row(pad, box, "Left", "OK", "Right");
        row(pad, box, "", "Down", "");
        row(pad, box, "Back", "Box Home");
        row(pad, box, "Box power", "Heat apps");
        // The agent dock is inflated from a RemoteViews layout, shrunk to 28x36dp per control,
        // then applied into a real view so each control can be tagged and enabled.
        RemoteViews dock = new RemoteViews(host.getPackageName(), R.layout.remote_agents);
        AgentDock.bind(host, dock, host.getResources().getDisplayMetrics().widthPixels);
        for (int id : AgentDock.IDS) {
            dock.setViewLayoutWidth(id, 28, TypedValue.COMPLEX_UNIT_DIP);
            dock.setViewLayoutHeight(id, 36, TypedValue.COMPLEX_UNIT_DIP);
        }
        View dockView = dock.apply(host, pad);
        for (int i = 0; i < AgentDock.IDS.length; i++) {
            View control = dockView.findViewById(AgentDock.IDS[i]);
            control.setTag("agent:" + AgentDock.NAMES[i]);
            // Dock controls are enabled only on the pad for the selected box.
            control.setEnabled(box.equals(selected));
        }
        pad.addView(dockView, new LayoutParams(-1, host.dp(44)));
        return pad;
    }

    /**
     * Padding and both minimum widths are cleared so three weighted buttons fit in one row without
     * being forced wider.
     */
    private Button key(String label, String tag) {
        Button button = new Button(host);
        button.setAllCaps(false);
        button.setText(label);
        button.setTag(tag);
        button.setPadding(0, 0, 0, 0);
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setTextSize(13);
        button.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        return button;
    }

    private void row(Shell pad, String box, String... labels) {
        LinearLayout row = new LinearLayout(host);
        for (String label : labels) {
            // Each cell has weight 1 and width 0, so cells in a row share the width equally.
            LayoutParams params = new LayoutParams(0, host.dp(48), 1);
            if (label.isEmpty()) {
                row.addView(new View(host), params);
                continue;
            }
            Button button = key(label, "key:" + label);
            RemoteFinish.key(button, "v6-home".equals(box), "TALK".equals(label) || "OK".equals(label));
            row.addView(button, params);
            // Labels not in isDirectKey are routed to legacyPress; the rest go to press through
            // host.ctl.
            boolean legacy = !isDirectKey(label);
            boolean direct = box.equals(selected) && enrolled;
            // Every key starts disabled; only keys added to directKeys can later be enabled by
            // refresh, so keys on a non-selected or unenrolled pad stay dead.
            button.setEnabled(false);
            button.setContentDescription(label + (isDirectKey(label) ? "" : ", unavailable for this TV"));
            if (direct) {
                directKeys.add(button);
                button.setOnClickListener(v -> {
                    if (legacy) {
                        legacyPress(box, label);
                    } else {
                        press(box, label, button);
                    }
                });
            }
        }
        pad.addView(row, new LayoutParams(-1, -2));
    }

    private static boolean isDirectKey(String label) {
        switch (label) {
            case "Up":
            case "Down":
            case "Left":
            case "Right":
            case "OK":
            case "Back":
            case "Heat apps":
            case "Box Home":
                return true;
            default:
                return false;
        }
    }

    /**
     * Later rules overwrite earlier reasons: a key is enabled only when enabled is true and no
     * reason is left. Example: with no Cabin Roku saved, Power on the Cabin pad gets "Choose the
     * Cabin Roku first" and stays disabled even when active.
     */
    void refresh(boolean connected) {
        ready = connected;
        int room = room(selected);
        String reason = room < 0
                ? "Dimmed controls are unavailable for the selected TV. Choose the Cabin Roku to use TV power, volume and mute."
                : "Dimmed controls are unavailable for the selected TV.";
        if (!pairedHere(host.host)) {
            reason += " Box power requires the existing pairing for this box.";
        }
        if (!builtInVoice()) {
            reason += " Choose Kit or Built-in for voice on this pad.";
        }
        // Text is set only when it differs, so the note is not reset with identical text on every
        // refresh.
        if (!reason.contentEquals(note.getText())) {
            note.setText(reason);
        }
        if (cabinPicker != null) {
            int pickedRoom = room("v6-cabin");
            cabinPicker.setText(pickedRoom < 0 ? "Choose Cabin Roku" : "Roku: " + Ecp.TVS[pickedRoom][0]);
            cabinPicker.setEnabled(active("v6-cabin"));
        }
        for (Button button : directKeys) {
            boolean enabled = connected && !switching;
            // Heat apps needs at least one tile from setMenu, even when connected.
            if (enabled && "Heat apps".contentEquals(button.getText())) {
                enabled = !heatTiles.isEmpty();
            }
            String label = button.getText().toString();
            // TV keys and Voice selector ignore the connection state and depend only on the pad
            // being active and the surface generation being current.
            if (tvCommand(label) != null || "Voice selector".equals(label)) {
                enabled = active(selected) && host.surface.current(host.surface.generation());
            }
            String title = tvCommand(label);
            String disabled = title != null && room < 0 ? "Choose the Cabin Roku first" : "";
            if ("Box power".equals(label) && !pairedHere(host.host)) {
                disabled = "No matching legacy pairing for this box";
            }
            if ("TALK".equals(label) && room < 0 && !pairedHere(host.host)) {
                disabled = "Choose a Roku or use the paired box";
            }
            if ("TALK".equals(label) && !builtInVoice()) {
                disabled = "This voice app cannot target a specific pad";
            }
            // Keys for the legacy path get a generic reason when disabled without a specific one,
            // so their description always explains why.
            if (!isDirectKey(label) && !enabled && disabled.isEmpty()) {
                disabled = "Remote connection unavailable";
            }
            button.setContentDescription(label + (disabled.isEmpty() ? "" : ", unavailable: " + disabled));
            button.setEnabled(enabled && disabled.isEmpty());
        }
    }

    private boolean active(String box) {
        // All four must hold: enrolled, not mid-switch, and this box selected both locally and in
        // the trust store.
        return enrolled && !switching && box.equals(selected) && box.equals(host.trust.selectedBox());
    }

    /**
     * Home is fixed to row 0; Cabin is the Ecp.TVS row whose serial equals the saved one. Example:
     * a saved serial equal to row 2's gives 2; none saved or an unknown serial gives -1.
     */
    private int room(String box) {
        if ("v6-home".equals(box)) {
            return 0;
        }
        String serial = host.getSharedPreferences("remote", Context.MODE_PRIVATE).getString(CABIN_ROKU, "");
        for (int i = 0; i < Ecp.TVS.length; i++) {
            if (serial.equals(Ecp.TVS[i][1])) {
                return i;
            }
        }
        return -1;
    }

    private boolean pairedHere(String expectedHost) {
        // True only when the given host matches the host stored in AtvRemote preferences and
        // AtvRemote.box reports it is paired; a null host gives false.
        return expectedHost != null && expectedHost.equals(AtvRemote.prefs(host).getString("host", null))
                && AtvRemote.box.paired(host);
    }

    /**
     * Maps the four TV labels to step commands starting with "tv_"; dispatch uses that prefix to
     * send a step to the Roku instead of the paired box.
     */
    private static String tvCommand(String label) {
        switch (label) {
            case "Mute":
                return "tv_mute";
            case "Power":
                return "tv_power";
            case "Vol +":
                return "tv_volume_up";
            case "Vol -":
                return "tv_volume_down";
            default:
                return null;
        }
    }

    private String voice() {
        // With nothing stored the voice engine is "kit".
        return AtvRemote.prefs(host).getString("voice-ai", "kit");
    }

    private boolean builtInVoice() {
        return "kit".equals(voice()) || "builtin".equals(voice());
    }

    private void legacyPress(String box, String label) {
        // TV keys and Voice selector may run before a connection is reported; other legacy keys
        // (TALK, Box power) also need ready.
        if (!active(box) || !host.surface.current(host.surface.generation())
                || (!ready && tvCommand(label) == null && !"Voice selector".equals(label))) {
            return;
        }
        int room = room(box);
        if ("Voice selector".equals(label)) {
            // The anchor is found through the pad tag and then the key tag, so the popup opens on
            // this box's Voice selector key.
            PopupMenu menu = new PopupMenu(host, findViewWithTag("pad:" + box).findViewWithTag("key:" + label));
            for (String engine : new String[]{"kit", "builtin"}) {
                menu.getMenu().add("kit".equals(engine) ? "Kit" : "Built-in")
                        .setOnMenuItemClickListener(item -> {
                            if (active(box)) {
                                AtvRemote.prefs(host).edit().putString("voice-ai", engine).apply();
                                host.line.setText("Voice: " + item.getTitle());
                                refresh(ready);
                            }
                            return true;
                        });
            }
            menu.show();
            return;
        }
        if ("TALK".equals(label)) {
            if (!builtInVoice()) {
                return;
            }
            // Box, room and host are captured before launching recognition; on a missing speech
            // service listeningBox is cleared so a later result is ignored.
            listeningBox = box;
            listeningRoom = room;
            listeningHost = host.host;
            try {
                host.startActivityForResult(speechIntent(), RemotePage.VOICE_REQUEST);
            } catch (ActivityNotFoundException e) {
                listeningBox = null;
                host.line.setText("No speech service is available on this phone.");
            }
            return;
        }
        String command = tvCommand(label);
        if (command == null && !"Box power".equals(label)) {
            return;
        }
        // Box power has no tv command, so it becomes a single "box_power" step; dispatch then
        // sends it to the paired box.
        dispatch(box, room, host.host, Collections.singletonList(new VoiceAgent.Step(
                command == null ? "box_power" : command, null, 1)), false);
    }

    void heard(int result, Intent data) {
        String box = listeningBox;
        // Cleared before any check so one recognition result is handled at most once.
        listeningBox = null;
        // Drops the result if the pad is no longer active or the Cabin Roku changed since TALK
        // started.
        if (box == null || !active(box) || room(box) != listeningRoom) {
            return;
        }
        List<String> heard = data == null ? null : data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
        if (result != Activity.RESULT_OK || heard == null || heard.isEmpty()) {
            host.line.setText("No speech heard.");
            return;
        }
        // Only the top recognition result is planned against the installed app list.
        List<VoiceAgent.Step> plan = VoiceAgent.plan(heard.get(0), RemoteCommands.apps(host));
        if (plan.isEmpty()) {
            host.line.setText("That command is unavailable.");
            return;
        }
        // Uses the host captured at TALK, so dispatch refuses box steps if the paired host changed
        // in the meantime.
        dispatch(box, listeningRoom, listeningHost, plan, true);
    }

    private void dispatch(String box, int room, String expectedHost,
                          List<VoiceAgent.Step> plan, boolean voice) {
        // The generation is read on the calling thread; each step and the final reply check it
        // again, so work from an older surface ends silently.
        int authority = host.surface.generation();
        host.control.execute(() -> {
            String answer = "";
            // A step that cannot run stops the plan and reports why.
            for (VoiceAgent.Step step : plan) {
                if (!active(box) || !host.surface.current(authority) || room != room(box)) {
                    return;
                }
                try {
                    if ("room".equals(step.cmd)) {
                        answer = "Choose the target on the pad.";
                        break;
                    }
                    // Only spoken plans go through the refusal check; button presses skip it.
                    String refused = voice ? RemoteCommands.refusal(host, step) : null;
                    if (refused != null) {
                        answer = refused;
                        break;
                    }
                    if (!step.cmd.startsWith("tv_")) {
                        if (pairedHere(expectedHost) && expectedHost.equals(host.host)) {
                            // One connection per step, closed by try-with-resources; continue lets
                            // the answer of the last step stand as the reply.
                            try (AtvRemote.PairedBox paired = pairedRoute.open(host, expectedHost)) {
                                answer = RemoteCommands.run(host, step, 0, paired);
                            }
                            continue;
                        }
                        answer = "No matching legacy pairing for this box.";
                        break;
                    }
                    if (room < 0) {
                        answer = "Choose the Cabin Roku first.";
                        break;
                    }
                    String[] target = Ecp.TVS[room];
                    Ecp.Reply device = Ecp.deviceInfo(target[2]);
                    // The Roku must answer device info with HTTP 200 and report the serial saved
                    // for that row, otherwise the step is refused.
                    if (device.code != 200 || !target[1].equals(Ecp.field(device.body, "serial-number"))) {
                        answer = "The selected Roku could not be verified.";
                        break;
                    }
                    // Checked again after the network call, because the selection or surface may
                    // have changed while waiting.
                    if (!active(box) || !host.surface.current(authority) || room != room(box)) {
                        return;
                    }
                    answer = RemoteCommands.run(host, step, room, AtvRemote.box);
                } catch (Exception e) {
                    answer = "Command unavailable: " + e.getMessage();
                    break;
                }
            }
            String reply = answer;
            // The reply is shown only if the pad and generation are still current; it is spoken
            // only for voice plans when the engine is "kit".
            host.main.post(() -> {
                if (active(box) && host.surface.current(authority)) {
                    host.line.setText(reply);
                    if (voice && "kit".equals(voice())) {
                        speak(reply);
                    }
                }
            });
        });
    }

    private void speak(String answer) {
        // The check-mark character is removed so it is not read aloud.
        spoken = answer.replace("\u2713", "").trim();
        if (speaker == null) {
            speaker = new TextToSpeech(host, status -> {
                speakerReady = status == TextToSpeech.SUCCESS;
                if (speakerReady && speaker != null) {
                    // spoken is read when init finishes, so the newest answer is spoken;
                    // QUEUE_FLUSH drops anything still playing.
                    speaker.speak(spoken, TextToSpeech.QUEUE_FLUSH, null, "kit");
                }
            });
        } else if (speakerReady) {
            speaker.speak(spoken, TextToSpeech.QUEUE_FLUSH, null, "kit");
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (speaker != null) {
            // Releases the engine; with speaker null, a late init callback does not speak, and the
            // next speak builds a new engine.
            speaker.shutdown();
        }
        speaker = null;
        speakerReady = false;
        super.onDetachedFromWindow();
    }

    static void bindRokuPicker(Function<String, TextView> controls, IntConsumer selection) {
        for (int i = 0; i < Ecp.TVS.length; i++) {
            // A copy per row is needed because the click lambda can only capture an effectively
            // final value; the listener passes the row index.
            int chosen = i;
            TextView control = controls.apply(Ecp.TVS[i][0]);
            control.setTag("room-" + i);
            control.setOnClickListener(v -> selection.accept(chosen));
        }
    }

    static Intent speechIntent() {
        return new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                .putExtra(RecognizerIntent.EXTRA_PROMPT, "Tell the TV what to do");
    }

    /**
     * Replaces the tile list but does not call refresh, so the Heat apps key's enabled state
     * updates on the next refresh.
     */
    void setMenu(List<RemoteController.Tile> current) {
        heatTiles.clear();
        for (RemoteController.Tile tile : current) {
            if (heat(tile)) {
                heatTiles.add(tile);
            }
        }
    }

    private static boolean heat(RemoteController.Tile tile) {
        return tile.a.equals("open_app")
                && RemotePage.heat(tile.q);
    }

    private void press(String box, String label, View anchor) {
        // The trust store's selected box is checked rather than active(), and tiles must be
        // enabled at the current uptime.
        if (!box.equals(host.trust.selectedBox()) || switching
                || !host.surface.tilesEnabled(android.os.SystemClock.elapsedRealtime())) {
            return;
        }
        RemoteController ctl = host.ctl;
        // ctl and the generation are captured at press time so send can reject the action if
        // either changed before it runs.
        int authority = host.surface.generation();
        if ("Heat apps".equals(label)) {
            PopupMenu menu = new PopupMenu(host, anchor);
            for (RemoteController.Tile tile : heatTiles) {
                menu.getMenu().add(tile.label).setOnMenuItemClickListener(item -> {
                    send(box, authority, ctl, () -> ctl.tap(tile));
                    return true;
                });
            }
            menu.show();
            return;
        }
        BoxRemoteActivity.Act act;
        switch (label) {
            case "Up": act = () -> ctl.key("up"); break;
            case "Down": act = () -> ctl.key("down"); break;
            case "Left": act = () -> ctl.key("left"); break;
            case "Right": act = () -> ctl.key("right"); break;
            // OK is sent as the "center" key.
            case "OK": act = () -> ctl.key("center"); break;
            case "Back": act = () -> ctl.homeOrBack("back"); break;
            case "Box Home": act = () -> ctl.homeOrBack("home"); break;
            default: return;
        }
        send(box, authority, ctl, act);
    }

    private void send(String box, int authority, RemoteController ctl, BoxRemoteActivity.Act act) {
        // Conditions are evaluated when host.run executes the lambda. Example: if host.ctl was
        // replaced after the press, the action is not run and a "menu_changed" refusal is
        // returned.
        host.run(() -> host.surface.current(authority)
                && host.surface.tilesEnabled(android.os.SystemClock.elapsedRealtime())
                && box.equals(host.trust.selectedBox()) && host.ctl == ctl
                ? act.go() : RemoteController.refusal("menu_changed"));
    }

    private final class Shell extends LinearLayout {
        Shell(String box) {
            super(host);
            setOrientation(VERTICAL);
            setGravity(Gravity.CENTER_HORIZONTAL);
            setPadding(host.dp(3), host.dp(10), host.dp(3), host.dp(8));
            // The "pad:" tag lets legacyPress find this pad's keys by tag.
            setTag("pad:" + box);
        }
    }
}
