/*
 * Builds the whole Briefing screen in code: a front page of count tiles and, depending on mode,
 * one group page of cards drawn from a daily brief JSON object. The brief paints first from the
 * device's saved copy or a newer front-page cache; load() then fetches a new one on a worker
 * thread, and answer() applies it on the main thread, saves it and re-renders. Each render()
 * clears and refills the top, body and foot containers from shown, status, mode and gone, so state
 * is changed by editing those fields and calling render(). Taps and Keep adds are posted to the
 * house off the UI thread and handled back on the main handler, where saving and the gone map stop
 * a refresh from bringing tapped rows back. A one-minute tick reloads only while nothing is saving
 * and no More panel is open.
 */
package com.bravonor.briefing;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.bravonor.frontpage.CrewOffice3D;
import com.bravonor.frontpage.FeedSync;

import java.io.IOException;
import java.security.SecureRandom;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The Briefing screen: a front page of tiles, each opening one group page
 * (calls, to-dos, email, calendar, briefing, tasks, money, projects).
 */
public final class BriefingActivity extends Activity {
    /** The tap rows: choice sent to the house, chip tag, chip label. */
    static final String[][] CHIPS = {
            {"white", "done", "\u2713 Done \u2014 clear it"},
            {"yellow", "remind", "\u25F7 Remind me"},
            {"red", "never", "\u2715 Don\u2019t show again"},
    };

    /** The tap row used on task ledger cards. */
    static final String[][] LEDGER_CHIPS = {
            {"finish", "finish", "\u279C Finish it"},
            {"white", "done", "\u2713 Complete"},
            {"yellow", "remind", "\u25F7 Remind me later"},
            {"red", "never", "\u2715 Delete"},
    };

    /**
     * Legend for the three CHIPS choices; render() adds it to the foot only on pages that carry
     * tap rows.
     */
    static final String FOOT =
            "Done clears it \u00B7 Remind me brings it back once, later \u00B7 "
                    + "Don\u2019t show again means it never comes back.";

    /**
     * One shared generator for every op id; opId() draws 16 bytes from it per call.
     */
    static final SecureRandom RANDOM = new SecureRandom();

    /** True for topic rows that belong to the daily task ledger. */
    static boolean ledger(Store.Target t) {
        // Accepts null, so item() and taps() can pass a card's target even when it has none; item
        // targets and topics from other deliveries give false.
        return t != null && t.topic && t.deliveryId != null
                && t.deliveryId.startsWith("task-ledger-");
    }

    /** An op id: 16 random bytes as 32 lowercase hex digits. */
    static String opId() {
        // 16 bytes give 128 random bits and, at two hex digits per byte, exactly 32 characters.
        byte[] b = new byte[16];
        RANDOM.nextBytes(b);
        StringBuilder s = new StringBuilder(32);
        // Masking with 0xff stops negative bytes from sign-extending, so byte -1 becomes 255 and
        // prints as "ff"; Locale.ROOT keeps the digits ASCII whatever the device language.
        for (byte x : b) s.append(String.format(Locale.ROOT, "%02x", x & 0xff));
        return s.toString();
    }

    /** A tap already accepted, with the load sequence current when it landed. */
    static final class Tapped {
        /**
         * Kept so answer() can drop the same row again from the saved copy after a fetch that
         * began before the tap.
         */
        final Store.Target target;
        /**
         * The loadSeq value at the moment the tap was accepted; answer() discards the entry once a
         * fetch with a higher id succeeds, since that fetch started after the tap and already
         * reflects it.
         */
        final int seq;
        /**
         * The choice sent with the tap, stored next to its target.
         */
        final String choice;

        Tapped(Store.Target target, int seq, String choice) {
            this.target = target;
            this.seq = seq;
            this.choice = choice;
        }
    }

    static final int PAGE_MAX = 720;
    static final int TILE_MAX = 300;
    /**
     * Tile height as a multiple of its inner width: side 376 px with a 10 px glass margin gives
     * round(356 × 1.2) + 20 = 447 px.
     */
    static final float TILE_TALL = 1.2f;
    /** Request code for the sign-in screen. */
    static final int SIGN_IN = 1;

    /**
     * Created in onCreate before any load or render, since both read and write the saved brief
     * through it.
     */
    Store store;
    /**
     * Recomputed from mode at the start of each render; panel(), pill(), section() and the number
     * colours read it, so views built before that would take the previous page's tint.
     */
    Glass.Tint tint = Glass.MAIL;

    /**
     * The scroll view wraps page, which stacks top (header and notices), body (front page or group
     * page) and foot (legend and sign-out); render() empties all three and fills them again.
     */
    ScrollView scroll;
    LinearLayout page;
    LinearLayout top;
    /**
     * Reassigned by every header() call, so both point only at the views of the latest render.
     */
    TextView greet;
    TextView stamp;
    LinearLayout body;
    LinearLayout foot;

    /** Survives recreation; null is the front page. */
    String mode;
    /**
     * Pixels per dp, cached once; dp() and the Glass and Clay backgrounds scale by it.
     */
    float density;

    /**
     * The brief on screen; null means nothing to show and forces the front page. Most page
     * builders call methods on it without a null check, so render() only reaches them when it is
     * set.
     */
    JSONObject shown;
    /**
     * Epoch milliseconds of shown; compared with the front-page cache time in onCreate and with
     * the saved copy's time after a tap.
     */
    long shownAt;
    /**
     * Starts as LOADING so nothing claims offline or signed out before the first answer.
     */
    Status status = Status.LOADING;
    /**
     * Defaults to true so money is not hidden before the first fetch reports whether a session
     * exists.
     */
    boolean sessionPresent = true;
    /**
     * Set by load() and cleared on the main thread when the fetch returns; while set, further
     * load() calls do nothing.
     */
    boolean loading;
    /**
     * Increases by one per fetch; each fetch carries its id into answer(), where it is compared
     * with Tapped.seq.
     */
    int loadSeq;
    /** Taps and adds still waiting for the house. */
    int saving;
    /** Rows tapped away; a refresh that began before the tap must not bring them back. */
    final Map<String, Tapped> gone = new HashMap<>();
    /** Tap ids per row and choice, reused on retry. */
    final Map<String, String> tapIds = new HashMap<>();
    /**
     * Keep "check" op ids per target key, reused when the same Done is retried; removed on a 409
     * so the next try gets a fresh id.
     */
    final Map<String, String> keepOps = new HashMap<>();
    /**
     * The pending Add op id and the normalised text it was made for; both are cleared after a
     * successful add.
     */
    String addOpId, addOpText;
    /**
     * A message shown once above the Keep list by the next keepList() call, which then clears it.
     */
    String keepFlash;
    /**
     * Notice ids the house acknowledged with a 2xx; keepNotice() skips them for the life of this
     * activity instance.
     */
    final Set<String> noticesSeen = new HashSet<>();
    /**
     * Notice ids with an acknowledgement in flight, so a render during that request shows the card
     * but does not send a second one.
     */
    final Set<String> noticesSending = new HashSet<>();
    /** Expanded "More" panels; the periodic refresh waits while any is open. */
    int open;
    /**
     * The task ledger behind the AI Tasks tile and page; null gives the tile a dash and the page
     * "Could not load the task ledger."
     */
    LedgerEdition tasks;

    /**
     * Bound to the main looper; every worker result is posted here before touching views or
     * fields.
     */
    final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Reloads the brief every 60 s while the activity is resumed.
     */
    final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // A reload re-renders and would collapse open More panels, and while saving is above
            // zero a tap or add is still waiting for its reply, so both hold the reload back.
            if (saving == 0 && open == 0) {
                load();
            }
            // Re-posted whether or not it loaded, so it keeps running until onPause removes it.
            main.postDelayed(this, 60_000);
        }
    };

    /** Last launcher-look version applied, so the backdrop reloads only when it changed. */
    String lookVersion = "";

    /**
     * The order matters: store and density must exist before any view or saved brief is used, and
     * render() runs before load() so saved content paints while the fetch is in flight.
     */
    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        store = new Store(this);
        density = getResources().getDisplayMetrics().density;
        if (saved != null) {
            // Restores the open page; render() resets it to the front page if no brief is
            // available.
            mode = saved.getString("mode");
        }

        getWindow().setStatusBarColor(Color.BLACK);
        getWindow().setNavigationBarColor(Color.BLACK);

        // Fill-viewport lets a short page still cover the screen with the black background.
        scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        scroll.setTag("scroll");
        scroll.setBackgroundColor(Color.BLACK);
        scroll.setFitsSystemWindows(true);

        page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        // ScrollView is a FrameLayout, so its child takes FrameLayout parameters: full width,
        // natural height.
        scroll.addView(page, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        top = new LinearLayout(this);
        top.setOrientation(LinearLayout.VERTICAL);
        page.addView(top);
        body = new LinearLayout(this);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setTag("body");
        page.addView(body);
        foot = new LinearLayout(this);
        foot.setOrientation(LinearLayout.VERTICAL);
        page.addView(foot);
        setContentView(scroll);
        // A backdrop with no page image until look() has loaded the launcher look.
        scroll.setBackground(new LauncherLook.Backdrop(null));

        // Whatever was saved on this device paints at once.
        Store.Saved remembered = store.load();
        // A saved copy from an earlier session becomes the brief on screen with its own timestamp.
        if (remembered != null) {
            shown = remembered.brief;
            shownAt = remembered.at;
        }
        // A newer daily brief cached by the front page wins, and becomes our saved copy.
        JSONObject cardBrief = FeedSync.cachedDaily(this);
        long cardAt = FeedSync.cachedDailyAt(this);
        // The cached daily brief wins only when it says ok and either nothing was saved or it is
        // newer; saved at 1,000 and cached at 2,000 takes the cache, equal times keep the saved
        // copy.
        if (cardBrief != null && cardBrief.optBoolean("ok")
                && (shown == null || cardAt > shownAt)) {
            try {
                // Parsing the cached object's text gives this screen its own object, so later
                // removal of money or rows does not alter the object the cache handed over.
                shown = new JSONObject(cardBrief.toString());
                // A cache time of zero or less is replaced by the current time, so the copy still
                // gets a usable stamp.
                shownAt = cardAt > 0 ? cardAt : System.currentTimeMillis();
                store.save(shown, shownAt);
            } catch (Exception ignored) {
            }
        }
        // The front page's cached state seeds the ledger so the AI Tasks tile has a count before
        // the first fetch.
        JSONObject cardLedger = FeedSync.cachedState(this);
        if (cardLedger != null) tasks = LedgerEdition.parse(cardLedger);

        // Paints immediately from whatever was found above; load() then refreshes.
        render();
        load();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Removing first means a resume after another resume never leaves two ticks queued.
        main.removeCallbacks(tick);
        main.postDelayed(tick, 60_000);
        // Checks the launcher look on every resume so a change made elsewhere appears on return.
        look();
    }

    /** Loads the launcher look off the UI thread and lays it under the page. */
    void look() {
        // Version lookup and loading run on the worker; only setting lookVersion and the
        // background happen on the main thread.
        House.worker.execute(() -> {
            String version = LauncherLook.version(this);
            // When the version equals the one last applied, nothing is loaded or posted.
            if (Objects.equals(version, lookVersion)) return;
            LauncherLook.Look look = LauncherLook.load(this, version);
            main.post(() -> {
                // The post can arrive after the activity was destroyed; then the scroll view is no
                // longer shown and nothing is changed.
                if (isDestroyed()) return;
                lookVersion = version;
                scroll.setBackground(new LauncherLook.Backdrop(look.page));
            });
        });
    }

    @Override
    protected void onPause() {
        // No periodic reloads while the screen is not in front.
        main.removeCallbacks(tick);
        super.onPause();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Coming back from another screen fetches a fresh brief; onCreate's own load covers the
        // first start.
        load();
    }

    @Override
    protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        // Only the page name is saved; the brief itself is reloaded from the store in onCreate.
        out.putString("mode", mode);
    }

    int dp(float v) {
        // Rounds to the nearest pixel: 14 dp at density 2.75 is 38.5, which rounds to 39.
        return Math.round(v * density);
    }

    int screen() {
        // Current width in dp, read fresh so rotation or resizing is picked up at the next render.
        return getResources().getConfiguration().screenWidthDp;
    }

    // --- fetch ----------------------------------------------------------

    /** Fetches the daily brief and the task ledger; one fetch at a time. */
    void load() {
        // A call while a fetch is running is dropped, not queued; for example the minute tick
        // firing during a manual retry does nothing.
        if (loading) return;
        loading = true;
        // The id is fixed before the worker runs, so answer() knows which taps this fetch can
        // already include.
        int id = ++loadSeq;
        House.worker.execute(() -> {
            // Session presence is sampled on the worker before the request is sent.
            boolean phoneHome = House.session.present();
            House.Reply reply = null;
            try {
                // A transport failure leaves reply null, which answer() turns into OFFLINE.
                reply = House.transport.send("GET", "/colony/api/daily", null);
            } catch (IOException | RuntimeException transport) {
                // Leave reply null: the screen keeps what it has and says so.
            }
            // The ledger is read whatever happened to the brief; a null result keeps the ledger
            // already held.
            LedgerEdition fresh = LedgerEdition.read(this);
            House.Reply answered = reply;
            main.post(() -> {
                // The activity may be finishing by the time the fetch returns; then nothing is
                // applied.
                if (isDestroyed() || isFinishing()) return;
                sessionPresent = phoneHome;
                // With no session, the money already on screen and on disk is removed before the
                // reply is applied.
                if (!phoneHome) lockMoney();
                // Cleared before answer() so a retry started from the rebuilt screen can begin a
                // new fetch.
                loading = false;
                if (fresh != null) tasks = fresh;
                answer(answered, id);
            });
        });
    }

    /** Applies a fetch result; money is hidden whenever the sign-in is in doubt. */
    void answer(House.Reply reply, int id) {
        if (isFinishing() || isDestroyed()) return;
        JSONObject fresh = null;
        // Only a 2xx reply whose body parses and says ok:true counts; anything else leaves fresh
        // null.
        if (reply != null && reply.code >= 200 && reply.code < 300) {
            try {
                JSONObject parsed = new JSONObject(reply.body);
                if (parsed.optBoolean("ok")) fresh = parsed;
            } catch (Exception malformed) {
                // Treated as a failed answer.
            }
        }
        // Taps recorded with seq below this fetch's id happened before it started, so the new
        // brief already leaves those rows out and their gone entries are removed; a tap made while
        // this fetch was running has seq equal to its id and stays.
        if (fresh != null) {
            // Taps that landed before this fetch began are already reflected in it.
            gone.values().removeIf(t -> id > t.seq);
            shown = fresh;
            shownAt = System.currentTimeMillis();
            store.save(fresh, shownAt);
            status = Status.LIVE;
            // Shares the new brief with the front-page cache, so the next onCreate finds it there.
            FeedSync.saveCachedDaily(this, fresh.toString(), shownAt);
            // Rows still in gone were tapped after this fetch began; they are dropped again from
            // the saved copy, while the views skip them through gone.
            for (Tapped t : gone.values()) store.drop(t.target);
        } else if (reply != null && reply.signedOut()) {
            // The brief on screen is kept; only the status changes to ask for sign-in.
            status = Status.SIGNED_OUT;
        } else {
            // No reply at all is OFFLINE; a non-2xx, malformed or ok:false reply is FAILED.
            status = reply == null ? Status.OFFLINE : Status.FAILED;
        }
        // Money is hidden whenever the house says signed out, or when the fetch failed and no
        // session exists.
        if (status == Status.SIGNED_OUT || (status != Status.LIVE && !sessionPresent)) {
            lockMoney();
        }
        render();
    }

    /** Drops the money section from memory and disk. */
    void lockMoney() {
        // Removes the section from the object on screen and from the saved copy, so neither memory
        // nor disk keeps it.
        if (shown != null) shown.remove("money");
        store.dropMoney();
    }

    boolean moneyOk() {
        // True when the brief is LIVE, or a fetch failed while a session exists; LOADING and
        // SIGNED_OUT give false.
        return status == Status.LIVE || ((status == Status.OFFLINE || status == Status.FAILED)
                && sessionPresent);
    }

    boolean signInForMoney() {
        // True for SIGNED_OUT, or for OFFLINE or FAILED with no session; LOADING is excluded so
        // the money page shows "Checking your sign-in…" instead of a sign-in card.
        return status == Status.SIGNED_OUT || (status != Status.LIVE
                && status != Status.LOADING && !sessionPresent);
    }

    void signIn() {
        // The result arrives in onActivityResult under SIGN_IN.
        startActivityForResult(new Intent(this, SignInActivity.class), SIGN_IN);
    }

    @Override
    protected void onActivityResult(int code, int result, Intent data) {
        super.onActivityResult(code, result, data);
        // Only a completed sign-in reloads; a cancelled one leaves the screen as it was.
        if (code == SIGN_IN && result == RESULT_OK) load();
    }

    // --- render ---------------------------------------------------------

    void render() {
        // The scroll position is kept so a rebuild of the same page does not jump to the top.
        int y = scroll.getScrollY();
        top.removeAllViews();
        body.removeAllViews();
        foot.removeAllViews();
        // All More panels are rebuilt closed, so the count of open ones starts again at zero.
        open = 0;
        // With no brief there is no group page to show, so the front page is forced.
        if (shown == null) {
            mode = null;
        }
        tint = tintOf(mode);

        // Centre the column on wide screens.
        int max = Math.max(dp(12), dp((screen() - (mode == null ? 600 : 720)) / 2f));
        // Centres the column: a 900 dp wide screen on the front page gets (900 − 600) / 2 = 150 dp
        // each side, a group page (900 − 720) / 2 = 90 dp; a 400 dp screen goes negative and falls
        // back to 12 dp.
        page.setPadding(max, dp(14), max, dp(32));

        header();
        // Banner for an old brief after sign-out, except on the money page, which shows its own
        // sign-in notice.
        if (status == Status.SIGNED_OUT && shown != null && !"money".equals(mode)) {
            top.addView(notice("signin-bar",
                    "Your house sign-in has ended. Sign in to refresh \u2014 what\u2019s below is from "
                            + Words.dayClock(shownAt) + ".",
                    "Sign in", v -> signIn()));
        }

        // Without a brief the body holds one message: loading text, a sign-in card, or an error
        // card with a retry.
        if (shown == null) {
            if (status == Status.LOADING) {
                body.addView(text("Loading your brief\u2026", 15, 0xFFC8D0D8, false));
            } else if (status == Status.SIGNED_OUT) {
                body.addView(notice("signin-card",
                        "Sign in to the house once on this device to load your Briefing. "
                                + "It stays signed in for 30 days.",
                        "Sign in", v -> signIn()));
            } else {
                body.addView(notice("error-card",
                        "Can\u2019t reach the house right now, so there\u2019s no brief "
                                + "to show yet. Check Wi-Fi or Tailscale.",
                        "Try again", v -> {
                            // LOADING is set and rendered before the fetch so the loading text
                            // replaces the error card at once.
                            status = Status.LOADING;
                            render();
                            load();
                        }));
            }
        } else if (mode == null) {
            frontPage();
        } else {
            groupPage();
        }

        // The tap legend shows only on pages that carry tap rows.
        if (mode != null && !mode.equals("cal") && !mode.equals("projects") && !mode.equals("money")) {
            // The tap legend is not shown on calendar, projects and money pages, which carry no
            // tap rows.
            TextView note = text(FOOT, 12, 0xFF8E99A4, false);
            note.setGravity(Gravity.CENTER);
            note.setTag("foot");
            note.setPadding(dp(12), dp(22), dp(12), 0);
            foot.addView(note);
        }
        // The sign-out link is on group pages and on the empty screen, not on a front page with
        // content.
        if (mode != null || shown == null) {
            TextView out = text("Sign out of the house on this device", 12, 0xFF8E99A4, false);
            out.setTag("sign-out");
            out.setGravity(Gravity.CENTER);
            out.setPadding(0, dp(14), 0, dp(4));
            out.setMinHeight(dp(44));
            out.setOnClickListener(v -> {
                // The house session is ended, the saved copy forgotten, and shown cleared, so the
                // render falls through to the sign-in card.
                House.signOut();
                store.forget();
                shown = null;
                status = Status.SIGNED_OUT;
                render();
            });
            foot.addView(out);
        }
        // Posted so it runs after the new views are laid out; scrolling earlier would be clamped
        // to the old height.
        scroll.post(() -> scroll.scrollTo(0, y));
    }

    /** The glass tint for a page. */
    static Glass.Tint tintOf(String name) {
        // null is the front page; any unlisted name, including "project:<id>", takes the projects
        // tint.
        if (name == null) return Glass.MAIL;
        switch (name) {
            case "brief": return Glass.BRIEF;
            case "projects": return Glass.PROJECTS;
            case "money": return Glass.MONEY;
            case "crew": return Glass.CREW;
            case "call": return Glass.CALL;
            case "todo": case "tasks": return Glass.TODO;
            case "mail": return Glass.MAIL;
            case "cal": return Glass.CALENDAR;
            default: return Glass.PROJECTS;
        }
    }

    /**
     * Posted after render()'s own restore post, so this scroll to the top runs last and a new page
     * always opens at the top.
     */
    void go(String m) {
        mode = m;
        render();
        scroll.post(() -> scroll.scrollTo(0, 0));
    }

    /** The front page: tiles two abreast, one per group that has something to show. */
    void frontPage() {
        // sect() returns an empty object for a missing section, so the opt calls below never meet
        // null.
        JSONObject todos = sect("todos");
        JSONObject email = sect("email");
        JSONObject briefing = sect("briefing");
        JSONObject summary = sect("projects_summary");
        JSONObject calendar = sect("calendar");
        JSONObject keep = shown.optJSONObject("keep_todos");
        // Live loose ends; it is the To-Dos count without a Keep list, and with one it only
        // decides whether the tile is kept at zero.
        int keepCount = live(todos.optJSONArray("loose_ends"), false);
        // Money groups count only when money may be shown; otherwise the tile gets zero, which
        // makes it a dash.
        JSONArray moneyGroups = moneyOk() ? sect("money").optJSONArray("groups") : null;

        // {mode, label, tint, count, section}
        Object[][] tiles = {
                {"brief", "Briefing", Glass.BRIEF,
                        live(briefing.optJSONArray("topics"), true), briefing},
                {"projects", "Projects", Glass.PROJECTS,
                        groups().size() + loneWaiting(groups()).size(), summary},
                {"money", "Money", Glass.MONEY,
                        moneyGroups != null ? moneyGroups.length() : 0,
                        sect("money")},
                {"crew", "Crew", Glass.CREW, 4, briefing},
                {"tasks", "AI Tasks", Glass.TODO,
                        tasks == null ? -1 : tasks.badge(gone), briefing},
                {"call", "Needs Your Call", Glass.CALL,
                        live(todos.optJSONArray("needs_call"), false)
                                + live(todos.optJSONArray("decisions"), false), todos},
                {"todo", "To-Dos", Glass.TODO,
                        keep != null ? keepLive(keep.optJSONArray("items")) : keepCount,
                        keep != null ? keep : todos},
                {"mail", "Email", Glass.MAIL,
                        Words.emailNeedingYou(shown.optJSONObject("counts"), Words.now.getAsLong()),
                        email},
                {"cal", "Calendar", Glass.CALENDAR,
                        calendar.optJSONArray("events") != null ? calendar.optJSONArray("events").length() : 0,
                        calendar},
        };

        // The tiles are laid out as rows of two, each tile in its own row cell.
        LinearLayout grid = new LinearLayout(this);
        grid.setOrientation(LinearLayout.VERTICAL);
        grid.setTag("tiles");
        // Half of the usable width in pixels: a 400 dp screen at density 2 with 24 px padding each
        // side gives (800 − 48) / 2 = 376.
        int side = (dp(screen()) - page.getPaddingLeft() - page.getPaddingRight()) / 2;
        LinearLayout row = null;
        int n = 0;
        for (Object[] t : tiles) {
            int count = (int) t[3];
            // A tile is plain (a dash) for Email and AI Tasks only when the count is negative; for
            // the others only when it is zero and either it is Money or the section carries an
            // error.
            boolean email_ = t[0].equals("mail"), tasks_ = t[0].equals("tasks");
            // "plain" tiles show a dash instead of a number: nothing could be read.
            boolean plain = (email_ || tasks_) ? count < 0
                    : count == 0 && (t[0].equals("money")
                            || Words.str((JSONObject) t[4], "error") != null);
            // With a Keep list, a To-Dos tile whose Keep count is zero still shows when loose ends
            // remain.
            boolean elided = t[0].equals("todo") && keep != null && keepCount > 0;
            // Zero-count tiles are dropped except plain ones, Email, AI Tasks, Crew and the case
            // above.
            if (count == 0 && !plain && !email_ && !tasks_ && !t[0].equals("crew")
                    && !elided) continue;
            // n counts kept tiles only, so a new row starts on every other kept tile: five tiles
            // give rows of 2, 2 and 1, and weightSum 2 keeps the lone last tile at half width.
            if (n++ % 2 == 0) {
                row = new LinearLayout(this);
                row.setOrientation(LinearLayout.HORIZONTAL);
                row.setTag("tile-row");
                row.setWeightSum(2);
                grid.addView(row);
            }
            // Weight 1 of 2 gives each tile half the row whatever its text.
            row.addView(tile((String) t[0], (String) t[1], (Glass.Tint) t[2],
                    plain ? "\u2013" : String.valueOf(count), side),
                    new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        }
        body.addView(grid);
    }

    /** One front-page tile: name over count; opens its page, or the Crew Office for Crew. */
    View tile(String key, String label, Glass.Tint tinted, String count, int side) {
        // Crew's count is blanked, so the tile shows only its name.
        if ("crew".equals(key)) count = "";
        Glass skin = new Glass(tinted, Glass.Form.TILE, density);
        int m = skin.margin();
        LinearLayout tile = new LinearLayout(this);
        tile.setOrientation(LinearLayout.VERTICAL);
        tile.setGravity(Gravity.CENTER);
        tile.setTag("tile-" + key);
        tile.setBackground(skin);
        tile.setClickable(true);
        tile.setFocusable(true);
        tile.setPadding(dp(8) + m, dp(8) + m, dp(8) + m, dp(8) + m);
        // The tile's inner area keeps its height ratio to the width, with the glass margin added
        // outside on both edges.
        int h = Math.round((side - 2 * m) * TILE_TALL) + 2 * m;
        // Narrow screens: no taller than a third of the usable height.
        if (screen() < 600) h = Math.min(h, dp((getResources().getConfiguration().screenHeightDp - 152) / 3f));
        // On screens under 600 dp wide the tile is also capped: a screen 752 dp tall gives (752 −
        // 152) / 3 = 200 dp.
        tile.setMinimumHeight(h);
        // Text grows by 1.3 once a tile is wider than 240 dp, so wide screens get 36.4 sp names.
        float scale = side > dp(240) ? 1.3f : 1f;
        TextView name = text(label, 28f * scale, 0xFFF2F5F7, false);
        name.setTag("tile-name");
        name.setGravity(Gravity.CENTER);
        name.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        name.setLineSpacing(0, 1.0f);
        name.setShadowLayer(4 * density, 0f, density, 0x99000000);
        tile.addView(name);
        TextView big = text(count, 38f * scale, tinted.number, false);
        big.setTag("tile-n");
        big.setGravity(Gravity.CENTER);
        big.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        big.setPadding(0, dp(4), 0, 0);
        big.setShadowLayer(4 * density, 0f, density, 0x99000000);
        // Without a count only the name is shown.
        if (!count.isEmpty()) tile.addView(big);
        // Accessibility text: a dash is spoken as its reason.
        String spoken = count.isEmpty() ? label
                : label + ": " + ("\u2013".equals(count)
                        ? key.equals("money") && signInForMoney() ? "sign in to see"
                                : key.equals("mail") ? "no current count" : "couldn\u2019t load"
                        : count);
        // A dash is spoken with its reason: Money asks to sign in when signInForMoney() holds,
        // Email has no current count, others could not load; "Email: no current count. Opens its
        // page."
        tile.setContentDescription(spoken + ". Opens its page.");
        tile.setOnClickListener(v -> {
            // Crew opens another activity; when nothing can handle its intent the tap does
            // nothing.
            if ("crew".equals(key)) {
                try {
                    startActivity(CrewOffice3D.open(this));
                } catch (ActivityNotFoundException absent) {
                    // Nothing to open.
                }
            } else {
                go(key);
            }
        });
        return tile;
    }

    JSONObject sect(String name) {
        // An empty object stands in for a missing section, so callers can read fields without null
        // checks.
        JSONObject s = shown.optJSONObject(name);
        return s != null ? s : new JSONObject();
    }

    /** Rows not yet tapped away. */
    int live(JSONArray rows, boolean briefing) {
        // Counts rows whose key is not in gone; briefing topics are keyed by delivery and topic
        // id, other rows by item id, as add() also does.
        int n = 0;
        for (int i = 0; rows != null && i < rows.length(); i++) {
            JSONObject r = rows.optJSONObject(i);
            if (r == null) continue;
            String key = briefing
                    ? r.optString("delivery_id") + "|" + r.optString("topic_id")
                    : r.optString("item_id");
            if (!gone.containsKey(key)) n++;
        }
        return n;
    }

    // --- the group pages ------------------------------------------------

    void groupPage() {
        // The page name picks one builder; any name not listed is read as "project:<id>".
        switch (mode) {
            case "call": body.addView(needsCall()); break;
            case "todo": body.addView(todoList()); break;
            case "mail": body.addView(email()); break;
            case "cal": body.addView(calendar()); break;
            case "brief": case "tasks": body.addView(briefing()); break;
            case "money": moneyPage(); break;
            case "projects": projectList(); break;
            default: // project:<id>
                // Everything after the "project:" prefix is the group id that projectPage() looks
                // up.
                projectPage(mode.substring("project:".length()));
                break;
        }
    }

    /**
     * A row's project tag and display name (from the brief's tag table, else the tag itself).
     *
     * @return {tag, name} or null when the row has no tag.
     */
    String[] tagOf(JSONObject row) {
        // A tag "alpha" with a tags table entry named "Alpha" gives {"alpha", "Alpha"}; without an
        // entry or name the tag is its own name, {"alpha", "alpha"}.
        String tag = Words.str(row, "tag");
        if (tag == null) return null;
        JSONObject mapped = shown.optJSONObject("tags");
        JSONObject hit = mapped != null ? mapped.optJSONObject(tag) : null;
        String name = hit != null ? Words.str(hit, "name") : null;
        return new String[]{tag, name != null ? name : tag};
    }

    /** Project groups built from the tagged rows across todos, email and briefing. */
    List<Group> groups() {
        // Insertion order keeps groups in the order their first row appears: decisions needing a
        // call, decisions, loose ends, email, then briefing topics.
        Map<String, Group> byId = new LinkedHashMap<>();
        JSONObject todos = shown.optJSONObject("todos");
        JSONObject email = shown.optJSONObject("email");
        JSONObject briefing = shown.optJSONObject("briefing");

        if (todos != null) {
            for (String key : new String[]{"needs_call", "decisions"}) {
                JSONArray rows = todos.optJSONArray(key);
                for (int i = 0; rows != null && i < rows.length(); i++) {
                    // Decision rows keep their source key as the kind, so callItem() can label
                    // them later.
                    add(byId, rows.optJSONObject(i), false, g -> g.calls, key);
                }
            }
            JSONArray ends = todos.optJSONArray("loose_ends");
            for (int i = 0; ends != null && i < ends.length(); i++) {
                add(byId, ends.optJSONObject(i), false, g -> g.todos, "loose_ends");
            }
        }
        if (email != null) {
            JSONArray rows = email.optJSONArray("items");
            for (int i = 0; rows != null && i < rows.length(); i++) {
                add(byId, rows.optJSONObject(i), false, g -> g.emails, "email");
            }
        }
        if (briefing != null) {
            JSONArray rows = briefing.optJSONArray("topics");
            for (int i = 0; rows != null && i < rows.length(); i++) {
                add(byId, rows.optJSONObject(i), true, g -> g.topics, "topic");
            }
        }

        List<Group> out = new ArrayList<>();
        for (Group g : byId.values()) {
            if (g.total() > 0) out.add(g);
        }
        return out;
    }

    private void add(Map<String, Group> byId, JSONObject row, boolean topic,
                     Function<Group, List<Object[]>> pick, String kind) {
        // Untagged rows belong to no project; rows already tapped away are left out so the counts
        // match the cards.
        if (row == null) return;
        String[] tag = tagOf(row);
        if (tag == null) return;
        // The same key format as live() and item(), so a tapped row is found in gone here too.
        String key = topic ? row.optString("delivery_id") + "|" + row.optString("topic_id")
                : row.optString("item_id");
        if (gone.containsKey(key)) return;
        Group g = byId.get(tag[0]);
        if (g == null) { g = new Group(tag[0], tag[1]); byId.put(tag[0], g); }
        // Each entry is {row, kind}; the kind travels with the row to the project page.
        pick.apply(g).add(new Object[]{row, kind});
    }

    void moneyPage() {
        // The page has three states: a sign-in notice, a holding line while the sign-in is
        // unknown, or the totals.
        if (signInForMoney()) {
            body.addView(notice("money-signin",
                    "Your house sign-in has ended, so your totals are hidden. "
                            + "Sign in to see them."
                            + (shown != null ? " The rest of this brief is from "
                            + Words.dayClock(shownAt) + "." : ""),
                    "Sign in", v -> signIn()));
            return;
        }
        // Reached in LOADING, when neither moneyOk() nor signInForMoney() holds.
        if (!moneyOk()) {
            // Still loading: the sign-in is not yet known to be lost.
            TextView holding = text("Checking your sign-in\u2026", 15, 0xFFC8D0D8, false);
            holding.setTag("money-checking");
            holding.setPadding(dp(4), dp(6), dp(4), dp(4));
            body.addView(holding);
            return;
        }
        JSONObject money = sect("money");
        JSONArray rows = money.optJSONArray("groups");
        String error = Words.str(money, "error");
        int total = rows != null ? rows.length() : 0;
        // The note prefers the section's error, then a missing-summary line when there are no
        // groups, then Words.moneyNote().
        Section section = section("sec-money", "Money", 28f,
                error != null ? error + "."
                        : total == 0 ? "The money summary didn\u2019t come with this brief."
                                : Words.moneyNote(money),
                "Nothing to show.");

        for (int i = 0; i < total; i++) {
            JSONObject group = rows.optJSONObject(i);
            if (group == null) continue;
            LinearLayout card = new LinearLayout(this);
            card.setOrientation(LinearLayout.VERTICAL);
            card.setTag("money-group");
            panel(card, 14);
            // Groups judged old by Words.moneyOld() against the current time get a warning label
            // above their title.
            if (Words.moneyOld(group, System.currentTimeMillis())) {
                TextView old = label("OLD BALANCES", 0xFFF5B42A);
                old.setTag("money-old");
                LinearLayout.LayoutParams lp = wrap();
                lp.bottomMargin = dp(8);
                card.addView(old, lp);
            }
            TextView title = text(group.optString("title"), 15f, 0xFFE4E9ED, true);
            title.setTag("money-title");
            card.addView(title);

            TextView figure = text(Words.money(group), 30f, tint.number, false);
            figure.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
            figure.setTag("money-total");
            figure.setPadding(0, dp(4), 0, dp(4));
            card.addView(figure);

            TextView note = text(Words.moneyAsOf(group), 13f, 0xFFC8D0D8, false);
            note.setTag("money-as-of");
            card.addView(note);

            section.list.addView(card, spaced(section.list));
        }
        // Zero groups show a dash rather than "0", as on the front-page tile.
        section.count.setText(total == 0 ? "\u2013" : String.valueOf(total));
        if (section.list.getChildCount() == 0) {
            TextView empty = text(section.empty, 15f, 0xFFC8D0D8, false);
            empty.setTag("empty");
            empty.setPadding(dp(4), dp(6), dp(4), dp(4));
            section.list.addView(empty);
        }
        body.addView(section.box);
    }

    /** Waiting projects that have no group of rows of their own. */
    List<JSONObject> loneWaiting(List<Group> flagged) {
        // Waiting projects whose id matches no tagged group still get a card on the projects page
        // and count toward the Projects tile.
        List<JSONObject> out = new ArrayList<>();
        JSONObject summary = sect("projects_summary");
        JSONArray rows = summary.optJSONArray("waiting");
        for (int i = 0; rows != null && i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i);
            if (row != null && waitingOf(flagged, row) == null) out.add(row);
        }
        return out;
    }

    private static Group waitingOf(List<Group> flagged, JSONObject proj) {
        // When the project has no id, no group id equals null, so it counts as lone.
        String id = Words.str(proj, "id");
        for (Group g : flagged) if (g.id.equals(id)) return g;
        return null;
    }

    void projectList() {
        JSONObject summary = sect("projects_summary");
        List<Group> grouped = groups();
        List<JSONObject> lone = loneWaiting(grouped);
        Section section = section("sec-proj", "Projects", 28f,
                Words.projectsNote(summary), "No projects are waiting on you.");
        JSONArray flagged = summary.optJSONArray("waiting");

        for (Group g : grouped) {
            // Non-null when the summary lists this group as waiting on you.
            String waitingOn = null;
            // Every waiting entry is scanned and the last match wins; a match without waiting_on
            // text sets "", which shows the chip but no waiting line.
            for (int i = 0; flagged != null && i < flagged.length(); i++) {
                JSONObject w = flagged.optJSONObject(i);
                if (w != null && g.id.equals(Words.str(w, "id"))) {
                    waitingOn = Words.str(w, "waiting_on") != null
                            ? w.optString("waiting_on") : "";
                }
            }
            LinearLayout card = new LinearLayout(this);
            card.setOrientation(LinearLayout.HORIZONTAL);
            card.setGravity(Gravity.CENTER_VERTICAL);
            card.setTag("pcard:" + g.id);
            Glass cardGlass = panel(card, 14);
            // The minimum height includes the glass margin on both edges, as tile() does.
            card.setMinimumHeight(dp(64) + 2 * cardGlass.margin());
            LinearLayout words = new LinearLayout(this);
            words.setOrientation(LinearLayout.VERTICAL);
            if (waitingOn != null) {
                TextView chip = label("WAITING ON YOU", 0xFFF5B42A);
                LinearLayout.LayoutParams lp = wrap();
                lp.bottomMargin = dp(6);
                words.addView(chip, lp);
            }
            TextView name = text(g.name, 17f, 0xFFF2F5F7, true);
            name.setTag("pcard-name");
            words.addView(name);
            TextView counts = text(g.counts(), 14f, 0xFFC8D0D8, true);
            counts.setTag("pcard-counts");
            counts.setPadding(0, dp(4), 0, 0);
            words.addView(counts);
            // The waiting text line is shown only when the summary gave one.
            if (waitingOn != null && !waitingOn.isEmpty()) {
                TextView waiting = text(waitingOn, 14f, tint.number, true);
                waiting.setPadding(0, dp(4), 0, 0);
                words.addView(waiting);
            }
            card.addView(words, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            TextView total = pill(String.valueOf(g.total()), "pcard-total");
            total.setMinWidth(dp(36));
            card.addView(total, wrap());
            TextView chevron = text("\u203A", 22f, tint.number, true);
            chevron.setPadding(dp(10), 0, 0, 0);
            card.addView(chevron);
            card.setContentDescription(g.name + ": " + g.counts() + ". Opens its page.");
            // The group id goes into the mode, and groupPage() later strips the prefix to find it.
            card.setOnClickListener(v -> go("project:" + g.id));
            section.list.addView(card, spaced(section.list));
        }
        for (JSONObject row : lone) {
            section.list.addView(proj(row, true), spaced(section.list));
        }
        // Groups and lone waiting projects are counted together, matching the Projects tile.
        section.count.setText(String.valueOf(grouped.size() + lone.size()));
        if (section.list.getChildCount() == 0) {
            TextView empty = text(section.empty, 15f, 0xFFC8D0D8, false);
            empty.setTag("empty");
            empty.setPadding(dp(4), dp(6), dp(4), dp(4));
            section.list.addView(empty);
        }

        // The remaining projects, behind a toggle.
        JSONArray others = summary.optJSONArray("others");
        // Other projects sit in a hidden list behind a toggle pill; unlike More panels, opening it
        // does not count in open, so the minute tick still rebuilds the page.
        if (others != null && others.length() > 0) {
            LinearLayout extra = new LinearLayout(this);
            extra.setOrientation(LinearLayout.VERTICAL);
            extra.setVisibility(View.GONE);
            extra.setTag("proj-rest");
            for (int i = 0; i < others.length(); i++) {
                extra.addView(proj(others.optJSONObject(i), false), spaced(extra));
            }
            TextView toggle = pill("The other " + others.length() + " projects", "proj-more");
            toggle.setOnClickListener(v -> {
                // The toggle flips between shown and hidden on each tap.
                boolean show = extra.getVisibility() != View.VISIBLE;
                extra.setVisibility(show ? View.VISIBLE : View.GONE);
            });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.topMargin = dp(12);
            section.box.addView(toggle, lp);
            LinearLayout.LayoutParams rows = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            rows.topMargin = dp(8);
            section.box.addView(extra, rows);
        }
        body.addView(section.box);
    }

    void projectPage(String slug) {
        Group group = null;
        // A linear scan over freshly built groups; ids are map keys, so at most one matches.
        for (Group g : groups()) if (g.id.equals(slug)) group = g;
        // When every row of the project was tapped away its group no longer exists, and the page
        // says so.
        if (group == null) {
            TextView gone = text("Nothing is waiting under this project any more.",
                    15f, 0xFFC8D0D8, false);
            gone.setTag("empty");
            gone.setPadding(dp(4), dp(14), dp(4), 0);
            body.addView(gone);
            return;
        }
        TextView title = text(group.name, 28f, tint.number, false);
        title.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        title.setTag("project-title");
        title.setPadding(dp(4), dp(4), dp(4), 0);
        body.addView(title);

        JSONObject todos = sect("todos");
        JSONObject email = sect("email");
        // Each kind gets its own section only when the group has rows of that kind.
        if (!group.calls.isEmpty()) {
            Section s = section("psec-call", "Decisions \u2014 needs your call", 19f,
                    null, "Nothing needs your call here now.");
            for (Object[] row : group.calls) {
                // The stored kind is passed as the key, so decisions keep their own label here
                // too.
                View item = callItem((JSONObject) row[0], (String) row[1], todos, s);
                if (item != null) s.list.addView(item);
            }
            body.addView(finish(s));
        }
        if (!group.todos.isEmpty()) {
            Section s = section("psec-todo", "To-dos", 19f, null, "No to-dos left here.");
            for (Object[] row : group.todos) {
                // Index −1 gives no TOP 3 label on project pages.
                View item = todoItem((JSONObject) row[0], -1, todos, s);
                if (item != null) s.list.addView(item);
            }
            body.addView(finish(s));
        }
        if (!group.emails.isEmpty()) {
            Section s = section("psec-mail", "Emails", 19f, null, "No email left here.");
            for (Object[] row : group.emails) {
                View item = emailItem((JSONObject) row[0], email, s);
                if (item != null) s.list.addView(item);
            }
            body.addView(finish(s));
        }
        if (!group.topics.isEmpty()) {
            Section s = section("psec-brief", "Briefing", 19f, null,
                    "Nothing left in the briefing here.");
            for (Object[] row : group.topics) {
                View item = topicItem((JSONObject) row[0], s);
                if (item != null) s.list.addView(item);
            }
            body.addView(finish(s));
        }
    }

    /** Back on a group page returns to the front page instead of leaving. */
    @Override
    public void onBackPressed() {
        // Back never leaves from a group page; it goes up one level first.
        if (mode != null) back();
        else super.onBackPressed();
    }

    /** A project page backs to the project list; other pages to the front page. */
    void back() {
        // Project pages return to the project list, every other page to the front page.
        go(mode.startsWith("project:") ? "projects" : null);
    }

    // --- the header -----------------------------------------------------

    void header() {
        LinearLayout head = new LinearLayout(this);
        head.setOrientation(LinearLayout.VERTICAL);
        // The front page uses a wider left and bottom padding than group pages.
        head.setPadding(dp(mode == null ? 9 : 4), dp(6), dp(4), dp(mode == null ? 16 : 10));
        if (mode == null) {
            // The greeting is chosen from the current hour in Words.zone.
            greet = text(Words.greeting(ZonedDateTime.now(Words.zone).getHour()), 30f, 0xFFF2F5F7, false);
            greet.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
            greet.setTag("greet");
            head.addView(greet);
        } else {
            boolean project = mode.startsWith("project:");
            TextView back = pill(project ? "\u2039 All projects" : "\u2039 All groups",
                    project ? "project-back" : "back");
            back.setOnClickListener(v -> back());
            head.addView(back, wrap());
        }
        boolean offline = status == Status.OFFLINE || status == Status.FAILED;
        // Group pages always show the status line; the front page shows it only when the brief is
        // not live.
        if (mode != null || status != Status.LIVE) {
            stamp = text(stampText(), 12f, offline ? 0xFFF5B42A : 0xFF8E99A4, false);
            stamp.setTag("stamp");
            stamp.setPadding(0, dp(mode != null ? 10 : 4), 0, 0);
            head.addView(stamp);
        }
        // A retry pill appears only when a fetch failed and there is an older brief to keep
        // showing.
        if (offline && shown != null) {
            TextView retry = pill("\u21BB Try again", "retry");
            retry.setOnClickListener(v -> load());
            LinearLayout.LayoutParams lp = wrap();
            lp.topMargin = dp(8);
            head.addView(retry, lp);
        }
        Glass tray = new Glass(Glass.SMOKE, Glass.Form.PANEL, density);
        // The header tray is always smoke glass with its own trim, whatever the page tint.
        tray.trim = 0xFFA8E10C;
        int m = tray.margin();
        head.setBackground(tray);
        // The glass margin is added inside the padding so content sits within the drawn glass.
        head.setPadding(head.getPaddingLeft() + m + dp(8), head.getPaddingTop() + m,
                head.getPaddingRight() + m + dp(8), head.getPaddingBottom() + m);
        top.addView(head);
    }

    /** The header's status line. */
    String stampText() {
        if (shown == null) {
            // With nothing loaded, LOADING shows an empty line and any other state explains that
            // nothing is here yet.
            return status == Status.LOADING ? "" : "Nothing loaded on this device yet.";
        }
        switch (status) {
            case LIVE:
                return "Updated " + Words.clock(shownAt);
            case OFFLINE:
                return "Last updated " + Words.dayClock(shownAt)
                        + " \u2014 can\u2019t reach the house right now.";
            case FAILED:
                return "Last updated " + Words.dayClock(shownAt)
                        + " \u2014 the house didn\u2019t answer properly.";
            case SIGNED_OUT:
                return "Last updated " + Words.dayClock(shownAt) + " \u2014 sign in to refresh.";
            // Also covers LOADING with an older brief on screen.
            default:
                return "Last updated " + Words.dayClock(shownAt) + " \u2014 refreshing\u2026";
        }
    }

    // --- shared pieces --------------------------------------------------

    /** A section's shell: title with a count pill, an optional note, and the list. */
    Section section(String key, String title, float titleSp, String note, String empty) {
        // Builds the shell only; callers fill list and then call finish() or set count themselves.
        Section s = new Section();
        s.empty = empty;
        s.box = new LinearLayout(this);
        s.box.setOrientation(LinearLayout.VERTICAL);
        s.box.setTag(key);
        LinearLayout head = new LinearLayout(this);
        head.setGravity(Gravity.CENTER_VERTICAL);
        head.setPadding(dp(4), 0, dp(4), dp(6));
        TextView name = text(title, titleSp, tint.number, false);
        name.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        name.setPadding(0, 0, dp(10), 0);
        head.addView(name, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // The count pill starts at "0" and is tagged with the section key plus "-n".
        s.count = pill("0", key + "-n");
        s.count.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        s.count.setMinWidth(dp(36));
        head.addView(s.count, wrap());
        s.box.addView(head);
        // A null note adds no line.
        if (note != null) {
            TextView n = text(note, 13f, 0xFFC8D0D8, false);
            n.setPadding(dp(4), 0, dp(4), dp(10));
            n.setTag(key + "-note");
            s.box.addView(n);
        }
        s.list = new LinearLayout(this);
        s.list.setOrientation(LinearLayout.VERTICAL);
        s.box.addView(s.list);
        return s;
    }

    /** Counts the item rows, adds the empty line if needed, and returns the section box. */
    View finish(Section s) {
        // Only children tagged "item:" are counted, so Open pills, adding cards and empty lines do
        // not change the number: two cards and one adding card give 2.
        int n = 0;
        for (int i = 0; i < s.list.getChildCount(); i++) {
            if (String.valueOf(s.list.getChildAt(i).getTag()).startsWith("item:")) n++;
        }
        s.count.setText(String.valueOf(n));
        // The empty line is added only when the list has no children at all, so a list holding
        // only adding cards gets none.
        if (s.list.getChildCount() == 0) {
            TextView empty = text(s.empty, 15f, 0xFFC8D0D8, false);
            empty.setTag("empty");
            empty.setPadding(dp(4), dp(6), dp(4), dp(4));
            s.list.addView(empty);
        }
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Every finished section gets 18 dp above it, replacing any parameters set earlier.
        lp.topMargin = dp(18);
        s.box.setLayoutParams(lp);
        return s.box;
    }

    // --- calls, to-dos and Keep -----------------------------------------

    View needsCall() {
        JSONObject section = shown.optJSONObject("todos");
        if (section == null) section = new JSONObject();
        // The empty message says "Nothing to show." when the section carries an error.
        Section s = section("sec-call", "Needs Your Call", 28f, Words.todoNote(section),
                Words.str(section, "error") != null ? "Nothing to show." : "Nothing needs your call right now.");
        for (String key : new String[]{"needs_call", "decisions"}) {
            JSONArray rows = section.optJSONArray(key);
            for (int i = 0; rows != null && i < rows.length(); i++) {
                JSONObject row = rows.optJSONObject(i);
                if (row == null) continue;
                View item = callItem(row, key, section, s);
                if (item != null) s.list.addView(item);
            }
        }
        return finish(s);
    }

    View callItem(JSONObject row, String key, JSONObject section, Section s) {
        boolean reminder = "reminder".equals(Words.str(row, "tap"));
        // Label priority: a reminder row, then DECISION WAITING for the decisions key, else ONLY
        // YOU CAN CLOSE.
        return item(reminder ? "REMINDER" : key.equals("decisions") ? "DECISION WAITING" : "ONLY YOU CAN CLOSE",
                reminder ? 0xFF19A7E8 : 0xFFA8E10C, reminder, row.optString("text"),
                Words.sentences(row.optString("detail")), "", null,
                Store.Target.item(row.optString("item_id"), Words.str(section, "edition")), s);
    }

    View todoList() {
        JSONObject section = shown.optJSONObject("todos");
        if (section == null) section = new JSONObject();
        JSONObject keep = shown.optJSONObject("keep_todos");
        // With a Keep list, Keep comes first and the loose ends follow under their own heading.
        LinearLayout page = new LinearLayout(this);
        // This local page shadows the field of the same name and only stacks the Keep list above
        // the loose ends.
        page.setOrientation(LinearLayout.VERTICAL);
        // The Keep list comes first when present, and the loose-end section is then titled "From
        // Kit" at a smaller size.
        if (keep != null) page.addView(keepList(keep));
        Section looseEnds = section("sec-todo", keep != null ? "From Kit" : "To-Dos",
                keep != null ? 22f : 28f,
                null, Words.str(section, "error") != null ? "Nothing to show." : "Nothing else on your list.");
        JSONArray rows = section.optJSONArray("loose_ends");
        for (int i = 0; rows != null && i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i);
            if (row == null) continue;
            // The raw array index is passed, so TOP 3 follows the position in loose_ends.
            View item = todoItem(row, i, section, looseEnds);
            if (item != null) looseEnds.list.addView(item);
        }
        page.addView(finish(looseEnds));
        return page;
    }

    /** Keep rows not yet tapped away. */
    int keepLive(JSONArray rows) {
        // Counts only Keep rows, those with an item id starting "keep:" that are not in gone; adds
        // still in progress have no item id.
        int n = 0;
        for (int i = 0; rows != null && i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i);
            String id = row == null ? null : Words.str(row, "item_id");
            // A null row or a missing id is skipped rather than counted.
            if (id != null && id.startsWith("keep:") && !gone.containsKey(id)) n++;
        }
        return n;
    }

    View keepList(JSONObject keep) {
        String edition = Words.str(keep, "edition");
        Section s = section("sec-keep", "To-Dos", 28f, Words.keepNote(keep),
                Words.str(keep, "error") != null ? "Nothing to show." : "Nothing on your Keep list.");

        // A one-time message left by a rejected Keep change.
        if (keepFlash != null) {
            // Placed just above the list and cleared right away, so it shows on one render only.
            TextView flash = text(keepFlash, 14f, 0xFFF2F5F7, true);
            flash.setTag("keep-flash");
            flash.setPadding(dp(4), 0, dp(4), dp(8));
            s.box.addView(flash, s.box.indexOfChild(s.list));
            keepFlash = null;
        }
        // Each notice is shown, and acknowledged once, by keepNotice().
        JSONArray notices = keep.optJSONArray("notices");
        for (int i = 0; notices != null && i < notices.length(); i++) {
            JSONObject notice = notices.optJSONObject(i);
            if (notice != null) keepNotice(notice, edition, s);
        }
        JSONArray items = keep.optJSONArray("items");
        List<JSONObject> adds = new ArrayList<>();
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject row = items.optJSONObject(i);
            if (row == null) continue;
            String id = Words.str(row, "item_id");
            // A row without an item id but with an op id is an add still in progress; rows with
            // other id prefixes are ignored.
            if (id == null) {
                if (Words.str(row, "op_id") != null) adds.add(row);
            } else if (id.startsWith("keep:")) {
                boolean reminder = "reminder".equals(Words.str(row, "tap"));
                // Words.keepPending() turns the pending field into the card's meta line, or null
                // when there is none.
                String pending = Words.keepPending(Words.str(row, "pending"));
                View item = item(reminder ? "REMINDER" : null, reminder ? 0xFF19A7E8 : 0xFFA8E10C,
                        reminder, row.optString("text"), new ArrayList<>(), "", pending,
                        Store.Target.item(id, edition), s);
                if (item != null) {
                    // A row with a pending change gets no tap buttons.
                    if (pending != null) {
                        // A row with a pending change loses its tap row, so it cannot be tapped
                        // again until the change settles.
                        View taps = item.findViewWithTag("taps");
                        if (taps != null) ((ViewGroup) item).removeView(taps);
                    }
                    s.list.addView(item);
                }
            }
        }
        // Adding cards are tagged "keep-adding:", not "item:", so finish() leaves them out of the
        // count.
        for (JSONObject row : adds) {
            LinearLayout card = new LinearLayout(this);
            card.setOrientation(LinearLayout.VERTICAL);
            card.setTag("keep-adding:" + Words.str(row, "op_id"));
            panel(card, 14);
            TextView headline = text(row.optString("text"), 17f, 0xFFF2F5F7, true);
            headline.setTag("headline");
            card.addView(headline);
            TextView meta = text("Adding to Keep\u2026", 13f, 0xFFC8D0D8, false);
            meta.setTag("meta");
            meta.setPadding(0, dp(6), 0, 0);
            card.addView(meta);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            if (s.list.getChildCount() > 0) lp.topMargin = dp(4);
            s.list.addView(card, lp);
        }
        // The section is finished first so the Add row and footer go below the list.
        View made = finish(s);
        // No Add row when the Keep section reports an error.
        if (Words.str(keep, "error") == null) s.box.addView(keepAdd());
        TextView undo = text("Undo a mistaken Done in Keep.", 13f, 0xFFC8D0D8, false);
        undo.setTag("keep-footer");
        undo.setPadding(dp(4), dp(10), dp(4), 0);
        s.box.addView(undo);
        return made;
    }

    /** Shows a Keep notice and acknowledges it to the house; acknowledged ones are not shown again. */
    void keepNotice(JSONObject notice, String edition, Section s) {
        // Only ids starting "notice:" are shown, and acknowledged ones are skipped.
        String id = Words.str(notice, "notice_id");
        if (id == null || !id.startsWith("notice:") || noticesSeen.contains(id)) return;
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setTag("keep-notice:" + id);
        String text = Words.str(notice, "text");
        panel(card, 14);
        card.addView(text(text != null ? text : Words.keepNotice(Words.str(notice, "outcome")),
                15f, 0xFFF2F5F7, true));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.bottomMargin = dp(8);
        card.setLayoutParams(lp);
        // Inserted above the list, after any flash placed there earlier.
        s.box.addView(card, s.box.indexOfChild(s.list));
        // When an acknowledgement is already in flight, the card is shown again but no second
        // request is sent.
        if (!noticesSending.add(id)) return;
        String body;
        try {
            // The acknowledgement is sent as a white tap on the notice id, with the edition or
            // JSON null.
            body = new JSONObject().put("item_id", id).put("choice", "white")
                    .put("edition", edition == null ? JSONObject.NULL : edition).toString();
        } catch (Exception unencodable) {
            // An encoding failure releases the id, so the next render tries again.
            noticesSending.remove(id);
            return;
        }
        House.worker.execute(() -> {
            House.Reply reply = null;
            try {
                reply = House.transport.send("POST", "/colony/api/hub/tap", body);
            } catch (IOException | RuntimeException transport) {
                // Not acknowledged; it is sent again on a later render.
            }
            House.Reply answered = reply;
            main.post(() -> {
                // Success marks the notice seen; a failure only releases it, so the next render
                // shows and sends it again.
                noticesSending.remove(id);
                if (answered != null && answered.code >= 200 && answered.code < 300) {
                    noticesSeen.add(id);
                }
            });
        });
    }

    /**
     * The Add row for Keep. The op id is kept after a failure until the text
     * changes, so a retry of the same text reuses it.
     */
    View keepAdd() {
        // The row is rebuilt with each render, but the op id lives in fields, so it outlasts
        // rebuilds.
        LinearLayout wrap = new LinearLayout(this);
        wrap.setOrientation(LinearLayout.VERTICAL);
        wrap.setTag("keep-add-row");
        wrap.setPadding(0, dp(12), 0, 0);

        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        EditText input = new EditText(this);
        input.setTag("keep-add-text");
        input.setHint("Add a to-do");
        input.setSingleLine(true);
        input.setTextColor(0xFFF2F5F7);
        input.setHintTextColor(0xFFC8D0D8);
        input.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        row.addView(input, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView add = pill("Add", "keep-add");
        LinearLayout.LayoutParams lp = wrap();
        lp.leftMargin = dp(8);
        row.addView(add, lp);
        wrap.addView(row);

        TextView msg = text("", 13f, 0xFFF2F5F7, true);
        msg.setTag("keep-add-msg");
        msg.setPadding(dp(4), dp(6), dp(4), 0);
        msg.setVisibility(View.GONE);
        wrap.addView(msg);

        // Validation happens on the main thread before anything is sent; a problem message stops
        // the add.
        Runnable submit = () -> {
            String typed = input.getText().toString();
            String problem = Words.keepAddProblem(typed);
            msg.setVisibility(View.VISIBLE);
            if (problem != null) {
                msg.setText(problem);
                return;
            }
            String text = Words.keepNorm(typed);
            // The op id is reused while the normalised text stays the same: "buy milk" fails, a
            // retry of "buy milk" sends the same id, changing it to "buy bread" makes a new one.
            if (addOpId == null || !text.equals(addOpText)) {
                addOpId = opId();
                addOpText = text;
            }
            String body;
            try {
                body = new JSONObject().put("op", "add").put("text", text)
                        .put("op_id", addOpId).toString();
            } catch (Exception unencodable) {
                return;
            }
            // The button stays disabled until the reply, and saving holds off the minute reload
            // meanwhile.
            add.setEnabled(false);
            saving++;
            msg.setText("Adding to Keep\u2026");
            House.worker.execute(() -> {
                House.Reply reply = null;
                try {
                    reply = House.transport.send("POST", "/colony/api/keep/op", body);
                } catch (IOException | RuntimeException transport) {
                    // No reply: the op id is kept for a retry of the same text.
                }
                House.Reply answered = reply;
                main.post(() -> {
                    saving--;
                    add.setEnabled(true);
                    // Success clears the input and the op id, so the next add starts fresh.
                    if (ok(answered)) {
                        input.setText("");
                        addOpId = null;
                        addOpText = null;
                        msg.setText("Adding to Keep\u2026");
                    } else if (answered != null && answered.signedOut()) {
                        // A signed-out reply hides money, asks to sign in and hides the message
                        // line.
                        status = Status.SIGNED_OUT;
                        lockMoney();
                        signInToast();
                        signIn();
                        msg.setVisibility(View.GONE);
                    } else {
                        // Other failures keep the op id and text for a retry and show the reason.
                        msg.setText(keepRefusal(answered));
                    }
                });
            });
        };
        add.setOnClickListener(v -> submit.run());
        return wrap;
    }

    /** A 2xx reply whose body does not say ok:false. */
    static boolean ok(House.Reply reply) {
        // A missing ok field counts as success; a non-2xx or unparsable body does not.
        if (reply == null || reply.code < 200 || reply.code >= 300) return false;
        try {
            return new JSONObject(reply.body).optBoolean("ok", true);
        } catch (Exception malformed) {
            return false;
        }
    }

    /** The message for a failed Keep change, using the house's own short reason when given. */
    static String keepRefusal(House.Reply reply) {
        // Busy and rate-limited replies get fixed wording before any body is read.
        if (reply != null && reply.code == 503) return "Keep is busy — try again.";
        if (reply != null && reply.code == 429) {
            return "Not saved — too many changes are waiting for Keep. Try again later.";
        }
        // The default reason is the transport or status; a house error of at most 160 characters
        // replaces it.
        String reason = reply == null ? "no connection to the house" : "HTTP " + reply.code;
        if (reply != null) {
            try {
                String house = Words.str(new JSONObject(reply.body), "error");
                if (house != null && house.length() <= 160) reason = house;
            } catch (Exception ignored) {
                // A non-JSON body carries no reason.
            }
        }
        // 400 with {"error":"text too long"} gives "Keep didn't take that: text too long."; a 500
        // with a plain body gives "Couldn't save that (HTTP 500). Nothing changed — try again."
        return reply != null && reply.code == 400
                ? "Keep didn\u2019t take that: " + reason + "."
                : "Couldn\u2019t save that (" + reason + "). Nothing changed \u2014 try again.";
    }

    View todoItem(JSONObject row, int index, JSONObject section, Section s) {
        boolean reminder = "reminder".equals(Words.str(row, "tap"));
        // Reminder wins; otherwise array positions 0 to 2 are labelled TOP 3.
        return item(reminder ? "REMINDER" : index >= 0 && index < 3 ? "TOP 3" : null,
                reminder ? 0xFF19A7E8 : 0xFFA8E10C, reminder,
                row.optString("text"), Words.sentences(row.optString("detail")), "", null,
                Store.Target.item(row.optString("item_id"), Words.str(section, "edition")), s);
    }

    // --- email, calendar, briefing, projects ----------------------------

    View email() {
        JSONObject section = shown.optJSONObject("email");
        if (section == null) section = new JSONObject();
        Section s = section("sec-mail", "Email", 28f, Words.emailNote(section),
                Words.str(section, "error") != null ? "Nothing to show." : "No email needs you right now.");
        JSONArray rows = section.optJSONArray("items");
        for (int i = 0; rows != null && i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i);
            if (row == null) continue;
            View item = emailItem(row, section, s);
            if (item != null) s.list.addView(item);
        }
        return finish(s);
    }

    View emailItem(JSONObject row, JSONObject section, Section s) {
        boolean reminder = "reminder".equals(Words.str(row, "tap"));
        List<String> meta = new ArrayList<>();
        // Sender and age go in the meta line, joined with a middle dot when both exist.
        if (Words.str(row, "from") != null) meta.add(row.optString("from"));
        if (Words.str(row, "received_at") != null) {
            meta.add(Words.ago(row.optString("received_at"), System.currentTimeMillis()));
        }
        String why = Words.str(row, "why"), url = Words.str(row, "url");
        // The house's why text, uppercased, is the label; without it the label is NEEDS YOU.
        View item = item(reminder ? "REMINDER" : why != null ? why.toUpperCase(Locale.US) : "NEEDS YOU",
                reminder ? 0xFF19A7E8 : 0xFFF5B42A, reminder,
                Words.str(row, "subject") != null ? row.optString("subject") : "(no subject)",
                Words.sentences(row.optString("summary")), "", String.join(" \u00B7 ", meta),
                Store.Target.item(row.optString("item_id"), Words.str(section, "edition")), s);
        // Only Gmail links get the open button.
        if (item != null && url != null && url.startsWith("https://mail.google.com/")) {
            // Only links that begin with the Gmail web address get an Open button.
            TextView open = pill("Open in Gmail \u203A", "open-gmail");
            open.setOnClickListener(v -> view(url));
            LinearLayout layout = (LinearLayout) item;
            LinearLayout.LayoutParams lp = wrap();
            lp.topMargin = dp(10);
            // Inserted before the card's last child, which is the tap row when the card has a
            // target, so the button sits above the taps.
            layout.addView(open, layout.getChildCount() - 1, lp);
        }
        return item;
    }

    View calendar() {
        JSONObject section = shown.optJSONObject("calendar");
        if (section == null) section = new JSONObject();
        Section s = section("sec-cal", "Calendar", 28f, Words.calendarNote(section),
                Words.str(section, "error") != null ? "Nothing to show." : "No events on your calendar today.");
        // Calendar rows are not tagged "item:", so the real count is kept here and written after
        // finish().
        int live = 0;
        JSONArray rows = section.optJSONArray("events");
        for (int i = 0; rows != null && i < rows.length(); i++) {
            JSONObject ev = rows.optJSONObject(i);
            if (ev == null) continue;
            LinearLayout row = new LinearLayout(this);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setTag("event");
            // Counted before the row is filled, since every non-null event is shown.
            live++;
            Glass clay = panel(row, 12);
            row.setMinimumHeight(dp(64) + 2 * clay.margin());

            // Start time over end time.
            LinearLayout times = new LinearLayout(this);
            times.setOrientation(LinearLayout.VERTICAL);
            times.setGravity(Gravity.CENTER_HORIZONTAL);
            times.setMinimumWidth(dp(74));
            boolean allDay = ev.optBoolean("all_day");
            // All-day events show "All day" instead of a start time.
            TextView top_ = text(allDay ? "All day" : Words.clock(ev.optString("start")),
                    15f, tint.number, true);
            top_.setGravity(Gravity.CENTER);
            times.addView(top_);
            // The end time is shown only for timed events that have one.
            if (!allDay && Words.str(ev, "end") != null) {
                TextView end = text("to " + Words.clock(ev.optString("end")), 12f, 0xFFC8D0D8, true);
                end.setGravity(Gravity.CENTER);
                times.addView(end);
            }
            row.addView(times, wrap());

            LinearLayout words = new LinearLayout(this);
            words.setOrientation(LinearLayout.VERTICAL);
            words.setPadding(dp(14), 0, dp(8), 0);
            words.addView(text(Words.str(ev, "title") != null ? ev.optString("title") : "(no title)",
                    16f, 0xFFF2F5F7, true));
            if (Words.str(ev, "location") != null) {
                TextView where = text(ev.optString("location"), 13f, 0xFFC8D0D8, false);
                where.setSingleLine(true);
                where.setEllipsize(TextUtils.TruncateAt.END);
                words.addView(where);
            }
            row.addView(words, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            row.addView(text("\u203A", 20f, tint.number, true));

            String startCell = ev.optString("start");
            // Events without their own url fall back to the section's open_url.
            String evUrl = Words.str(ev, "url") != null ? ev.optString("url") : section.optString("open_url");
            row.setOnClickListener(v -> openCalendar(startCell, evUrl));
            row.setContentDescription((allDay ? "All day" : Words.clock(startCell))
                    + ", " + ev.optString("title") + ". Opens Google Calendar.");
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            if (s.list.getChildCount() > 0) lp.topMargin = dp(4);
            s.list.addView(row, lp);
        }
        // finish() counts zero for events and may add an empty line; both are corrected just
        // below.
        View made = finish(s);
        s.count.setText(String.valueOf(live));
        if (live > 0) {
            View nothing = s.list.findViewWithTag("empty");
            if (nothing != null) s.list.removeView(nothing);
        }
        // The Open pill is anchored at the section's date.
        String openUrl = Words.str(section, "open_url");
        if (openUrl != null) {
            TextView open = pill("Open Google Calendar \u203A", "open-calendar");
            String anchor = Words.str(section, "date");
            open.setOnClickListener(v -> openCalendar(anchor, openUrl));
            LinearLayout.LayoutParams lp = wrap();
            lp.topMargin = dp(12);
            s.box.addView(open, lp);
        }
        return made;
    }

    /** The briefing page, or the daily task ledger on the tasks page. */
    View briefing() {
        JSONArray rows;
        Section s;
        // The tasks page reuses this builder with the ledger's cards and edition in place of the
        // brief's topics.
        if ("tasks".equals(mode)) {
            rows = tasks == null ? null : tasks.cards;
            // The note is the ledger edition; the empty text tells apart a missing ledger, no
            // edition yet, and no open tasks.
            s = section("sec-brief", "Daily Task Ledger", 28f,
                    tasks == null ? null : tasks.edition,
                    tasks == null ? "Could not load the task ledger."
                            : tasks.edition == null ? "No daily task ledger yet."
                                    : "No open tasks to show.");
        } else {
            JSONObject section = sect("briefing");
            s = section("sec-brief", "Briefing", 28f, Words.briefingNote(section),
                    Words.str(section, "error") != null ? "Nothing to show." : "Nothing left in the briefing.");
            rows = section.optJSONArray("topics");
        }
        for (int i = 0; rows != null && i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i);
            if (row == null) continue;
            View item = topicItem(row, s);
            if (item != null) s.list.addView(item);
        }
        return finish(s);
    }

    View topicItem(JSONObject row, Section s) {
        String priority = row.optString("priority");
        // Priority high or call picks a label; everything else is FYI.
        String chip = "high".equals(priority) ? "READ ME \u2014 HIGH PRIORITY"
                : "call".equals(priority) ? "NEEDS YOUR CALL" : "FYI";
        // Fill 0 makes label() draw its neutral background.
        int chipFill = "high".equals(priority) ? 0xFFFF5A4E : "call".equals(priority) ? 0xFFF5B42A : 0;
        List<String> lines = new ArrayList<>();
        JSONArray arr = row.optJSONArray("lines");
        for (int i = 0; arr != null && i < arr.length(); i++) {
            // Blank lines are skipped so they never take one of the two visible lines.
            if (!arr.optString(i).trim().isEmpty()) lines.add(arr.optString(i));
        }
        String topic = Words.str(row, "topic_id"), delivery = Words.str(row, "delivery_id");
        // Tasks cards get no label; a row missing either id gets no target, so no tap row and no
        // gone filtering.
        return item("tasks".equals(mode) ? null : chip, chipFill, false, row.optString("headline"),
                lines, row.optString("detail"), null,
                topic != null && delivery != null ? Store.Target.topic(topic, delivery) : null, s);
    }

    /** A project card; waiting cards show what they wait on, others their headline. */
    View proj(JSONObject row, boolean waiting) {
        // A null row becomes an empty one, giving a "(no name)" card rather than a failure.
        if (row == null) row = new JSONObject();
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setTag(waiting ? "proj-waiting" : "proj");
        panel(card, 12);
        // Non-waiting cards show their status with underscores as spaces in capitals: "on_hold"
        // becomes "ON HOLD"; no status gives an empty label.
        card.addView(label(waiting ? "WAITING ON YOU" : Words.str(row, "status") != null
                ? row.optString("status").replace('_', ' ').toUpperCase(Locale.US) : "",
                waiting ? 0xFFF5B42A : 0), wrap());
        TextView name = text(Words.str(row, "name") != null ? row.optString("name")
                : Words.str(row, "id") != null ? row.optString("id") : "(no name)", 16f, 0xFFF2F5F7, true);
        name.setPadding(0, dp(6), 0, 0);
        card.addView(name);
        if (waiting && Words.str(row, "waiting_on") != null) {
            TextView note = text(row.optString("waiting_on"), 14f, tint.number, true);
            note.setPadding(0, dp(4), 0, 0);
            card.addView(note);
        } else if (!waiting && Words.str(row, "headline") != null) {
            TextView note = text(row.optString("headline"), 13f, 0xFFC8D0D8, false);
            note.setPadding(0, dp(4), 0, 0);
            card.addView(note);
        }
        return card;
    }

    /**
     * Adds 4 dp above every child after the first.
     */
    LinearLayout.LayoutParams spaced(LinearLayout parent) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        if (parent.getChildCount() > 0) lp.topMargin = dp(4);
        return lp;
    }

    // --- the shared card ------------------------------------------------

    /**
     * One card: optional label, headline, the first two lines, the rest behind
     * "More", optional meta, and the tap row when there is a target.
     * Returns null when the row was already tapped away.
     */
    View item(String chip, int chipFill, boolean reminder, String headline, List<String> lines,
              String detail, String meta, Store.Target target, Section s) {
        // A row already tapped away returns null, and callers skip it.
        if (target != null && gone.containsKey(target.key())) return null;
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        // The "item:" prefix is what finish() and recount() count.
        card.setTag(target != null ? "item:" + target.key() : "item:");
        // Ledger cards on the tasks page get a fixed tile-style glass and a taller minimum instead
        // of the tinted panel.
        if ("tasks".equals(mode) && ledger(target)) {
            Glass.Tint steel = new Glass.Tint(0xFF83A9FF, 0xFF3E7BFA, 0xFF2C5BD6, 0xFF1F43A8, 0xFFFFFFFF);
            Glass glass = new Glass(steel, Glass.Form.TILE, density);
            card.setBackground(glass);
            int p = dp(14) + glass.margin();
            card.setPadding(p, p, p, p);
            card.setMinimumHeight(dp(156));
        } else {
            // Reminder rows are marked on their panel glass.
            panel(card, 14).reminder = reminder;
        }

        if (chip != null) {
            TextView tag = label(chip, chipFill);
            tag.setTag("label");
            LinearLayout.LayoutParams lp = wrap();
            lp.bottomMargin = dp(8);
            card.addView(tag, lp);
        }
        TextView head = text(headline, 17f, 0xFFF2F5F7, true);
        head.setTag("headline");
        card.addView(head);
        // At most the first two lines are shown directly.
        for (int i = 0; i < Math.min(2, lines.size()); i++) {
            TextView line = text(lines.get(i), 15f, 0xFFE4E9ED, false);
            line.setPadding(0, dp(5), 0, 0);
            line.setTag("line");
            card.addView(line);
        }
        // Four lines plus a detail show two lines, and More holds lines three and four and the
        // detail joined by spaces.
        List<String> hidden = new ArrayList<>(lines.subList(Math.min(2, lines.size()), lines.size()));
        if (detail != null && !detail.trim().isEmpty()) hidden.add(detail.trim());
        if (!hidden.isEmpty()) {
            TextView more = text("More", 14f, tint.number, true);
            more.setTag("more");
            more.setMinHeight(dp(32));
            more.setGravity(Gravity.CENTER_VERTICAL);
            more.setPadding(0, dp(6), 0, 0);
            TextView body = text(String.join(" ", hidden), 15f, 0xFFE4E9ED, false);
            body.setVisibility(View.GONE);
            body.setTag("more-text");
            more.setOnClickListener(v -> {
                boolean opening = body.getVisibility() != View.VISIBLE;
                body.setVisibility(opening ? View.VISIBLE : View.GONE);
                more.setText(opening ? "Less" : "More");
                // Each opened panel holds the minute reload back until it is closed or its card is
                // removed.
                open += opening ? 1 : -1;
            });
            card.addView(more);
            card.addView(body);
        }
        if (meta != null && !meta.isEmpty()) {
            TextView note = text(meta, 13f, 0xFFC8D0D8, false);
            note.setPadding(0, dp(6), 0, 0);
            note.setTag("meta");
            card.addView(note);
        }

        // The tap row is always the card's last child; emailItem() relies on that when inserting
        // its button.
        if (target != null) card.addView(taps(card, target, s));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // A top margin only when the list already holds something, matching spaced().
        if (s.list.getChildCount() > 0) lp.topMargin = dp(4);
        card.setLayoutParams(lp);
        return card;
    }

    // --- taps -----------------------------------------------------------

    View taps(LinearLayout card, Store.Target target, Section s) {
        // Chips wrap onto new lines with an 8 dp gap.
        FlowRow row = new FlowRow(this, dp(8));
        row.setTag("taps");
        row.setPadding(0, dp(12), 0, 0);
        List<TextView> all = new ArrayList<>();
        // Ledger targets get four chips including Finish; all others get the three standard ones.
        for (String[] chip : ledger(target) ? LEDGER_CHIPS : CHIPS) {
            // Done is LIME, Remind and Finish are BLUE, the rest STEEL.
            TextView c = chip(chip[1].equals("done") ? Clay.Kind.LIME
                            : chip[1].equals("remind") || chip[1].equals("finish")
                            ? Clay.Kind.BLUE : Clay.Kind.STEEL,
                    chip[2], chip[1]);
            c.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            c.setMinHeight(dp(40));
            // The list is filled before any click can happen, so each handler sees every chip to
            // disable.
            c.setOnClickListener(v -> tap(card, target, chip[0], all, s));
            all.add(c);
            row.addView(c);
        }
        return row;
    }

    /** Sends one tap; the buttons stay disabled until the house answers. */
    void tap(LinearLayout card, Store.Target target, String choice, List<TextView> chips, Section s) {
        // All chips are disabled so a second tap cannot be sent while the first waits; an older
        // error note is cleared.
        for (TextView chip : chips) chip.setEnabled(false);
        View stale = card.findViewWithTag("tap-error");
        if (stale != null) card.removeView(stale);
        // Balanced by saving-- in tapped() or in either encoding failure below.
        saving++;

        String body;
        try {
            // Topic taps carry a tap id kept per row and choice, so a retried Remind reuses its id
            // while Done on the same row gets its own.
            if (target.topic) {
                body = new JSONObject()
                        .put("topic_id", target.topicId).put("delivery_id", target.deliveryId)
                        .put("choice", choice)
                        .put("tap_id", tapIds.computeIfAbsent(target.key() + "|" + choice,
                                k -> UUID.randomUUID().toString()))
                        .toString();
            } else {
                // Item taps send the row's edition, or JSON null when there is none.
                body = new JSONObject()
                        .put("item_id", target.itemId).put("choice", choice)
                        .put("edition", target.edition == null ? JSONObject.NULL : target.edition)
                        .toString();
            }
        } catch (Exception unencodable) {
            saving--;
            for (TextView chip : chips) chip.setEnabled(true);
            return;
        }
        // Done on a Keep row is sent as a Keep "check" op instead of a tap.
        boolean done = keepDone(target, choice);
        if (done) {
            try {
                body = new JSONObject().put("op", "check").put("item_id", target.itemId)
                        .put("op_id", keepOps.computeIfAbsent(target.key(),
                                k -> opId()))
                        .toString();
            } catch (Exception unencodable) {
                saving--;
                for (TextView chip : chips) chip.setEnabled(true);
                return;
            }
        }
        // Three endpoints: Keep ops, topic taps on the feed, and item taps on the hub.
        String endpoint = done ? "/colony/api/keep/op" : target.topic ? "/feed/api/tap"
                : "/colony/api/hub/tap";
        String sent = body;

        House.worker.execute(() -> {
            House.Reply reply = null;
            try {
                reply = House.transport.send("POST", endpoint, sent);
            } catch (IOException | RuntimeException transport) {
                // No reply: handled as a failure.
            }
            House.Reply answered = reply;
            // The result is handled on the main thread with everything needed to update this one
            // card.
            main.post(() -> tapped(card, target, chips, s, answered, done, choice));
        });
    }

    void tapped(LinearLayout card, Store.Target target, List<TextView> chips, Section s,
                House.Reply reply, boolean done, String choice) {
        // Released first, whatever the outcome.
        saving--;
        String reason = reply == null ? "no connection to the house" : "HTTP " + reply.code;
        boolean ok = false;
        // A 2xx without an ok field counts as success; a 2xx with an unparsable body fails with
        // its own reason.
        if (reply != null && reply.code >= 200 && reply.code < 300) {
            try {
                ok = new JSONObject(reply.body).optBoolean("ok", true);
            } catch (Exception unparsed) {
                reason = "the house didn\u2019t confirm it";
            }
        } else if (reply != null) {
            try {
                String word = Words.str(new JSONObject(reply.body), "error");
                if (word != null && word.length() <= 80) reason = word;
            } catch (Exception nonJson) {
            }
        }
        // A ledger task that was already deleted is treated as done.
        if (!ok && ledger(target) && reply != null && reply.code == 409 && "deleted".equals(reason)) {
            // A 409 "deleted" on a ledger task means it is gone already, so it is handled as a
            // success.
            Toast.makeText(this, "That task was already deleted.",
                    Toast.LENGTH_SHORT).show();
            ok = true;
        }

        if (ok) {
            // Recording the current loadSeq lets an older in-flight fetch not restore the row,
            // while the next fetch clears the entry.
            gone.put(target.key(), new Tapped(target, loadSeq, choice));
            store.drop(target);
            // Take the saved copy with the row dropped, if it is the brief on screen.
            if (shown != null) {
                // The saved copy, now without the row, replaces shown only when its time equals
                // shownAt, that is, when it is the same brief.
                Store.Saved now = store.load();
                if (now != null && now.at == shownAt) shown = now.brief;
            }
            ViewGroup holder = (ViewGroup) card.getParent();
            if (holder != null) {
                // An expanded More panel on this card no longer holds back the minute refresh.
                View more = card.findViewWithTag("more-text");
                // If this card's More panel was open, its count is released before the card goes.
                if (more != null && more.getVisibility() == View.VISIBLE) open--;
                holder.removeView(card);
            }
            // Updates the count pill and adds the empty line when the last card went.
            recount(s);
            return;
        }
        // A Keep conflict clears the op id, leaves a flash and reloads; the chips stay disabled
        // and the reload's render rebuilds the card.
        if (done && reply != null && reply.code == 409) {
            keepOps.remove(target.key());
            keepFlash = "That item changed in Keep — list refreshed.";
            load();
            return;
        }

        for (TextView chip : chips) chip.setEnabled(true);
        // Chips are enabled first so a retry is possible after sign-in.
        if (reply != null && reply.signedOut()) {
            status = Status.SIGNED_OUT;
            lockMoney();
            signInToast();
            signIn();
            return;
        }
        // A ledger Finish refused with admin_required gets its own message.
        boolean winding = ledger(target) && reply != null && reply.code == 403
                && "admin_required".equals(reason);
        // Keep Done failures use the Keep wording; others show the reason under the card, tagged
        // so the next tap removes it.
        TextView note = text(done ? keepRefusal(reply)
                : winding ? "Finish it needs Sam\u2019s own sign-in. Nothing was sent."
                : "Couldn\u2019t save that tap (" + reason + "). Nothing changed \u2014 try again.",
                13f, 0xFFF2F5F7, true);
        note.setTag("tap-error");
        note.setPadding(0, dp(8), 0, 0);
        card.addView(note);
    }

    /** True when the tap is Done on a Keep row. */
    static boolean keepDone(Store.Target target, String choice) {
        // Done is the white choice; only item rows whose id starts "keep:" count.
        return !target.topic && target.itemId != null
                && target.itemId.startsWith("keep:") && "white".equals(choice);
    }

    void signInToast() {
        Toast.makeText(this,
                "Your house sign-in has ended. Sign in, then tap again.",
                Toast.LENGTH_LONG).show();
    }

    void recount(Section s) {
        // Same counting as finish(); the empty line is added only if not already there.
        int live = 0;
        for (int i = 0; i < s.list.getChildCount(); i++) {
            if (String.valueOf(s.list.getChildAt(i).getTag()).startsWith("item:")) live++;
        }
        s.count.setText(String.valueOf(live));
        if (live == 0 && s.list.findViewWithTag("empty") == null) {
            TextView empty = text(s.empty, 15f, 0xFFC8D0D8, false);
            empty.setTag("empty");
            empty.setPadding(dp(4), dp(6), dp(4), dp(4));
            s.list.addView(empty);
        }
    }

    /**
     * Opens the calendar app at the given time; if none can, falls back to a
     * Google Calendar web link.
     */
    void openCalendar(String startCell, String httpHref) {
        // An unreadable start time opens the calendar at the current time.
        ZonedDateTime when = Words.when(startCell);
        long millis = when != null ? when.toInstant().toEpochMilli() : System.currentTimeMillis();
        try {
            startActivity(calendarIntent(millis));
            return;
        } catch (ActivityNotFoundException | SecurityException absent) {
            // When no calendar app can open the time, only Google Calendar web links are opened as
            // a fallback.
            if (httpHref != null && httpHref.startsWith("https://calendar.google.com/")) {
                view(httpHref);
            }
        }
    }

    static Intent calendarIntent(long millis) {
        // Opens the system calendar provider's time URI at the given epoch milliseconds.
        return new Intent(Intent.ACTION_VIEW,
                Uri.parse("content://com.android.calendar/time/" + millis))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    void view(String href) {
        try {
            // The browsable category limits handlers to ones that accept web links; none found
            // shows a short message.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(href))
                    .addCategory(Intent.CATEGORY_BROWSABLE));
        } catch (ActivityNotFoundException | SecurityException absent) {
            Toast.makeText(this, "No app is available for this link",
                    Toast.LENGTH_SHORT).show();
        }
    }

    // --- leaf widgets ---------------------------------------------------

    TextView text(String value, float sp, int color, boolean clean) {
        // clean picks the heavier face; every text uses line spacing 1.12.
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        view.setTextColor(color);
        view.setTypeface(Typeface.create(clean ? "sans-serif-black" : "sans-serif", Typeface.NORMAL));
        view.setLineSpacing(0, 1.12f);
        return view;
    }

    /** Gives a card the panel glass in the current tint, padded inside its margin. */
    Glass panel(LinearLayout card, int padDp) {
        // Padding is the given dp plus the glass margin, so content sits inside the drawn panel.
        Glass skin = new Glass(tint, Glass.Form.PANEL, density);
        int m = skin.margin();
        card.setBackground(skin);
        card.setPadding(dp(padDp) + m, dp(padDp) + m, dp(padDp) + m, dp(padDp) + m);
        return skin;
    }

    TextView pill(String value, String tag) {
        TextView v = text(value, 14f, 0xFFF2F5F7, true);
        // Pills take the current tint with a fixed trim and a minimum height that includes the
        // glass margin.
        Glass skin = new Glass(tint, Glass.Form.PILL, density);
        skin.trim = 0xFFA8E10C;
        int m = skin.margin();
        v.setBackground(skin);
        v.setGravity(Gravity.CENTER);
        v.setTag(tag);
        v.setClickable(true);
        v.setFocusable(true);
        v.setPadding(dp(14) + m, m, dp(14) + m, m);
        v.setMinHeight(dp(38) + 2 * m);
        v.setIncludeFontPadding(false);
        return v;
    }

    /** A tap button on a clay background. */
    TextView chip(Clay.Kind kind, String value, String tag) {
        // Text colour follows the chip kind so it reads against its clay.
        TextView v = text(value, 14f, kind == Clay.Kind.LIME ? 0xFF0B1200 : kind == Clay.Kind.BLUE ? 0xFF00131D : 0xFFF2F5F7, true);
        Clay skin = new Clay(kind, density);
        v.setBackground(skin);
        v.setGravity(Gravity.CENTER);
        v.setTag(tag);
        v.setClickable(true);
        v.setFocusable(true);
        // The extra bottom padding leaves room for the clay's under edge.
        v.setPadding(dp(14), 0, dp(14), skin.under());
        v.setMinHeight(dp(36) + skin.under());
        v.setIncludeFontPadding(false);
        return v;
    }

    /** A small capsule label; fill 0 means the neutral grey, and the text colour follows the fill. */
    TextView label(String value, int fill) {
        // Text colour is matched to each known fill; any other fill, including 0, gets the light
        // text.
        TextView v = text(value, 11f, fill == 0xFFA8E10C ? 0xFF0B1200
                : fill == 0xFF19A7E8 ? 0xFF001018 : fill == 0xFFF5B42A ? 0xFF1A1000
                : fill == 0xFFFF5A4E ? 0xFF1A0200 : 0xFFF2F5F7, true);
        v.setLetterSpacing(0.12f);
        v.setPadding(dp(9), dp(5), dp(9), dp(5));
        GradientDrawable mark = new GradientDrawable();
        // A radius far larger than the label rounds both ends fully.
        mark.setCornerRadius(dp(999));
        mark.setColor(fill == 0 ? 0xFF2A333C : fill);
        v.setBackground(mark);
        return v;
    }

    /** A panel with a message and one action button. */
    View notice(String tagName, String body, String actionTitle, View.OnClickListener action) {
        // Parameters are set on the card itself, so callers add it without passing any.
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setTag(tagName);
        panel(card, 16);
        TextView copy = text(body, 15f, 0xFFF2F5F7, true);
        card.addView(copy);
        TextView button = pill(actionTitle, tagName + "-button");
        button.setOnClickListener(action);
        LinearLayout.LayoutParams lp = wrap();
        lp.topMargin = dp(12);
        card.addView(button, lp);
        LinearLayout.LayoutParams outer = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        outer.topMargin = dp(8);
        card.setLayoutParams(outer);
        return card;
    }

    /**
     * Wrap-content in both directions; callers often add margins to the returned object.
     */
    static LinearLayout.LayoutParams wrap() {
        return new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * LOADING until the first answer and again after Try again; the others are set by answer() and
     * by failed taps or adds.
     */
    enum Status {
        LOADING, LIVE, OFFLINE, SIGNED_OUT, FAILED
    }

    /**
     * box holds the header, note and list; list holds only the row views; empty is the text used
     * when list ends up with no rows.
     */
    static final class Section {
        LinearLayout box, list;
        TextView count;
        String empty;
    }

    /** A project's rows, by kind; each entry is {row, kind}. */
    static final class Group {
        /**
         * Each list holds {row, kind} pairs for one project tag.
         */
        final String id, name;
        final List<Object[]> calls = new ArrayList<>(), todos = new ArrayList<>(),
                emails = new ArrayList<>(), topics = new ArrayList<>();

        Group(String id, String name) { this.id = id; this.name = name; }

        /**
         * Used for the project card's total pill and to drop empty groups.
         */
        int total() { return calls.size() + todos.size() + emails.size() + topics.size(); }

        /** The counts as words, e.g. "2 decisions · 1 email". */
        String counts() {
            // Two decisions and one email give "2 decisions · 1 email"; kinds with no rows are
            // left out.
            List<String> parts = new ArrayList<>();
            if (!calls.isEmpty()) {
                parts.add(calls.size() + (calls.size() == 1 ? " decision" : " decisions"));
            }
            if (!todos.isEmpty()) {
                parts.add(todos.size() + (todos.size() == 1 ? " to-do" : " to-dos"));
            }
            if (!emails.isEmpty()) {
                parts.add(emails.size() + (emails.size() == 1 ? " email" : " emails"));
            }
            if (!topics.isEmpty()) {
                parts.add(topics.size() + (topics.size() == 1
                        ? " briefing item" : " briefing items"));
            }
            return String.join(" \u00B7 ", parts);
        }
    }
}
