package com.bravonor.frontpage;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

/** Fire the chosen agent client (or the chat), then vanish. */
public final class AgentLaunchActivity extends Activity {
    public static final String EXTRA_AGENT = "agent";

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing intent or extra gives -1, which skips both the launch and the toast. The
        // activity still finishes.
        int agent = getIntent() == null ? -1 : getIntent().getIntExtra(EXTRA_AGENT, -1);
        // An out-of-range index is ignored without a toast. Only a valid index whose launch fails
        // is reported.
        if (agent >= 0 && agent < AgentDock.NAMES.length && !launch(agent)) {
            Toast.makeText(this, AgentDock.NAMES[agent] + " app isn't installed",
                    Toast.LENGTH_LONG).show();
        }
        finish();
    }

    /** True iff the target client was fired. */
    boolean launch(int agent) {
        if (agent == AgentDock.DOC) {
            // The doc agent has no companion app; it opens the in-app chat.
            try {
                startActivity(new Intent(this, AgentChatActivity.class)
                        .putExtra(EXTRA_AGENT, "doc")
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                return true;
            } catch (Exception ignored) { // unlaunchable activity -> refusal
                return false;
            }
        }
        String pkg = AgentDock.PACKAGES[agent];
        Intent launch = null;
        if (pkg != null) {
            // A null launch intent (package absent or without a launcher entry) falls through to
            // the refusal below.
            try { launch = getPackageManager().getLaunchIntentForPackage(pkg); }
            catch (Exception ignored) { }
        } else {
            // No fixed package: fire whichever Duet component the available set resolves to.
            ComponentName duet =
                    AgentDock.duetComponent(FrontApps.available(this));
            if (duet != null) {
                launch = new Intent(Intent.ACTION_MAIN)
                        .addCategory(Intent.CATEGORY_LAUNCHER)
                        .setComponent(duet);
            }
        }
        if (launch == null) return false;
        // Applied to both branches, so either target starts in its own task.
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            startActivity(launch);
            return true;
        } catch (Exception ignored) { // removed between resolve and start -> refusal
            return false;
        }
    }
}
