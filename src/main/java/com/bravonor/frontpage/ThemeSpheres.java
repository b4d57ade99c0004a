/*
 * Applies per-theme art, labels, square backings and sizing to the sphere views of the widget's
 * RemoteViews. The theme comes from ThemeSelection. `art` looks a sphere's drawable up in `pack`,
 * which holds the fixed Halloween map from the static block and builds the bundled packs on first
 * use from the SLOTS names. `apply` is the per-sphere entry point: it records the label name in
 * NAMED, runs `backing` to show or hide backings, plaques and header chrome, then sets the art and
 * label. `backingWidth` sizes the same views for a cell width and reads NAMED for the plaque text
 * size, so it depends on an earlier `apply` having stored the name. When GlassLook is on, that
 * look takes precedence in `backing`, `backingWidth` and `apply`.
 */
package com.bravonor.frontpage;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Per-sphere theme art for the widget surfaces: the Halloween and bundled
 * packs, the square backings and plaques of the team themes, and the sizing
 * used by the glass look.
 */
public final class ThemeSpheres {
    /**
     * Fallback context for backingWidth when its caller passes null; the shown code only reads it.
     */
    static volatile Context APP;

    // Glass box size relative to the cell width.
    static final float GLASS_WIDE = 1.34f;
    /**
     * Both factors multiply the cell width in dp: a 60 dp cell gives a glass box 80.4 dp wide and
     * 63 dp tall.
     */
    static final float GLASS_TALL = 1.05f;

    // Upper bound for the glass label's text size.
    static final float GLASS_NAME_SP = 20f;

    // Width factor and width-to-height ratio of the packers football box.
    static final float FOOTBALL_WIDE = 1.42f;
    /**
     * Divides the football box width to get its height: a 60 dp cell gives a square of 72.8 dp, a
     * box 103.376 dp wide and about 70.64 dp tall.
     */
    static final float FOOTBALL = 1.4634147f;

    // Sphere id to the id of its label.
    static final Map<Integer, Integer> SPHERES;
    /**
     * Theme name to a map from sphere id to drawable id; starts with the Halloween pack and gains
     * each bundled pack the first time pack() builds it.
     */
    static final Map<String, Map<Integer, Integer>> PACKS = new HashMap<>();
    /**
     * Insertion-ordered sphere id to slot name; the order fixes the order of missing()'s result,
     * and the name forms the bundled drawable name and the GlassLook tile key.
     */
    static final Map<Integer, String> SLOTS = new LinkedHashMap<>();
    /**
     * Only these themes are resolved by drawable name; any other theme without a PACKS entry has
     * no art at all.
     */
    public static final String[] BUNDLED = {"christmas", "fall", "spring", "tropical", "easter", "packers", "brewers"};

    // Label id for a sphere; feed spheres not listed in SPHERES derive it
    // from their resource entry name.
    static Integer LABELS_AT(Context context, int id) {
        // Explicit SPHERES entries win; otherwise an entry name such as feed_sphere_7 loses its
        // 12-character "feed_sphere_" prefix and maps to feed_label_7, and null means no label.
        // getResourceEntryName throws Resources.NotFoundException for an id that is not a
        // resource.
        Integer aliased = SPHERES.get(id);
        if (aliased != null) return aliased;
        String name = context.getResources().getResourceEntryName(id);
        if (!name.startsWith("feed_sphere_")) return null;
        int resource = context.getResources().getIdentifier("feed_label_" + name.substring(12), "id", context.getPackageName());
        return resource == 0 ? null : resource;
    }

    /**
     * Resource ids are never 0, so 0 from the three-argument overload means "no art" and is
     * swapped for the fallback.
     */
    public static int art(Context context, int id, int fallback) {
        int resource = art(context, ThemeSelection.get(context), id);
        return resource == 0 ? fallback : resource;
    }

    /**
     * Returns 0 both when the theme has no pack and when the pack has no entry for this sphere.
     */
    static int art(Context context, String theme, int id) {
        Map<Integer, Integer> categories = pack(context, theme);
        Integer mapped = categories == null ? null : categories.get(id);
        return mapped == null ? 0 : mapped;
    }

    /**
     * Class-synchronized so two threads cannot build the same pack at once; PACKS is read and
     * filled here.
     */
    static synchronized Map<Integer, Integer> pack(Context context, String theme) {
        Map<Integer, Integer> cached = PACKS.get(theme);
        // A cached pack, even an empty one, returns at once; an uncached non-bundled theme returns
        // null, which callers treat as no art.
        if (cached != null || !Arrays.asList(BUNDLED).contains(theme)) {
            return cached;
        }
        // Bundled packs are resolved lazily by drawable name: <theme>_<slot>.
        cached = new HashMap<>();
        Resources resources = context.getResources();
        String pkg = context.getPackageName();
        for (Map.Entry<Integer, String> art : SLOTS.entrySet()) {
            // For theme "fall" and slot "home_meals" this looks up the drawable fall_home_meals;
            // slots whose drawable is absent are left out.
            int built = resources.getIdentifier(theme + "_" + art.getValue(), "drawable", pkg);
            if (built != 0) cached.put(art.getKey(), built);
        }
        // The result is cached even when empty, so the name lookups run once per theme per
        // process.
        PACKS.put(theme, cached);
        return cached;
    }

    // Slot names the given theme has no art for.
    public static List<String> missing(Context context, String theme) {
        List<String> names = new ArrayList<>();
        Map<Integer, Integer> categories = pack(context, theme);
        for (Map.Entry<Integer, String> slot : SLOTS.entrySet()) {
            if (categories != null && categories.containsKey(slot.getKey())) {
                continue;
            }
            names.add(slot.getValue());
        }
        return names;
    }

    // Slot names used to look up each sphere's drawable in a pack.
    static {
        // SPHERES, SLOTS, the Halloween pack and BACKINGS all use the same 28 sphere ids.
        SPHERES = new LinkedHashMap<>();
        SPHERES.put(R.id.feed_sphere_0, R.id.feed_label_0);
        SPHERES.put(R.id.feed_sphere_1, R.id.feed_label_1);
        SPHERES.put(R.id.feed_sphere_2, R.id.feed_label_2);
        SPHERES.put(R.id.feed_sphere_3, R.id.feed_label_3);
        SPHERES.put(R.id.feed_sphere_4, R.id.feed_label_4);
        SPHERES.put(R.id.feed_sphere_5, R.id.feed_label_5);
        SPHERES.put(R.id.front_ai, R.id.front_ai_label);
        SPHERES.put(R.id.front_markets, R.id.front_markets_label);
        SPHERES.put(R.id.front_docs, R.id.front_docs_label);
        SPHERES.put(R.id.front_settings, R.id.front_settings_label);
        SPHERES.put(R.id.front_bank, R.id.front_bank_label);
        SPHERES.put(R.id.front_media, R.id.front_media_label);
        SPHERES.put(R.id.front_phone, R.id.front_phone_label);
        SPHERES.put(R.id.front_google, R.id.front_google_label);
        SPHERES.put(R.id.home_house, R.id.home_house_label);
        SPHERES.put(R.id.home_calendar, R.id.home_calendar_label);
        SPHERES.put(R.id.home_tasks, R.id.home_tasks_label);
        SPHERES.put(R.id.home_chores, R.id.home_chores_label);
        SPHERES.put(R.id.home_meals, R.id.home_meals_label);
        SPHERES.put(R.id.home_lists, R.id.home_lists_label);
        SPHERES.put(R.id.home_photos, R.id.home_photos_label);
        SPHERES.put(R.id.home_finance, R.id.home_finance_label);
        SPHERES.put(R.id.work_work_teams, R.id.work_work_teams_label);
        SPHERES.put(R.id.work_work_mail, R.id.work_work_mail_label);
        SPHERES.put(R.id.work_work_people, R.id.work_work_people_label);
        SPHERES.put(R.id.work_work_cloud, R.id.work_work_cloud_label);
        SPHERES.put(R.id.work_work_contacts, R.id.work_work_contacts_label);
        SPHERES.put(R.id.work_bas3d, R.id.work_bas3d_label);
        SLOTS.put(R.id.feed_sphere_0, "feed_briefing");
        SLOTS.put(R.id.feed_sphere_1, "feed_kinni");
        SLOTS.put(R.id.feed_sphere_2, "feed_headlines");
        SLOTS.put(R.id.feed_sphere_3, "feed_sports");
        SLOTS.put(R.id.feed_sphere_4, "feed_local");
        SLOTS.put(R.id.feed_sphere_5, "feed_world");
        SLOTS.put(R.id.front_ai, "front_ai");
        SLOTS.put(R.id.front_markets, "front_markets");
        SLOTS.put(R.id.front_docs, "front_docs");
        SLOTS.put(R.id.front_settings, "front_settings");
        SLOTS.put(R.id.front_bank, "front_bank");
        SLOTS.put(R.id.front_media, "front_media");
        SLOTS.put(R.id.front_phone, "front_phone");
        SLOTS.put(R.id.front_google, "front_google");
        SLOTS.put(R.id.home_house, "home_house");
        SLOTS.put(R.id.home_calendar, "home_calendar");
        SLOTS.put(R.id.home_tasks, "home_tasks");
        SLOTS.put(R.id.home_chores, "home_chores");
        SLOTS.put(R.id.home_meals, "home_meals");
        SLOTS.put(R.id.home_lists, "home_lists");
        SLOTS.put(R.id.home_photos, "home_photos");
        SLOTS.put(R.id.home_finance, "home_finance");
        // The work slot names drop the doubled prefix of their view ids, so bundled drawables are
        // named like packers_work_teams.
        SLOTS.put(R.id.work_work_teams, "work_teams");
        SLOTS.put(R.id.work_work_mail, "work_mail");
        SLOTS.put(R.id.work_work_people, "work_people");
        SLOTS.put(R.id.work_work_cloud, "work_cloud");
        SLOTS.put(R.id.work_work_contacts, "work_contacts");
        SLOTS.put(R.id.work_bas3d, "work_bas3d");
        // Several drawables serve more than one sphere; the raven, for example, is used for
        // feed_sphere_0 and work_work_mail.
        Map<Integer, Integer> halloween = new HashMap<>();
        halloween.put(R.id.feed_sphere_0, R.drawable.halloween_raven);
        halloween.put(R.id.feed_sphere_1, R.drawable.halloween_black_cat);
        halloween.put(R.id.feed_sphere_2, R.drawable.halloween_object_6);
        halloween.put(R.id.feed_sphere_3, R.drawable.halloween_object_0);
        halloween.put(R.id.feed_sphere_4, R.drawable.halloween_object_7);
        halloween.put(R.id.feed_sphere_5, R.drawable.halloween_crystal_ball);
        halloween.put(R.id.front_ai, R.drawable.halloween_object_0);
        halloween.put(R.id.front_markets, R.drawable.halloween_object_1);
        halloween.put(R.id.front_docs, R.drawable.halloween_object_2);
        halloween.put(R.id.front_settings, R.drawable.halloween_object_4);
        halloween.put(R.id.front_bank, R.drawable.halloween_object_3);
        halloween.put(R.id.front_media, R.drawable.halloween_object_5);
        halloween.put(R.id.front_phone, R.drawable.halloween_object_6);
        halloween.put(R.id.front_google, R.drawable.halloween_object_7);
        halloween.put(R.id.home_house, R.drawable.halloween_gargoyle);
        halloween.put(R.id.home_calendar, R.drawable.halloween_grim_reaper);
        halloween.put(R.id.home_tasks, R.drawable.halloween_mummy);
        halloween.put(R.id.home_chores, R.drawable.halloween_frankenstein);
        halloween.put(R.id.home_meals, R.drawable.halloween_poison_apple);
        halloween.put(R.id.home_lists, R.drawable.halloween_owl);
        halloween.put(R.id.home_photos, R.drawable.halloween_crystal_ball);
        halloween.put(R.id.home_finance, R.drawable.halloween_vampire);
        halloween.put(R.id.work_work_teams, R.drawable.halloween_werewolf);
        halloween.put(R.id.work_work_mail, R.drawable.halloween_raven);
        halloween.put(R.id.work_work_people, R.drawable.halloween_zombie);
        halloween.put(R.id.work_work_cloud, R.drawable.halloween_scarecrow);
        halloween.put(R.id.work_work_contacts, R.drawable.halloween_black_cat);
        halloween.put(R.id.work_bas3d, R.drawable.halloween_object_7);
        // Since "halloween" is not in BUNDLED, pack() always returns this fixed map and never
        // rebuilds it.
        PACKS.put("halloween", halloween);
    }

    // Last label name applied to each sphere, reused when resizing.
    static final Map<Integer, String> NAMED = new ConcurrentHashMap<>();
    // Themes that put a square backing and a plaque behind each sphere.
    static final Set<String> BACKED = new HashSet<>(Arrays.asList("packers", "brewers"));

    // Backing view behind each sphere.
    static final Map<Integer, Integer> BACKINGS;
    static {
        // Spheres missing here get no backing handling in backing() or backingWidth().
        BACKINGS = new HashMap<>();
        BACKINGS.put(R.id.feed_sphere_0, R.id.feed_sphere_0_backing);
        BACKINGS.put(R.id.feed_sphere_1, R.id.feed_sphere_1_backing);
        BACKINGS.put(R.id.feed_sphere_2, R.id.feed_sphere_2_backing);
        BACKINGS.put(R.id.feed_sphere_3, R.id.feed_sphere_3_backing);
        BACKINGS.put(R.id.feed_sphere_4, R.id.feed_sphere_4_backing);
        BACKINGS.put(R.id.feed_sphere_5, R.id.feed_sphere_5_backing);
        BACKINGS.put(R.id.front_ai, R.id.front_ai_backing);
        BACKINGS.put(R.id.front_markets, R.id.front_markets_backing);
        BACKINGS.put(R.id.front_docs, R.id.front_docs_backing);
        BACKINGS.put(R.id.front_settings, R.id.front_settings_backing);
        BACKINGS.put(R.id.front_bank, R.id.front_bank_backing);
        BACKINGS.put(R.id.front_media, R.id.front_media_backing);
        BACKINGS.put(R.id.front_phone, R.id.front_phone_backing);
        BACKINGS.put(R.id.front_google, R.id.front_google_backing);
        BACKINGS.put(R.id.home_house, R.id.home_house_backing);
        BACKINGS.put(R.id.home_calendar, R.id.home_calendar_backing);
        BACKINGS.put(R.id.home_tasks, R.id.home_tasks_backing);
        BACKINGS.put(R.id.home_chores, R.id.home_chores_backing);
        BACKINGS.put(R.id.home_meals, R.id.home_meals_backing);
        BACKINGS.put(R.id.home_lists, R.id.home_lists_backing);
        BACKINGS.put(R.id.home_photos, R.id.home_photos_backing);
        BACKINGS.put(R.id.home_finance, R.id.home_finance_backing);
        BACKINGS.put(R.id.work_work_teams, R.id.work_work_teams_backing);
        BACKINGS.put(R.id.work_work_mail, R.id.work_work_mail_backing);
        BACKINGS.put(R.id.work_work_people, R.id.work_work_people_backing);
        BACKINGS.put(R.id.work_work_cloud, R.id.work_work_cloud_backing);
        BACKINGS.put(R.id.work_work_contacts, R.id.work_work_contacts_backing);
        BACKINGS.put(R.id.work_bas3d, R.id.work_bas3d_backing);
    }

    /**
     * Only called for BACKED themes, so any theme other than packers gets the baseball tile.
     */
    static int square(String theme) {
        return "packers".equals(theme) ? R.drawable.tile_football_glass : R.drawable.tile_baseball_glass;
    }

    // Plaque drawn behind the label for the team themes.
    static int plaque(String theme) {
        return "packers".equals(theme) ? R.drawable.label_plaque_packers : R.drawable.label_plaque_brewers;
    }

    // Shows or hides the square backing and plaque of a sphere for the
    // selected theme, plus the header chrome the team themes use.
    public static void backing(Context context, RemoteViews views, int id) {
        // A null backing skips the per-sphere part, but the header frames, gaps and header sizing
        // below still follow the theme.
        Integer backing = BACKINGS.get(id);
        String theme = ThemeSelection.get(context);
        boolean backed = BACKED.contains(theme);
        if (backing != null) {
            // The backing shows only when the theme is backed and has art for this sphere, so a
            // backed theme without art for a slot leaves a plain sphere.
            views.setViewVisibility(backing, backed && art(context, id, 0) != 0 ? View.VISIBLE : View.GONE);
            // The tile is set even when the backing is hidden, so it is ready if a later call
            // shows it.
            if (backed) views.setInt(backing, "setBackgroundResource", square(theme));
            // Uses the same conditions as the visibility rule, so the plaque background appears
            // only together with a visible square.
            Integer plaque = backed && art(context, id, 0) != 0 ? LABELS_AT(context, id) : null;
            if (plaque != null) {
                views.setInt(plaque, "setBackgroundResource", plaque(theme));
                // the plaque widens to fit the name (not the fixed square)
                views.setViewLayoutWidth(plaque, ViewGroup.LayoutParams.WRAP_CONTENT, TypedValue.COMPLEX_UNIT_PX);
            }
        }
        // The glass look puts its own tile behind every slot.
        if (backing != null && GlassLook.on(context) && SLOTS.containsKey(id)) {
            // Runs after the team-theme step and overrides its visibility and background, even for
            // a theme that is not backed.
            views.setViewVisibility(backing, View.VISIBLE);
            views.setInt(backing, "setBackgroundResource",
                    GlassLook.tile(context, SLOTS.get(id)));
        }
        // The three header frames, one per surface, are toggled whichever sphere this call is for,
        // so each apply call repeats this work.
        for (int headerFrame : new int[] {R.id.theme_header_frame, R.id.home_theme_header_frame,
                R.id.work_theme_header_frame}) {
            views.setViewVisibility(headerFrame, backed ? View.VISIBLE : View.GONE);
        }
        for (int gap : new int[] {R.id.header_gap_l, R.id.header_gap_r, R.id.home_header_gap_l,
                R.id.home_header_gap_r, R.id.work_header_gap_l, R.id.work_header_gap_r}) {
            views.setViewVisibility(gap, backed ? View.VISIBLE : View.GONE);
        }
        // Insets are dp scaled to pixels: at density 2.0 the header rows get 32 px sides, 4 px top
        // and 36 px bottom.
        if (backed) {
            float density = context.getResources().getDisplayMetrics().density;
            int sideInset = Math.round(16f * density);
            int topInset = Math.round(2f * density);
            int bottomInset = Math.round(18f * density);
            for (int headerRow : new int[] {R.id.header_row, R.id.home_header_row, R.id.work_header_row}) {
                views.setViewPadding(headerRow, sideInset, topInset, sideInset, bottomInset);
            }
            for (int clock : new int[] {R.id.front_clock, R.id.home_front_clock, R.id.work_front_clock}) {
                // The enlarged clock and weather sizes are applied only for backed themes; nothing
                // here restores them when the theme changes.
                views.setTextViewTextSize(clock, TypedValue.COMPLEX_UNIT_SP, 24f);
            }
            for (int weather : new int[] {R.id.front_weather_temp, R.id.home_front_weather_temp,
                    R.id.work_front_weather_temp}) {
                views.setTextViewTextSize(weather, TypedValue.COMPLEX_UNIT_DIP, 18f);
            }
        }
    }

    // Sizes a sphere's backing, its box and its label for a cell dp wide.
    public static void backingWidth(Context context, RemoteViews views, int id, float dp) {
        // A sphere without a backing gets no sizing at all.
        Integer backing = BACKINGS.get(id);
        if (backing == null) return;
        // With both contexts null, only the backing width (dp + 4) is set and padding is cleared
        // before the null check near the end returns.
        Context app = context != null ? context : APP;
        if (app != null && GlassLook.on(app)) {
            // Glass look: the backing fills the cell and the label is centered over the glass box.
            views.setViewLayoutWidth(backing, ViewGroup.LayoutParams.MATCH_PARENT, TypedValue.COMPLEX_UNIT_PX);
            Integer plaque = LABELS_AT(app, id);
            // The box view is found by the name pattern "<sphere entry name>_box"; 0 means the
            // layout has no box for this sphere.
            Integer boxId = app.getResources().getIdentifier(
                    app.getResources().getResourceEntryName(id) + "_box", "id", app.getPackageName());
            if (boxId != 0) {
                views.setViewLayoutWidth(boxId, dp * GLASS_WIDE, 1);
                views.setViewLayoutHeight(boxId, dp * GLASS_TALL, 1);
            }
            if (plaque == null) return;
            views.setViewLayoutWidth(plaque, ViewGroup.LayoutParams.MATCH_PARENT, TypedValue.COMPLEX_UNIT_PX);
            views.setViewLayoutHeight(plaque, ViewGroup.LayoutParams.MATCH_PARENT, TypedValue.COMPLEX_UNIT_PX);
            views.setViewLayoutMargin(plaque, RemoteViews.MARGIN_BOTTOM, 0f, TypedValue.COMPLEX_UNIT_DIP);
            views.setInt(plaque, "setGravity", android.view.Gravity.CENTER);
            // The inset is the smaller of 18 dp and 16.5% of the cell, in pixels: a 60 dp cell at
            // density 2.0 gives 9.9 dp and 20 px, with a 12 sp label because 60 × 0.20 is under
            // the 20 sp cap.
            int textInset = Math.round(Math.min(18f, dp * 0.165f)
                    * app.getResources().getDisplayMetrics().density);
            views.setViewPadding(plaque, textInset, 0, textInset, 0);
            // At most two lines of label text.
            views.setBoolean(plaque, "setSingleLine", false);
            views.setInt(plaque, "setMaxLines", 2);
            views.setTextViewTextSize(plaque, TypedValue.COMPLEX_UNIT_SP,
                    Math.min(GLASS_NAME_SP, dp * 0.20f));

            views.setTextColor(plaque, 0xFFF2F5F7);
            views.setInt(plaque, "setBackgroundResource", android.R.color.transparent);
            return;
        }
        // The team-theme and plain sizing path.
        boolean backed = app != null && BACKED.contains(ThemeSelection.get(app));
        // A 60 dp cell gives a 72.8 dp square; unbacked themes get dp + 4, here 64 dp.
        float square = dp * 1.08f + 8f;
        views.setViewLayoutWidth(backing, backed ? square : dp + 4f, 1);
        int boxId = backed ? app.getResources().getIdentifier(
                app.getResources().getResourceEntryName(id) + "_box", "id", app.getPackageName()) : 0;
        Integer box = boxId != 0 ? boxId : null;
        // The pixel size uses the system display density, not the app context's density.
        float px = Resources.getSystem().getDisplayMetrics().density * dp;
        if (box != null && "packers".equals(ThemeSelection.get(app))) {
            float glassWidth = square * FOOTBALL_WIDE;
            float glassHeight = glassWidth / FOOTBALL;
            // Recovers the density from px so the football padding below converts dp to pixels.
            float density = px / dp;
            views.setViewLayoutWidth(backing, glassWidth, 1);
            views.setViewLayoutWidth(box, glassWidth, 1);
            views.setViewLayoutHeight(box, glassHeight + 6f, 1);
            // Pad the sphere so the ball sits inside the football box.
            float glassLeft = (dp - (0.32f * glassHeight)) * density / 2f;
            views.setViewPadding(id, Math.round(glassLeft),
                    Math.round((dp / 2f - 0.22f * glassHeight) * density), Math.round(glassLeft),
                    Math.round((dp / 2f - glassHeight * 0.10f) * density));
            Integer plaque = LABELS_AT(app, id);
            if (plaque != null) {
                // The label rises above the football box: about 17.1 dp for a 60 dp cell.
                views.setViewLayoutMargin(plaque, RemoteViews.MARGIN_BOTTOM,
                        3f + glassHeight * 0.20f, TypedValue.COMPLEX_UNIT_DIP);
                // The size depends on the name stored by apply(); with none stored it falls back
                // to 13 sp.
                views.setTextViewTextSize(plaque, TypedValue.COMPLEX_UNIT_SP, plaqueSp(NAMED.get(id)));
            }
            return;
        }
        // Other backed themes with a box get a square box, 72.8 by 76.8 dp for a 60 dp cell.
        if (box != null) {
            views.setViewLayoutWidth(box, square, 1);
            views.setViewLayoutHeight(box, square + 4f, 1);
        }
        if (backed) {
            // The padding is a fraction of the cell in pixels: a 120 px cell gives 26, 12, 26, 48
            // with a box and 23, 5, 23, 41 without one.
            views.setViewPadding(id, Math.round((box != null ? 0.22f : 0.19f) * px),
                    Math.round((box != null ? 0.10f : 0.04f) * px),
                    Math.round((box != null ? 0.22f : 0.19f) * px),
                    Math.round((box != null ? 0.40f : 0.34f) * px));
        } else {
            // Clears any padding a backed theme applied before, so switching themes does not leave
            // the sphere shrunk.
            views.setViewPadding(id, 0, 0, 0, 0);
        }
        if (app == null) return;
        Integer plaque = LABELS_AT(app, id);
        if (plaque == null) return;
        // Unbacked themes get no margin; for a 60 dp cell the box case gives max(10, 12.02) and
        // the no-box case max(10, 7.8), so 12.02 dp and 10 dp.
        float inset = !backed ? 0f
                : box != null ? Math.max(10f, square * 0.33f - 12f)
                : Math.max(10f, dp * 0.13f);
        views.setViewLayoutMargin(plaque, RemoteViews.MARGIN_BOTTOM, inset, TypedValue.COMPLEX_UNIT_DIP);
        if (box != null) views.setTextViewTextSize(plaque, TypedValue.COMPLEX_UNIT_SP, plaqueSp(NAMED.get(id)));
    }

    // The glass look stretches the cell to fill its parent.
    public static void fillCell(Context context, RemoteViews views, int launcherId) {
        // Outside the glass look the cell keeps its layout size.
        if (!GlassLook.on(context)) return;
        views.setViewLayoutWidth(launcherId, ViewGroup.LayoutParams.MATCH_PARENT, TypedValue.COMPLEX_UNIT_PX);
        views.setViewLayoutHeight(launcherId, ViewGroup.LayoutParams.MATCH_PARENT, TypedValue.COMPLEX_UNIT_PX);
    }

    // Names longer than 11 characters get a smaller plaque text size.
    static float plaqueSp(String name) {
        // An 11-character name stays at 13 sp; a 12-character name drops to 10.5 sp.
        return (name != null && name.length() > 11) ? 10.5f : 13f;
    }

    // Applies the selected theme's art and label to one sphere.
    public static void apply(Context context, RemoteViews views, int id, String name) {
        // A null name keeps the previously stored name, so later resizes still find it.
        if (name != null) NAMED.put(id, name);
        // The backing is set up before the art lookup below.
        backing(context, views, id);
        int art = art(context, id, 0);
        Integer label = SPHERES.get(id);
        if (GlassLook.on(context)) {
            // The glass tile replaces the sphere's own background and image.
            views.setInt(id, "setBackgroundResource", android.R.color.transparent);
            views.setImageViewResource(id, android.R.color.transparent);
            if (label != null) {
                if (name != null) views.setTextViewText(label, name);
                views.setViewVisibility(label, android.view.View.VISIBLE);
            }
        } else {
            // Without art, the sphere's existing background and image are left as they are.
            if (art != 0) {
                views.setInt(id, "setBackgroundResource", android.R.color.transparent);
                views.setImageViewResource(id, art);
            }
            if (label != null) {
                // work_bas3d keeps its label visible even without art, but with empty text.
                boolean measuredGlassButton = id == R.id.work_bas3d;
                views.setTextViewText(label, art == 0 && measuredGlassButton ? "" : name);
                // Backed themes size the name to fit the plaque.
                if (art != 0 && BACKED.contains(ThemeSelection.get(context))) {
                    views.setTextViewTextSize(label, TypedValue.COMPLEX_UNIT_SP, plaqueSp(name));
                }
                // Other labels show only when the theme supplies art for the sphere.
                views.setViewVisibility(label, art != 0 || measuredGlassButton
                        ? android.view.View.VISIBLE : android.view.View.GONE);
            }
        }
    }
}
