/*
 * Runs a full-screen home screen made of a five-page pager over a backdrop, with an apps drawer
 * that can be laid over the top. Pages 0 to 2 show RemoteViews snapshots, page 3 is a remote
 * control and page 4 is a lazily built feed. Each size change of the host leads to renderForSize,
 * which clears per-page state, renders page 0 in-process and queues pages 1 and 2 on a single
 * background thread. Results are posted back to the main-thread handler and installed only if
 * their nonce still matches the page's token. The revisions, tokens, options and busy arrays are
 * indexed by page 0 to 2 and are written only on the main thread.
 */
package com.bravonor.frontpage;

import android.app.Activity;
import android.app.ActivityOptions;
import android.app.PendingIntent;
import android.app.role.RoleManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Insets;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.ResultReceiver;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

public class FullscreenDashboard extends Activity {
    static final String[] PAGES = {
            "com.example.frontpage",
            "com.familyhq.widgetprototype",
            "com.example.workpage"
    };
    /**
     * Preference files watched only while the drawer is open: showApps registers themeChanged on
     * each one and forgetTheme removes it.
     */
    static final String[] THEME_PREFS = {
            "complete-theme",
            "phone-theme-selection"
    };
    static final String OLD_SCHOOL = "old_school_remote";
    /**
     * Pager indexes for the remote and feed pages; the per-page arrays hold only indexes 0 to 2,
     * so code that touches them must keep the page below REMOTE.
     */
    static final int REMOTE = 3;
    static final int FEED = 4;
    /**
     * Delay after renderForSize before the feed is built, when no touch or page change has built
     * it already.
     */
    static final long FEED_PRELOAD_MS = 600L;
    private static final int MENU_REQUEST = 161;
    /**
     * Fallback for selectionId when the page 0 result carries no widget entry.
     */
    static final int DASHBOARD_ID = 1879048191;

    LauncherPager pager;
    FrameLayout host;
    ElkBackdrop elk;
    View drawer;
    View drawerPage;
    /**
     * 0 means the apps grid; any other value is a tab picked through showDrawerTab, and
     * closeDrawer resets it to 0.
     */
    int drawerTab;
    /**
     * Zero until the first render; requestPage and refreshPages do nothing while renderedWidth is
     * 0.
     */
    int renderedWidth;
    int renderedHeight;
    int selectionId;
    private RemotePage oldRemote;
    FeedPage feed;
    /**
     * True between onResume and onPause; it is copied into a newly built FeedPage and decides
     * whether a newly built old remote is resumed at once.
     */
    private boolean foreground;
    /**
     * While true, immersive leaves the system bars alone; onResume sets it back to false.
     */
    boolean systemBarsShown;
    NativeRemotePage nativeRemote;
    private boolean menuLaunched;

    /**
     * Main-looper handler on which page results, retries and theme rebuilds run; onDestroy clears
     * every callback posted to it.
     */
    final Handler watcher = new Handler(Looper.getMainLooper());
    /**
     * Last installed revision per page, sent as the base revision with the next request.
     */
    final String[] revisions = {"", "", ""};
    /**
     * Nonce of the newest request per page; a result or error is acted on only while its nonce
     * still equals this entry.
     */
    final String[] tokens = {"", "", ""};
    /**
     * Options PendingIntent from the latest installed result for each page; pageOptions sends it.
     */
    final PendingIntent[] options = new PendingIntent[3];
    /**
     * Set while a request for that page is in flight, so each page has at most one request queued
     * at a time.
     */
    final boolean[] busy = new boolean[3];
    /**
     * One daemon thread, so snapshots run one after another off the main thread; after shutdownNow
     * in onDestroy, execute throws RejectedExecutionException, which requestPage catches.
     */
    final ExecutorService inflater = Executors.newSingleThreadExecutor(work -> {
        Thread thread = new Thread(work, "home-page-inflate");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Reposts itself every 30 seconds for as long as it stays scheduled; onPause and onDestroy
     * remove it.
     */
    final Runnable checkTheme = new Runnable() {
        @Override
        public void run() {
            if (isFinishing() || isDestroyed()) return;
            refreshPages();
            watcher.postDelayed(this, 30_000L);
        }
    };
    final Runnable preloadFeed = () -> {
        if (!isFinishing() && !isDestroyed()) feed();
    };
    /**
     * Reads the host size when it runs rather than when it was posted, so a burst of size changes
     * ends in one render of the latest size.
     */
    final Runnable resize = () -> {
        if (host != null && host.getWidth() > 0 && host.getHeight() > 0) {
            renderForSize(host.getWidth(), host.getHeight());
        }
    };
    /**
     * showApps closes and rebuilds the drawer, which resets drawerTab and the search field, so
     * both are captured first and restored on the new drawer.
     */
    final Runnable retheme = () -> {
        if (drawer == null || isDestroyed()) return;
        int tab = drawerTab;
        String query = ((EditText) drawer.findViewWithTag("app-search")).getText().toString();
        showApps();
        ((EditText) drawer.findViewWithTag("app-search")).setText(query);
        if (tab != 0) showDrawerTab(tab);
    };
    final SharedPreferences.OnSharedPreferenceChangeListener themeChanged =
            (preferences, key) -> {
                // Removing before posting merges several preference writes in a row into a single
                // rebuild.
                watcher.removeCallbacks(retheme);
                watcher.post(retheme);
            };
    final SharedPreferences.OnSharedPreferenceChangeListener picked =
            (preferences, key) -> watcher.post(this::refreshPages);

    /**
     * Forwards a reply to receive on the main looper, holding the dashboard only weakly so a
     * pending reply does not keep a destroyed activity alive.
     */
    static final class PageReply extends ResultReceiver {
        final WeakReference<FullscreenDashboard> owner;
        final int page;
        final String token;

        PageReply(FullscreenDashboard dashboard, int page, String token) {
            // Passing the handler makes onReceiveResult run on the main thread, where the page
            // arrays are safe to touch.
            super(dashboard.watcher);
            this.owner = new WeakReference<>(dashboard);
            this.page = page;
            this.token = token;
        }

        @Override
        protected void onReceiveResult(int code, Bundle result) {
            FullscreenDashboard dashboard = owner.get();
            if (dashboard != null) {
                dashboard.receive(page, token, code, result);
            }
        }
    }

    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        getWindow().setDecorFitsSystemWindows(false);
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        getWindow().setNavigationBarColor(Color.TRANSPARENT);
        getWindow().setNavigationBarContrastEnforced(false);
        WindowManager.LayoutParams attributes = getWindow().getAttributes();
        attributes.layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        getWindow().setAttributes(attributes);
        // Initial selection until install reads a widget id from the page 0 result.
        selectionId = DashboardBridge.selection(this);

        host = new FrameLayout(this) {
            @Override
            protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
                super.onSizeChanged(width, height, oldWidth, oldHeight);
                // A zero size carries no layout, so it never replaces the pending resize.
                if (width <= 0 || height <= 0) return;
                watcher.removeCallbacks(resize);
                watcher.post(resize);
            }
        };
        host.setBackgroundColor(Color.BLACK);
        elk = new ElkBackdrop(this);
        host.addView(elk, new FrameLayout.LayoutParams(-1, -1));
        pager = new LauncherPager(this);
        host.addView(pager, new FrameLayout.LayoutParams(-1, -1));
        // Clamps the stored or saved page to 0..FEED; a stored 7 becomes 4 and a stored -1 becomes
        // 0.
        pager.page = Math.max(0, Math.min(FEED, saved == null
                ? getSharedPreferences("launcher-home", MODE_PRIVATE).getInt("page", 0)
                : saved.getInt("page", 0)));

        // Runs after each page change: stores the page, announces it, opens the feed if needed and
        // tells both remotes about the new visibility.
        pager.changed = () -> {
            // min(FEED,...) in onCreate keeps this index in range.
            getSharedPreferences("launcher-home", MODE_PRIVATE).edit()
                    .putInt("page", pager.page).apply();
            // Labels indexed by pager.page, one for each of the five pages.
            String[] names = {"Front", "Home", "Work", "Remote", "Feed"};
            pager.announceForAccessibility(names[pager.page] + " page");
            if (pager.page == FEED) feed().opened();
            enterMenu();
            if (oldRemote != null) {
                oldRemote.visibilityChanged();
                if (pager.page == REMOTE) {
                    oldRemote.skin();
                    oldRemote.check();
                }
            }
        };
        // Pages 0 to 2 show loading placeholders until the first size-driven render replaces them.
        nativeRemote = new NativeRemotePage(this, pager.pages[REMOTE]);
        for (int page = 0; page < 3; page++) {
            String name = new String[]{"Front", "Home", "Work"}[page];
            placeholder(page, "Loading " + name + " page…");
        }
        if (pager.page == FEED) feed();
        // Returning false leaves the touch to the pager; the first touch only builds the feed if
        // it is still missing.
        pager.setOnTouchListener((view, event) -> {
            if (feed == null) feed();
            return false;
        });
        pager.openApps = this::showApps;
        pager.setContentDescription(
                "Home pages. Swipe left or right to change page; swipe up to open apps.");
        pager.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override
            public void onInitializeAccessibilityNodeInfo(View view, AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(view, info);
                // Custom action id for opening the apps panel.
                info.addAction(new AccessibilityNodeInfo.AccessibilityAction(
                        1879048190, "Open apps and home settings"));
            }

            @Override
            public boolean performAccessibilityAction(View view, int action, Bundle arguments) {
                // Same id as the custom action added above; any other action goes to the default
                // handling.
                if (action == 1879048190) {
                    showApps();
                    return true;
                }
                return super.performAccessibilityAction(view, action, arguments);
            }
        });
        // Only an open drawer is padded; the insets are returned untouched so the other children
        // still receive them.
        host.setOnApplyWindowInsetsListener((view, windowInsets) -> {
            Insets safe = windowInsets.getInsets(WindowInsets.Type.displayCutout());
            View openDrawer = drawer;
            if (openDrawer != null) {
                // Keep the drawer's bottom above the keyboard when it is shown.
                Insets ime = windowInsets.getInsets(WindowInsets.Type.ime());
                openDrawer.setPadding(safe.left + dp(18), safe.top + dp(24),
                        safe.right + dp(18), dp(16) + Math.max(safe.bottom, ime.bottom));
            }
            return windowInsets;
        });
        setContentView(host);
        getSharedPreferences("phone-theme-selection", MODE_PRIVATE)
                .registerOnSharedPreferenceChangeListener(picked);
        // The launching intent may choose a page or open the old remote.
        applyEntry(getIntent());
        // Rebuilds the old remote after recreation when onSaveInstanceState recorded that it was
        // showing.
        if (saved != null && saved.getBoolean(OLD_SCHOOL)) {
            showOldRemote();
        }
        FrontArtJob.schedule(this);
        FrontWeatherJob.ensure(this);
    }

    /**
     * Builds the feed once on demand and starts it in the current foreground state, so a feed
     * built while resumed begins resumed.
     */
    FeedPage feed() {
        if (feed == null) {
            feed = new FeedPage(this, pager.pages[FEED]);
            feed.resumed = foreground;
        }
        return feed;
    }

    /**
     * Converts dp to pixels and rounds; at density 2.75, 18 dp gives 49.5, which rounds to 50
     * pixels.
     */
    int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Hides the status and navigation bars, letting a swipe show them briefly, unless
     * systemBarsShown asks to keep them.
     */
    void immersive() {
        if (systemBarsShown) return;
        WindowInsetsController controller = getWindow().getInsetsController();
        if (controller == null) return;
        controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        controller.hide(WindowInsets.Type.systemBars());
    }

    @Override
    public void onResume() {
        super.onResume();
        if (nativeRemote != null) nativeRemote.onResume();
        LauncherUpdates.foreground(this);
        InboxCarry.soon(this);
        LauncherUpdates.automatic(this);
        FrontWeatherJob.freshen(this);
        systemBarsShown = false;
        immersive();
        watcher.removeCallbacks(checkTheme);
        watcher.postDelayed(checkTheme, 30_000L);
        // A refresh before the first render has no size to render at, so it waits for
        // renderForSize.
        if (renderedWidth > 0) refreshPages();
        FeedPage openFeed = feed;
        if (openFeed != null) openFeed.resume();
        foreground = true;
        enterMenu();
        if (oldRemote != null) oldRemote.resume();
    }

    @Override
    public void onPause() {
        if (nativeRemote != null) nativeRemote.onPause();
        watcher.removeCallbacks(checkTheme);
        // foreground is cleared before the pages pause, so nothing built during the pause starts
        // resumed.
        foreground = false;
        if (oldRemote != null) oldRemote.pause();
        FeedPage openFeed = feed;
        if (openFeed != null) openFeed.pause();
        super.onPause();
    }

    @Override
    public void onWindowFocusChanged(boolean focused) {
        super.onWindowFocusChanged(focused);
        if (focused) immersive();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stores the new intent so getIntent reflects it, which onActivityResult relies on when it
        // checks OLD_SCHOOL.
        setIntent(intent);
        closeDrawer();
        applyEntry(intent);
        immersive();
        refreshPages();
    }

    /**
     * Tells the native remote it is visible only when the remote page is the current page.
     */
    private void enterMenu() {
        if (pager.page == REMOTE && nativeRemote != null) nativeRemote.onShown();
    }

    void openOldSchoolFromRemote() {
        pager.select(REMOTE, false);
        showOldRemote();
    }

    /**
     * Replaces the remote page's contents with a back button above the old remote; if the old
     * remote already exists it does nothing.
     */
    private void showOldRemote() {
        if (oldRemote != null) return;
        FrameLayout page = pager.pages[REMOTE];
        page.removeAllViews();
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        page.addView(layout, new FrameLayout.LayoutParams(-1, -1));
        Button back = new Button(this);
        back.setText("Back to new remote");
        back.setTag("back-to-new-remote");
        back.setOnClickListener(view -> showNewRemote());
        layout.addView(back, new LinearLayout.LayoutParams(-1, -2));
        FrameLayout remote = new FrameLayout(this);
        layout.addView(remote, new LinearLayout.LayoutParams(-1, 0, 1f));
        oldRemote = new RemotePage(this, remote);
        if (foreground) oldRemote.resume();
    }

    /**
     * Pauses and destroys the old remote before swapping the native remote view back in, or the
     * remoteFront view when there is no native remote.
     */
    private void showNewRemote() {
        menuLaunched = false;
        if (oldRemote != null) {
            oldRemote.pause();
            oldRemote.destroy();
            oldRemote = null;
        }
        FrameLayout page = pager.pages[REMOTE];
        page.removeAllViews();
        page.addView(nativeRemote != null ? nativeRemote.rootView()
                : TvEyesActivity.remoteFront(this));
        enterMenu();
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (request == MENU_REQUEST) {
            menuLaunched = false;
            // The menu result is ignored while the old remote is showing or was requested by the
            // current intent.
            if (oldRemote != null || getIntent().getBooleanExtra(OLD_SCHOOL, false)) return;
            // A cancelled result or missing data gives 0; an OK result with adjacent_page 2 opens
            // Work, and adjacent_page 3 falls back to 0.
            int choice = result == RESULT_OK && data != null
                    ? data.getIntExtra("adjacent_page", 0)
                    : 0;
            // Only the Work and Feed pages may be returned to; anything else goes Front.
            if (choice != 2 && choice != FEED) {
                choice = 0;
            }
            pager.select(choice, false);
            return;
        }
        // Voice results are delivered only while the old remote exists.
        if (request == RemotePage.VOICE_REQUEST) {
            if (oldRemote != null) oldRemote.heard(result, data);
        }
    }

    void applyEntry(Intent intent) {
        if (intent == null) return;
        if (intent.getBooleanExtra(OLD_SCHOOL, false)) {
            pager.select(REMOTE, false);
            showOldRemote();
            // Consume the extra so a later recreation does not reopen it.
            intent.removeExtra(OLD_SCHOOL);
            return;
        }
        // launcher_page accepts only 0 to 2; a value such as 4 leaves the current page unchanged.
        if (!intent.hasExtra("launcher_page")) return;
        int page = intent.getIntExtra("launcher_page", 0);
        if (page >= 0 && page < 3) pager.select(page, false);
    }

    @Override
    protected void onSaveInstanceState(Bundle out) {
        // The page and whether the old remote is showing are restored in onCreate.
        out.putInt("page", pager.page);
        out.putBoolean(OLD_SCHOOL, oldRemote != null);
        super.onSaveInstanceState(out);
    }

    @Override
    public void onBackPressed() {
        // Back inside a drawer tab returns to the apps grid before closing anything.
        if (drawer != null && drawerTab != 0) {
            showDrawerTab(0);
            return;
        }
        if (drawer != null) { closeDrawer(); return; }
        // On the remote page, back goes to the old remote first; if it does not use it, the new
        // remote returns.
        if (pager.page == REMOTE && oldRemote != null) {
            if (!oldRemote.back()) {
                showNewRemote();
            }
            return;
        }
        // The feed may consume back itself before it is treated like any other page.
        if (pager.page == FEED && feed.back()) return;
        // Any other page goes back to Front with animation before back is passed on.
        if (pager.page != 0) {
            pager.select(0, true);
            return;
        }
        RoleManager roleManager = getSystemService(RoleManager.class);
        // When this app holds the home role, back on the Front page does nothing; otherwise the
        // default handling finishes the activity.
        if (roleManager != null && roleManager.isRoleHeld(RoleManager.ROLE_HOME)) return;
        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        forgetTheme();
        getSharedPreferences("phone-theme-selection", MODE_PRIVATE)
                .unregisterOnSharedPreferenceChangeListener(picked);
        // Drops pending retries, rebuilds and page results so none runs after destruction.
        watcher.removeCallbacksAndMessages(null);
        if (oldRemote != null) {
            oldRemote.destroy();
        }
        FeedPage openFeed = feed;
        if (openFeed != null) openFeed.destroy();
        // Clearing tokens makes any result that still arrives fail the nonce match in receive.
        Arrays.fill(tokens, "");
        inflater.shutdownNow();
        super.onDestroy();
    }

    /**
     * Does nothing when the size equals the last rendered size; otherwise tokens, busy flags and
     * revisions are reset so results for the old size are ignored and the new requests carry no
     * old revision.
     */
    void renderForSize(int width, int height) {
        if (isFinishing() || isDestroyed() || width < 1 || height < 1) return;
        if (width == renderedWidth && height == renderedHeight) return;
        renderedWidth = width;
        renderedHeight = height;
        for (int page = 0; page < 3; page++) {
            tokens[page] = "";
            busy[page] = false;
            revisions[page] = "";
        }
        try {
            // The Front page is rendered in-process.
            Bundle home = DashboardBridge.snapshot(
                    this, widthDp(), heightDp(), /* revision */ null);
            acceptLocal(0, home);
        } catch (RuntimeException localError) {
            placeholder(0, "Front page unavailable. Apps and Settings remain available.");
        }
        // Pages 1 and 2 go through the background thread and arrive later through receive.
        requestPage(1);
        requestPage(2);
        immersive();
        FeedPage openFeed = feed;
        // With no feed yet, building it is delayed; an existing feed only needs to relayout.
        if (openFeed == null) watcher.postDelayed(preloadFeed, FEED_PRELOAD_MS);
        else openFeed.resize();
    }

    /**
     * Host height in dp, clamped to 80..2400; 2400 pixels at density 3 gives 800, while 100 pixels
     * gives 33 and is raised to 80.
     */
    int heightDp() {
        return Math.max(80, Math.min(2_400,
                Math.round(renderedHeight / getResources().getDisplayMetrics().density)));
    }

    int widthDp() {
        return Math.max(80, Math.min(2_400,
                Math.round(renderedWidth / getResources().getDisplayMetrics().density)));
    }

    /**
     * Path used by page 0: no token or epoch checks, and a result without views leaves the current
     * page contents in place.
     */
    void acceptLocal(int page, Bundle result) {
        RemoteViews remote = DashboardBridge.parcel(result, "views", RemoteViews.class);
        if (remote == null) return;
        View view = remote.apply(this, pager.pages[page]);
        install(page, view, result);
    }

    /**
     * Hides the three theme background views inside the content, syncs the backdrop, then records
     * the revision and options; page 0 also updates selectionId.
     */
    void install(int page, View child, Bundle result) {
        // Marks real page content, as opposed to the placeholder.
        child.setTag("dashboard-content");
        GlassLook.on(this);
        for (int id : new int[]{R.id.theme_background, R.id.home_theme_background,
                R.id.work_theme_background}) {
            View asset = child.findViewById(id);
            if (asset != null) asset.setVisibility(View.INVISIBLE);
        }
        if (elk != null) elk.sync();
        // A view updated with reapply is already attached, so it is added only when it came from a
        // fresh apply.
        if (child.getParent() != pager.pages[page]) {
            pager.pages[page].removeAllViews();
            pager.pages[page].addView(child, new FrameLayout.LayoutParams(-1, -1));
        }
        revisions[page] = result.getString("revision", "");
        options[page] = DashboardBridge.parcel(result, "options", PendingIntent.class);
        if (page == 0) {
            selectionId = result.getInt("widget", DASHBOARD_ID);
        }
    }

    /**
     * If real content is already showing, the message appears as a toast and the content stays;
     * otherwise the page shows the message with a Retry button.
     */
    void placeholder(int page, String text) {
        if (pager.pages[page].findViewWithTag("dashboard-content") != null) {
            Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
            return;
        }
        LinearLayout empty = new LinearLayout(this);
        empty.setGravity(Gravity.CENTER);
        empty.setOrientation(LinearLayout.VERTICAL);
        empty.setPadding(dp(36), dp(48), dp(36), dp(36));
        TextView message = new TextView(this);
        message.setText(text);
        message.setTextColor(0xFFFFEDCE);
        message.setTextSize(20f);
        message.setGravity(Gravity.CENTER);
        empty.addView(message);
        Button retry = new Button(this);
        retry.setText("Retry page");
        retry.setOnClickListener(view -> {
            // Clearing busy lets the retry through even if an earlier request is still marked as
            // in flight.
            busy[page] = false;
            requestPage(page);
        });
        empty.addView(retry);
        pager.pages[page].removeAllViews();
        pager.pages[page].addView(empty, new FrameLayout.LayoutParams(-1, -1));
    }

    /**
     * Requests all three rendered pages again and refreshes the feed's home data; before the first
     * render it does nothing.
     */
    void refreshPages() {
        if (renderedWidth == 0 || isDestroyed()) return;
        for (int page = 0; page < 3; page++) requestPage(page);
        FeedPage openFeed = feed;
        if (openFeed != null) openFeed.refreshHome();
    }

    void requestPage(int page) {
        // Wait out a glass mode flip before asking for a page.
        if (GlassMigration.flipping) {
            if (isFinishing() || isDestroyed()) return;
            watcher.postDelayed(() -> requestPage(page), 250L);
            return;
        }
        if (busy[page] || renderedWidth == 0 || isFinishing() || isDestroyed()) return;
        // The epoch is captured before the work starts, so receive can tell whether the glass mode
        // changed in the meantime.
        int epoch = GlassMigration.epoch;
        busy[page] = true;
        String nonce = UUID.randomUUID().toString();
        tokens[page] = nonce;
        // Size and revision are read here on the main thread and captured, so the worker never
        // reads activity fields.
        int width = widthDp();
        int height = heightDp();
        String revision = revisions[page];
        try {
            inflater.execute(() -> {
                // One failing provider must not wipe every page; this page can retry.
                try {
                    Bundle result = UnifiedPages.snapshot(this, page, width, height, revision);
                    result.putString("token", nonce);
                    result.putInt("glass-epoch", epoch);
                    // Success is reported with code 0; receive still checks the token and epoch
                    // inside the result.
                    watcher.post(() -> receive(page, nonce, 0, result));
                } catch (RuntimeException error) {
                    watcher.post(() -> {
                        // An error for an outdated request leaves the page and its busy flag
                        // alone.
                        if (!tokens[page].equals(nonce)) return;
                        busy[page] = false;
                        placeholder(page, "Page unavailable. Apps and Settings remain available; retry this page.");
                    });
                }
            });
        } catch (RejectedExecutionException closing) {
            // The executor is shut down, so the flag is cleared and no request stays marked as in
            // flight.
            busy[page] = false;
        }
    }

    /**
     * Writes a local ResultReceiver to a parcel and reads it back, producing a receiver that
     * forwards send calls through the original's binder.
     */
    static ResultReceiver wireReply(ResultReceiver sameProcess) {
        Parcel parcel = Parcel.obtain();
        try {
            sameProcess.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            return ResultReceiver.CREATOR.createFromParcel(parcel);
        } finally {
            parcel.recycle();
        }
    }

    void receive(int page, String nonce, int code, Bundle result) {
        // A result counts only if the activity is alive, the nonce is still the page's token and
        // the bundle carries that same token.
        if (isDestroyed() || isFinishing() || !tokens[page].equals(nonce)
                || result == null || !nonce.equals(result.getString("token"))) return;
        // busy is cleared before any retry below, so requestPage can issue the new request.
        busy[page] = false;
        if (result.containsKey("glass-epoch")
                && result.getInt("glass-epoch") != GlassMigration.epoch) {
            // Rendered for a different glass epoch: ask again instead of inflating it.
            requestPage(page);
            return;
        }
        // Anything other than code 0 with protocol 1 is shown as the result's error message, or a
        // generic one.
        if (code != 0 || result.getInt("protocol", 0) != 1) {
            placeholder(page, result.getString("error", "Page unavailable."));
            return;
        }
        // An unchanged result keeps the current view, revision and options.
        if (result.getBoolean("unchanged")) return;
        RemoteViews remote = DashboardBridge.parcel(
                result, "views", RemoteViews.class);
        if (remote == null) {
            placeholder(page, "Invalid page response. Retry.");
            return;
        }
        // Never unmount page content while a finger owns the pager; retry shortly.
        if (pager.dragging) {
            watcher.postDelayed(() -> receive(page, nonce, code, result), 200L);
            return;
        }
        try {
            // Reuse the live view when possible; fall back to a fresh inflate.
            View existing = pager.pages[page].findViewWithTag("dashboard-content");
            View view;
            if (existing == null) {
                view = remote.apply(this, pager.pages[page]);
            } else {
                try {
                    remote.reapply(this, existing);
                    view = existing;
                } catch (RuntimeException mismatch) {
                    view = remote.apply(this, pager.pages[page]);
                }
            }
            if (isDestroyed() || !tokens[page].equals(nonce)) return;
            install(page, view, result);
        } catch (RuntimeException error) {
            // Any failure while applying views leaves a placeholder, or a toast if content is
            // already showing.
            placeholder(page, "Page could not render. Retry from Apps.");
        }
    }

    /**
     * Unregisters the theme listeners, removes the drawer, resets the drawer state and hides the
     * keyboard.
     */
    void closeDrawer() {
        if (drawer == null) return;
        forgetTheme();
        host.removeView(drawer);
        drawer = null;
        drawerPage = null;
        drawerTab = 0;
        WindowInsetsController controller = getWindow().getInsetsController();
        if (controller != null) controller.hide(WindowInsets.Type.ime());
    }

    void showDrawerTab(int tab) {
        if (drawer == null) return;
        // Leaving the apps grid hides the keyboard; tab 0 keeps it, as the search field lives
        // there.
        if (tab != 0) {
            WindowInsetsController controller = getWindow().getInsetsController();
            if (controller != null) controller.hide(WindowInsets.Type.ime());
        }
        LauncherAppsPanel.select(this, tab);
    }

    void forgetTheme() {
        watcher.removeCallbacks(retheme);
        for (String name : THEME_PREFS) {
            getSharedPreferences(name, MODE_PRIVATE)
                    .unregisterOnSharedPreferenceChangeListener(themeChanged);
        }
    }

    /**
     * Closes any open drawer first so only one exists, then asks for insets again so the listener
     * in onCreate pads the new drawer.
     */
    void showApps() {
        closeDrawer();
        drawer = LauncherAppsPanel.create(this);
        host.addView(drawer, new FrameLayout.LayoutParams(-1, -1));
        host.requestApplyInsets();
        for (String name : THEME_PREFS) {
            getSharedPreferences(name, MODE_PRIVATE)
                    .registerOnSharedPreferenceChangeListener(themeChanged);
        }
    }

    void pageOptions() {
        // Options exist only for pages 0 to 2; this check also keeps the index within the options
        // array.
        if (pager.page == REMOTE || pager.page == FEED) {
            Toast.makeText(
                    this,
                    "Theme options are on the Front, Home and Work pages.",
                    Toast.LENGTH_SHORT).show();
            return;
        }
        if (options[pager.page] == null) {
            Toast.makeText(
                    this,
                    "Page is still loading; retry shortly.",
                    Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            options[pager.page].send(this, 0, null, null, null, null,
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE
                            ? ActivityOptions.makeBasic()
                            .setPendingIntentBackgroundActivityStartMode(
                                    ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED)
                            .toBundle()
                            : null);
        } catch (PendingIntent.CanceledException canceled) {
            Toast.makeText(
                    this,
                    "Refresh the page, then retry options.",
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Asks for the home role when the system offers it and this app lacks it; otherwise opens home
     * settings, falling back to general settings if that screen is missing.
     */
    void chooseHome() {
        RoleManager roleManager = getSystemService(RoleManager.class);
        try {
            if (roleManager != null
                    && roleManager.isRoleAvailable(RoleManager.ROLE_HOME)
                    && !roleManager.isRoleHeld(RoleManager.ROLE_HOME)) {
                startActivityForResult(
                        roleManager.createRequestRoleIntent(RoleManager.ROLE_HOME), 41);
                return;
            }
            startActivity(new Intent(Settings.ACTION_HOME_SETTINGS));
        } catch (ActivityNotFoundException unavailable) {
            startActivity(new Intent(Settings.ACTION_SETTINGS));
        }
    }

    /**
     * Opens home settings so another home app can be chosen, falling back to general settings if
     * that screen is missing.
     */
    void restoreHome() {
        try {
            startActivity(new Intent(Settings.ACTION_HOME_SETTINGS));
        } catch (ActivityNotFoundException unavailable) {
            startActivity(new Intent(Settings.ACTION_SETTINGS));
        }
    }
}
