/*
 * Records the last theme check's phase, message and time in a private preferences file, and shows
 * messages as long toasts.
 */
package com.bravonor.frontpage.pages.work;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

final class ThemeStatus {
    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("work-work-theme-status", Context.MODE_PRIVATE);
    }

    static void set(Context context, String phase, String message) {
        // apply() writes to disk in the background, but the new values can be read at once.
        prefs(context).edit().putString("phase", phase).putString("message", message)
                .putLong("time", System.currentTimeMillis()).apply();
    }

    static String message(Context context) {
        return prefs(context).getString("message", "Work has not checked the complete theme yet.");
    }

    /**
     * Posts to the main looper so it can be called from any thread, and the task keeps only the
     * application context.
     */
    static void announce(Context context, String message) {
        Context app = context.getApplicationContext();
        new Handler(Looper.getMainLooper()).post(() ->
                Toast.makeText(app, message, Toast.LENGTH_LONG).show());
    }
}
