/*
 * Builds a scrolling screen of status lines, the TV picture, a d-pad, nav keys and a text box, and
 * routes every press, text send, look and enrolment through the single `relay` worker using the
 * TvEyesActivity helpers. Each result comes back as a Look that `show` decodes on that worker and
 * then posts to the views through `main`. When the `away` extra is set and the screen is visible,
 * `probeTick` checks the box on the `prober` worker after every AWAY_PROBE_MS. Once the check
 * decides DIRECT, `backDirect` starts BoxRemoteActivity and finishes. onStart arms the look and
 * the probe loop, onStop disarms the loop, and onDestroy stops both workers.
 */
package com.bravonor.frontpage;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bravonor.remote.AndroidKeys;
import com.bravonor.remote.BoxClient;
import com.bravonor.remote.Issuer;
import com.bravonor.remote.RemotePath;
import com.bravonor.remote.Trust;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Supplier;

/**
 * The AWAY remote for the Home TV: when the box is not reachable directly, presses go
 * through the house relay (TV Eyes), each followed by a fresh look at the TV screen.
 * While away it probes the box every AWAY_PROBE_MS and hands back to BoxRemoteActivity
 * as soon as the box answers.
 */
public final class TvRemoteActivity extends Activity {
    /**
     * Colours come from BoxRemoteActivity's constants, so changing them there restyles this screen
     * too.
     */
    static final int BG = BoxRemoteActivity.BG, INK = BoxRemoteActivity.INK, MUTED = BoxRemoteActivity.MUTED;

    /** The relay transport; the house relay in production. */
    TvEyesActivity.Wire wire = new TvEyesActivity.HttpsWire();
    /**
     * Only relay-thread work receives this clock, so as Thread::sleep it blocks the relay worker
     * and not the main thread.
     */
    TvEyesActivity.Clock clock = Thread::sleep;
    /** The Home box's direct address: its last good address, else the fallback. */
    String host = BoxRemoteActivity.BOX_HOST;
    /**
     * The lambda reads `host` when called, so the address chosen in onCreate is the one probed,
     * not the field's initial value.
     */
    Supplier<RemotePath.Probe> probe = () -> RemotePath.tcpProbe(host, BoxClient.PORT);
    /**
     * Comes from the "away" extra (false if absent); it picks the chip label and whether the probe
     * loop runs at all.
     */
    boolean away;

    final Handler main = new Handler(Looper.getMainLooper());
    /** One relay request at a time: the relay refuses a second press while one runs. */
    final ExecutorService relay = Executors.newSingleThreadExecutor();
    /**
     * A separate worker from `relay`, so a slow probe and a slow relay press never wait on each
     * other.
     */
    final ExecutorService prober = Executors.newSingleThreadExecutor();
    /**
     * `visible` follows onStart/onStop; `leaving` is set once by backDirect. Either one ends the
     * probe loop.
     */
    volatile boolean visible, leaving;

    TextView status, line, highlight, screen, enrollResult;
    ImageView picture;
    EditText typed;
    Button enroll;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_SECURE keeps this window, including the TV picture, out of screenshots and
        // non-secure displays.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        away = getIntent().getBooleanExtra("away", false);
        try {
            // Any failure to read the trust store is swallowed and `host` keeps BOX_HOST.
            final Trust trust = new Trust(new File(getNoBackupFilesDir(), "remote-trust.json"), Issuer.key(), new AndroidKeys());
            // AWAY reaches the Home TV only, so the Home box is the one probed.
            if ("v6-home".equals(trust.selectedBox()) && trust.lastGoodAddress() != null) host = trust.lastGoodAddress();
        } catch (Exception ignored) { /* the fallback address stays */ }
        final ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(BG);
        final LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setPadding(dp(12), dp(12), dp(12), dp(12));
        final TextView chip = text(away ? "AWAY · Home TV" : "Home TV", 14);
        chip.setTag("remote-path-chip");
        chip.setTextColor(0xFF2A1A00);
        chip.setBackgroundColor(0xFFFFB020);
        column.addView(chip);
        // A missing notice extra gives null, which TextView shows as empty.
        line = text(getIntent().getStringExtra(BoxRemoteActivity.EXTRA_NOTICE), 15);
        line.setTag("remote-line");
        column.addView(line);
        status = text("Looking at the TV…", 15);
        status.setTag("away-status");
        column.addView(status);
        enroll = button("Add this phone", "away-enroll", v -> enroll());
        // Stays hidden until a look arrives with canEnroll set.
        enroll.setVisibility(View.GONE);
        column.addView(enroll);
        enrollResult = text("", 14);
        enrollResult.setTag("away-enroll-result");
        column.addView(enrollResult);
        picture = new ImageView(this);
        picture.setTag("away-picture");
        picture.setAdjustViewBounds(true);
        picture.setScaleType(ImageView.ScaleType.FIT_CENTER);
        picture.setContentDescription("TV picture");
        new TvEyesActivity.Zoom(picture);
        column.addView(picture, new LinearLayout.LayoutParams(-1, dp(200)));
        highlight = text("", 15);
        highlight.setTag("away-highlighted");
        column.addView(highlight);
        column.addView(dpad());
        final LinearLayout nav = new LinearLayout(this);
        nav.setGravity(Gravity.CENTER);
        nav.addView(button("Back", "away-key-back", v -> key("back")));
        nav.addView(button("TV Home", "away-home", v -> home()));
        nav.addView(button("Refresh", "away-refresh", v -> refresh()));
        column.addView(nav);
        final LinearLayout typing = new LinearLayout(this);
        typing.setGravity(Gravity.CENTER_VERTICAL);
        typed = new EditText(this);
        typed.setTag("away-text");
        typed.setHint("Type on the TV");
        typed.setSingleLine(true);
        typed.setTextColor(INK);
        typed.setHintTextColor(MUTED);
        typing.addView(typed, new LinearLayout.LayoutParams(0, -2, 1f));
        typing.addView(button("Send", "away-send", v -> type()));
        column.addView(typing);
        screen = text("", 14);
        screen.setTag("away-screen");
        screen.setTextColor(MUTED);
        column.addView(screen);
        scroll.addView(column);
        setContentView(scroll);
    }

    TextView text(String value, float size) {
        final TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(INK);
        view.setPadding(dp(8), dp(6), dp(8), dp(6));
        return view;
    }

    Button button(String label, String tag, View.OnClickListener listener) {
        final Button b = new Button(this);
        b.setText(label);
        b.setTag(tag);
        b.setAllCaps(false);
        b.setOnClickListener(listener);
        return b;
    }

    int dp(float value) { return Math.round(value * getResources().getDisplayMetrics().density); }

    View dpad() {
        final GridLayout grid = new GridLayout(this);
        grid.setColumnCount(3);
        // Nine cells filled row by row into three columns. The null corners become blank spacer
        // views so the arrows form a cross. For example, {"▲", "up"} becomes a button tagged
        // "away-key-up" that calls key("up").
        final String[][] pad = {{null, null}, {"▲", "up"}, {null, null}, {"◀", "left"}, {"OK", "center"},
                {"▶", "right"}, {null, null}, {"▼", "down"}, {null, null}};
        for (String[] spot : pad) {
            final View view = spot[0] == null ? new View(this)
                    : button(spot[0], "away-key-" + spot[1], v -> key(spot[1]));
            final GridLayout.LayoutParams lp = new GridLayout.LayoutParams();
            lp.width = dp(56);
            lp.height = dp(56);
            lp.setMargins(dp(3), dp(3), dp(3), dp(3));
            grid.addView(view, lp);
        }
        final LinearLayout centered = new LinearLayout(this);
        centered.setGravity(Gravity.CENTER);
        centered.addView(grid);
        return centered;
    }

    /** Takes a look at the TV without pressing anything. */
    void refresh() {
        status.setText("Looking at the TV…");
        relay.execute(() -> {
            TvEyesActivity.Look look;
            // Any exception becomes the unreachable look, so the status never stays stuck on
            // "Looking at the TV…".
            try { look = TvEyesActivity.look(wire, clock, TvEyesActivity.newId()); }
            catch (Exception e) { look = unreachable(); }
            show(look);
        });
    }

    void key(String key) {
        // The press gets this id, and pressThenLook gets a second fresh id for the look that
        // follows it.
        final String id = TvEyesActivity.newId();
        press(id, TvEyesActivity.keyBody(id, key));
    }

    void home() {
        final String id = TvEyesActivity.newId();
        press(id, TvEyesActivity.homeBody(id));
    }

    /** Sends one press, waits for the TV to confirm it, then looks again. */
    void press(final String id, final String body) {
        status.setText("Sending…");
        // The single-thread worker runs queued presses one after another, in the order they were
        // tapped.
        relay.execute(() -> {
            TvEyesActivity.Look look;
            try { look = TvEyesActivity.pressThenLook(wire, clock, body, id, TvEyesActivity.newId()); }
            catch (Exception e) { look = unreachable(); }
            show(look);
        });
    }

    void type() {
        final String text = typed.getText().toString();
        // An empty box sends nothing.
        if (text.isEmpty()) return;
        final String id = TvEyesActivity.newId();
        // If textBody throws, nothing is queued and the typed text is kept. The box is cleared
        // only after the press is queued.
        try { press(id, TvEyesActivity.textBody(id, text, true)); typed.setText(""); }
        catch (Exception e) { status.setText("That text can't be sent."); }
    }

    void enroll() {
        // Stays disabled until the relay's answer is posted back, so the button can't be pressed
        // again meanwhile.
        enroll.setEnabled(false);
        relay.execute(() -> {
            String said;
            try { said = TvEyesActivity.enroll(wire); }
            catch (Exception e) { said = "The house relay isn't reachable from here. Try again."; }
            final String result = said;
            main.post(() -> { enroll.setEnabled(true); enrollResult.setText(result); });
        });
    }

    static TvEyesActivity.Look unreachable() {
        return new TvEyesActivity.Look("The house relay isn't reachable from here. Try again.", "", "", null);
    }

    void show(final TvEyesActivity.Look look) {
        // The picture is decoded off the main thread, with the focused control boxed in.
        Bitmap frame = look.image == null ? null : BitmapFactory.decodeByteArray(look.image, 0, look.image.length);
        final Bitmap drawn = frame == null ? null : TvEyesActivity.withBox(frame, look.focusB);
        main.post(() -> {
            // The post can run after the activity is destroyed, and then it must not touch views.
            if (isDestroyed()) return;
            // The status shows look.status if it is non-empty. Otherwise it shows "Seen at " plus
            // look.at, or nothing when `at` is empty too. For example, status "" with at "T" shows
            // "Seen at T".
            status.setText(look.status.isEmpty() ? (look.at.isEmpty() ? "" : "Seen at " + look.at) : look.status);
            enroll.setVisibility(look.canEnroll ? View.VISIBLE : View.GONE);
            if (drawn != null) picture.setImageBitmap(drawn);
            // Highlight text is shown only when a frame was drawn or the look carried screen text.
            highlight.setText(drawn != null || !look.text.isEmpty() ? TvEyesActivity.highlighted(look) : "");
            screen.setText(look.text);
        });
    }

    /** While away, every AWAY_PROBE_MS: back to the direct remote once the box answers. */
    final Runnable probeTick = new Runnable() {
        @Override public void run() {
            // Not visible means the loop stops here; onStart re-arms it.
            if (!visible || leaving) return;
            prober.execute(() -> {
                // The probe blocks this worker; whileAway turns its answer into a DIRECT or
                // keep-away decision.
                final RemotePath.Decision dec = RemotePath.whileAway(probe.get());
                main.post(() -> {
                    // Re-checked because the screen may have stopped or started leaving while the
                    // probe ran.
                    if (!visible || leaving) return;
                    if (dec.path == RemotePath.Path.DIRECT) { backDirect(dec); return; }
                    // The next tick is scheduled only after a probe finishes, so probes never
                    // overlap.
                    main.postDelayed(probeTick, RemotePath.AWAY_PROBE_MS);
                });
            });
        }
    };

    void backDirect(final RemotePath.Decision dec) {
        // Set first so any probe result still in flight is dropped instead of starting a second
        // hand-back.
        leaving = true;
        // The decision's line travels as the notice extra.
        startActivity(new Intent(this, BoxRemoteActivity.class).putExtra(BoxRemoteActivity.EXTRA_NOTICE, dec.line));
        finish();
    }

    @Override protected void onStart() {
        super.onStart();
        visible = true;
        // Every return to the screen takes a fresh look before anything is pressed.
        refresh();
        // The first probe runs one interval after start, not at once.
        if (away) main.postDelayed(probeTick, RemotePath.AWAY_PROBE_MS);
    }

    @Override protected void onStop() {
        visible = false;
        // This removes a pending tick. A probe already running still posts, but that post sees
        // `visible` false and stops.
        main.removeCallbacks(probeTick);
        super.onStop();
    }

    @Override protected void onDestroy() {
        // shutdownNow interrupts work that is running and drops work that is queued. A show() post
        // that arrives later hits the isDestroyed check.
        relay.shutdownNow();
        prober.shutdownNow();
        super.onDestroy();
    }
}
