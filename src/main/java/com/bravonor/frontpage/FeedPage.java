/*
 * Builds and redraws the Feed pager page from the FeedStore cache, acting as FeedSync's listener.
 * The constructor loads cached data and inflates the themed home from a RemoteViews layout. A cell
 * tap sets section and calls show(true), which swaps in one screen column holding a header, a
 * status line and either a flipper or a scroll body, and hides the home. Sync callbacks reload the
 * store and call show(false), which rebuilds only when the section's print string changed and
 * otherwise just refreshes the status line. Taps and checklist ticks are written to the store
 * first and then start another sync run.
 */
package com.bravonor.frontpage;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RemoteViews;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The Feed page, fifth in the pager. Its home (R.layout.feed_page) holds six themed spheres and
 * three keys, one per section of FeedData.IDS, plus the news sources cell. A section opens over
 * the home: the briefing deliveries with their tap choices, Kinni (truck photo, checklist, notes),
 * a news section in the book-style flipper, or the per-source switches. Everything is drawn from
 * the FeedStore cache and redrawn when a FeedSync cycle changes what the section shows.
 */
final class FeedPage implements FeedSync.Listener {
    /**
     * HOME means no section is open. SOURCES is the section index of the per-source switches, one
     * past the nine CELLS indices 0 to 8, and it also closes the news range 2 to 8 that show,
     * status and flipper test.
     */
    static final int HOME = -1, SOURCES = 9;
    static final int BRIGHT = 0xFFFFEDCE, DIM = 0xFFB8A98E;
    /**
     * The six sphere ids line up with the first six CELLS, and refreshHome styles each one with
     * the FeedData.TITLES entry at the same index.
     */
    static final int[] SPHERES = {R.id.feed_sphere_0, R.id.feed_sphere_1, R.id.feed_sphere_2,
            R.id.feed_sphere_3, R.id.feed_sphere_4, R.id.feed_sphere_5};
    /** One tappable cell per section of FeedData.IDS. */
    static final int[] CELLS = {R.id.feed_cell_0, R.id.feed_cell_1, R.id.feed_cell_2, R.id.feed_cell_3,
            R.id.feed_cell_4, R.id.feed_cell_5, R.id.feed_key_6, R.id.feed_key_7, R.id.feed_key_8};
    /** Tap choices sent to the house, with their button labels. */
    static final String[][] CHOICES = {{"white", "\u2713 Done"}, {"yellow", "\u25F7 Remind me"},
            {"red", "\u2715 Don\u2019t show again"}};
    /** The choices on the newest task ledger's topics. */
    static final String[][] LEDGER = {{"finish", "\u279C Finish it"}, {"white", "\u2713 Complete"},
            {"yellow", "\u25F7 Later"}, {"red", "\u2715 Delete"}};

    final FullscreenDashboard dashboard;
    final FrameLayout page;
    final FeedStore store;
    final FeedSync sync;
    /** The stories shown last in each news section, kept across redraws. */
    final int[] at = new int[FeedData.IDS.length];
    /**
     * Null when the store has nothing. article reads it unchecked, which holds because flipper
     * gives an empty story list when data is null, so no article is built.
     */
    FeedData data;
    View home;
    LinearLayout screen;
    /**
     * Both belong to the screen now shown; where is non-null only while a news section is open.
     */
    TextView status, where;
    /**
     * skin holds the key refreshHome last applied; shownPrint holds the print of the screen now
     * shown.
     */
    String skin = "", shownPrint;
    /**
     * state is the status of the last finished sync, and syncing is the count last passed to
     * syncing().
     */
    int section = HOME, state = FeedData.UNKNOWN, syncing;
    /**
     * asked limits the automatic sign-in launch to once per instance; destroyed makes done()
     * return early after destroy.
     */
    boolean resumed, asked, destroyed;

    FeedPage(FullscreenDashboard dashboard, FrameLayout page) {
        this.dashboard = dashboard;
        this.page = page;
        store = new FeedStore(dashboard);
        sync = new FeedSync(store, this);
        data = store.load();
        // skin starts empty and home null, so this first call always inflates and adds the home.
        refreshHome();
    }

    /** The complete theme's version; it moves whenever the theme's skin images change. */
    static String skinVersion(Context context) {
        return GlassMigration.pointer(context, "complete-theme", "version", "");
    }

    /**
     * Starts a sync, then redraws without force, so an open section is kept unless its print has
     * changed.
     */
    void opened() {
        sync.run();
        show(false);
    }

    void resume() {
        resumed = true;
        // A sign-in finished meanwhile is only noticed here, so the shown page syncs again.
        if (shown()) opened();
    }

    void pause() {
        resumed = false;
    }

    void destroy() {
        // The flag is set before stopping sync, so a done() that still arrives finds it and
        // returns.
        destroyed = true;
        sync.stop();
    }

    /** Closes an open section; false on the home so the pager handles back. */
    boolean back() {
        if (section == HOME) return false;
        // section is reset first, so later sync callbacks return at once in show() instead of
        // rebuilding a closed screen.
        section = HOME;
        page.removeView(screen);
        screen = null;
        home.setVisibility(View.VISIBLE);
        return true;
    }

    void resize() {
        refreshHome();
    }

    /** Styles the spheres for the current theme and size; unchanged skin and size skip the work. */
    void refreshHome() {
        float diameter = SharedGeometry.diameter(dashboard.widthDp(), dashboard.heightDp(), 4, 56);
        // The key joins the skin version, the selected theme and the diameter, so a resize that
        // only changes the diameter, say from 48.0 to 56.0, still yields a new key and restyles.
        String key = skinVersion(dashboard) + "|" + ThemeSelection.get(dashboard) + "|" + diameter;
        if (key.equals(skin)) return;
        skin = key;
        RemoteViews views = new RemoteViews(dashboard.getPackageName(), R.layout.feed_page);
        Bitmap header = ThemeStore.load(dashboard).image("header");
        if (header != null) views.setImageViewBitmap(R.id.feed_header_band, header);
        GlassLook.banner(dashboard, views, R.id.feed_header_band);
        for (int i = 0; i < SPHERES.length; i++) {
            ThemeSpheres.apply(dashboard, views, SPHERES[i], FeedData.TITLES[i]);
            views.setViewLayoutWidth(SPHERES[i], diameter, TypedValue.COMPLEX_UNIT_DIP);
            ThemeSpheres.backingWidth(dashboard, views, SPHERES[i], diameter);
            views.setViewLayoutHeight(SPHERES[i], diameter, TypedValue.COMPLEX_UNIT_DIP);
            ThemeSpheres.fillCell(dashboard, views, SPHERES[i]);
        }
        // Cells 6 to 8 have no sphere and only receive their title text.
        for (int i = SPHERES.length; i < CELLS.length; i++) views.setTextViewText(CELLS[i], FeedData.TITLES[i]);
        // Once the home exists, the new styling is reapplied to it in place, and the click
        // listeners attached on first inflation stay on its views.
        if (home != null) {
            views.reapply(dashboard, home);
            return;
        }
        home = views.apply(dashboard, page);
        // Index 0 keeps the home beneath any section screen added later.
        page.addView(home, 0, new FrameLayout.LayoutParams(-1, -1));
        for (int i = 0; i < CELLS.length; i++) {
            // A per-iteration copy for the lambda; it shadows the section field.
            int section = i;
            home.findViewById(CELLS[i]).setOnClickListener(v -> open(section));
        }
        home.findViewById(R.id.feed_cell_sources).setOnClickListener(v -> open(SOURCES));
    }

    boolean shown() {
        return dashboard.pager.page == FullscreenDashboard.FEED;
    }

    @Override public void syncing(int count) {
        // Only the status line is refreshed; the section body is left alone while syncing.
        syncing = count;
        status();
    }

    @Override public void done(FeedSync.Result result) {
        if (destroyed) return;
        syncing = 0;
        // state is updated even when the reload returns null, so the status line still reports the
        // result.
        state = result.status;
        FeedData fresh = store.load();
        if (fresh != null) {
            data = fresh;
            // Pruning happens only after a FRESH result with a non-null reload.
            if (state == FeedData.FRESH) store.prune(fresh);
        }
        // Opened by itself once; after that the status line opens it on a tap.
        if (state == FeedData.SIGNED_OUT && !asked && resumed && shown()) signIn();
        show(false);
    }

    void signIn() {
        // Set before launching, so the automatic launch in done() never repeats; a tap on the
        // status line still calls here.
        asked = true;
        dashboard.startActivity(new Intent(dashboard, FeedSignInActivity.class));
    }

    void open(int section) {
        this.section = section;
        show(true);
    }

    /** What a section shows; an unchanged print leaves the section as it is. */
    String print(int section) {
        // The Kinni print is built even without data, because controls, the truck photo and
        // pending checks come from the store. A null controls packet adds the text "null", and the
        // pending map adds its toString, so a new tick changes the print.
        if (section == 1) {
            JSONObject controls = store.controls();
            return (data == null ? "" : data.kinniPrint()) + (controls == null ? null : controls.opt("controls"))
                    + store.truckSha() + store.pendingChecks();
        }
        if (data == null) return "";
        if (section == 0) return data.briefingPrint(store.keys());
        // Only the source count is compared, so a source list of the same length is not redrawn.
        if (section == SOURCES) return String.valueOf(data.sources.size());
        // The NewsSources print is appended, so flipping a source switch changes the print and the
        // next show(false) rebuilds the news section.
        return data.newsPrint(section) + NewsSources.print(dashboard);
    }

    void show(boolean force) {
        if (section == HOME) return;
        String print = print(section);
        // With force false and an equal print, only the status line changes, and the flipper keeps
        // its place.
        if (!force && print.equals(shownPrint)) {
            status();
            return;
        }
        shownPrint = print;
        // The old screen is removed before the new one is built, so the page holds at most one
        // section screen above the home.
        if (screen != null) page.removeView(screen);
        screen = column();
        screen.setBackgroundColor(0xFF0B0A08);
        screen.setPadding(dp(16), dp(24), dp(16), dp(16));
        LinearLayout top = new LinearLayout(dashboard);
        Button close = new Button(dashboard);
        close.setText("\u2039 Feed");
        close.setOnClickListener(v -> back());
        top.addView(close);
        // SOURCES gets a literal title; the other sections take TITLES at their index.
        top.addView(text(section == SOURCES ? "News sources" : FeedData.TITLES[section], 22, BRIGHT));
        screen.addView(top);
        status = text("", 13, DIM);
        status.setOnClickListener(v -> {
            if (state == FeedData.SIGNED_OUT) signIn();
        });
        screen.addView(status);
        View body;
        // Sections 2 to 8 are news. where must be created before flipper() runs, because flipper
        // captures the field.
        if (section >= 2 && section < SOURCES) {
            where = text("", 13, DIM);
            body = flipper(section);
        } else {
            where = null;
            ScrollView scroll = new ScrollView(dashboard);
            scroll.addView(section == 0 ? briefing() : section == 1 ? kinni() : sources());
            body = scroll;
        }
        // A zero height with weight 1 lets the body fill the height left by the header and status,
        // keeping the where line at the bottom.
        screen.addView(body, new LinearLayout.LayoutParams(-1, 0, 1));
        if (where != null) screen.addView(where);
        page.addView(screen, new FrameLayout.LayoutParams(-1, -1));
        // INVISIBLE keeps the home laid out beneath the screen.
        home.setVisibility(View.INVISIBLE);
        status();
    }

    void status() {
        if (status == null) return;
        long now = System.currentTimeMillis();
        // With no data a fetch time of 0 is passed to FeedData.stamp.
        String line = FeedData.stamp(state, data == null ? 0 : data.fetchedAt, store.queued(), syncing, now);
        // The news line is appended only while a news section is open.
        String news = section >= 2 && section < SOURCES && data != null ? data.newsLine(now) : null;
        status.setText(news == null ? line : line + "\n" + news);
    }

    LinearLayout briefing() {
        LinearLayout list = column();
        if (data == null) return list;
        if (data.briefingError != null) list.addView(text("Briefing unavailable: " + data.briefingError, 15, DIM));
        Set<String> tapped = store.keys();
        // The ledger may be null. tasks is then false for every delivery, and otherwise true only
        // for the delivery whose id equals the ledger's delivery id.
        Dashboard.Ledger ledger = Dashboard.ledger(store.rawState());
        long now = System.currentTimeMillis();
        for (FeedData.Delivery delivery : data.shown(tapped)) {
            boolean tasks = ledger != null && ledger.delivery.equals(delivery.id);
            // A time of 0 or less leaves the time suffix off the label.
            long when = FeedData.time(delivery.at);
            list.addView(text(delivery.label + (when > 0 ? " \u00b7 " + FeedData.when(when, now) : "")
                    + (tasks ? " \u00b7 " + Dashboard.badge(ledger, store.choices()) + " open" : ""), 18, tone(delivery.tone)));
            for (FeedData.Topic topic : delivery.topics) {
                if (!FeedData.open(delivery, topic, tapped)) continue;
                String line = topic.text;
                // Ledger topics read as the task and what blocks it.
                if (tasks) for (Dashboard.Task task : ledger.tasks) {
                    // When several tasks match, the last one in ledger order sets the line.
                    if (task.id.equals(topic.id)) line = task.task + (task.blocker == null ? "" : " \u2014 " + task.blocker);
                }
                list.addView(text(line, 17, BRIGHT));
                LinearLayout row = new LinearLayout(dashboard);
                // The ledger's delivery offers the four LEDGER choices, including finish; all
                // others get the three CHOICES.
                for (String[] choice : tasks ? LEDGER : CHOICES) {
                    Button button = new Button(dashboard);
                    button.setText(choice[1]);
                    button.setAllCaps(false);
                    // choice[0] is the value recorded; choice[1] is only the label.
                    button.setOnClickListener(v -> tap(delivery, topic, choice[0]));
                    row.addView(button, new LinearLayout.LayoutParams(0, -2, 1));
                }
                list.addView(row);
            }
        }
        return list;
    }

    /** Records the choice locally, then lets FeedSync send it. */
    void tap(FeedData.Delivery delivery, FeedData.Topic topic, String choice) {
        try {
            store.record(delivery.id, topic.id, choice);
        } catch (IllegalStateException e) {
            Toast.makeText(dashboard, e.getMessage(), Toast.LENGTH_SHORT).show();
            return;
        }
        // Redraws from the updated store first, then starts the sync.
        show(false);
        sync.run();
    }

    /**
     * The truck photo, the checklist of the controls packet ({"items":[{"id","text","done"}]}, a
     * tick not yet acknowledged shown as ticked) and the text of the Kinni packet.
     */
    LinearLayout kinni() {
        LinearLayout list = column();
        File truck = store.truck();
        // BitmapFactory.decodeFile returns null for a file it cannot decode, and the photo is then
        // skipped.
        Bitmap photo = truck == null ? null : BitmapFactory.decodeFile(truck.getPath());
        if (photo != null) {
            ImageView image = new ImageView(dashboard);
            image.setAdjustViewBounds(true);
            image.setImageBitmap(photo);
            list.addView(image);
        }
        JSONObject stored = store.controls();
        JSONObject controls = stored == null ? null : stored.optJSONObject("controls");
        JSONArray items = controls == null ? null : controls.optJSONArray("items");
        Map<String, Boolean> pending = store.pendingChecks();
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            String id = item == null ? "" : item.optString("id");
            // Entries that are not objects or have no id are skipped, since the id keys the
            // pending tick and the store call.
            if (id.isEmpty()) continue;
            CheckBox box = new CheckBox(dashboard);
            box.setText(item.optString("text", id));
            box.setTextColor(BRIGHT);
            Boolean local = pending.get(id);
            // A pending local tick overrides the packet's done value until the packet catches up.
            box.setChecked(local != null ? local : item.optBoolean("done"));
            // The listener is set after setChecked, so drawing the initial state does not call
            // check().
            box.setOnCheckedChangeListener((view, done) -> check(id, done));
            list.addView(box);
        }
        JSONObject kinni = data == null ? null : data.kinni;
        // String values become paragraphs and arrays become bullet lines of their string entries;
        // other value types are ignored, in the object's key iteration order.
        for (Iterator<String> keys = kinni == null ? null : kinni.keys(); keys != null && keys.hasNext(); ) {
            Object value = kinni.opt(keys.next());
            if (value instanceof String) list.addView(text((String) value, 16, BRIGHT));
            for (int i = 0; value instanceof JSONArray && i < ((JSONArray) value).length(); i++) {
                Object line = ((JSONArray) value).opt(i);
                if (line instanceof String) list.addView(text("\u2022 " + line, 16, BRIGHT));
            }
        }
        return list;
    }

    void check(String id, boolean done) {
        try {
            store.check(id, done);
        } catch (IllegalStateException e) {
            Toast.makeText(dashboard, e.getMessage(), Toast.LENGTH_SHORT).show();
            return;
        }
        // No redraw follows: the box already shows the tick, and the next show(false) sees it
        // through the pending checks in the print.
        sync.run();
    }

    /** A news section in the flipper: running stories only, newest first. */
    FeedFlipper flipper(int feed) {
        // A local copy ties the callbacks to this screen's line even after a later show() replaces
        // the field.
        TextView where = this.where;
        List<FeedData.Story> stories = data == null ? new ArrayList<>() : NewsSources.filter(dashboard, data.stories(feed));
        return new FeedFlipper(dashboard, new FeedFlipper.Pages() {
            @Override public int count() { return stories.size(); }

            @Override public View page(int index) { return article(stories.get(index)); }

            @Override public void moved(int index, String why) {
                // Storing the index lets a rebuilt flipper reopen on the same story. A non-empty
                // why wins; otherwise index 2 of 5 stories reads "Story 3 of 5".
                at[feed] = index;
                where.setText(!why.isEmpty() ? why : stories.isEmpty() ? "No stories" : "Story " + (index + 1) + " of " + stories.size());
            }

            @Override public void open(int index) {
                try {
                    dashboard.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(stories.get(index).url)));
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(dashboard, "No app is available for this link", Toast.LENGTH_SHORT).show();
                }
            }

            @Override public boolean side(int direction) {
                // Moves to the neighbouring news section. For example, feed 8 with direction +1
                // gives 9, which is SOURCES, so false is returned and nothing opens.
                int next = feed + direction;
                if (next < 2 || next >= SOURCES) return false;
                // open() sets the new section and rebuilds with show(true), replacing this
                // flipper.
                FeedPage.this.open(next);
                return true;
            }
        }, at[feed]);
    }

    View article(FeedData.Story story) {
        LinearLayout card = column();
        card.setBackgroundColor(0xFF15130F);
        ImageView photo = new ImageView(dashboard);
        photo.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // The photo stays hidden until the loader's callback delivers a bitmap, and stays hidden
        // for stories without an image.
        photo.setVisibility(View.GONE);
        card.addView(photo, new LinearLayout.LayoutParams(-1, dp(220)));
        if (story.image != null) FeedPhotos.load(dashboard, story.image, bitmap -> {
            photo.setImageBitmap(bitmap);
            photo.setVisibility(View.VISIBLE);
        });
        card.addView(text(story.title, 24, BRIGHT));
        long when = FeedData.time(story.at);
        card.addView(text(story.source + (when > 0 ? " \u00b7 " + FeedData.age(when, System.currentTimeMillis()) : "")
                + (data.paywalled(story) ? " \u00b7 paywall" : ""), 14, DIM));
        if (!story.summary.isEmpty()) card.addView(text(story.summary, 17, BRIGHT));
        return card;
    }

    /** One switch per source; the filler switch belongs to its feed and defaults on. */
    LinearLayout sources() {
        LinearLayout list = column();
        for (FeedData.Source source : data == null ? new ArrayList<FeedData.Source>() : data.sources) {
            // Filler sources are stored under NewsSources.FILLER rather than their own name.
            String name = source.filler ? NewsSources.FILLER : source.name;
            Switch toggle = new Switch(dashboard);
            toggle.setText(name + " \u00b7 " + source.feed + (source.paywall ? " \u00b7 paywall" : ""));
            toggle.setTextColor(BRIGHT);
            // The third argument is true only for optional sources that are not filler.
            toggle.setChecked(NewsSources.on(dashboard, source.feed, name, !source.filler && source.optional));
            // The setting is written without a redraw here; news sections pick it up through the
            // NewsSources print in their print.
            toggle.setOnCheckedChangeListener((view, on) -> NewsSources.set(dashboard, source.feed, name, on));
            list.addView(toggle);
        }
        return list;
    }

    static int tone(String tone) {
        try {
            // A tone Color.parseColor cannot read falls back to white.
            return Color.parseColor(tone);
        } catch (IllegalArgumentException e) {
            return Color.WHITE;
        }
    }

    LinearLayout column() {
        LinearLayout column = new LinearLayout(dashboard);
        column.setOrientation(LinearLayout.VERTICAL);
        return column;
    }

    TextView text(String value, float sp, int color) {
        TextView text = new TextView(dashboard);
        text.setText(value);
        // setTextSize with one argument uses scaled pixels, so sizes follow the user's font scale.
        text.setTextSize(sp);
        text.setTextColor(color);
        text.setPadding(0, dp(4), 0, dp(4));
        return text;
    }

    int dp(float value) {
        // Converts dp to pixels through the dashboard, which padding and photo heights here rely
        // on.
        return dashboard.dp(value);
    }
}
