/*
 * Launches the installed package named by PKG, or shows a toast and closes when it is absent.
 * Install result intents instead go to stale, which abandons the matching session through
 * LauncherUpdates; every path finishes the activity.
 */
package com.bravonor.frontpage;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Bundle;
import android.widget.Toast;

/** Opens Meals when it is installed, and clears stale tile install sessions on their result. */
public class MealsDoorActivity extends Activity {
    public static final String PKG = "com.example.meals";
    public static final String RESULT = "com.example.meals.INSTALL_RESULT";
    static final String MISSING =
            "Meals isn't installed on this phone yet. Open the Meals link to install it.";

    public static Intent open(Context c) {
        return new Intent(c, MealsDoorActivity.class);
    }

    /**
     * Version code of the installed package, or -1 when the lookup throws, such as when it is not
     * installed.
     */
    public static long installed(Context c) {
        try {
            return c.getPackageManager().getPackageInfo(PKG, 0).getLongVersionCode();
        } catch (Exception body) {
            return -1;
        }
    }

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        // A recreated instance finishes without repeating the launch or toast.
        if (saved != null) { finish(); return; }
        if (RESULT.equals(getIntent().getAction())) { stale(getIntent()); return; }
        if (installed(this) >= 0) { launch(); return; }
        Toast.makeText(this, MISSING, Toast.LENGTH_LONG).show();
        finish();
    }

    @Override
    protected void onNewIntent(Intent fresh) {
        super.onNewIntent(fresh);
        if (RESULT.equals(fresh.getAction())) stale(fresh);
    }

    void launch() {
        Intent intent = getPackageManager().getLaunchIntentForPackage(PKG);
        if (intent != null) { startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); }
        finish();
    }

    void stale(Intent result) {
        // -1 when the result carries no session id.
        int sid = result.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, -1);
        // Abandons and releases only when bound accepts this id for the "tile" list.
        if (LauncherUpdates.bound(this, sid, new String[] { "tile" })) {
            LauncherUpdates.abandon(this, sid);
            LauncherUpdates.release(this);
        }
        finish();
    }
}
