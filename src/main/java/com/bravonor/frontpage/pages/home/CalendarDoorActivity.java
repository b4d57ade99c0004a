/*
 * Opens Google Calendar and finishes immediately: the installed app's launch intent when there is
 * one, otherwise the Calendar website in a browser, with a toast when neither can start.
 */
package com.bravonor.frontpage.pages.home;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

/** Opens the Google Calendar app, or the Calendar website when the app is missing. */
public final class CalendarDoorActivity extends Activity {
    static final String APP = "com.google.android.calendar";
    static final String WEB = "https://calendar.google.com/";

    /**
     * Returns the app's launch intent, or a browsable VIEW intent for WEB when the package has
     * none.
     */
    static Intent target(Context c) {
        Intent app = c.getPackageManager().getLaunchIntentForPackage(APP);
        if (app != null) return app;
        return new Intent(Intent.ACTION_VIEW, Uri.parse(WEB)).addCategory(Intent.CATEGORY_BROWSABLE);
    }

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        // Adds a new-task flag to whichever intent target returned.
        Intent target = target(this).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            startActivity(target);
        } catch (ActivityNotFoundException | SecurityException e) {
            Toast.makeText(this, "No app or browser is available for Google Calendar.", Toast.LENGTH_LONG).show();
        }
        // Finishes on success and failure alike, so the activity shows no screen of its own.
        finish();
    }
}
