package com.bravonor.frontpage;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.RemoteViews;

import java.util.HashMap;
import java.util.Map;

/** Glass look helpers: per-item color families, tints and glass drawables. */
public final class GlassLook {
    private GlassLook() { }

    public static final int INK = 0xFFF2F5F7;       // bright text for glass surfaces
    public static final int DIM = 0xFFC4CDD6;       // secondary text
    // Item key -> color family. The first entry of each row is the family,
    // the rest are the keys that share it.
    static final Map<String, String> COLORS = new HashMap<>();
    static {
        // The family name must match a case in tint() and a drawable named glass_tile_<family>. A
        // key listed in two rows takes the later row's family.
        String[][] families = {
            { "red", "front_media", "home_house", "feed_headlines" },
            { "purple", "front_ai", "home_chores", "work_people", "feed_kinni" },
            { "blue", "front_docs", "home_tasks", "work_mail", "feed_world" },
            { "lime", "front_google", "home_lists", "feed_briefing" },
            { "orange", "front_settings", "home_meals", "work_teams", "feed_sports" },
            { "green", "front_bank", "front_markets", "home_finance", "work_bas3d" },
            { "teal", "front_phone", "home_calendar", "home_photos", "work_contacts", "work_cloud", "feed_local" },
        };
        // Starts at 1 to skip the family name itself.
        for (String[] f : families)
            for (int i = 1; i < f.length; i++) COLORS.put(f[i], f[0]);
    }

    public static boolean on(Context c) {
        // The literal is on the left, so a null theme yields false.
        return "glass-look".equals(ThemeSelection.get(c));
    }

    public static Glass.Tint tint(String color) {
        // A null color throws NullPointerException, since switch on a String dereferences it.
        // Matching is case-sensitive, and anything unmatched gets STEEL.
        switch (color) {
            case "red": return Glass.RED;
            case "purple": return Glass.PURPLE;
            case "blue": return Glass.BLUE;
            case "lime": return Glass.LIME;
            case "orange": return Glass.ORANGE;
            case "green": return Glass.GREEN;
            case "teal": return Glass.TEAL;
            default: return Glass.STEEL;
        }
    }

    /** Tint for a house section; unknown sections get steel. */
    public static Glass.Tint house(String key) {
        // Like tint(), a null key throws and unmatched keys get steel.
        switch (key) {
            case "finance": return Glass.GREEN;
            case "calendar": return Glass.TEAL;
            case "hvac": return Glass.LIME;
            case "security": return Glass.RED;
            case "lighting": return Glass.BLUE;
            default: return Glass.STEEL;
        }
    }

    /** Panel-shaped glass. */
    public static Drawable panel(Context c, Glass.Tint tint, float radiusDp) {
        // A radiusDp of 0 or less picks the form's default radius.
        return new Glass(tint, Glass.Form.PANEL, c.getResources().getDisplayMetrics().density, radiusDp);
    }

    /** Pill-shaped glass. */
    public static Drawable key(Context c, Glass.Tint tint, float radiusDp) {
        // With radiusDp 0 or less the ends are fully round, at half the height.
        return new Glass(tint, Glass.Form.PILL, c.getResources().getDisplayMetrics().density, radiusDp);
    }

    /** Drawable id of the glass tile for the key's color family, or 0 when the key has none. */
    static int tile(Context c, String key) {
        String family = COLORS.get(key);
        if (family == null) return 0;
        // getIdentifier also gives 0 when the family has no matching drawable.
        return c.getResources().getIdentifier("glass_tile_" + family, "drawable", c.getPackageName());
    }

    /** Point a banner ImageView at the glass banner when the look is on. */
    public static void banner(Context c, RemoteViews rv, int viewId) {
        // When the look is off the view keeps whatever image it already had.
        if (on(c)) rv.setImageViewResource(viewId, R.drawable.glass_banner);
    }

    /** Adds 8dp of padding on every side when the look is on. */
    public static void roomy(View root) {
        if (!on(root.getContext())) return;
        // At density 2.75 this is 22px. It adds to the existing padding, so calling twice doubles
        // it.
        int p = Math.round(8 * root.getResources().getDisplayMetrics().density);
        root.setPadding(root.getPaddingLeft() + p, root.getPaddingTop() + p,
            root.getPaddingRight() + p, root.getPaddingBottom() + p);
    }

}
