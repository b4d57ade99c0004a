package com.bravonor.frontpage.pages.home;

import android.content.Context;
import android.content.SharedPreferences;

/** Camera username and password, kept in this app's private preferences. */
final class CameraLogin {
    static final String PREFS = "camera-login";

    /** Both the username and the password, or null if either has
     *  never been saved. */
    static String[] get(Context c) {
        SharedPreferences p = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String u = p.getString("user", null);
        String x = p.getString("pass", null);
        return u != null && x != null ? new String[] {u, x} : null;
    }

    /**
     * Returns a message for the user, or null once saved. user and pass must be non-null. Both go
     * in one edit, so get() never sees only one.
     */
    static String set(Context c, String user, String pass) {
        if (user.isEmpty() || pass.isEmpty())
            return "Enter both the username and the password.";
        c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString("user", user).putString("pass", pass).commit();
        return null;
    }

    static void clear(Context c) {
        // Clears every key in this preference file, not just user and pass.
        c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().commit();
    }
}
