package com.bravonor.frontpage;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import android.os.Bundle;

/**
 * Receives the package installer's result for a launcher or companion session, moves the install
 * chain on and finishes at once. It shows no UI.
 */
public final class UpdateResultActivity extends Activity {
    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        handle(getIntent());
        finish();
    }

    private void handle(Intent result) {
        Context c = getApplicationContext();
        String action = result.getAction();
        int sid = result.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, -1);
        int status = result.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        // Results for a session the current owner did not stage are ignored.
        if (!LauncherUpdates.bound(c, action, sid)) return;
        boolean companion = action.startsWith(LauncherUpdates.COMPANION);
        SharedPreferences prefs = LauncherUpdates.prefs(c);
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            Intent confirm = result.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
            // Parked first, so reopen() can bring Android's screen back if this start is lost.
            LauncherUpdates.parked(c, sid, confirm);
            boolean shown;
            try { startActivity(confirm); shown = true; } catch (RuntimeException blocked) { shown = false; }
            if (companion) LauncherUpdates.companionResult(c, status, !shown);
            else LauncherUpdates.selfResult(c, status);
            if (!shown) prefs.edit().putString("status", "Android needs your confirmation to install. Open Launcher updates and tap Install available update.").apply();
            return;
        }
        if (companion) {
            LauncherUpdates.companionResult(c, status, false);
            String label = prefs.getString("chain-label", "");
            if (status == PackageInstaller.STATUS_SUCCESS && prefs.getBoolean("chain", false)) {
                prefs.edit().putString("status", label + " installed. Continuing the update…").apply();
                // The next step may download, so it runs on the update worker.
                LauncherUpdates.WORKER.execute(() -> LauncherUpdates.NEXT.accept(c));
                return;
            }
            LauncherUpdates.release(c);
            prefs.edit().putString("status", status == PackageInstaller.STATUS_SUCCESS ? label + " installed."
                    : failed(result, status) + LauncherUpdates.mealsState(c)).apply();
            return;
        }
        LauncherUpdates.selfResult(c, status);
        LauncherUpdates.release(c);
        if (status != PackageInstaller.STATUS_SUCCESS) prefs.edit().putString("status", failed(result, status)).apply();
    }

    private static String failed(Intent result, int status) {
        String message = result.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
        return "The install did not finish (" + (message == null ? "status " + status : message)
                + "). Open Launcher updates and tap Install available update to try again.";
    }
}
