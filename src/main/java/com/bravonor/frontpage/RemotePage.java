/*
 * Builds and runs a full-page remote screen for the dashboard. The screen has TV keys for room,
 * power, volume and voice, box keys for the D-pad, back, home and power, a settings sheet for
 * pairing and testing the box, and a sheet of app tiles. build() creates every view and registers
 * resize callbacks in fits, and the Fit scroll view replays them through scale() to shrink or
 * spread the column to the available height. Network work runs one task at a time on the io
 * executor, and each task posts its outcome back through dashboard.watcher. Box keys count as
 * proven only after a yes/no answer, stored in the "atv-remote" preferences, which refreshBox()
 * turns into labels, setup steps and a test summary.
 */
package com.bravonor.frontpage;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RippleDrawable;
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RemoteViews;
import android.widget.ScrollView;
import android.widget.TextView;

import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BiConsumer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Owns every view of one remote page and the state behind it; build() replaces all view fields, so
 * a reference kept from before a rebuild points at a detached view.
 */
final class RemotePage {
    final FullscreenDashboard dashboard;
    final FrameLayout page;
    /**
     * Index into Ecp.TVS picking the target TV. It is volatile because io tasks read it while the
     * UI thread writes it, and it is persisted in the "remote" preferences under "room".
     */
    volatile int room;
    /**
     * Views created by build(); result also feeds status and heatStatus through a text watcher, so
     * most outcomes only need to set result.
     */
    TextView status, result, question, pairResult, heard, heatStatus, heatNote, menuNote;
    LinearLayout rooms, confirm, codeRow, heatGrid;
    /**
     * dockHolder sits under the scrolling column; headHolder sits above it, and its first child is
     * the banner that frame() resizes.
     */
    FrameLayout dockHolder;
    FrameLayout headHolder;
    ImageView backdrop;
    FrameLayout heatView;
    FrameLayout settings;
    /**
     * Box menu JSON with "menus" and "watch" arrays. It starts from BoxLan.cached, is replaced
     * only by a successful loadMenu fetch, and is kept as it was when a fetch fails.
     */
    JSONObject menu;
    TextView boxStatus, steps, proof;
    EditText code;
    EyesPanel eyes;
    /**
     * Tag of the key whose yes/no question is open, or null when none is; answer() does nothing
     * while it is null.
     */
    String asking;
    /**
     * Remembers the lifecycle state so an EyesPanel created by a later build() starts resumed or
     * paused to match.
     */
    boolean eyesResumed;
    /**
     * tts is created lazily by say(); ttsReady is set by its init callback; unsaid holds the one
     * line waiting for init, and a newer line replaces an older one.
     */
    TextToSpeech tts;
    boolean ttsReady;
    String unsaid;
    /**
     * Id of the custom menu expanded under the Heat grid, or null; tapping the same menu tile
     * again sets it back to null.
     */
    String heatMenu;
    /**
     * A single daemon thread, so network calls run strictly in submission order and never keep the
     * process alive. An openOnBox confirmation that sleeps up to 7.7 s in total holds back any key
     * sends queued after it.
     */
    final ExecutorService io = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "remote");
        t.setDaemon(true);
        return t;
    });

    /**
     * Request code passed to startActivityForResult in listen(); the owning activity has to hand
     * the matching result to heard().
     */
    static final int VOICE_REQUEST = 4711;
    /**
     * Key of the last applied theme, built from the skin version and theme name; the empty start
     * value is how skin() recognises its first call.
     */
    String skin = "";
    /**
     * Resize callbacks taking a scale factor and a gap in pixels; build() clears and refills the
     * list, so it only ever describes the current views.
     */
    final List<BiConsumer<Float, Integer>> fits = new ArrayList<>();
    /**
     * Palette colours used by every glass drawable; these defaults hold until skin() looks up or
     * samples the theme's colours.
     */
    int body = 0xff8e1b1b, trim = 0xffe6c36a;
    /**
     * True for the "brewers" theme; raised(), sheets and blueSurface() then use the fixed BALL_*
     * stops instead of shades of body.
     */
    boolean brewersBlue;
    /**
     * Number of rows registered as airy; settle() divides spare height by it, so 0 means no gap is
     * spread.
     */
    int gaps;

    /**
     * BUILTIN and KIT are the two non-app values stored under "voice-ai" in the proofs
     * preferences.
     */
    static final String BUILTIN = "builtin";

    static final String KIT = "kit";

    /**
     * Label and package pairs in tile order for the Heat grid; heat() matches against the package
     * column to keep watch-list entries from duplicating these tiles.
     */
    static final String[][] HEAT_APPS = {{"HeatVod", "com.google.heatvod"},

            {"HeatVod Ultra", "com.google.heatvodultra"},

            {"HeatLive", "com.google.heatlive"},

            {"HeatLive Backup", "com.google.heatlivebackup"},

            {"Live Ultra", "com.google.liveultra"},

            {"Live Ultra+", "com.google.liveultraplus"},

            {"Heat Netflix", "com.clap.netflix"},

            {"NFL Sport", "com.google.sportnfl"}};

    /**
     * When false, build() adds no EYES section and eyes stays null; every lifecycle method checks
     * for that null.
     */
    static boolean eyesEnabled;

    /**
     * Linear scan of the package column; only an exact package string match returns true, so an
     * empty package is never treated as a Heat app.
     */
    static boolean heat(String app) {
        for (String[] g : HEAT_APPS) if (g[1].equals(app)) return true;
        return false;
    }

    // Box keys: tag, spoken name, Android key code.
    static final String[][] KEYS = {{"box-up", "Up", "19"}, {"box-left", "Left", "21"}, {"box-ok", "OK", "23"}, {"box-right", "Right", "22"}, {"box-down", "Down", "20"}, {"box-back", "Back", "4"}, {"box-home", "Box Home", "3"}, {"box-power", "Box power", "26"}};

    /**
     * Package to {initials, card colour}, used by heatApp in the glass look when no cached logo
     * exists; unlisted packages get a first-letter mark on a default blue.
     */
    static final Map<String, Object[]> HEAT_LOOK = new HashMap<>();

    /**
     * Theme name to a fixed {body, trim} pair; palette(theme, header) uses these instead of
     * sampling the header image.
     */
    static final Map<String, int[]> DECLARED = new HashMap<>();

    static final int GLASS = 0x8c141c2a;

    /**
     * Default text colour; the same RGB at lower alpha is used for hints and unselected room
     * pills.
     */
    static final int INK = 0xfffff1d8;

    static final int SHADOW = 0xf0000000;

    // The declared blue-ball glass stops, light -> body -> shadow.

    static final int BALL_LIGHT = 0xff273a5a, BALL_BODY = 0xff152948, BALL_SHADOW = 0xff102442;

    /**
     * Lowest scale factor settle() applies, so rows never shrink below half their declared size.
     */
    static final float SMALLEST = 0.50f;

    /**
     * HeatCard height is width divided by this; a 152 px wide card becomes round(152 / 1.8765432)
     * = 81 px tall.
     */
    static final float TILE_ASPECT = 1.8765432f;

    /**
     * Corner radius as a fraction of tile width; a 152 px card gets a 152 × 0.0921 = 14 px radius.
     */
    static final float TILE_ROUND = 0.09210526f;

    // Words stop shrinking below this scale.
    static final float SMALLEST_WORDS = 0.68f;

    /**
     * Package to figure slot name; appTile looks the slot up through figure(), and a package with
     * no entry gets a letter tile.
     */
    static final Map<String, String> APP_SLOTS = new HashMap<>();
    /**
     * Custom menu id to figure slot; renderHeat falls back to "front_google" for ids not listed.
     */
    static final Map<String, String> MENU_SLOTS = new HashMap<>();

    static {

        // The static blocks fill the maps once at class load; the keys must match HEAT_APPS
        // packages and box menu ids exactly.
        APP_SLOTS.put("com.google.heatlive", "front_ai");

        APP_SLOTS.put("com.google.heatvod", "front_markets");

        APP_SLOTS.put("com.google.heatvodultra", "front_docs");

        APP_SLOTS.put("com.google.liveultra", "front_bank");

        APP_SLOTS.put("com.google.liveultraplus", "front_media");

        APP_SLOTS.put("com.google.heatlivebackup", "front_phone");

        MENU_SLOTS.put("news", "home_chores");

        MENU_SLOTS.put("sports", "home_meals");

        MENU_SLOTS.put("tv_shows", "home_lists");

        MENU_SLOTS.put("movies", "home_finance");

        MENU_SLOTS.put("kids", "work_people");

    }

    // D-pad keys show no name, only a test state.
    static final Set<String> PAD = new HashSet<>(Arrays.asList("box-up", "box-down", "box-left", "box-right", "box-ok"));

    /**
     * Order matters: room is read before build() so markRooms() highlights it; skin() may rebuild
     * once more with the theme palette; check() and refreshBox() need the built views; loadMenu()
     * comes last so renderMenu() finds menuNote.
     */
    RemotePage(FullscreenDashboard dashboard, FrameLayout page) {
        this.dashboard = dashboard;
        this.page = page;
        // Defaults to room 0, the first entry of Ecp.TVS, when nothing is stored.
        room = dashboard.getSharedPreferences("remote", Context.MODE_PRIVATE).getInt("room", 0);
        menu = BoxLan.cached(dashboard);
        build();
        skin();
        check();
        refreshBox();
        loadMenu();
    }

    // Pauses between checks for the box's confirmation after a launch.
    static int CONFIRM_WAITS[] = {1200, 2500, 4000};

    static int capped(int width, float density) {

        // Widths over 640 dp are clamped to exactly 560 dp. At density 2 a 1400 px spec becomes an
        // exact 1120 px, while a 1200 px spec passes through with its own mode.
        int max = Math.round(640f * density);

        return View.MeasureSpec.getSize(width) > max ? View.MeasureSpec.makeMeasureSpec(Math.round(560f * density), View.MeasureSpec.EXACTLY) : width;

    }

    // Caps the column width on wide screens.
    static final class Column extends LinearLayout {
        /**
         * Column is used for the main column and for both sheets, so all three stay narrow on wide
         * screens.
         */
        Column(Context c) {
            super(c);
        }

        @Override
        protected void onMeasure(int widthSpec, int heightSpec) {

            // Only the width spec is changed; the height spec is passed on untouched.
            super.onMeasure(capped(widthSpec, getResources().getDisplayMetrics().density), heightSpec);

        }
    }

    static {

        HEAT_LOOK.put("com.google.heatvod", new Object[]{"HV", -7071465});

        HEAT_LOOK.put("com.google.heatvodultra", new Object[]{"HU", -6273016});

        HEAT_LOOK.put("com.google.heatlive", new Object[]{"HL", -13674878});

        HEAT_LOOK.put("com.google.heatlivebackup", new Object[]{"HB", -15439761});

        HEAT_LOOK.put("com.google.liveultra", new Object[]{"LU", -10729096});

        HEAT_LOOK.put("com.google.liveultraplus", new Object[]{"L+", -13668820});

        HEAT_LOOK.put("com.clap.netflix", new Object[]{"N", -14013910});

        HEAT_LOOK.put("com.google.sportnfl", new Object[]{"NFL", -10847702});

        DECLARED.put("glass-look", new int[]{-13674878, -6500865});

        DECLARED.put("brewers", new int[]{-15390392, -868018});

        DECLARED.put("packers", new int[]{-15382732, -18926});

    }

    // Sizes the banner from the measured page height before laying out.
    final class Frame extends LinearLayout {
        /**
         * Frame calls frame() before super.onMeasure, so the banner height it sets is used in this
         * same measure pass.
         */
        Frame(Context c) {
            super(c);
        }

        @Override
        protected void onMeasure(int widthSpec, int heightSpec) {

            // An UNSPECIFIED height carries no usable size, so the banner is left as it was.
            if (View.MeasureSpec.getMode(heightSpec) != View.MeasureSpec.UNSPECIFIED) {

                frame(View.MeasureSpec.getSize(heightSpec));

            }

            super.onMeasure(widthSpec, heightSpec);

        }
    }

    // Banner height follows the page height; the banner is centred in the
    // slot it would take in a 5.2-part page split.
    void frame(int height) {

        // Nothing to size until chrome() has put the banner into headHolder.
        if (headHolder == null || headHolder.getChildCount() == 0) return;

        float density = dashboard.getResources().getDisplayMetrics().density;

        // Reserve is the height left after two 12 dp margins, the 48 dp dock and 8 dp, scaled by
        // 1.2/5.2. At density 1 with height 800 that is (800 − 24 − 48 − 8) × 1.2 / 5.2 = 166 px.
        int topReserve = (int) ((height - dp(12f) * 2 - dp(48f) - dp(8f)) * 1.20f / 5.2f);

        // The banner height comes from the page height converted to dp, not from the screen height
        // chrome() used.
        int bannerHeight = dp(SharedGeometry.ovalHeight(Math.round(height / density)));

        View banner = headHolder.getChildAt(0);

        // The LayoutParams are changed in place during measure, so no requestLayout is needed for
        // this pass.
        banner.getLayoutParams().height = bannerHeight;

        LinearLayout.LayoutParams bannerLp = (LinearLayout.LayoutParams) headHolder.getLayoutParams();

        // Centres the banner in the reserve. With a reserve of 166 and a banner of 120 the margin
        // is 12 + 23 = 35; a banner taller than the reserve clamps to 0 and sits 12 dp down.
        bannerLp.topMargin = dp(12f) + Math.max(0, topReserve - bannerHeight) / 2;

    }

    void scale(float factor, int gap) {

        // Applies every registered callback in order, so each row, box and text size is set from
        // the same factor and gap.
        for (BiConsumer<Float, Integer> fit : fits) fit.accept(factor, gap);

    }

    /**
     * Captures the view's current LayoutParams, so the view must already be added with
     * LinearLayout.LayoutParams or the cast fails.
     */
    void row(View view, float w, float h, float padY, float bottom, boolean airy) {

        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) view.getLayoutParams();

        // Airy rows are counted so settle() can share spare height between them.
        if (airy) gaps++;

        // A zero w or h leaves that dimension as built. Example at density 2, factor 0.8 and gap
        // 10 for row(talk, 0, 62, 4, 2, true): height 99 px, top 6 + 10 = 16 px, bottom 3 px.
        fits.add((factor, gap) -> {

            if (w > 0) lp.width = dp(w * factor);

            if (h > 0) lp.height = dp(h * factor);

            lp.topMargin = dp(padY * factor) + (airy ? gap : 0);

            lp.bottomMargin = dp(bottom * factor);

        });

    }

    void box(View view, float w, float h) {

        // The LayoutParams must be set before this call, because the callback writes to that
        // captured object.
        ViewGroup.LayoutParams lp = view.getLayoutParams();

        fits.add((factor, gap) -> {

            lp.width = dp(w * factor);

            lp.height = dp(h * factor);

        });

    }

    void words(TextView text, float sp) {

        // Text stops shrinking at SMALLEST_WORDS. A 16 sp label is 12.8 sp at factor 0.8 but 10.88
        // sp at factor 0.5, not 8 sp.
        fits.add((factor, gap) -> text.setTextSize(sp * Math.max(factor, SMALLEST_WORDS)));

    }

    // Brewers Blue keeps the declared blue-ball glass stops, light -> body ->
    // shadow, instead of the given colours.

    int[] blueSurface(int filler, int rim) {

        // Returns three stops for the Brewers Blue case and two colours otherwise, so callers must
        // accept either length.
        return brewersBlue ? new int[]{BALL_LIGHT, BALL_BODY, BALL_SHADOW} : new int[]{filler, rim};

    }

    void build() {

        // Tear down the old eyes panel before rebuilding the page.
        if (eyes != null) eyes.destroy();

        eyes = null;

        // Also drops the settings and heat sheets, because fillSheet adds them to page; both are
        // created again further down.
        page.removeAllViews();

        backdrop = new ImageView(dashboard);

        backdrop.setScaleType(ImageView.ScaleType.CENTER_CROP);

        page.addView(backdrop, new FrameLayout.LayoutParams(-1, -1));

        // Clearing fits and gaps stops the old, detached views' callbacks from being replayed and
        // keeps the gap share correct.
        fits.clear();

        gaps = 0;

        // Fit re-fits the column whenever its height or width changes; fillViewport lets a short
        // column stretch to the full height.
        ScrollView scroll = new Fit(dashboard);

        scroll.setTag("remote-scroll");

        scroll.setFillViewport(true);

        LinearLayout col = new Column(dashboard);

        col.setOrientation(LinearLayout.VERTICAL);

        col.setGravity(Gravity.CENTER_HORIZONTAL);

        col.setPadding(dp(14), dp(10), dp(14), dp(24));

        scroll.addView(col, new FrameLayout.LayoutParams(-1, -2, Gravity.CENTER_HORIZONTAL));

        // Frame sizes the banner from the page height; the scroll takes the rest.
        LinearLayout stack = new Frame(dashboard);

        stack.setOrientation(LinearLayout.VERTICAL);

        // Weight 1 with height 0 gives the scroll view whatever the banner and dock leave.
        stack.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));

        page.addView(stack, new FrameLayout.LayoutParams(-1, -1));

        col.setPadding(dp(14), 0, dp(14), dp(4));

        // Agent dock below the scrolling column.
        dockHolder = new FrameLayout(dashboard);

        dockHolder.setTag("remote-agents");

        dockHolder.setPadding(dp(12), dp(8), dp(12), dp(12));

        stack.addView(dockHolder, new LinearLayout.LayoutParams(-1, -2));

        // Banner holder above the scrolling column.

        headHolder = new FrameLayout(dashboard);

        headHolder.setTag("remote-banner");

        LinearLayout.LayoutParams bannerLp = new LinearLayout.LayoutParams(-1, -2);

        bannerLp.setMargins(dp(12), 0, dp(12), 0);

        // Index 0 places the banner above the scroll view even though it is added after the dock.
        stack.addView(headHolder, 0, bannerLp);

        LinearLayout roomRow = row();

        rooms = new LinearLayout(dashboard);

        rooms.setGravity(Gravity.CENTER);

        roomRow.addView(rooms, new LinearLayout.LayoutParams(0, -2, 1));

        LinearLayout.LayoutParams gearLp = new LinearLayout.LayoutParams(dp(42), dp(42));

        gearLp.setMargins(dp(2), dp(8), dp(4), dp(2));

        View gear = gearButton();

        roomRow.addView(gear, gearLp);

        col.addView(roomRow, new LinearLayout.LayoutParams(-1, -2));

        // Size 0 leaves the row's dimensions alone; this registration only adds it to the airy gap
        // share.
        row(roomRow, 0, 0, 0, 0, true);

        row(gear, 42, 42, 4, 1, false);

        // One pill per TV in Ecp.TVS; the index is both the room number and the tag suffix.
        for (int i = 0; i < Ecp.TVS.length; i++) {

            final int n = i;

            TextView b = pill(Ecp.TVS[i][0]);

            b.setTag("room-" + i);

            // A tap persists the choice, restyles all pills and re-checks the newly chosen TV.
            b.setOnClickListener(v -> {

                room = n;

                dashboard.getSharedPreferences("remote", Context.MODE_PRIVATE).edit().putInt("room", n).apply();

                markRooms();

                check();

            });

            // Weight 1 with width 0 splits the row evenly, so three rooms each take a third.
            LinearLayout.LayoutParams rl = new LinearLayout.LayoutParams(0, dp(40), 1);

            rl.setMargins(dp(6), dp(8), dp(6), dp(2));

            rooms.addView(b, rl);

            row(b, 0, 40, 4, 1, false);

            words(b, 16);

        }

        status = label("", 13);

        status.setTag("remote-status");

        status.setGravity(Gravity.CENTER);

        status.setSingleLine(true);

        status.setEllipsize(TextUtils.TruncateAt.END);

        status.setPadding(0, dp(1), 0, dp(1));

        col.addView(status, new LinearLayout.LayoutParams(-1, -2));

        words(status, 13);

        // Power and volume cards.

        LinearLayout big = row();

        LinearLayout.LayoutParams bigLp = new LinearLayout.LayoutParams(-1, -2);

        col.addView(big, bigLp);

        row(big, 0, 0, 0, 0, true);

        LinearLayout power = card("tv-power", "Power");

        ImageView pow = icon(android.R.drawable.ic_lock_power_off, 40);

        power.addView(pow);

        box(pow, 40, 40);

        TextView poww = cardLabel("POWER");

        power.addView(poww);

        words(poww, 20);

        // The four-argument send passes "tv-power", so the first accepted Power press asks whether
        // the TV responded.
        power.setOnClickListener(v -> send("Power", "keypress", "Power", "tv-power"));

        LinearLayout volume = card("tv-volume", "Volume");

        // Only the three chips act on the volume card; it stops taking clicks and loses the ripple
        // that card() gave it.
        volume.setClickable(false);

        volume.setForeground(null);

        volume.setPadding(dp(4), dp(8), dp(4), dp(8));

        ImageView volIcon = icon(android.R.drawable.ic_lock_silent_mode_off, 34);

        volume.addView(volIcon);

        box(volIcon, 34, 34);

        TextView volLabel = cardLabel("VOLUME");

        volume.addView(volLabel);

        words(volLabel, 20);

        LinearLayout vk = new LinearLayout(dashboard);

        vk.setGravity(Gravity.CENTER);

        // Volume up and down use the three-argument send, so they never open a proof question;
        // Mute passes "tv-mute" and does.
        vk.addView(chip("−", "tv-voldown", "Volume down", v -> send("Volume down", "keypress", "VolumeDown")), chipLp());

        vk.addView(chip("MUTE", "tv-mute", "Mute", v -> send("Mute", "keypress", "VolumeMute", "tv-mute")), chipLp());

        vk.addView(chip("+", "tv-volup", "Volume up", v -> send("Volume up", "keypress", "VolumeUp")), chipLp());

        volume.addView(vk, new LinearLayout.LayoutParams(-1, -2));

        for (int i = 0; i < vk.getChildCount(); i++) {

            TextView k = (TextView) vk.getChildAt(i);

            row(k, 0, 40, 6, 0, false);

            // "−" and "+" are one character and get 24 sp; "MUTE" gets 13 sp, matching the sizes
            // chip() chose.
            words(k, k.getText().length() > 1 ? 13 : 24);

        }

        LinearLayout.LayoutParams cardLp = new LinearLayout.LayoutParams(0, dp(150), 1);

        cardLp.setMargins(dp(6), dp(6), dp(6), dp(6));

        big.addView(power, cardLp);

        big.addView(volume, new LinearLayout.LayoutParams(cardLp));

        row(power, 0, 138, 3, 3, false);

        row(volume, 0, 138, 3, 3, false);

        // Registered after the card's row, so every scale resets the volume padding and replaces
        // the fixed padding set above.
        fits.add((s, g) -> volume.setPadding(dp(10 * s), dp(2 * s), dp(10 * s), dp(18 * s)));

        TextView note = label("Power turns the TV off; turning it back on from standby needs Fast TV start switched on in the TV's power settings.", 13);

        note.setGravity(Gravity.CENTER);

        note.setTag("help-power");

        LinearLayout talk = new LinearLayout(dashboard);

        talk.setGravity(Gravity.CENTER);

        talk.setTag("voice");

        talk.setContentDescription("Voice: tap and talk");

        talk.setBackground(glass(32));

        talk.setForeground(ripple());

        talk.setClickable(true);

        talk.setFocusable(true);

        talk.setOnClickListener(v -> listen());

        talk.setElevation(dp(6));

        ImageView mic = icon(android.R.drawable.ic_btn_speak_now, 34);

        talk.addView(mic);

        TextView tl = cardLabel("TALK");

        tl.setTextSize(30);

        tl.setPadding(dp(14), 0, 0, 0);

        talk.addView(tl);

        box(mic, 34, 34);

        words(tl, 30);

        LinearLayout.LayoutParams talkLp = new LinearLayout.LayoutParams(-1, dp(72));

        talkLp.setMargins(dp(6), dp(12), dp(6), dp(4));

        col.addView(talk, talkLp);

        // Built at 72 dp but registered at 62, so the first settle() pass sets it to 62 dp ×
        // factor.
        row(talk, 0, 62, 4, 2, true);

        // Picks which voice engine TALK uses.
        TextView ai = pill("");

        ai.setTag("ai-pick");

        ai.setTextSize(14);

        ai.setOnClickListener(v -> pickAi());

        LinearLayout.LayoutParams aiLp = new LinearLayout.LayoutParams(-1, dp(42));

        aiLp.setMargins(dp(30), dp(2), dp(30), dp(4));

        col.addView(ai, aiLp);

        // Sets the first label from the stored engine; pickAi() relabels it on each tap.
        aiLabel(ai);

        row(ai, 0, 38, 1, 2, true);

        words(ai, 14);

        heard = label("", 13);

        heard.setTag("voice-heard");

        heard.setGravity(Gravity.CENTER);

        // Hidden until runVoice() has something to show.
        heard.setVisibility(View.GONE);

        result = label("", 15);

        result.setTag("remote-result");

        result.setGravity(Gravity.CENTER);
        // Every non-empty result is mirrored, cut down by brief(), into status and the heat
        // sheet's status; setting result to "" leaves both as they were.
        result.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {
            }

            public void onTextChanged(CharSequence s, int a, int b, int c) {
            }

            public void afterTextChanged(Editable s) {
                if (s.length() > 0) {
                    status.setText(brief(s.toString()));
                    if (heatStatus != null) heatStatus.setText(brief(s.toString()));
                }
            }
        });

        // The D-pad: five keys on a ring, OK in the middle.
        FrameLayout pad = new FrameLayout(dashboard);

        pad.setBackground(ring());

        LinearLayout.LayoutParams padLp = new LinearLayout.LayoutParams(dp(230), dp(230));

        padLp.setMargins(0, dp(14), 0, dp(6));

        col.addView(pad, padLp);

        // The 230 dp declared here only lasts until the first scale, which sets 210 dp × factor.
        row(pad, 210, 210, 4, 4, true);

        // Each key is a ViewGroup from padKey; OK is centred and larger, the arrows sit on the
        // four edges of the ring.
        pad.addView(padKey("box-up", "\u25b2"), new FrameLayout.LayoutParams(dp(76), dp(70), Gravity.CENTER_HORIZONTAL | Gravity.TOP));

        pad.addView(padKey("box-down", "\u25bc"), new FrameLayout.LayoutParams(dp(76), dp(70), Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM));

        pad.addView(padKey("box-left", "\u25c0"), new FrameLayout.LayoutParams(dp(70), dp(76), Gravity.START | Gravity.CENTER_VERTICAL));

        pad.addView(padKey("box-right", "\u25b6"), new FrameLayout.LayoutParams(dp(70), dp(76), Gravity.END | Gravity.CENTER_VERTICAL));

        pad.addView(padKey("box-ok", "OK"), new FrameLayout.LayoutParams(dp(88), dp(88), Gravity.CENTER));

        // Assumes each pad child holds the glyph at index 0 and the test label at index 1, as
        // padKey() builds them.
        for (int i = 0; i < pad.getChildCount(); i++) {

            ViewGroup child = (ViewGroup) pad.getChildAt(i);
            boolean ok = "box-ok".equals(child.getTag());
            boolean vertical = "box-up".equals(child.getTag()) || "box-down".equals(child.getTag());

            // OK is 80 × 80, up and down are 70 wide by 64 tall, left and right are 64 wide by 70
            // tall.
            box(child, ok ? 80 : vertical ? 70 : 64, ok ? 80 : vertical ? 64 : 70);

            words((TextView) child.getChildAt(0), ok ? 22 : 24);

            words((TextView) child.getChildAt(1), 10);

        }

        LinearLayout keys = row();

        keys.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);

        col.addView(keys);

        row(keys, 0, 0, 0, 0, true);

        // Built by button() like the box keys, so the loop below finds its face at 0 and name at 1
        // as well.
        View heatKey = button("Heat apps", 0, "heat-apps", v -> showHeat(true));

        heatKey.setContentDescription("Heat apps: open the list");

        // Order of the bottom row; every key except heat-apps is looked up in KEYS, and an unknown
        // tag there would throw.
        for (String t : new String[]{"box-back", "box-home", "box-power", "heat-apps"}) {

            View k = t.equals("heat-apps") ? heatKey : keyButton(t);

            keys.addView(k);

            row(k, 0, 0, 2, 2, false);

            View face = ((ViewGroup) k).getChildAt(0);

            TextView name = (TextView) ((ViewGroup) k).getChildAt(1);

            name.setPadding(0, dp(2), 0, 0);

            name.setMaxLines(2);

            name.setEllipsize(TextUtils.TruncateAt.END);

            box(face, 52, 52);

            words(name, 12);

            // Image faces keep their icon inset in step with the face, 12 dp at factor 1; glyph
            // faces scale their text instead.
            if (face instanceof ImageView) fits.add((s, g) -> {

                int p = dp(12 * s);

                face.setPadding(p, p, p, p);

            }); else words((TextView) face, 18);

        }

        // Hidden until ask() opens a question; its visibility is part of Fit's cache key because
        // showing it adds height.
        confirm = row();

        confirm.setVisibility(View.GONE);

        question = label("", 15);

        question.setTag("box-question");

        question.setGravity(Gravity.CENTER);

        LinearLayout ask = new LinearLayout(dashboard);

        ask.setOrientation(LinearLayout.VERTICAL);

        ask.setGravity(Gravity.CENTER_HORIZONTAL);

        ask.addView(question, new LinearLayout.LayoutParams(-1, -2));

        LinearLayout yn = row();

        TextView yes = pill("Yes, it did");

        yes.setTag("box-yes");

        yes.setOnClickListener(v -> answer(true));

        TextView no = pill("No");

        no.setTag("box-no");

        no.setOnClickListener(v -> answer(false));

        LinearLayout.LayoutParams ynLp = new LinearLayout.LayoutParams(0, dp(48), 1);

        ynLp.setMargins(dp(6), dp(6), dp(6), dp(6));

        yn.addView(yes, ynLp);

        yn.addView(no, new LinearLayout.LayoutParams(ynLp));

        ask.addView(yn, new LinearLayout.LayoutParams(-1, -2));

        row(yes, 0, 40, 3, 3, false);

        row(no, 0, 40, 3, 3, false);

        confirm.addView(ask, new LinearLayout.LayoutParams(-1, -2));

        col.addView(confirm, new LinearLayout.LayoutParams(-1, -2));

        proof = label("", 12);

        proof.setTag("box-proof");

        proof.setGravity(Gravity.CENTER);

        // Without eyesEnabled nothing is added here and eyes stays null.
        if (eyesEnabled) {

            col.addView(section("EYES"));

            eyes = new EyesPanel(this, EyesPanel.unavailable());

            eyes.resumed(eyesResumed);

            // The panel counts as visible only while the pager shows page 3.
            eyes.visible(dashboard.pager.page == 3);

            col.addView(eyes.panel, new LinearLayout.LayoutParams(-1, -2));

        }

        menuNote = label("", 13);

        menuNote.setTag("box-menu-note");

        menuNote.setGravity(Gravity.CENTER);

        // sheetColumn() also creates the settings sheet; everything added to settingsCol below
        // appears only in that sheet.
        LinearLayout settingsCol = sheetColumn();

        settingsCol.addView(section("SET UP THE BOX"));

        boxStatus = label("", 13);

        boxStatus.setTag("box-status");

        boxStatus.setGravity(Gravity.CENTER);

        settingsCol.addView(boxStatus, new LinearLayout.LayoutParams(-1, -2));

        steps = pill("");

        steps.setTag("box-steps");

        steps.setGravity(Gravity.START);

        steps.setTextSize(14);

        steps.setBackground(null);

        steps.setPadding(dp(16), dp(10), dp(16), dp(10));

        LinearLayout.LayoutParams stepsLp = new LinearLayout.LayoutParams(-1, -2);

        stepsLp.setMargins(dp(4), dp(6), dp(4), dp(6));

        settingsCol.addView(steps, stepsLp);

        LinearLayout box = row();

        settingsCol.addView(box);

        // Reads room at tap time, so it launches entry 3 of whichever TV is selected then.
        box.addView(button("Show the box", 0, "box-input", v -> send("Switched this TV to the box", "launch", Ecp.TVS[room][3])));

        // refreshBox() later changes this button's name to "Pair again" once paired.
        box.addView(button("Pair the box", 0, "box-pair", v -> pairStart()));

        pairResult = label("", 15);

        pairResult.setTag("box-pair-result");

        pairResult.setGravity(Gravity.CENTER);

        pairResult.setVisibility(View.GONE);

        settingsCol.addView(pairResult, new LinearLayout.LayoutParams(-1, -2));

        codeRow = row();

        // Shown only after pairStart() gets the box to display a code.
        codeRow.setVisibility(View.GONE);

        settingsCol.addView(codeRow, new LinearLayout.LayoutParams(-1, -2));

        code = new EditText(dashboard);

        code.setTag("box-code");

        code.setHint("Code on the TV");

        code.setTextColor(INK);

        code.setHintTextColor(0x99fff1d8);

        code.setSingleLine(true);

        code.setGravity(Gravity.CENTER);

        code.setTextSize(22);

        code.setBackground(glass(14));

        code.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS | android.text.InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

        // Capped at six characters, with typed letters shown in capitals.
        code.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});

        codeRow.addView(code, new LinearLayout.LayoutParams(0, dp(56), 1));

        TextView ok = pill("Pair");

        ok.setTag("box-code-ok");

        ok.setOnClickListener(v -> pairFinish());

        LinearLayout.LayoutParams okLp = new LinearLayout.LayoutParams(dp(110), dp(48));

        okLp.leftMargin = dp(10);

        codeRow.addView(ok, okLp);

        settingsCol.addView(section("BOX TEST"));

        // proof, menuNote, result and heard are all placed in the settings sheet, so the main page
        // sees results only through status.
        settingsCol.addView(proof, new LinearLayout.LayoutParams(-1, -2));

        settingsCol.addView(menuNote, new LinearLayout.LayoutParams(-1, -2));

        settingsCol.addView(section("LAST MESSAGE"));

        settingsCol.addView(result, new LinearLayout.LayoutParams(-1, -2));

        settingsCol.addView(heard, new LinearLayout.LayoutParams(-1, -2));

        settingsCol.addView(section("HELP"));

        settingsCol.addView(note, new LinearLayout.LayoutParams(-1, -2));

        TextView vh = label("Voice and TALK use only buttons proven with a live test.", 13);

        vh.setTag("help-voice");

        vh.setGravity(Gravity.CENTER);

        settingsCol.addView(vh, new LinearLayout.LayoutParams(-1, -2));

        heatView = new FrameLayout(dashboard);

        // The heat sheet's Back closes it through showHeat(false), the same path back() uses.
        LinearLayout hc = fillSheet(heatView, "remote-heat-view", "HEAT APPS", "heat-back", "Back to the remote", "Back", v -> showHeat(false));

        hc.setPadding(dp(14), dp(14), dp(14), dp(24));

        ((FrameLayout.LayoutParams) hc.getLayoutParams()).setMargins(0, dp(10), 0, dp(10));

        // In the glass look the sheet is solid black and its column has no background of its own.
        if (GlassLook.on(dashboard)) {

            heatView.setBackgroundColor(0xff000000);

            hc.setBackground(null);

        }

        heatNote = label("", 13);

        heatNote.setTag("heat-note");

        heatNote.setGravity(Gravity.CENTER);

        hc.addView(heatNote, new LinearLayout.LayoutParams(-1, -2));

        heatGrid = new LinearLayout(dashboard);

        heatGrid.setOrientation(LinearLayout.VERTICAL);

        heatGrid.setTag("heat-grid");

        hc.addView(heatGrid, new LinearLayout.LayoutParams(-1, -2));

        heatStatus = label("", 13);

        heatStatus.setTag("heat-status");

        heatStatus.setGravity(Gravity.CENTER);

        hc.addView(heatStatus, new LinearLayout.LayoutParams(-1, -2));

        markRooms();

        // chrome() fills the banner and dock holders created above; frame() does nothing until it
        // has.
        chrome();

    }

    void chrome() {

        DisplayMetrics metrics = dashboard.getResources().getDisplayMetrics();

        // Screen size in dp with an 80 dp floor; 1080 × 2400 px at density 2.625 gives 411 × 914.
        int w = Math.max(80, Math.round(metrics.widthPixels / metrics.density));

        int h = Math.max(80, Math.round(metrics.heightPixels / metrics.density));

        RemoteViews header = new RemoteViews(dashboard.getPackageName(), R.layout.remote_header);

        SharedHeader.render(dashboard, header, 0x6fffffff, w, h);

        boolean standard = GlassLook.on(dashboard);

        if (standard) GlassLook.banner(dashboard, header, R.id.theme_header);

        // RemoteViews are inflated straight into local views here, then swapped in for any banner
        // already in headHolder.
        View head = header.apply(dashboard, headHolder);

        // Outside the glass look the banner's images are replaced by live text on the ball-glass
        // fill.
        if (!standard) bannerLook(head);

        headHolder.removeAllViews();

        // Starts at the height for the screen size; frame() later replaces it with one for the
        // measured page height.
        headHolder.addView(head, new FrameLayout.LayoutParams(-1, dp(SharedGeometry.ovalHeight(h))));

        RemoteViews agents = new RemoteViews(dashboard.getPackageName(), R.layout.remote_agents);

        AgentDock.bind(dashboard, agents, w);

        View dock = agents.apply(dashboard, dockHolder);

        dockHolder.removeAllViews();

        // The dock is a fixed 48 dp, which is the same 48 dp frame() subtracts.
        dockHolder.addView(dock, new FrameLayout.LayoutParams(-1, dp(48)));

    }

    // Swaps the banner's ink images for live text on the ball-glass fill.
    void bannerLook(View head) {

        // Layout ids come in pairs of live text view and ink image; each ink image is hidden and
        // its text shown in the glass ink colour.
        head.setBackground(bannerFill());

        head.findViewById(R.id.theme_header).setVisibility(View.GONE);

        head.findViewById(R.id.theme_header_frame).setVisibility(View.GONE);

        int ink = glassInk();

        int[][] pairs = {{R.id.front_clock, R.id.front_clock_ink}, {R.id.front_ampm, R.id.front_ampm_ink}, {R.id.front_date, R.id.front_date_ink}, {R.id.front_weather_temp, R.id.front_weather_temp_ink}, {R.id.front_weather_place, R.id.front_weather_place_ink}, {R.id.front_weather_age, R.id.front_weather_age_ink}};

        for (int[] pair : pairs) {

            head.findViewById(pair[1]).setVisibility(View.GONE);

            TextView text = (TextView) head.findViewById(pair[0]);

            text.setVisibility(View.VISIBLE);

            text.setTextColor(ink);

            text.setTypeface(Typeface.create(Typeface.SERIF, Typeface.BOLD));

            text.setShadowLayer(6f, 0f, 2f, 0xcc000000);

        }

    }

    Drawable bannerFill() {

        // The banner uses the theme's ball glass at a 22 dp radius, darkened by darker().
        return darker(BallGlass.forTheme(ThemeSelection.get(dashboard), body, trim, dp(22), dashboard.getResources().getDisplayMetrics().density));

    }

    BallGlass darker(BallGlass g) {

        // Every stop is scaled to 60%. The default body 0xff8e1b1b becomes rgb(85, 16, 16), while
        // trim and the look are kept.
        return new BallGlass(new int[]{shade(g.light, 0.6f), shade(g.body, 0.6f), shade(g.shadow, 0.6f)}, trim, dp(22), dashboard.getResources().getDisplayMetrics().density, g.look);

    }

    // Scroll view that shrinks the column's rows until they fit the screen,
    // or spreads spare height over the airy rows.
    final class Fit extends ScrollView {
        /**
         * Cache key of the last fit; settle() only runs again when width, available height,
         * question visibility or font scale change, since each run measures the column several
         * times.
         */
        String fitted;

        Fit(Context c) {
            super(c);
        }

        @Override
        protected void onMeasure(int widthSpec, int heightSpec) {

            if (View.MeasureSpec.getMode(heightSpec) != View.MeasureSpec.UNSPECIFIED && getChildCount() > 0) {

                // This local room is the available height in pixels and shadows the TV index field
                // of the same name.
                int room = View.MeasureSpec.getSize(heightSpec);

                String key = widthSpec + "|" + room + "|" + confirm.getVisibility() + "|" + dashboard.getResources().getConfiguration().fontScale;

                if (!key.equals(fitted)) {

                    fitted = key;

                    // Fits the column before super.onMeasure, so the scroll view measures the
                    // column at its already-adjusted sizes.
                    settle(getChildAt(0), widthSpec, room);

                }

            }

            super.onMeasure(widthSpec, heightSpec);

        }

        int used(View col, int widthSpec) {

            // Measures with an unspecified height to get the column's natural height at the
            // current scale.
            col.measure(widthSpec, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

            return col.getMeasuredHeight();

        }

        void settle(View col, int widthSpec, int room) {

            // Always starts from factor 1 with no gap, so a fit made on a smaller screen doesn't
            // stick.
            scale(1f, 0);

            int used = used(col, widthSpec);

            if (used <= room) {

                // Spare height is shared among the airy rows up to 14 dp each. With 1600 px
                // available, 1500 used and 6 airy rows, each gets 16 px at density 2.
                int gap = gaps == 0 ? 0 : Math.min(dp(14), (room - used) / gaps);

                if (gap > 0) scale(1f, gap);

                return;

            }

            float s = 1f;

            // Shrinks by the overflow ratio less 0.002 and measures again, because padding and
            // clamped text don't scale fully. It stops once the column fits, at SMALLEST, or after
            // 8 tries, and any overflow left just scrolls.
            for (int i = 0; i < 8 && used > room && s > SMALLEST; i++) {

                // With 1400 px available and 1600 used, the first try is 0.875 − 0.002 = 0.873.
                s = Math.max(SMALLEST, s * room / used - 0.002f);

                scale(s, 0);

                used = used(col, widthSpec);

            }

        }
    }

    /**
     * App tile face: a rounded colour fill, with an optional logo layered in the centre.
     */
    final class HeatCard extends TextView {
        final GradientDrawable fill = new GradientDrawable();
        final Drawable mark;

        HeatCard(int color, Drawable mark) {
            super(dashboard);
            this.mark = mark;
            fill.setColor(color);
            // When a logo is given it is layer 1 of the LayerDrawable, which onSizeChanged
            // resizes.
            setBackground(mark == null ? fill : new LayerDrawable(new Drawable[]{fill, mark}));
        }

        /**
         * Height follows the width at the tile aspect, whatever the row offers.
         */
        @Override
        protected void onMeasure(int widthSpec, int heightSpec) {

            int width = View.MeasureSpec.getSize(widthSpec);

            // The height is forced from the width, whatever height the row offers.
            super.onMeasure(widthSpec, View.MeasureSpec.makeMeasureSpec(Math.round(width / TILE_ASPECT), View.MeasureSpec.EXACTLY));

        }

        @Override
        protected void onSizeChanged(int width, int height, int wasWidth, int wasHeight) {

            super.onSizeChanged(width, height, wasWidth, wasHeight);

            // The radius is recomputed on each size change so it stays at the same fraction of the
            // width.
            fill.setCornerRadius(width * TILE_ROUND);

            if (mark == null || mark.getIntrinsicWidth() <= 0) return;

            // The logo fits within 62% of the width and 50% of the height at its own aspect. A 96
            // × 96 logo on a 152 × 81 card scales by 0.4219 to 41 × 41.
            float f = Math.min(width * 0.62f / mark.getIntrinsicWidth(), height * 0.50f / mark.getIntrinsicHeight());

            LayerDrawable ld = (LayerDrawable) getBackground();

            ld.setLayerGravity(1, Gravity.CENTER);

            ld.setLayerSize(1, Math.round(mark.getIntrinsicWidth() * f), Math.round(mark.getIntrinsicHeight() * f));

        }
    }

    /**
     * Builds a tile with the card on top and an app label underneath; tag and content description
     * identify it for lookups and accessibility.
     */
    View heatTile(String appLabel, String initials, Drawable mark, int color, String tag, boolean labeled, View.OnClickListener launch) {

        LinearLayout t = new LinearLayout(dashboard);

        t.setOrientation(LinearLayout.VERTICAL);

        t.setGravity(Gravity.CENTER_HORIZONTAL);

        t.setTag(tag);

        t.setContentDescription(appLabel);

        HeatCard card = new HeatCard(color, mark);

        card.setTag("tile-card");

        card.setText(initials);

        card.setTextColor(0xffffffff);

        card.setTypeface(Typeface.DEFAULT_BOLD);

        card.setGravity(Gravity.CENTER);

        // Labelled tiles size the initials by length: one letter 28 sp, two 24 sp, longer 20 sp;
        // unlabelled menu tiles show the whole name at 14 sp.
        card.setTextSize(labeled ? initials.length() == 1 ? 28 : initials.length() == 2 ? 24 : 20 : 14);

        card.setMaxLines(2);

        t.addView(card, new LinearLayout.LayoutParams(-1, -2));

        TextView under = new TextView(dashboard);

        under.setTag("tile-label");

        under.setText(labeled ? appLabel : " ");

        under.setTextColor(0xffffffff);

        under.setTextSize(12);

        under.setGravity(Gravity.CENTER);

        under.setSingleLine(true);

        under.setEllipsize(TextUtils.TruncateAt.END);

        under.setPadding(0, dp(4), 0, 0);

        // INVISIBLE rather than GONE keeps the label's height, so unlabelled tiles line up with
        // labelled ones in the same row.
        if (!labeled) under.setVisibility(View.INVISIBLE);

        t.addView(under, new LinearLayout.LayoutParams(-1, -2));

        if (launch != null) {

            t.setClickable(true);

            t.setFocusable(true);

            t.setOnClickListener(launch);

            t.setForeground(new RippleDrawable(ColorStateList.valueOf(0x55fff1d8), null, null));

        }

        return t;

    }

    View heatApp(String from, String appLabel, String pkg, boolean live) {

        // Outside the glass look, app tiles come from appTile's themed figures instead.
        if (!GlassLook.on(dashboard)) return appTile(from, appLabel, pkg, live);

        Object[] look = HEAT_LOOK.get(pkg);

        // Mark is the HEAT_LOOK initials, else the first letter of the label upper-cased, or "?"
        // for an empty label.
        String mark = look != null ? (String) look[0] : appLabel.isEmpty() ? "?" : appLabel.substring(0, 1).toUpperCase(Locale.ROOT);

        int color = look != null ? (Integer) look[1] : 0xff2f5682;

        Bitmap logo = HeatIcons.cached(dashboard, pkg);

        Drawable icon = logo != null ? new BitmapDrawable(dashboard.getResources(), logo) : null;

        // A cached logo replaces the initials, leaving the card text empty. Tags read
        // "app:<from>:<package>", and a tile that isn't live gets no click listener.
        View tile = heatTile(appLabel, logo != null ? "" : mark, icon, color, "app:" + from + ":" + pkg, true, live ? v -> openOnBox(appLabel, pkg) : null);

        if (!live) disable(tile);

        return tile;

    }

    void renderHeat() {

        // Returns before build() has made the grid; after that, every call rebuilds the grid from
        // scratch.
        if (heatGrid == null) return;

        heatGrid.removeAllViews();

        boolean paired = AtvRemote.box.paired(dashboard);

        JSONArray menus = menu == null ? null : menu.optJSONArray("menus");

        String note = "";

        // An unpaired box's note takes priority over a menu that hasn't arrived yet.
        if (!paired) note = "Pair the box to open these on the TV from here.";

        else if (menu == null) note = "Your custom menus appear here once the box has sent them.";

        heatNote.setText(note);

        heatNote.setVisibility(note.isEmpty() ? View.GONE : View.VISIBLE);

        List<View> tiles = new ArrayList<>();

        // Tile order is the fixed Heat apps, then watch-list apps not already among them, then one
        // tile per custom menu, all in one three-column grid.
        for (String[] g : HEAT_APPS) tiles.add(heatApp("Heat",

                g[0], g[1], paired));

        JSONArray watch = menu == null ? null : menu.optJSONArray("watch");

        if (watch != null) for (int i = 0; i < watch.length(); i++) {

            JSONObject item = watch.optJSONObject(i);

            if (item != null && !heat(item.optString("package"))) tiles.add(heatApp("Watch",

                    item.optString("label"), item.optString("package"), paired));

        }

        if (menus != null) for (int i = 0; i < menus.length(); i++) {

            JSONObject m = menus.optJSONObject(i);

            if (m == null) continue;

            String id = m.optString("id"), name = m.optString("name");

            // A menu tile toggles heatMenu and re-renders, which shows or hides that menu's apps
            // below the grid.
            tiles.add(GlassLook.on(dashboard) ? heatTile(name, name, null, 0xff2f5682, "heat-menu:" + id, false, v -> {

                heatMenu = id.equals(heatMenu) ? null : id;

                renderHeat();

            }) : tile(figure(MENU_SLOTS.getOrDefault(id, "front_google")), name, "heat-menu:" + id, v -> {

                heatMenu = id.equals(heatMenu) ? null : id;

                renderHeat();

            }));

        }

        grid(heatGrid, tiles, 3);

        // Only the menu whose id matches heatMenu is drawn, as a heading plus its own three-column
        // grid.
        if (heatMenu != null && menus != null) for (int i = 0; i < menus.length(); i++) {

            JSONObject m = menus.optJSONObject(i);

            if (m == null || !heatMenu.equals(m.optString("id"))) continue;

            TextView head = label(m.optString("name"), 15);

            head.setTypeface(null, Typeface.BOLD);

            head.setGravity(Gravity.CENTER);

            head.setPadding(0, dp(8), 0, dp(2));

            heatGrid.addView(head);

            JSONArray apps = m.optJSONArray("apps");

            // An empty or missing app list gets a hint line instead of a grid.
            if (apps == null || apps.length() == 0) {

                TextView none = label("(empty: add apps to " + m.optString("name") + " on the TV)", 13);

                none.setTag("heat-menu-empty");

                none.setGravity(Gravity.CENTER);

                heatGrid.addView(none);

                continue;

            }

            List<View> within = new ArrayList<>();

            for (int j = 0; j < apps.length(); j++) {

                JSONObject item = apps.optJSONObject(j);

                if (item != null) within.add(heatApp("Heat-" + m.optString("name"),

                        item.optString("label"), item.optString("package"), paired));

            }

            grid(heatGrid, within, 3);

        }

        TextView refresh = pill("Refresh the menu");

        refresh.setTag("box-menu-refresh");

        // The refresh pill at the end of the grid fetches the menu again through loadMenu().
        refresh.setOnClickListener(refreshed -> loadMenu());

        LinearLayout.LayoutParams refreshLp = new LinearLayout.LayoutParams(-1, dp(44));

        refreshLp.setMargins(dp(40), dp(10), dp(40), 0);

        heatGrid.addView(refresh, refreshLp);

    }

    void showHeat(boolean visible) {

        if (heatView != null) heatView.setVisibility(visible ? View.VISIBLE : View.GONE);

        if (visible && GlassLook.on(dashboard)) {

            // Packages are gathered on the UI thread, before the task runs, so the io thread never
            // reads menu directly.
            List<String> packages = heatPackages();

            io.execute(() -> {

                // Re-renders only when HeatIcons.refresh reports a change, so an unchanged icon
                // cache costs no rebuild.
                if (HeatIcons.refresh(dashboard, packages))

                    dashboard.watcher.post(this::renderHeat);

            });

        }

    }

    List<String> heatPackages() {

        // The list can hold duplicates, and an empty string for an item without "package", since
        // org.json's optString returns "" for missing keys.
        List<String> packages = new ArrayList<>();

        for (String[] g : HEAT_APPS) packages.add(g[1]);

        if (menu != null) {

            JSONArray watch = menu.optJSONArray("watch");

            if (watch != null) for (int i = 0; i < watch.length(); i++) {

                JSONObject item = watch.optJSONObject(i);

                if (item != null) packages.add(item.optString("package"));

            }

            JSONArray menus = menu.optJSONArray("menus");

            if (menus != null) for (int i = 0; i < menus.length(); i++) {

                JSONObject m = menus.optJSONObject(i);

                JSONArray apps = m == null ? null : m.optJSONArray("apps");

                if (apps == null) continue;

                for (int j = 0; j < apps.length(); j++) {

                    JSONObject item = apps.optJSONObject(j);

                    if (item != null) packages.add(item.optString("package"));

                }

            }

        }

        return packages;

    }

    void skin() {

        // chrome() runs on every call, even when the theme key hasn't changed.
        chrome();

        ThemeStore.Skin s = ThemeStore.load(dashboard);

        String key = FeedPage.skinVersion(dashboard) + "|" + ThemeSelection.get(dashboard);

        // An unchanged skin version and theme name skips all palette and backdrop work.
        if (key.equals(skin)) return;

        boolean first = skin.isEmpty();

        skin = key;

        Bitmap background = s.image("background");

        Bitmap header = s.image("header");

        int[] pal = palette(ThemeSelection.get(dashboard), header);

        boolean navy = "brewers".equals(ThemeSelection.get(dashboard));

        // A full rebuild happens only when body, trim or the blue flag actually changes. On the
        // first call the constructor's own refreshBox() and check() follow, so they are skipped
        // here.
        if (pal[0] != body || pal[1] != trim || navy != brewersBlue) {

            body = pal[0];

            trim = pal[1];

            brewersBlue = navy;

            build();

            if (!first) {

                refreshBox();

                check();

            }

        }

        // In the glass look the last line clears the backdrop, overriding both the bitmap and the
        // solid fallback.
        backdrop.setImageBitmap(background);

        if (background == null) backdrop.setImageDrawable(new ColorDrawable(GlassLook.on(dashboard) ? 0xff000000 : 0xff11141a));

        if (GlassLook.on(dashboard)) backdrop.setImageDrawable(null);

        if (dashboard.elk != null) dashboard.elk.sync();

        renderMenu();

    }

    static int[] palette(String theme, Bitmap header) {

        int[] declared = DECLARED.get(theme);

        // The declared pair is cloned, so a caller changing the result can't change DECLARED.
        return declared != null ? declared.clone() : palette(header);

    }

    // Body and trim sampled from the header image: trim is the heaviest bright
    // hue bucket, body the heaviest saturated one at least two buckets away.
    static int[] palette(Bitmap header) {

        // Fallback body and trim, returned as they are when there is no header image or no pixel
        // qualifies.
        int[] out = {0xff34425e, 0xffe6c36a};

        if (header == null) return out;

        // Sampling a 96 × 32 copy keeps the work to 3072 pixels whatever the header's size.
        Bitmap small = Bitmap.createScaledBitmap(header, 96, 32, true);

        float[] hsv = new float[3];

        int n = 24;

        double[] bodyWeight = new double[n];

        double[] trimWeight = new double[n];

        double[][] bodySum = new double[n][3];

        double[][] trimSum = new double[n][3];

        for (int y = 0; y < small.getHeight(); y++) {

            for (int x = 0; x < small.getWidth(); x++) {

                int c = small.getPixel(x, y);

                Color.colorToHSV(c, hsv);

                // 24 hue buckets of 15° each, so hue 200 lands in bucket 13; the min keeps the
                // index at most 23.
                int k = Math.min(n - 1, (int) (hsv[0] / 15f));

                // Body candidates are strongly saturated mid-value pixels, weighted by saturation²
                // × value so vivid colours dominate.
                if (hsv[1] > 0.45f && hsv[2] > 0.25f && hsv[2] < 0.8f) {

                    double w = hsv[1] * hsv[1] * hsv[2];

                    bodyWeight[k] += w;

                    bodySum[k][0] += Color.red(c) * w;

                    bodySum[k][1] += Color.green(c) * w;

                    bodySum[k][2] += Color.blue(c) * w;

                }

                // Trim candidates are bright, moderately saturated pixels, weighted by value
                // alone.
                if (hsv[2] > 0.68f && hsv[1] > 0.2f && hsv[1] < 0.85f) {

                    double w = hsv[2];

                    trimWeight[k] += w;

                    trimSum[k][0] += Color.red(c) * w;

                    trimSum[k][1] += Color.green(c) * w;

                    trimSum[k][2] += Color.blue(c) * w;

                }

            }

        }

        int trimAt = -1;

        for (int k = 0; k < n; k++) {

            if (trimWeight[k] > 0 && (trimAt < 0 || trimWeight[k] > trimWeight[trimAt])) trimAt = k;

        }

        int bodyAt = -1;

        for (int k = 0; k < n; k++) {

            // The distance wraps around the hue circle, so buckets 1 and 23 are 2 apart. With no
            // trim bucket, d is 99 and every body bucket qualifies.
            int d = trimAt < 0 ? 99 : Math.min(Math.abs(k - trimAt), n - Math.abs(k - trimAt));

            if (d >= 2 && bodyWeight[k] > 0 && (bodyAt < 0 || bodyWeight[k] > bodyWeight[bodyAt])) bodyAt = k;

        }

        // Each colour is the weighted average RGB of its bucket, then toned: body to value 0.58
        // and trim to 0.92.
        if (bodyAt >= 0) out[0] = tone(Color.rgb((int) (bodySum[bodyAt][0] / bodyWeight[bodyAt]), (int) (bodySum[bodyAt][1] / bodyWeight[bodyAt]), (int) (bodySum[bodyAt][2] / bodyWeight[bodyAt])), 0.85f, 0.58f);

        if (trimAt >= 0) out[1] = tone(Color.rgb((int) (trimSum[trimAt][0] / trimWeight[trimAt]), (int) (trimSum[trimAt][1] / trimWeight[trimAt]), (int) (trimSum[trimAt][2] / trimWeight[trimAt])), 0.55f, 0.92f);

        return out;

    }

    static int tone(int c, float sat, float val) {

        float[] hsv = new float[3];

        Color.colorToHSV(c, hsv);

        // Saturation is clamped to [0.8 × sat, sat + 0.1] and value is replaced. For sat 0.85 the
        // range is 0.68–0.95, so an input of 0.5 becomes 0.68.
        hsv[1] = Math.max(hsv[1], 0.8f * sat);

        hsv[1] = Math.min(hsv[1], 0.1f + sat);

        hsv[2] = val;

        return Color.HSVToColor(hsv);

    }

    static int shade(int c, float f) {

        // Each channel is scaled and capped at 255, and alpha is dropped to opaque. Trim
        // 0xffe6c36a × 1.25 gives rgb(255, 243, 132).
        return Color.rgb(Math.min(255, (int) (Color.red(c) * f)), Math.min(255, (int) (Color.green(c) * f)), Math.min(255, (int) (Color.blue(c) * f)));

    }

    // A TV key that asks for a live test the first time it is accepted.
    void send(String what, String kind, String arg, String proveTag) {

        // Host and name are read now, on the UI thread, so a room change while the key is in
        // flight still reports the original TV.
        String host = Ecp.TVS[room][2];

        String name = Ecp.TVS[room][0];

        result.setText(what + "\u2026");

        io.execute(() -> {

            boolean check = false;

            String message;

            try {

                Ecp.Reply r = Ecp.key(host, arg);

                // A question is opened only when the TV answered 200 and this tag has no proof
                // yet; a refused or failed send never asks.
                check = r.code == 200 && !proven(proveTag);

                message = r.code == 200 ? "\u2713 " + what + " (" + name + " TV)" : Ecp.refused(name + " TV", what, r.code);

            } catch (Exception e) {

                // Ecp.silent is told whether the key was a Power key, which starts with "Power",
                // so it can word the unreachable message for that case.
                message = Ecp.silent(name + " TV", arg.startsWith("Power"));

            }

            String said = message;

            boolean ask = check;

            dashboard.watcher.post(() -> {

                result.setText(said);

                if (ask) ask(proveTag);

            });

        });

    }

    void send(String what, String kind, String arg) {

        String host = Ecp.TVS[room][2];

        String name = Ecp.TVS[room][0];

        result.setText(what + "\u2026");

        io.execute(() -> {

            String message;

            try {

                // "launch" kind goes to Ecp.launch with arg as the target; any other kind sends
                // arg as a key press.
                Ecp.Reply r = kind.equals("launch") ? Ecp.launch(host, arg) : Ecp.key(host, arg);

                message = r.code == 200 ? "\u2713 " + what + " (" + name + " TV)" : Ecp.refused(name + " TV", what, r.code);

            } catch (Exception e) {

                message = Ecp.silent(name + " TV", arg.startsWith("Power"));

            }

            String said = message;

            // Keys sent this way never open a proof question.
            dashboard.watcher.post(() -> result.setText(said));

        });

    }

    void check() {

        String host = Ecp.TVS[room][2];

        String serial = Ecp.TVS[room][1];

        String name = Ecp.TVS[room][0];

        status.setText(name + " TV \u00b7 checking\u2026");

        io.execute(() -> {

            String message;

            try {

                Ecp.Reply r = Ecp.deviceInfo(host);

                // Connected only if the device answers 200 and reports this room's serial number;
                // any other answer at that host reports a different device.
                message = r.code == 200 && Ecp.field(r.body, "serial-number").equals(serial) ? name + " TV \u00b7 " + Ecp.TVS[room][4] + " \u00b7 connected" : name + " TV \u00b7 another device answered";

            } catch (Exception e) {

                message = name + " TV \u00b7 not reachable (phone off home Wi-Fi, or TV unplugged)";

            }

            String said = message;

            dashboard.watcher.post(() -> {

                result.setText(said);

                // status gets the brief form, and the full message lands in result in the settings
                // sheet.
                status.setText(brief(said));

            });

        });

    }

    static String[] key(String tag) {

        for (String[] k : KEYS) if (k[0].equals(tag)) return k;

        // Unknown tags throw, and name() depends on that for its default branch.
        throw new IllegalArgumentException(tag);

    }

    static String name(String tag) {

        switch (tag) {

            case "tv-power":
                return "TV power";

            case "tv-mute":
                return "TV mute";

            case "tv-volup":
                return "TV volume up";

            case "tv-voldown":
                return "TV volume down";

            case "box-input":
                return "Switch the TV to the box";

            default:
                return key(tag)[1];

        }

    }

    boolean proven(String tag) {

        return RemoteCommands.proven(dashboard, tag);

    }

    void ask(String tag) {

        asking = tag;

        // TV tags start with "tv-"; every other tag is asked about as the box.
        question.setText("Did " + (tag.startsWith("tv-") ? "the TV" : "the box") + " respond to " + name(tag) + "?");

        // A new question replaces any pending one, because asking is overwritten.
        confirm.setVisibility(View.VISIBLE);

    }

    View keyButton(String tag) {

        String[] k = key(tag);

        return button(k[1], 0, tag, v -> press(k));

    }

    SharedPreferences proofs() {

        // Holds "proven:<tag>", "failed:<tag>", "menu-proof" and "voice-ai".
        return dashboard.getSharedPreferences("atv-remote", Context.MODE_PRIVATE);

    }

    static String brief(String message) {

        // Cuts at the earliest ". ", ": ", " (" or newline found after index 0. "Box not
        // reachable: timed out. Try again" becomes "Box not reachable".
        String line = message.trim();

        int cut = line.length();

        for (String mark : new String[]{". ", ": ", " (", "\n"}) {

            int at = line.indexOf(mark);

            if (at > 0 && at < cut) cut = at;

        }

        line = line.substring(0, cut).trim();

        if (line.endsWith(".") || line.endsWith(":")) line = line.substring(0, line.length() - 1);

        // Lines over 64 characters are cut to 63 plus an ellipsis, 64 in all.
        return line.length() > 64 ? line.substring(0, 63) + "\u2026" : line;

    }

    /**
     * Drops the parenthesised tail of an exception message; falls back to the
     * caller's message when the rest is empty or reads as a technical detail.
     */
    static String plain(Exception e, String fallback) {

        // A null exception or message goes straight to the fallback. "Connection refused (port
        // 80)" gives "Connection refused", while "timed out after 3000 ms" matches the pattern and
        // gives the fallback.
        String said = e == null ? null : e.getMessage();

        if (said == null) return fallback;

        int cut = said.indexOf(" (");

        if (cut > 0) said = said.substring(0, cut);

        said = said.trim();

        if (said.isEmpty() || said.matches("(?s).*(\\d+\\.\\d+\\.\\d+|[Pp]ort \\d|\\d+ ?ms\\b|Exception|failed to connect|ECONN|errno|timed out|/\\d).*"))

            return fallback;

        return said;

    }

    LinearLayout sheetColumn() {

        settings = new FrameLayout(dashboard);

        // Also stores the sheet in settings, which showSettings() and back() toggle.
        return fillSheet(settings, "remote-settings-sheet", "REMOTE SETTINGS", "settings-close", "Close settings", "Close", v -> showSettings(false));

    }

    LinearLayout fillSheet(FrameLayout sheet, String tag, String title, String closeTag, String hearBack, String closeGlyph, View.OnClickListener off) {

        sheet.setTag(tag);

        // Sheets start hidden; clickable so taps on the dimmed area don't reach the remote
        // underneath.
        sheet.setVisibility(View.GONE);

        sheet.setClickable(true);

        sheet.setBackgroundColor(0xe6080b12);

        sheet.setElevation(dp(16));

        ScrollView sv = new ScrollView(dashboard);

        LinearLayout c = new Column(dashboard);

        c.setOrientation(LinearLayout.VERTICAL);

        c.setGravity(Gravity.CENTER_HORIZONTAL);

        c.setPadding(dp(18), dp(14), dp(18), dp(24));

        // Brewers uses fixed navy stops; other themes use two dark shades of body from
        // sheetTones().
        GradientDrawable sky = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, brewersBlue ? new int[]{0xf51e3860, 0xf5152948, 0xf80b1830} : sheetTones(body));

        sky.setCornerRadius(dp(18));

        sky.setStroke(dp(2), trim);

        c.setBackground(GlassLook.on(dashboard) ? GlassLook.panel(dashboard, Glass.STEEL, 18f) : sky);

        LinearLayout top = row();

        TextView t = section(title);

        t.setPadding(0, dp(6), 0, dp(6));

        top.addView(t, new LinearLayout.LayoutParams(0, -2, 1));

        TextView close = pill(closeGlyph);

        close.setTag(closeTag);

        close.setContentDescription(hearBack);

        close.setOnClickListener(off);

        top.addView(close, new LinearLayout.LayoutParams(dp(96), dp(42)));

        c.addView(top, new LinearLayout.LayoutParams(-1, -2));

        FrameLayout.LayoutParams cp = new FrameLayout.LayoutParams(-1, -2, Gravity.CENTER_HORIZONTAL);

        cp.setMargins(dp(10), dp(10), dp(10), dp(10));

        sv.addView(c, cp);

        sheet.addView(sv, new FrameLayout.LayoutParams(-1, -1));

        // Added to page after the stack, so it draws above the remote.
        page.addView(sheet, new FrameLayout.LayoutParams(-1, -1));

        return c;

    }

    static int[] sheetTones(int body) {

        // & binds tighter than |, so each shade keeps its RGB and takes a new alpha. Body
        // 0xff8e1b1b gives 0xf2440c0c and 0xf6220606.
        return new int[]{0xf2000000 | 0x00ffffff & shade(body, 0.48f), 0xf6000000 | 0x00ffffff & shade(body, 0.24f)};

    }

    void showSettings(boolean shown) {

        if (settings != null) settings.setVisibility(shown ? View.VISIBLE : View.GONE);

    }

    boolean back() {

        // Back closes the heat sheet first, then settings; false tells the caller the page didn't
        // use the press.
        if (heatView != null && heatView.getVisibility() == View.VISIBLE) {

            showHeat(false);

            return true;

        }

        if (settings != null && settings.getVisibility() == View.VISIBLE) {

            showSettings(false);

            return true;

        }

        return false;

    }

    View gearButton() {

        ImageView gear = new ImageView(dashboard);

        gear.setTag("remote-settings");

        gear.setContentDescription("Remote settings");

        gear.setImageResource(R.drawable.ic_remote_gear);

        gear.setColorFilter(glassInk());

        gear.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

        gear.setPadding(dp(9), dp(9), dp(9), dp(9));

        // A radius of 1000 makes a round key in the glass look.
        gear.setBackground(glass(1000));

        gear.setElevation(dp(4));

        gear.setClickable(true);

        gear.setFocusable(true);

        gear.setOnClickListener(v -> showSettings(true));

        gear.setForeground(new RippleDrawable(ColorStateList.valueOf(0x55fff1d8), null, null));

        return gear;

    }

    // The HH:mm part of an ISO timestamp, or the whole text when it has none.
    static String clock(String at) {

        int t = at.indexOf('T');

        // Returns the five characters after 'T', such as "09:41" from "…T09:41:07…"; text with no
        // 'T', or too short after it, is returned unchanged.
        return t >= 0 && at.length() >= t + 6 ? at.substring(t + 1, t + 6) : at;

    }

    View appTile(String from, String label, String pkg, boolean live) {

        String figureTag = APP_SLOTS.get(pkg);

        // A package with no APP_SLOTS entry passes a null figure, which tile() turns into a letter
        // tile.
        View tile = tile(figureTag == null ? null : figure(figureTag), label, "app:" + from + ":" + pkg, live ? v -> openOnBox(label, pkg) : null);

        if (!live) disable(tile);

        return tile;

    }

    void refreshBox() {

        // Searches page, so the box keys and the pair button have to exist in the current build or
        // the casts below fail.
        boolean paired = AtvRemote.box.paired(dashboard);

        boxStatus.setText(paired ? "V6 box \u00b7 paired with this phone" : "V6 box \u00b7 not paired yet: tap Pair the box (phone on home Wi-Fi), then type the code the TV shows");

        ((TextView) ((ViewGroup) page.findViewWithTag("box-pair")).getChildAt(1)).setText(paired ? "Pair again" : "Pair the box");

        List<String> ok = new ArrayList<>(), todo = new ArrayList<>(), bad = new ArrayList<>();

        for (String[] k : KEYS) {

            View b = page.findViewWithTag(k[0]);

            TextView lab = (TextView) ((ViewGroup) b).getChildAt(1);

            // answer() removes the opposite entry, so a key has a proven time or a failed time but
            // not both.
            String at = proofs().getString("proven:" + k[0], null), fail = proofs().getString("failed:" + k[0], null);

            boolean pad = PAD.contains(k[0]);

            // Unpaired keys are dimmed and not clickable. Pad keys show no text, while the others
            // keep their name.
            if (!paired) {

                disable(b);

                lab.setText(pad ? "" : k[1]);

            } else {

                b.setEnabled(true);

                b.setClickable(true);

                b.setAlpha(1f);

                if (at != null) {

                    lab.setText(pad ? "" : k[1]);

                    ok.add(k[1]);

                } else if (fail != null) {

                    // Paired keys show "didn't work" for a failed test and "test" for an untested
                    // one, appended to the name except on the D-pad.
                    lab.setText(pad ? "didn't work" : k[1] + " \u00b7 didn't work");

                    bad.add(k[1]);

                } else {

                    lab.setText(pad ? "test" : k[1] + " \u00b7 test");

                    todo.add(k[1]);

                }

            }

        }

        boolean menuOk = proofs().getString("menu-proof", null) != null;

        int proven = ok.size();

        // Step 2 counts proven keys out of the eight in KEYS, so five proven reads "(5 of 8
        // proven)".
        steps.setText("Set up the box remote once, from home Wi-Fi:\n" + (paired ? "\u2713 1. Box paired" : "1. Tap Pair the box, then type the code the TV shows") + "\n" + (proven == KEYS.length ? "\u2713 2. All box buttons tested" : "2. Press each box button once and answer Yes or No (" + proven + " of " + KEYS.length + " proven" + (paired ? "" : ", after pairing") + ")") + "\n" + (menuOk ? "\u2713 3. An app opened from the VSeeBox menu" : "3. Open Heat apps, tap an app, and watch it open on the TV") + "\nVoice uses only what is proven.");

        proof.setText(!paired ? "Box buttons go live after pairing and one live test each." : "Box test: " + (ok.isEmpty() ? "nothing proven yet" : "proven " + String.join(", ", ok)) + (todo.isEmpty() ? "" : " \u00b7 first press tests: " + String.join(", ", todo)) + (bad.isEmpty() ? "" : " \u00b7 didn't work: " + String.join(", ", bad)));

        renderMenu();

    }

    // Pairing is three separate steps, and the text on screen names the one
    // that failed instead of collapsing everything into one "couldn't pair".
    void pairSay(String text) {

        // Each message is prefixed with the current time in US 12-hour form, so repeated attempts
        // can be told apart.
        String stamped = LocalTime.now().format(DateTimeFormatter.ofPattern("h:mm:ss a", Locale.US)) + " \u00b7 " + text;

        result.setText(stamped);

        pairResult.setText(stamped);

        pairResult.setVisibility(View.VISIBLE);

        // Posted so the view has its size; the extra 140 dp below asks the scroll view to bring
        // the code row into view as well.
        pairResult.post(() -> pairResult.requestRectangleOnScreen(new Rect(0, 0, pairResult.getWidth(), pairResult.getHeight() + dp(140)), false));

    }

    void pairStart() {

        pairSay("Step 1 of 3: looking for the box on home Wi-Fi\u2026");

        io.execute(() -> {

            String message;

            boolean asked = false;

            String host = null;

            try {

                // host stays null if find() throws, which is how the failure message tells step 1
                // apart from step 2.
                host = AtvRemote.box.find(dashboard);

                // Step 2 is posted mid-task, so the user sees progress before pairStart() returns.
                dashboard.watcher.post(() -> pairSay("Step 2 of 3: found the box. Asking it to put a code on the TV\u2026"));

                AtvRemote.box.pairStart(dashboard, host);

                message = "Step 3 of 3: the box accepted. The TV (on the box's input) now shows a 6-character code. Type it here and tap Pair while it is still on the TV.";

                asked = true;

            } catch (Exception e) {

                message = (host == null ? "Stopped at step 1 (finding the box): " + plain(e, "the box didn't answer on home Wi-Fi") : "Stopped at step 2: the box didn't start pairing: " + plain(e, "it didn't answer"));

            }

            String said = message;

            boolean codeBox = asked;

            dashboard.watcher.post(() -> {

                pairSay(said);

                codeRow.setVisibility(codeBox ? View.VISIBLE : View.GONE);

                if (codeBox) {

                    code.setText("");

                    code.requestFocus();

                }

            });

        });

    }

    void pairFinish() {

        // The code is read on the UI thread before the task starts.
        String typed = code.getText().toString();

        pairSay("Pairing\u2026");

        io.execute(() -> {

            boolean paired = false;

            String message;

            try {

                AtvRemote.box.pairFinish(dashboard, typed);

                paired = true;

                message = "\u2713 Paired with the box. Each box button now needs one live test: press it and say whether the TV responded.";

                try {

                    // A handoff failure keeps the pairing and only adds a note that the menu isn't
                    // reachable yet.
                    BoxLan.handoff(dashboard);

                } catch (Exception ignored) {

                    message += "\nThe box's menu isn't reachable yet.";

                }

            } catch (Exception e) {

                message = "Not paired: " + plain(e, "the box didn't answer");

            }

            String said = message;

            boolean ok = paired;

            dashboard.watcher.post(() -> {

                pairSay(said);

                // On success the code row hides, key labels refresh and the menu is fetched.
                if (ok) {

                    codeRow.setVisibility(View.GONE);

                    refreshBox();

                    loadMenu();

                }

            });

        });

    }

    void press(String[] k) {

        // Does nothing while unpaired; the keys are disabled then anyway.
        if (!AtvRemote.box.paired(dashboard)) return;

        result.setText("Sending " + k[1] + " to the box\u2026");

        io.execute(() -> {

            String message;

            boolean check = false;

            try {

                // The KEYS entry's third field is parsed as the Android key code.
                AtvRemote.box.key(dashboard, Integer.parseInt(k[2]));

                boolean done = proofs().getString("proven:" + k[0], null) != null;

                // Any key without a proven entry asks again after a successful send, which is how
                // a failed key gets retested.
                check = !done;

                message = done ? "\u2713 " + k[1] + " sent to the box" : k[1] + " sent. Watch the TV:";

            } catch (Exception e) {

                message = "The box didn't take " + k[1] + ": " + plain(e, "box not reachable");

            }

            String said = message;

            boolean ask = check;

            dashboard.watcher.post(() -> {

                result.setText(said);

                if (ask) ask(k[0]);

            });

        });

    }

    void answer(boolean yes) {

        if (asking == null) return;

        String key = asking, name = name(key);

        String at = OffsetDateTime.now().toString();

        // Yes or No is stored as an ISO timestamp, and the opposite key is removed in the same
        // edit.
        proofs().edit().remove((yes ? "failed:" : "proven:") + key).putString((yes ? "proven:" : "failed:") + key, at).apply();

        confirm.setVisibility(View.GONE);

        asking = null;

        // The result says "on the box" for box keys and leaves it out for "tv-" keys.
        result.setText(yes ? "\u2713 " + name + " proven" + (key.startsWith("tv-") ? "" : " on the box") + ": voice can use it now" : name + " marked as not working; press it again to retest");

        refreshBox();

    }

    void loadMenu() {

        // Without pairing there is no fetch; the cached menu or the pairing hint is rendered.
        if (!AtvRemote.box.paired(dashboard)) {

            renderMenu();

            return;

        }

        io.execute(() -> {

            JSONObject got = null;

            String said = null;

            try {

                got = BoxLan.menu(dashboard);

            } catch (Exception e) {

                said = plain(e, "box not reachable");

            }

            JSONObject fetched = got;

            String message = said;

            dashboard.watcher.post(() -> {

                // A failed fetch keeps the previous menu, and the note says whether an older one
                // is shown.
                if (fetched != null) menu = fetched;

                renderMenu();

                if (message != null) {

                    // Added after renderMenu(), so this note follows the one renderMenu() just
                    // wrote.
                    addNote("VSeeBox menu: " + message + (menu != null ? "; showing the last one it sent." : "."));

                    status.setText(menu != null ? "Box not reachable \u00b7 last menu shown" : "Box not reachable");

                }

            });

        });

    }

    void renderMenu() {

        // Clears the notes first, then adds at most one, so repeated renders don't pile up lines.
        if (menuNote != null) menuNote.setText("");

        if (menu == null) addNote("The VSeeBox menu comes straight from the box: pair the box (TV 0.20 or later on the box) and it appears here.");

        else if (!AtvRemote.box.paired(dashboard)) addNote("Pair the box to open these on the TV from here.");

        renderHeat();

    }

    Drawable figure(String slot) {

        String pack = ThemeSelection.get(dashboard);

        // Looks up a drawable named theme_slot: theme "packers" with slot "front_ai" looks for
        // "packers_front_ai", and 0 means none exists.
        int id = dashboard.getResources().getIdentifier(pack + "_" + slot, "drawable", dashboard.getPackageName());

        if (id != 0) return dashboard.getDrawable(id);

        // Without a shipped drawable, a front_ slot falls back to the theme
        // store's image of the same name.
        if (slot.startsWith("front_")) {

            // Strips the "front_" prefix, so "front_ai" asks the theme store for image "ai".
            Bitmap store = ThemeStore.load(dashboard).image(slot.substring(6));

            if (store != null) return new BitmapDrawable(dashboard.getResources(), store);

        }

        return null;

    }

    View ballTile(Drawable figure, String label, String tag, View.OnClickListener action, String theme) {

        boolean packers = "packers".equals(theme);

        // Packers tiles are 160 dp wide and width ÷ 1.4634 tall, 109 px at density 1; other themes
        // are 124 dp squares.
        int width = dp(packers ? 160 : 124);

        int height = packers ? Math.round(width / 1.4634147f) : width;

        LinearLayout frame = new LinearLayout(dashboard);

        frame.setGravity(Gravity.CENTER);

        frame.setTag(tag);

        frame.setContentDescription(label);

        FrameLayout sphere = new FrameLayout(dashboard);

        sphere.setTag("tile-ball");

        sphere.setBackgroundResource(ThemeSpheres.square(theme));

        // Art is 32% of the height for packers and 46% otherwise, so 35 px on the 109 px tile and
        // 57 px on the 124 px one.
        int artSize = Math.round(height * (packers ? 0.32f : 0.46f));

        ImageView art = new ImageView(dashboard);

        art.setTag("tile-figure");

        art.setImageDrawable(figure);

        art.setScaleType(ImageView.ScaleType.FIT_CENTER);

        FrameLayout.LayoutParams artLp = new FrameLayout.LayoutParams(artSize, artSize, Gravity.CENTER_HORIZONTAL | Gravity.TOP);

        artLp.topMargin = Math.round(height * (packers ? 0.28f : 0.13f));

        sphere.addView(art, artLp);

        TextView plaque = new TextView(dashboard);

        plaque.setTag("tile-plaque");

        plaque.setText(label);

        // Packers tiles and labels over 11 characters use 10 sp; others use 11.5 sp.
        plaque.setTextSize(packers || label.length() > 11 ? 10 : 11.5f);

        plaque.setTextColor(INK);

        plaque.setTypeface(Typeface.DEFAULT_BOLD);

        plaque.setGravity(Gravity.CENTER);

        plaque.setSingleLine(true);

        plaque.setBackgroundResource(packers ? R.drawable.label_plaque_packers_small : ThemeSpheres.plaque(theme));

        FrameLayout.LayoutParams plaqueLp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);

        float capBottom = packers ? 0.39f * height - dp(20) : height * 0.40f - dp(24);

        // The plaque margin is the smaller of a fraction and a cap. A 124 px square gives min(31,
        // 25.6), which rounds to 26 px.
        plaqueLp.bottomMargin = Math.round(Math.min(packers ? 0.27f * height : height * 0.25f, capBottom));

        sphere.addView(plaque, plaqueLp);

        frame.addView(sphere, new LinearLayout.LayoutParams(width, height));

        if (action != null) {

            frame.setClickable(true);

            frame.setFocusable(true);

            frame.setOnClickListener(action);

            frame.setForeground(new RippleDrawable(ColorStateList.valueOf(0x55fff1d8), null, null));

        }

        return frame;

    }

    View tile(Drawable figure, String label, String tag, View.OnClickListener action) {

        // The glass look ignores the figure and draws a plain blue glass plaque with the label.
        if (GlassLook.on(dashboard)) {

            TextView plaque = label(label, 14);

            plaque.setTag(tag);

            plaque.setContentDescription(label);

            plaque.setGravity(Gravity.CENTER);

            plaque.setTextColor(0xfff2f5f7);

            plaque.setMinHeight(dp(72));

            plaque.setPadding(dp(12), dp(8), dp(12), dp(8));

            plaque.setBackground(GlassLook.key(dashboard, Glass.BLUE, 16f));

            if (action != null) {

                plaque.setClickable(true);

                plaque.setFocusable(true);

                plaque.setOnClickListener(action);

                plaque.setForeground(ripple());

            }

            return plaque;

        }

        String theme = ThemeSelection.get(dashboard);

        // Ball tiles are used only when there is a figure and the theme is in ThemeSpheres.BACKED.
        if (figure != null && ThemeSpheres.BACKED.contains(theme)) return ballTile(figure, label, tag, action, theme);

        LinearLayout t = new LinearLayout(dashboard);

        t.setOrientation(LinearLayout.VERTICAL);

        t.setGravity(Gravity.CENTER_HORIZONTAL);

        t.setTag(tag);

        t.setContentDescription(label);

        if (figure != null) {

            ImageView art = new ImageView(dashboard);

            art.setImageDrawable(figure);

            art.setScaleType(ImageView.ScaleType.FIT_CENTER);

            t.addView(art, new LinearLayout.LayoutParams(dp(92), dp(92)));

        } else {

            // With no figure, the label's first letter stands in at 40 sp, or "?" for an empty
            // label.
            TextView letter = label(label.isEmpty() ? "?" : label.substring(0, 1), 40);

            letter.setTextColor(trim);

            letter.setGravity(Gravity.CENTER);

            letter.setTypeface(Typeface.create(Typeface.SERIF, Typeface.BOLD));

            t.addView(letter, new LinearLayout.LayoutParams(dp(92), dp(92)));

        }

        TextView l = label(label.toUpperCase(Locale.ROOT), 13);

        l.setTypeface(null, Typeface.BOLD);

        l.setTextColor(trim);

        l.setGravity(Gravity.CENTER);

        l.setMaxLines(2);

        t.addView(l, new LinearLayout.LayoutParams(-1, -2));

        if (action != null) {

            t.setClickable(true);

            t.setFocusable(true);

            t.setOnClickListener(action);

            t.setForeground(new RippleDrawable(ColorStateList.valueOf(0x55fff1d8), null, null));

        }

        return t;

    }

    void grid(LinearLayout into, List<View> tiles, int columns) {

        LinearLayout line = null;

        for (int i = 0; i < tiles.size(); i++) {

            // A new row starts at every multiple of columns; seven tiles in three columns give
            // rows of 3, 3 and 1.
            if (i % columns == 0) {
                line = row();
                into.addView(line, new LinearLayout.LayoutParams(-1, -2));
            }

            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -2, 1);

            lp.setMargins(dp(4), dp(8), dp(4), dp(8));

            line.addView(tiles.get(i), lp);

        }

        // The last row is padded with blank 10 dp spacers up to columns, so its tiles keep the
        // width of full rows. An empty list adds nothing.
        if (line != null) for (int i = line.getChildCount(); i < columns; i++) {

            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, dp(10), 1);

            lp.setMargins(dp(4), dp(8), dp(4), dp(8));

            line.addView(new View(dashboard), lp);

        }

    }

    void addNote(String message) {

        // Appends as a new line, so several notes in one render stack up in order.
        if (menuNote == null) return;

        CharSequence old = menuNote.getText();

        menuNote.setText(old.length() == 0 ? message : old + "\n" + message);

    }

    void openOnBox(String name, String pkg) {

        result.setText("Opening " + name + " on the box\u2026");

        io.execute(() -> {

            String before = "";

            try {
                // Records the relay's last "at" before launching; if this read fails, before stays
                // "" and any entry with a timestamp counts as new.
                before = BoxLan.relayed(dashboard).optString("at");
            } catch (Exception ignored) {
            }

            // Taking the launch only means the box got the request; a fresh
            // relayed entry below is the proof that it opened the app.
            String message = null;

            try {
                // The launch link is taken from the current menu for this package.
                AtvRemote.box.launch(dashboard, BoxLan.link(menu, pkg));
            } catch (Exception e) {
                message = "The box didn't take it: " + plain(e, "box not reachable");
            }

            if (message != null) {
                String s = message;
                dashboard.watcher.post(() -> result.setText(s));
                return;
            }

            String said = "Sent " + name + " to the box; waiting for the box to confirm\u2026";

            dashboard.watcher.post(() -> result.setText(said));

            // Checks the box's relay log a few times for a new entry for exactly
            // this package.
            for (int wait : CONFIRM_WAITS) {

                // Polls after 1.2 s, 2.5 s and 4 s in turn, about 7.7 s in total, while holding
                // the io thread.
                try {
                    Thread.sleep(wait);
                } catch (InterruptedException ignored) {
                    // An interrupt ends the check silently, with no final message.
                    return;
                }

                try {

                    JSONObject relayed = BoxLan.relayed(dashboard);

                    // Counts only an entry for this exact package with an "at" different from the
                    // one seen before the launch.
                    if (pkg.equals(relayed.optString("package")) && !relayed.optString("at").equals(before)) {

                        boolean ok = relayed.optBoolean("opened");

                        String proof = relayed.optString("at");

                        // Only a confirmed open writes menu-proof, which turns step 3 of the setup
                        // list into a tick on refreshBox().
                        if (ok) proofs().edit().putString("menu-proof", name + " (" + pkg + ") opened on the box at " + proof).apply();

                        String outcome = ok ? "\u2713 " + name + " opened on the box (the box confirmed it, " + clock(proof) + ")" : "The box refused to open " + name + " (not installed there?)";

                        dashboard.watcher.post(() -> {
                            result.setText(outcome);
                            refreshBox();
                        });

                        return;

                    }

                } catch (Exception ignored) {
                }

            }

            // Reached when none of the polls found a matching new entry.
            String unconfirmed = "Sent " + name + " to the box, but the box hasn't confirmed it. Watch the TV, then tap Refresh.";

            dashboard.watcher.post(() -> result.setText(unconfirmed));

        });

    }

    // The voice engine TALK uses: Kit, the built-in recognizer, or an allowed
    // app; anything else falls back to Kit.
    String ai() {

        // Defaults to KIT when nothing is stored.
        String pick = proofs().getString("voice-ai", KIT);

        // An app choice counts only while RemoteCommandActivity.allowed still lists it; after that
        // Kit is used.
        return KIT.equals(pick) || BUILTIN.equals(pick) || RemoteCommandActivity.allowed(dashboard).contains(pick) ? pick : KIT;

    }

    boolean app(String ai) {
        // Any value other than the two fixed engines is an app package.
        return !KIT.equals(ai) && !BUILTIN.equals(ai);
    }

    String appName(String pkg) {

        try {
            return String.valueOf(dashboard.getPackageManager().getApplicationLabel(dashboard.getPackageManager().getApplicationInfo(pkg, 0)));
        } catch (Exception absent) {
            // Falls back to the package name when the app can't be found.
            return pkg;
        }

    }

    void aiLabel(TextView button) {

        String ai = ai();

        // The label names Kit, the built-in recognizer, or the app's label, followed by a
        // down-arrow mark.
        button.setText("Voice: " + (KIT.equals(ai) ? "Kit" : BUILTIN.equals(ai) ? "Built-in (no AI)" : appName(ai)) + " \u25be");

    }

    // Cycles Kit, then the built-in recognizer, then every app the user
    // allowed to drive the remote.
    void pickAi() {

        List<String> offers = new ArrayList<>();

        offers.add(KIT);

        offers.add(BUILTIN);

        // The TreeSet sorts allowed apps and drops duplicates, so the cycle order stays the same
        // from tap to tap.
        offers.addAll(new TreeSet<>(RemoteCommandActivity.allowed(dashboard)));

        int at = offers.indexOf(ai());

        // Wraps around: with offers [kit, builtin, a, b], a tap while on b gives (3 + 1) % 4 = 0,
        // which is Kit.
        String next = offers.get((at + 1) % offers.size());

        // The new choice is stored under "voice-ai" before the button is relabelled from storage.
        proofs().edit().putString("voice-ai", next).apply();

        aiLabel((TextView) page.findViewWithTag("ai-pick"));

        result.setText(KIT.equals(next) ? "TALK goes to Kit: Kit runs the commands you tested and answers out loud." : BUILTIN.equals(next) ? "TALK uses the built-in voice (no AI, no spoken replies, works offline)." + (offers.size() == 2 ? " An AI app appears here after you allow it once to use the remote." : "") : "TALK opens " + appName(next) + "; it runs the remote through the commands you allowed and tested.");

    }

    void listen() {

        String ai = ai();

        if (app(ai)) {

            // An app with no launch intent, or one that throws on start, falls through to the
            // built-in recognizer below.
            Intent go = dashboard.getPackageManager().getLaunchIntentForPackage(ai);

            if (go != null) try {

                dashboard.startActivity(go);

                result.setText("Talking through " + appName(ai) + ": it uses the remote's tested commands.");

                return;

            } catch (RuntimeException ignored) {
            }

            result.setText(appName(ai) + " can't be opened; using the built-in voice.");

        }

        Intent i = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM).putExtra(RecognizerIntent.EXTRA_PROMPT, "Tell the TV what to do");

        try {
            // The recognizer's answer comes back through the activity to heard() with
            // VOICE_REQUEST.
            dashboard.startActivityForResult(i, VOICE_REQUEST);
        } catch (ActivityNotFoundException e) {
            result.setText("This phone has no speech service. Turn on Google voice typing, or use the buttons.");
        }

    }

    void heard(int code, Intent data) {

        ArrayList<String> results = data == null ? null : data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);

        // A cancelled or empty recognition leaves any pending question and state as they were.
        if (code != Activity.RESULT_OK || results == null || results.isEmpty()) {
            result.setText("Didn't hear anything. Tap Voice and talk.");
            return;
        }

        // Only the top-ranked recognition is used.
        runVoice(results.get(0));

    }

    void runVoice(String heard) {

        // Only Kit shows "Kit heard" and speaks its replies.
        boolean out = KIT.equals(ai());

        this.heard.setText((out ? "Kit heard: \u201c" : "Heard: \u201c") + heard + "\u201d");

        this.heard.setVisibility(View.VISIBLE);

        // Plans against the apps RemoteCommands knows; an empty plan means nothing matched, and
        // nothing is sent.
        List<VoiceAgent.Step> plan = VoiceAgent.plan(heard, RemoteCommands.apps(dashboard));

        if (plan.isEmpty()) {

            result.setText("That isn't a command I have. Try " + "\u201cvolume up\u201d, \u201cswitch to the box\u201d, \u201copen HeatVod\u201d or \u201cgo home\u201d.");

            if (out) say(result.getText());

            return;

        }

        result.setText("On it\u2026");

        io.execute(() -> {

            String said = String.join("\n", RemoteCommands.execute(dashboard, plan));

            // The room is read again after the commands ran, so a voice command that changed TV
            // updates the pills and status.
            int moved = RemoteCommands.room(dashboard);

            dashboard.watcher.post(() -> {

                result.setText(said);

                // Only Kit speaks its replies.
                if (out) say(said);

                if (moved != room) {

                    room = moved;

                    markRooms();

                    check();

                }

            });

        });

    }

    // Speaks Kit's replies; the engine is created on the first reply and the
    // text waits until it is ready.
    void say(CharSequence line) {

        // The check mark is stripped so it isn't read aloud, and blank text is dropped.
        String words = line.toString().replace("\u2713", "").trim();

        if (words.isEmpty()) return;

        if (tts == null) {

            unsaid = words;

            // The first call stores its line in unsaid and creates the engine; the init callback
            // speaks it once ready.
            tts = new TextToSpeech(dashboard, status -> {

                ttsReady = status == TextToSpeech.SUCCESS;

                if (ttsReady && unsaid != null) {

                    // QUEUE_FLUSH cuts off anything still being spoken.
                    tts.speak(unsaid, TextToSpeech.QUEUE_FLUSH, null, "kit");

                    unsaid = null;

                }

            });

        } else if (ttsReady) tts.speak(words, TextToSpeech.QUEUE_FLUSH, null, "kit");

        else unsaid = words;

    }

    void resume() {

        // Stored first so a rebuild during a pause picks up the right state.
        eyesResumed = true;

        if (eyes != null) {

            eyes.resumed(true);

            // Visible only while the pager shows page 3.
            eyes.visible(dashboard.pager.page == 3);

        }

    }

    void pause() {

        eyesResumed = false;

        if (eyes != null) eyes.resumed(false);

    }

    void visibilityChanged() {

        if (eyes != null) eyes.visible(dashboard.pager.page == 3);

    }

    void destroy() {

        // Frees the eyes panel and speech engine; tts is nulled so a later say() would create a
        // new engine.
        if (eyes != null) eyes.destroy();

        if (tts != null) tts.shutdown();

        tts = null;

    }

    void markRooms() {

        for (int i = 0; i < rooms.getChildCount(); i++) {

            // The selected room gets full ink, bold text and a stronger sheen (1 against 0.45);
            // the others use a translucent ink.
            TextView b = (TextView) rooms.getChildAt(i); b.setSelected(i == room); b.setAlpha(1f); b.setBackground(GlassLook.on(dashboard) ? button(i == room ? Glass.BLUE : Glass.STEEL, 22) : ball(22).sheen(i == room ? 1f : 0.45f)); b.setTextColor(i == room ? INK : 0xb8fff1d8); b.setTypeface(null, i == room ? Typeface.BOLD : Typeface.NORMAL);

        }

    }

    void disable(View view) {

        view.setEnabled(false);

        view.setClickable(false);

        // 45% alpha marks a disabled view; refreshBox() restores alpha 1 when a key becomes
        // usable.
        view.setAlpha(0.45f);

    }

    TextView label(String s, float sp) {

        TextView t = new TextView(dashboard);

        t.setText(s);

        t.setTextSize(sp);

        t.setTextColor(INK);

        // Every label gets the same dark shadow so it reads over the backdrop image.
        t.setShadowLayer(8f, 0f, 1f, SHADOW);

        t.setPadding(0, dp(4), 0, dp(4));

        return t;

    }

    TextView section(String s) {

        // Section headings are 19 sp serif bold in trim, with extra top padding to separate
        // groups.
        TextView t = label(s, 19);

        t.setTypeface(Typeface.create(Typeface.SERIF, Typeface.BOLD));

        t.setTextColor(trim);

        t.setLetterSpacing(0.06f);

        t.setGravity(Gravity.CENTER);

        t.setPadding(0, dp(18), 0, dp(6));

        return t;

    }

    TextView pill(String s) {

        TextView t = label(s, 16);

        t.setGravity(Gravity.CENTER);

        // Pills share the 22 dp glass background of cards and room buttons.
        t.setBackground(glass(22));

        return t;

    }

    // A framed, glossy key face in the trim colour.
    Drawable raised(int fill, float radiusDp) {

        // The glass look ignores fill and uses a blue glass key.
        if (GlassLook.on(dashboard)) return button(Glass.BLUE, radiusDp);

        // Frame, face and gloss are nested 0, 3 and 4 dp in, so at density 2 with radius 12 their
        // radii are 24, 18 and 16 px.
        float r = dp(radiusDp);

        GradientDrawable frame = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{shade(trim, 1.25f), trim, shade(trim, 0.55f)});

        frame.setCornerRadius(r);

        // The navy stops replace the face only when the fill is body; chips pass trim, so they
        // keep trim shades.
        GradientDrawable face = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, brewersBlue && fill == body ? new int[]{BALL_LIGHT, BALL_BODY, BALL_SHADOW} : new int[]{shade(fill, 1.35f), fill, shade(fill, 0.55f)});

        face.setCornerRadius(r - dp(3));

        face.setStroke(dp(1), shade(trim, 0.45f));

        GradientDrawable gloss = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, brewersBlue && fill == body ? new int[]{0x08ffffff, 0x00ffffff, 0x00ffffff, 0} : new int[]{0x55ffffff, 0x14ffffff, 0x00ffffff, 0});

        gloss.setCornerRadius(r - dp(4));

        LayerDrawable layers = new LayerDrawable(new Drawable[]{frame, face, gloss});

        int inset = dp(3);

        layers.setLayerInset(1, inset, inset, inset, inset);

        layers.setLayerInset(2, inset + dp(1), inset + dp(1), inset + dp(1), inset + dp(1));

        return layers;

    }

    Drawable ripple() {

        // The white mask keeps the ripple inside the view's bounds.
        return new RippleDrawable(ColorStateList.valueOf(0x55fff1d8), null, new ColorDrawable(0xffffffff));

    }

    BallGlass ball(float radiusDp) {

        return BallGlass.forTheme(ThemeSelection.get(dashboard), body, trim, dp(radiusDp), dashboard.getResources().getDisplayMetrics().density);

    }

    Drawable glass(float radiusDp) {

        return GlassLook.on(dashboard) ? button(Glass.BLUE, radiusDp) : ball(radiusDp);

    }

    // A radius of 1000 or more means a round key.
    Drawable button(Glass.Tint tint, float radiusDp) {

        // A radius of 1000 or more gives corner radius 0 and angled false; anything smaller is an
        // angled key.
        Glass g = (Glass) GlassLook.key(dashboard, tint, radiusDp >= 1000f ? 0f : radiusDp);

        g.angled = radiusDp < 1000f;

        return g;

    }

    int glassInk() {

        // Ink is a fixed light colour in the glass look, else the label colour the theme's ball
        // glass picks.
        return GlassLook.on(dashboard) ? 0xfff2f5f7 : ball(0).label();

    }

    LinearLayout card(String tag, String name) {

        LinearLayout c = new LinearLayout(dashboard);

        c.setOrientation(LinearLayout.VERTICAL);

        c.setGravity(Gravity.CENTER);

        c.setTag(tag);

        c.setContentDescription(name);

        // Cards are focusable, clickable glass with a ripple; the volume card undoes both in
        // build().
        c.setBackground(glass(22));

        c.setForeground(ripple());

        c.setClickable(true);

        c.setFocusable(true);

        c.setElevation(dp(6));

        c.setPadding(dp(8), dp(8), dp(8), dp(8));

        return c;

    }

    TextView cardLabel(String s) {

        TextView t = new TextView(dashboard);

        t.setText(s);

        t.setTextSize(20);

        t.setTextColor(glassInk());

        t.setTypeface(Typeface.create(Typeface.SERIF, Typeface.BOLD));

        t.setGravity(Gravity.CENTER);

        t.setShadowLayer(6f, 0f, 2f, 0xcc000000);

        t.setLetterSpacing(0.04f);

        return t;

    }

    ImageView icon(int res, int sizeDp) {

        ImageView i = new ImageView(dashboard);

        i.setImageResource(res);

        i.setColorFilter(glassInk());

        i.setScaleType(ImageView.ScaleType.FIT_CENTER);

        i.setLayoutParams(new LinearLayout.LayoutParams(dp(sizeDp), dp(sizeDp)));

        return i;

    }

    TextView chip(String s, String tag, String name, View.OnClickListener click) {

        TextView t = new TextView(dashboard);

        t.setText(s);

        // Text size is chosen here and set again by words() on every scale.
        t.setTextSize(s.length() > 1 ? 13 : 24);

        t.setTypeface(null, Typeface.BOLD);

        // Text is a dark shade of body, or of a fixed navy for Brewers, so it reads on the
        // trim-coloured key.
        t.setTextColor(GlassLook.on(dashboard) ? 0xfff2f5f7 : shade(brewersBlue ? 0xff1c3d6e : body, 0.45f));

        t.setGravity(Gravity.CENTER);

        t.setTag(tag);

        t.setContentDescription(name);

        t.setBackground(raised(trim, 12));

        t.setForeground(ripple());

        t.setClickable(true);

        t.setFocusable(true);

        t.setOnClickListener(click);

        return t;

    }

    LinearLayout.LayoutParams chipLp() {

        // Weight 1 and width 0 give the three chips equal thirds of the card.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, dp(40), 1);

        lp.setMargins(dp(2), dp(6), dp(2), 0);

        return lp;

    }

    Drawable ring() {

        // The D-pad ring is a round key in the glass look, else a round ball at sheen 0.55.
        return GlassLook.on(dashboard) ? GlassLook.key(dashboard, Glass.BLUE, 0f) : ball(1000).sheen(0.55f);

    }

    // A D-pad key: glyph on top, test state underneath.
    View padKey(String tag, String glyph) {

        // Throws for a tag not in KEYS, so only box keys can be made this way.
        String[] k = key(tag);

        LinearLayout v = new LinearLayout(dashboard);

        v.setOrientation(LinearLayout.VERTICAL);

        v.setGravity(Gravity.CENTER);

        v.setTag(tag);

        v.setContentDescription(k[1]);

        TextView g = new TextView(dashboard);

        g.setText(glyph);

        g.setTextColor(glassInk());

        g.setShadowLayer(dp(2), 0f, dp(1), 0xcc000000);

        g.setTextSize(tag.equals("box-ok") ? 24 : 26);

        g.setTypeface(Typeface.create(Typeface.SERIF, Typeface.BOLD));

        g.setGravity(Gravity.CENTER);

        v.addView(g);

        // The label starts empty; refreshBox() fills it with the key's test state.
        TextView l = new TextView(dashboard);

        l.setTextSize(10);

        l.setTextColor(INK);

        l.setGravity(Gravity.CENTER);

        v.addView(l);

        // Only OK gets its own background; the arrow keys draw on the ring behind them.
        if (tag.equals("box-ok")) v.setBackground(glass(1000));

        v.setForeground(new RippleDrawable(ColorStateList.valueOf(0x55fff1d8), null, null));

        v.setClickable(true);

        v.setFocusable(true);

        v.setOnClickListener(x -> press(k));

        return v;

    }

    LinearLayout row() {

        LinearLayout r = new LinearLayout(dashboard);

        r.setGravity(Gravity.CENTER);

        return r;

    }

    // A square glass face (icon or glyph) with its name underneath.
    View button(String name, int ring, String tag, View.OnClickListener click) {

        LinearLayout t = new LinearLayout(dashboard);

        t.setOrientation(LinearLayout.VERTICAL);

        t.setGravity(Gravity.CENTER_HORIZONTAL);

        t.setTag(tag);

        t.setContentDescription(name);

        // Names with an icon get an image face; the rest get a glyph face from glyph().
        int icon = icon(name);

        View face;

        if (icon != 0) {

            ImageView image = new ImageView(dashboard);

            face = image;

            image.setImageResource(icon);

            image.setColorFilter(glassInk());

            image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

            image.setPadding(dp(16), dp(16), dp(16), dp(16));

        } else {

            TextView text = label(glyph(name), 24);

            face = text;

            text.setTextColor(glassInk());

            text.setGravity(Gravity.CENTER);

        }

        face.setBackground(glass(18));

        face.setElevation(dp(4));

        t.addView(face, new LinearLayout.LayoutParams(dp(68), dp(68)));

        TextView l = label(name, 13);

        l.setGravity(Gravity.CENTER);

        t.addView(l, new LinearLayout.LayoutParams(-2, -2));

        if (click != null) {

            t.setClickable(true);

            t.setFocusable(true);

            t.setOnClickListener(click);

            t.setForeground(new RippleDrawable(ColorStateList.valueOf(0x55fff1d8), null, null));

        }

        // The button carries its own weighted LayoutParams, so a row adding it without params
        // still splits its width evenly.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -2, 1);

        lp.setMargins(dp(4), dp(6), dp(4), dp(6));

        t.setLayoutParams(lp);

        return t;

    }

    static int icon(String name) {

        // 0 means no image, and button() then draws a glyph.
        switch (name) {

            case "Heat apps":
                return android.R.drawable.ic_dialog_dialer;

            case "Power":
            case "Box power":
                return android.R.drawable.ic_lock_power_off;

            case "Mute":
                return android.R.drawable.ic_lock_silent_mode;

            default:
                return 0;

        }

    }

    static String glyph(String name) {

        // Names without a case, such as "Box Home", get the default glyph.
        switch (name) {

            case "Power":
            case "Box power":
                return "\u23fb";

            case "Vol +":
                return "+";

            case "Vol \u2212":
                return "\u2212";

            case "Mute":
                return "\u00d8";

            case "Show the box":
                return "\u25b6";

            case "Up":
                return "\u25b2";

            case "Down":
                return "\u25bc";

            case "Left":
                return "\u25c0";

            case "Right":
                return "\u25b6";

            case "OK":
                return "OK";

            case "Back":
                return "\u21a9";

            case "Pair the box":
                return "\u21c4";

            default:
                return "\u2302";

        }

    }

    int dp(float n) {

        // Rounds to whole pixels; at density 2.625, dp(14) = 36.75, which rounds to 37.
        return Math.round(dashboard.getResources().getDisplayMetrics().density * n);

    }

}
