/*
 * Opens the Google search page in Chrome and finishes at once, so the activity only starts the
 * launch and shows no screen of its own.
 */
package com.bravonor.frontpage;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

public final class FrontChromeActivity extends Activity {
    static final String CHROME = "com.android.chrome";
    static final String SEARCH = "https://www.google.com/";
    @Override public void onCreate(Bundle state) {
        ThemeSurface.prepare(this); super.onCreate(state); open(this); finish();
    }
    /**
     * setPackage limits the intent to Chrome; when Chrome is missing, disabled or blocked, the
     * exception is caught and a toast explains instead of crashing.
     */
    static void open(Activity activity) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(SEARCH)).setPackage(CHROME));
        } catch (ActivityNotFoundException | SecurityException ignored) {
            Toast.makeText(activity,
                    "Chrome is not available in this phone profile. Install or enable it yourself to use this shortcut.",
                    Toast.LENGTH_LONG).show();
        }
    }
}
