/*
 * Stores, reads and removes one setup code string in the app's private preferences file, always
 * through the application context; a stored empty string reads back as null, so callers only ever
 * get null or a non-empty code.
 */
package com.bravonor.remote;

import android.content.Context;

/** Keeps the setup code in private shared preferences. */
public final class CodeStore {
    public static final String PREFS = "remote-code";
    public static final String KEY = "code";

    private CodeStore() {}

    public static String get(Context context) {
        String code = context.getApplicationContext()
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString(KEY, null);
        return code == null || code.isEmpty() ? null : code;
    }

    /**
     * apply writes to disk asynchronously, but the shared in-memory preferences update at once, so
     * a following get sees the new code.
     */
    public static void save(Context context, String code) {
        context.getApplicationContext()
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .putString(KEY, code)
                .apply();
    }

    public static void clear(Context context) {
        context.getApplicationContext()
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .remove(KEY)
                .apply();
    }
}
