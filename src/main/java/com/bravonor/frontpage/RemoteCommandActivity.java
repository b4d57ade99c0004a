/*
 * Runs remote steps for the app that started it for a result, once the caller is known to be this
 * app or one the user has allowed. onCreate chooses between running at once, showing a one-screen
 * prompt built in code, or finishing with an explanation. run turns the intent's extras into
 * steps, hands them to RemoteCommands on a single background thread and finishes on the UI thread.
 * Finishing only happens through done, which always reports RESULT_OK, so callers must read "ran"
 * rather than the result code. The saved "started" flag keeps a command from being sent twice
 * across recreation.
 */
package com.bravonor.frontpage;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

// Runs remote commands for other apps, sent as "command" (with "arg" and "times")
// or as "say". Apps other than this one have to be allowed first; the result
// comes back as "result" text and a "ran" flag.
public class RemoteCommandActivity extends Activity {

    static final String ACTION = "com.bravonor.frontpage.REMOTE_COMMAND";
    static final String ALLOWED = "ai-allowed";

    // the packages the user has allowed to use the remote
    static Set<String> allowed(Context c) {
        return new HashSet<>(
                AtvRemote.prefs(c).getStringSet(ALLOWED, new HashSet<String>()));
    }

    /**
     * A single worker keeps network steps off the UI thread and runs them one at a time; onDestroy
     * shuts it down.
     */
    final ExecutorService io =
            Executors.newSingleThreadExecutor();
    String caller;
    boolean started;

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        // A command that already started is not sent again when the activity is recreated.
        if (saved != null && saved.getBoolean("started")) {
            // The earlier run's outcome is unknown, so it reports ran=false instead.
            done("The command was interrupted before its result came back.", false);
            return;
        }
        // getCallingPackage() is null unless started with startActivityForResult
        caller = getCallingPackage();
        if (caller == null) {
            done("Use startActivityForResult so the remote knows which app is asking.", false);
            return;
        }
        // This app's own package always runs without a prompt; others need an entry in the allowed
        // set.
        if (caller.equals(getPackageName()) || allowed(this).contains(caller)) { run(); return; }
        ask();
    }

    void ask() {
        // show the caller's app label when it can be found, else its package
        String name = caller;
        try {
            PackageManager pm = getPackageManager();
            name = String.valueOf(pm.getApplicationLabel(pm.getApplicationInfo(caller, 0)));
        } catch (Exception ignored) {}
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        // 28 density-independent pixels in screen pixels; at density 2.0 this is Math.round(56.0)
        // = 56.
        int pad = Math.round(28 * getResources().getDisplayMetrics().density);
        root.setPadding(pad, pad, pad, pad);
        TextView ask = new TextView(this);
        ask.setText("Allow " + name + " to use the TV remote?");
        ask.setTextSize(22);
        ask.setTypeface(null, Typeface.BOLD);
        ask.setGravity(Gravity.CENTER);
        root.addView(ask);
        TextView scope = new TextView(this);
        scope.setText("It can only use the remote's fixed commands (TV volume, switch to the box,"
                + " the box's buttons, open an app on the box), and only the ones you have tested"
                + " on the Remote page.");
        scope.setTextSize(15);
        scope.setGravity(Gravity.CENTER);
        scope.setPadding(0, pad / 2, 0, pad / 2);
        root.addView(scope);
        Button yes = new Button(this);
        yes.setText("Allow");
        yes.setTag("ai-allow");
        yes.setOnClickListener(v -> {
            // re-read at the tap
            Set<String> set = allowed(this);
            set.add(caller);
            // The caller is saved asynchronously with apply, and run starts right away without
            // waiting for the write.
            AtvRemote.prefs(this).edit().putStringSet(ALLOWED, set).apply();
            run();
        });
        Button no = new Button(this);
        no.setText("Don't allow");
        no.setTag("ai-deny");
        // Refusing finishes with ran=false and leaves the saved allowed set untouched.
        no.setOnClickListener(v -> done("Jordan didn't allow this app to use the remote.", false));
        root.addView(yes);
        root.addView(no);
        setContentView(root);
    }

    void run() {
        Intent in = getIntent();
        String say = in.getStringExtra("say");
        String cmd = in.getStringExtra("command");
        List<VoiceAgent.Step> steps;
        // "command" wins when both extras are present; "times" defaults to 1 and "arg" may be
        // null.
        if (cmd != null) {
            steps = Collections.singletonList(
                    new VoiceAgent.Step(cmd, in.getStringExtra("arg"), in.getIntExtra("times", 1)));
        } else if (say != null) {
            // A spoken request is planned against the apps listed in the cached box page.
            steps = VoiceAgent.plan(say, RemoteCommands.apps(this));
        } else {
            done("Send \"say\" or \"command\".", false); return;
        }
        // An empty plan finishes before anything is started or saved.
        if (steps.isEmpty()) { done("That isn't a command the remote has.", false); return; }
        // Set before the work is queued, so a recreation while it runs reports interruption
        // instead of repeating it.
        started = true;
        io.execute(() -> {
            List<String> results = RemoteCommands.execute(this, steps);
            // ran is true only when every step left a line and each line is a success: three steps
            // where the second is refused give two lines, so 2 != 3 and ran is false; "No such
            // room" also counts as a failure.
            boolean ran = results.size() == steps.size() && results.stream().allMatch(
                    r -> r.startsWith("✓") || r.startsWith("Room:"));
            String words = String.join("\n", results);
            runOnUiThread(() -> done(words, ran));
        });
    }

    void done(String words, boolean ran) {
        setResult(RESULT_OK, new Intent().putExtra("result", words).putExtra("ran", ran));
        finish();
    }

    @Override protected void onDestroy() { io.shutdownNow(); super.onDestroy(); }

    @Override protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        // Read back in onCreate; true only once run has handed steps to the worker.
        out.putBoolean("started", started);
    }
}
