/*
 * Runs the direct TV remote screen. onCreate reads the phone's trust store and then shows one of
 * three things: the service front, the enrollment screen, or the remote that showRemote builds.
 * Each visible session starts in start(). It takes a new surface generation and picks a path on
 * the single-threaded control executor: a probe for older trust, locate() for v2 trust. connect()
 * then opens the box, loads the menu and starts a 7.5 s refresh chain. tick() redraws every
 * second, and maybeLost() probes a quiet or transiently refused link, turning the result into a
 * refusal or a hand-over to TvRemoteActivity. Every posted or background step checks the
 * generation it began with, so work from an ended session is dropped. lifecycleLock orders locate
 * attempts and client adoption against onStop.
 */
package com.bravonor.frontpage;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.bravonor.remote.AndroidKeys;
import com.bravonor.remote.Attempt;
import com.bravonor.remote.BoxAddressNotes;
import com.bravonor.remote.BoxClient;
import com.bravonor.remote.EpisodePicker;
import com.bravonor.remote.GatewayEnrollTransport;
import com.bravonor.remote.Issuer;
import com.bravonor.remote.RelayEnroll;
import com.bravonor.remote.RemoteController;
import com.bravonor.remote.RemoteDiscovery;
import com.bravonor.remote.RemotePath;
import com.bravonor.remote.RemoteSurface;
import com.bravonor.remote.ShowFilter;
import com.bravonor.remote.Trust;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.IntConsumer;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

import javax.net.ssl.SSLException;

import org.json.JSONObject;

/**
 * The direct TV remote: finds the selected box on this network, connects to it
 * with the phone's trusted grant and key, and drives its menus. When the box is
 * not reachable directly, it hands over to TvRemoteActivity. The Choose-a-Service
 * front is MenuRemoteView; the classic pads appear only under the classic_pads extra.
 */
public final class BoxRemoteActivity extends Activity implements MenuHost {
    static final String BOX_HOST = "192.168.1.164"; // fallback address of the home box; showRemote() prefers the last good address
    /**
     * GRID_COLUMNS sets the card width in drawTiles. The margin rule in addTileGrid drops the
     * right gap on odd indexes, which is the last column only while this stays 2.
     */
    static final int BG = 0xFF000000, INK = 0xFFE6E9EF, MUTED = 0xFF9AA3B2, GRID_COLUMNS = 2;
    /**
     * blockingRefusal compares refusals against HOME_WAITING and CABIN_NO_ADDRESS by exact text,
     * so editing these strings changes the blocking behaviour as well as the wording.
     */
    static final String HOME_WAITING = "Home: waiting for its setup.", CABIN_NO_ADDRESS = "The Cabin TV isn't reachable from this phone yet: its address isn't known (cabin discovery comes later). Choose Home TV to use the home TV.", SETUP_DIDNT_FINISH = "Setup didn't finish. Ask the crew to open enrollment again.", NO_PICTURE_LINE = "No TV picture right now. The buttons still work.", NOT_VERIFIED_LINE = "This phone couldn't verify the new trust. Nothing changed. Tell the crew.", ASK_TO_OPEN_LINE = "That didn't go through. Ask the crew to open enrollment, then tap Trust this phone again.", NOT_TRUSTED_FOUND = "A TV on this network that this phone doesn't trust. Not connected.", LIMITS_LINE = "Protected video (Heat) shows black. The picture is quick snapshots, not video.";
    static String notOnWifi(boolean cabin) { return "The " + (cabin ? "Cabin" : "Home") + " TV isn't on this Wi-Fi."; }
    static String looking(boolean cabin) { return "Looking for the " + (cabin ? "Cabin" : "Home") + " TV on this Wi-Fi…"; }
    /**
     * Together with READY_TRIES this lets a box that is still getting ready receive up to 8 extra
     * connects 15 s apart, about two minutes in all, before its refusal line is shown.
     */
    static final long READY_RETRY_MS = 15000L;
    static final int READY_TRIES = 8;
    // Classic pads are shown only under this extra; otherwise the Choose-a-Service front opens.
    static final String EXTRA_CLASSIC = "classic_pads";
    /**
     * When present, the notice replaces the expiry notice on the line view in showRemote. goAway
     * sends the decision line to TvRemoteActivity under the same key name.
     */
    static final String EXTRA_NOTICE = "notice";
    /**
     * When this extra is true, showMenuFront embeds the front in a LauncherPager and finishes with
     * the adjacent page as the result instead of showing the front alone.
     */
    static final String FROM_PAGER = "from_launcher_remote_page";

    /**
     * adopt() replaces box during a locate, and ctl is rebuilt with it, so the controller always
     * wraps the client currently in use.
     */
    Trust trust; AndroidKeys keys; BoxClient box; RemoteController ctl;
    /**
     * openedTile is the service whose contents are shown (null means the service list).
     * pendingTile is the one tap held before the first menu, and serviceDeadline is its monotonic
     * expiry.
     */
    private RemoteController.Tile openedTile, pendingTile; private boolean searchOpen; private long serviceDeadline;
    /**
     * pickerSeason 0 means no season is chosen yet. pickerNote is a validation message, and
     * pickerResult is the outcome line of the last picker send, shown under the service header.
     */
    private EditText pickerSeasonField, pickerEpisodeField; private RemoteController.Tile pickerTile; private int pickerSeason; private String pickerNote, pickerResult; private String selectedShow;
    /**
     * Both lists are the views render() enables and dims. tileViews is rebuilt on every draw,
     * while controlViews keeps the pad and nav buttons.
     */
    final List<View> tileViews = new ArrayList<>();
    final List<View> controlViews = new ArrayList<>();
    private String showQuery = "";
    /**
     * showSearchFor holds the action|query|version key of the page the current showQuery belongs
     * to. A different page clears the query.
     */
    LinearLayout tiles; private LinearLayout showListBox; private String showSearchFor;
    /**
     * -1 means no refresh chain yet. scheduleMenuRefresh stores the generation that owns the
     * running chain.
     */
    private int refreshGeneration = -1;
    /** Whether the Watch apps flap is expanded. */
    private boolean showWatchApps;
    /**
     * A snapshot of the last loaded tiles, set on the main thread by loadMenu. serviceTiles orders
     * from this rather than the live controller list.
     */
    private List<RemoteController.Tile> displayedServices = Collections.emptyList();
    /**
     * Non-null means the Choose-a-Service front is on screen. render, drawTiles, menuKey and start
     * all branch on it.
     */
    MenuRemoteView menuFront;

    /**
     * visible follows onStart/onStop. leaving is set once by goAway and stops further decisions
     * and probes. connects and probes only count calls.
     */
    TextView status, line, chip, menuLine; ClassicPads classicPads; boolean visible; volatile boolean leaving; int connects, probes; RemotePath.Path menuPath;
    /**
     * Created lazily on a bounded pool thread the first time locateRun reaches mDNS discovery.
     */
    RemoteDiscovery.Source discovery;
    final RemoteSurface surface = new RemoteSurface();

    /**
     * Attempt.NONE is the empty slot. locate() and cancelActiveLocate() read and replace it only
     * under lifecycleLock.
     */
    volatile Attempt locateAttempt = Attempt.NONE;
    /** Guards the locate attempt and adoption against the activity stopping. */
    final Object lifecycleLock = new Object();
    /**
     * Probes an arbitrary candidate address, unlike probe, which always probes the current host.
     */
    Function<String,RemotePath.Probe> probeAt = h -> RemotePath.tcpProbe(h, BoxClient.PORT);
    /** Opens a session at an address, bound to the given attempt. */
    HostOpener openAt = (h, a) -> { final BoxClient b = new BoxClient(h, BoxClient.PORT, trust, keys, this.clock).during(a); b.open(); return b; };
    /**
     * Element 0 is read as a String and element 1 as an Integer by locateRun. A null result skips
     * both discovery and relay notes.
     */
    Supplier<Object[]> myAddr = () -> NsdSource.myAddress(this);
    /** Signed box address notes from the relay; any failure reads as no notes. */
    interface NotesSource { List<RemoteDiscovery.Found> fetch(Attempt attempt); }
    NotesSource relayNotes = attempt -> {
        // Uses wall-clock time for the notes check, while the attempt bounds run on the monotonic
        // clock.
        try { return BoxAddressNotes.fetch(Issuer.key(), trust.authorizedBoxes(), System.currentTimeMillis(), attempt); }
        catch (Exception e) { return Collections.emptyList(); }
    };
    interface Act { RemoteController.Outcome go(); }
    interface HostOpener { BoxClient open(String host, Attempt attempt) throws Exception; }
    /**
     * OK means a client was adopted. UNPROVEN means a box answered but could not prove it is
     * trusted. NO covers timeouts, stale state and every other failure.
     */
    enum Tried { OK, UNPROVEN, NO }

    /**
     * null means no address is known, which happens for the cabin box without a remembered
     * address. start(), maybeLost() and locateRun all check for it.
     */
    String host = BOX_HOST; // overwritten in showRemote() from the last good address
    /**
     * Set and cleared on the main thread around each maybeLost probe, so only one probe runs at a
     * time.
     */
    volatile boolean probing;
    long lastRefusedProbeMono = -1L; // refusal probes: at most one per 30s window
    final Handler main = new Handler(Looper.getMainLooper());
    /**
     * One thread serializes enrollment, opens, menu loads, presses and the final close, so they
     * never overlap on the box client.
     */
    final ExecutorService control = Executors.newSingleThreadExecutor();
    /**
     * Reads host at call time, so after adopt() it probes the newly adopted address.
     */
    Supplier<RemotePath.Probe> probe = () -> RemotePath.tcpProbe(host, BoxClient.PORT);
    final BoxClient.Clock clock = new BoxClient.Clock() {
        public long monoMs() { return SystemClock.elapsedRealtime(); }
        public long wallMs() { return System.currentTimeMillis(); }
    };
    Supplier<RelayEnroll.Transport> enrollTransport = GatewayEnrollTransport::new;

    // Keys pressed before the first menu loads are held (at most six, no
    // repeats) and replayed once it arrives; a held service tap expires after 30s.
    private final List<String> pendingKeys = new ArrayList<>();

    void cancelActiveLocate() {
        // The lock keeps this from racing locate() while it swaps the slot. NONE itself is never
        // cancelled.
        synchronized (lifecycleLock) {
            final Attempt current = locateAttempt;
            if (current != Attempt.NONE) current.cancel();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_SECURE keeps this window out of screenshots and off non-secure displays.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        try {
            keys = new AndroidKeys();
            // The trust file sits in the no-backup directory, so platform backups leave it out.
            trust = new Trust(new File(getNoBackupFilesDir(), "remote-trust.json"), Issuer.key(), keys);
        } catch (Exception e) {
            // trust and box stay null on this path. Because onStart only starts a session when box
            // is set, no connection is attempted.
            setContentView(text("The TV remote can't start: its trust store is unreadable. The crew can fix this; nothing was reset."));
            return;
        }
        // Without a grant and outside classic mode, only the front is shown. box stays null, so no
        // session starts until enrollment recreates the activity.
        if (trust.grantInUse() == null && !classicMode()) { showMenuFront(); return; }
        if (trust.grantInUse() == null) { showEnroll(); return; }
        showRemote();
    }

    TextView text(String value) {
        final TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(17);
        view.setTextColor(INK);
        view.setPadding(dp(16), dp(12), dp(16), dp(12));
        return view;
    }

    /**
     * Rounds to whole pixels. For example, at density 2.75, dp(16) = 44.
     */
    @Override public int dp(float value) { return Math.round(value * getResources().getDisplayMetrics().density); }

    @Override public Trust trust() { return trust; }

    @Override public List<View> controlViews() { return controlViews; }

    @Override public void openOldSchool() {
        startActivity(new Intent(this, FullscreenDashboard.class).putExtra("old_school_remote", true));
    }

    Button button(String label, String tag, View.OnClickListener listener) {
        final Button b = new Button(this);
        b.setText(label);
        b.setTag(tag);
        b.setOnClickListener(listener);
        return b;
    }

    /**
     * Runs on the control executor, so enrollment queues behind any press or open in flight. The
     * button stays disabled until a result arrives, and on success it is never re-enabled because
     * onEnrolled takes over.
     */
    void enrollNow(final Button button, final TextView result, final Runnable onEnrolled) {
        button.setEnabled(false);
        result.setText("Trusting this phone…");
        control.execute(() -> {
            RelayEnroll.Result outcome;
            try { outcome = RelayEnroll.enroll(enrollTransport.get(), keys, trust, System.currentTimeMillis()); }
            catch (Exception e) { outcome = RelayEnroll.Result.MAY_HAVE_COMPLETED; }
            final RelayEnroll.Result done = outcome;
            main.post(() -> {
                if (done == RelayEnroll.Result.ENROLLED) { onEnrolled.run(); return; }
                button.setEnabled(true);
                // Every result other than ENROLLED, MAY_HAVE_COMPLETED or NOT_VERIFIED falls
                // through to ASK_TO_OPEN_LINE.
                result.setText(done == RelayEnroll.Result.MAY_HAVE_COMPLETED ? SETUP_DIDNT_FINISH
                        : done == RelayEnroll.Result.NOT_VERIFIED ? NOT_VERIFIED_LINE : ASK_TO_OPEN_LINE);
            });
        });
    }

    boolean classicMode() { return getIntent().getBooleanExtra(EXTRA_CLASSIC, false); }

    void showEnroll() {
        final LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setPadding(dp(16), dp(16), dp(16), dp(16));
        column.addView(text("To use the TV remote directly, trust this phone once.\n\n1. Ask the crew to open enrollment.\n2. Then tap Trust this phone."));
        final TextView result = text("");
        result.setTag("remote-enroll-result");
        // A grant in use that is not v2 means this phone is trusting again.
        final boolean retrust = trust.grantInUse() != null && !trust.isV2();
        final Button enroll = button(retrust ? "Trust this phone again" : "Trust this phone",
                retrust ? "remote-retrust" : "remote-enroll", null);
        // recreate() reruns onCreate, which now finds the new grant and goes to showRemote.
        enroll.setOnClickListener(v -> enrollNow(enroll, result, this::recreate));
        column.addView(enroll);
        column.addView(result);
        // In classic mode the pads go above the enrollment text at index 0, and the whole column
        // scrolls.
        if (classicMode()) {
            final ScrollView scroll = new ScrollView(this);
            column.addView(classicPads = new ClassicPads(this, false), 0);
            scroll.addView(column);
            setContentView(scroll);
            return;
        }
        setContentView(column);
    }

    void showMenuFront() {
        menuFront = new MenuRemoteView(this, this);
        menuFront.services();
        if (!getIntent().getBooleanExtra(FROM_PAGER, false)) { setContentView(menuFront); return; }
        // Opened from the launcher pager: sit on its remote page and report any page change back.
        final LauncherPager pager = new LauncherPager(this);
        pager.page = 3;
        pager.scrolling = pager.page;
        pager.pages[pager.page].addView(menuFront);
        pager.changed = () -> {
            setResult(RESULT_OK, new Intent().putExtra("adjacent_page", pager.page));
            finish();
        };
        setContentView(pager);
    }

    @Override
    public void selectTarget(String target) {
        // Choosing the box already selected does nothing.
        if (target.equals(trust.selectedBox())) return;
        if (!trust.authorizedBoxes().contains(target)) {
            // An older non-v2 grant that does not cover this box sends the user to trust again. A
            // v2 grant just shows that the box awaits setup.
            if (trust.grantInUse() != null && !trust.isV2()) { showEnroll(); return; }
            Toast.makeText(this, "This TV is waiting for setup.", Toast.LENGTH_SHORT).show();
            return;
        }
        // Recreates only when select() reports a change. A save failure shows a toast and keeps
        // the current screen.
        try { if (trust.select(target)) recreate(); }
        catch (IOException e) { Toast.makeText(this, "Could not save the TV choice.", Toast.LENGTH_SHORT).show(); }
    }

    @Override
    public void menuKey(String key) {
        if (ctl != null && surface.tilesEnabled(SystemClock.elapsedRealtime())) {
            run(() -> "back".equals(key) || "home".equals(key) ? ctl.homeOrBack(key) : ctl.key(key));
            return;
        }
        if (menuFront != null && !blockingRefusal() && pendingKeys.size() < 6 && !pendingKeys.contains(key)) pendingKeys.add(key);
    }

    @Override
    public void openService(RemoteController.Tile tile) {
        if (trust.grantInUse() == null) { showEnroll(); return; }
        if (tile == null) return;
        if (ctl != null && surface.tilesEnabled(SystemClock.elapsedRealtime())) { activateTile(tile); return; }
        if (surface.hasRefusal() && blockingRefusal()) {
            Toast.makeText(this, surface.refusal(), Toast.LENGTH_SHORT).show();
            return;
        }
        // Held until the first menu loads.
        pendingTile = tile;
        serviceDeadline = SystemClock.elapsedRealtime() + 30000L;
    }

    /** Services in display order: family walls first, then platforms, channels, libraries, other family walls, menus, then any remaining walls. */
    @Override
    public List<RemoteController.Tile> serviceTiles() {
        final List<RemoteController.Tile> ordered = new ArrayList<>();
        // The three fixed family walls come first in the listed order. The contains check keeps
        // each tile once across all later passes.
        for (String family : new String[] {"family:alex", "family:sam", "family:robin"})
            for (RemoteController.Tile t : displayedServices)
                if (t.a.equals("open_wall") && t.q.equals(family) && !ordered.contains(t)) ordered.add(t);
        // Each group pairs an action with a query prefix, where null accepts any query. Every pass
        // skips the two excluded platform walls and the tv_shows and movies menus.
        final String[][] groups = {{"open_wall", "platform:"}, {"channel_folder", null}, {"open_wall", "library:"},
                {"open_wall", "family:"}, {"open_menu", null}};
        for (String[] group : groups)
            for (RemoteController.Tile t : displayedServices) {
                if (!t.a.equals(group[0]) || (group[1] != null && !t.q.startsWith(group[1]))
                        || t.q.equals("platform:pluto") || t.q.equals("platform:tubi")
                        || ("open_menu".equals(t.a) && ("tv_shows".equals(t.q) || "movies".equals(t.q)))
                        || ordered.contains(t)) continue;
                ordered.add(t);
            }
        // Walls that matched no prefix come last. For example, an open_wall with query news:x
        // lands here. The tv_shows and movies menus never appear in this list.
        for (RemoteController.Tile t : displayedServices)
            if (t.a.equals("open_wall") && !t.q.equals("platform:pluto") && !t.q.equals("platform:tubi") && !ordered.contains(t)) ordered.add(t);
        return ordered;
    }

    void showRemote() {
        final ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(BG);
        final LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setPadding(dp(12), dp(12), dp(12), dp(12));
        // The box id alone decides cabin versus home for the chip, the picker state and the host
        // choice.
        final boolean cabin = "v6-cabin".equals(trust.selectedBox());
        // The home box uses its remembered address, else BOX_HOST. The cabin box uses only its
        // remembered address, so host is null when none was saved.
        host = (cabin || trust.lastGoodAddress() != null) ? trust.lastGoodAddress() : BOX_HOST;
        // The Home/Cabin switch appears only when the grant authorizes more than one box.
        if (trust.authorizedBoxes().size() > 1) column.addView(boxPicker(cabin));
        status = text("");
        status.setTag("remote-status");
        column.addView(status);
        line = text("");
        line.setTag("remote-line");
        column.addView(line);
        menuLine = text("");
        menuLine.setTag("remote-menu-state");
        menuLine.setTextSize(14);
        menuLine.setTextColor(MUTED);
        column.addView(menuLine);
        tiles = new LinearLayout(this);
        tiles.setOrientation(LinearLayout.VERTICAL);
        tiles.setTag("remote-tiles");
        column.addView(tiles);
        final LinearLayout nav = new LinearLayout(this);
        nav.setGravity(Gravity.CENTER);
        // Both buttons are in controlViews, so render() disables them. run() ignores presses made
        // before ctl exists.
        final Button back = button("Back", "remote-back", v -> run(() -> ctl.homeOrBack("back")));
        final Button home = button("TV Home", "remote-home", v -> run(() -> ctl.homeOrBack("home")));
        nav.addView(back);
        nav.addView(home);
        controlViews.add(back);
        controlViews.add(home);
        column.addView(nav);
        chip = text(cabin ? "DIRECT · Cabin TV" : "DIRECT · Home TV");
        chip.setTag("remote-path-chip");
        chip.setTextSize(14);
        chip.setTextColor(0xFF06210F);
        chip.setBackgroundColor(0xFF3DDC84);
        column.addView(chip);
        final JSONObject grant = trust.grantInUse();
        // An older, non-v2 grant offers a retrust button that recreates the activity after
        // success.
        if (grant != null && !trust.isV2()) {
            final TextView result = text("");
            result.setTag("remote-retrust-result");
            result.setTextSize(13);
            final Button retrust = button("Trust this phone again", "remote-retrust", null);
            retrust.setAllCaps(false);
            retrust.setOnClickListener(v -> enrollNow(retrust, result, this::recreate));
            column.addView(retrust);
            column.addView(result);
        }
        // Classic mode keeps only the pads, status and line on screen. tiles and menuLine stay
        // detached but are still updated by render.
        if (classicMode()) {
            column.removeAllViews();
            column.addView(classicPads = new ClassicPads(this, true));
            column.addView(status);
            column.addView(line);
        }
        if (classicMode()) {
            scroll.addView(column);
            setContentView(scroll);
        } else showMenuFront();
        // An incoming notice wins over the expiry notice, which is shown only when no notice
        // arrived.
        final String notice = getIntent() != null ? getIntent().getStringExtra(EXTRA_NOTICE) : null;
        if (notice != null) line.setText(notice);
        // With host null, the first client falls back to BOX_HOST while the endpoint label shows
        // "?". For v2 trust, locate() replaces both once a box is adopted.
        box = new BoxClient(host == null ? BOX_HOST : host, BoxClient.PORT, trust, keys, clock);
        surface.endpoint((host == null ? "?" : host) + ":" + BoxClient.PORT);
        final String expiry = trust.expiryNotice(System.currentTimeMillis());
        if (expiry != null && notice == null) line.setText(expiry);
        ctl = new RemoteController(box.asControllerBox());
        // If onStart already ran, the session starts now. Otherwise onStart starts it, since box
        // is now set.
        if (visible) start();
    }

    View dpad() {
        // A three-by-three grid whose null cells are empty spacers. Each key sends its second
        // value through ctl.key and is disabled with the other controls.
        final GridLayout grid = new GridLayout(this);
        grid.setColumnCount(3);
        final int cell = dp(52);
        final String[][] pad = {{null, null}, {"▲", "up"}, {null, null}, {"◀", "left"}, {"OK", "center"},
                {"▶", "right"}, {null, null}, {"▼", "down"}, {null, null}};
        for (String[] spot : pad) {
            final View view;
            if (spot[0] == null) view = new View(this);
            else {
                final Button key = button(spot[0], "remote-key-" + spot[1], v -> run(() -> ctl.key(spot[1])));
                key.setContentDescription(spot[1].equals("center") ? "OK" : spot[1]);
                controlViews.add(key);
                view = key;
            }
            final GridLayout.LayoutParams lp = new GridLayout.LayoutParams();
            lp.width = cell;
            lp.height = cell;
            lp.setMargins(dp(3), dp(3), dp(3), dp(3));
            grid.addView(view, lp);
        }
        final LinearLayout centered = new LinearLayout(this);
        centered.setGravity(Gravity.CENTER);
        centered.addView(grid);
        return centered;
    }

    View boxPicker(boolean cabin) {
        final LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER);
        final String[][] choices = {{"v6-home", "Home TV"}, {"v6-cabin", "Cabin TV"}};
        for (String[] choice : choices) {
            // select() returning true recreates the activity around the chosen box. With cabin
            // true, for example, only the Home button is enabled.
            final Button b = button(choice[1], "remote-box-" + (choice[0].equals("v6-home") ? "home" : "cabin"), v -> {
                try { if (trust.select(choice[0])) recreate(); }
                catch (IOException e) { line.setText("Couldn't save that choice. Nothing changed."); }
            });
            // Only the box not currently selected can be chosen.
            b.setEnabled(cabin != choice[0].equals("v6-cabin"));
            row.addView(b);
        }
        return row;
    }

    void start() {
        // A new generation makes every older posted or queued task from a previous session return
        // early.
        final int generation = surface.begin();
        tiles.removeAllViews();
        tileViews.clear();
        // On the front, any opened service is closed so the new session starts from the service
        // list.
        if (menuFront != null) { openedTile = null; menuFront.services(); }
        render();
        control.execute(() -> {
            if (!surface.current(generation)) return;
            String box = trust.selectedBox();
            // A v2 home box without a statement reports HOME_WAITING without touching the network.
            // The cabin box is exempt from this check.
            if (trust.isV2() && !"v6-cabin".equals(box) && !trust.hasStatement(box)) {
                main.post(() -> applyDecision(generation, new RemotePath.Decision(RemotePath.Path.NONE, HOME_WAITING)));
                return;
            }
            // Older trust has no locate: a null host reports CABIN_NO_ADDRESS, and otherwise one
            // probe of host decides between a decision and connect().
            if (!trust.isV2()) {
                if (host == null) {
                    main.post(() -> applyDecision(generation,
                            new RemotePath.Decision(RemotePath.Path.NONE, CABIN_NO_ADDRESS)));
                    return;
                }
                RemotePath.Probe probed = probe.get();
                if (probed != RemotePath.Probe.ANSWERED) {
                    RemotePath.Decision dec = RemotePath.onOpen("v6-cabin".equals(trust.selectedBox()), probed, null);
                    main.post(() -> applyDecision(generation, dec));
                    return;
                }
                // connect() queues its own task on this same single thread, so it runs after this
                // task returns.
                connect(generation);
                return;
            }
            // v2 trust: locate the selected box first; a decision means it was not reached.
            RemotePath.Decision located = locate(generation, box);
            if (located != null) {
                main.post(() -> applyDecision(generation, located));
                return;
            }
            if (!surface.current(generation)) return;
            connect(generation);
        });
        // Starts the once-a-second redraw chain for this generation. It ends when the generation
        // changes or onStop clears the handler.
        tick(generation);
    }

    void tick(final int generation) {
        if (!surface.current(generation)) return;
        render();
        // Redraws, checks the link, and reschedules itself; a stale generation ends the chain.
        maybeLost(generation);
        main.postDelayed(() -> tick(generation), 1000L);
    }

    void maybeLost(final int generation) {
        // Skipped while a probe is in flight or the activity is handing over.
        if (probing || leaving) return;
        final long now = SystemClock.elapsedRealtime();
        final boolean refused = surface.hasRefusal();
        final long sinceConfirmed = surface.msSinceConfirmed(now);
        // Only the transient line is probed, at most once per 30 s. Without a refusal, a menu
        // confirmed within 10 s is trusted. For example, with no refusal and a confirmation 12 s
        // ago a probe runs, and whileDirect is given max(12000, 10000) = 12000.
        if (refused && !transientRefusal(surface.refusal())) return; // only a transient refusal is probed
        if (refused && lastRefusedProbeMono >= 0 && (now - lastRefusedProbeMono) < 30000L) return; // transient refusal: at most one probe per 30s
        if (!refused && sinceConfirmed < 10000L) return; // recently confirmed: no probe
        if (refused) lastRefusedProbeMono = now;
        probing = true;
        control.execute(() -> {
            // With no address there is nothing to probe. The flag is still cleared on the main
            // thread, where it was set.
            if (host == null) { main.post(() -> probing = false); return; }
            probes++;
            RemotePath.Probe p = probe.get();
            RemotePath.Decision dec = RemotePath.whileDirect("v6-cabin".equals(trust.selectedBox()),
                    Math.max(sinceConfirmed, 10000L), p);
            // A refused link whose address answers the probe gets one reconnect instead of the decision.
            boolean retry = refused && p == RemotePath.Probe.ANSWERED;
            // The reconnect runs only for the current generation. In the retry case the probe's
            // decision is always dropped.
            if (retry && surface.current(generation)) connect(generation);
            main.post(() -> {
                probing = false;
                if (retry) return;
                applyDecision(generation, dec);
            });
        });
    }

    /** The one refusal that is worth probing and retrying. */
    static boolean transientRefusal(String refusal) {
        // Must match the exact line connect() records for a failure that isn't a Refused. That
        // line is what makes the link transient for maybeLost and render.
        return "The TV isn't responding.".equals(refusal);
    }

    void applyDecision(final int generation, final RemotePath.Decision dec) {
        // Stale or leaving decisions are dropped. A DIRECT path only updates menuPath.
        if (!surface.current(generation) || leaving) return;
        menuPath = dec.path;
        // Classic mode never hands over: an AWAY decision becomes a fixed refusal instead.
        if (classicMode() && dec.path == RemotePath.Path.AWAY) {
            surface.refused(generation, "Home TV is unavailable on this Wi-Fi.");
            render();
            return;
        }
        if (dec.path == RemotePath.Path.AWAY) { goAway(generation, dec); return; }
        if (dec.path == RemotePath.Path.NONE) { surface.refused(generation, dec.line); render(); }
    }

    void goAway(final int generation, final RemotePath.Decision dec) {
        // Re-checks state because it can be reached from posted tasks. Anything that is not a real
        // AWAY in non-classic mode goes back through applyDecision.
        if (!surface.current(generation) || leaving) return;
        if (classicMode() || dec.path != RemotePath.Path.AWAY) { applyDecision(generation, dec); return; }
        // leaving and surface.leave() stop further probes and decisions before the hand-over
        // starts.
        leaving = true;
        surface.leave();
        final Intent away = new Intent(this, TvRemoteActivity.class).putExtra("away", true);
        startActivity(away.putExtra("notice", dec.line));
        finish();
    }

    void render() {
        // status is null until showRemote runs, as on the enrollment screen or the front without a
        // grant, so there is nothing to draw.
        if (status == null) return;
        final long now = SystemClock.elapsedRealtime();
        // For the home box the status line hides while the link is fine or only transiently refused.
        final boolean home = trust != null && !"v6-cabin".equals(trust.selectedBox());
        // For example, with the home box and the refusal "The TV isn't responding.", status hides.
        // With HOME_WAITING it shows.
        boolean occupied = home && (!surface.hasRefusal() || transientRefusal(surface.refusal()));
        status.setVisibility(occupied ? View.GONE : View.VISIBLE);
        menuLine.setVisibility(home ? View.GONE : View.VISIBLE);
        status.setText(surface.statusLine(now));
        boolean enabled = surface.tilesEnabled(now);
        if (classicPads != null) classicPads.refresh(enabled);
        menuLine.setText(surface.menuLine(now));
        // With the menu front on screen, only a blocking refusal disables tiles and pads.
        final boolean blocked = menuFront != null && blockingRefusal();
        final boolean menuTiles = menuFront != null ? !blocked : enabled;
        for (View t : tileViews) { t.setEnabled(menuTiles); t.setAlpha(menuTiles ? 1f : 0.4f); }
        if (menuFront != null) menuFront.state(blocked ? surface.refusal() : null);
        final boolean padEnabled = menuFront != null ? !blocked : !surface.hasRefusal();
        for (View b : controlViews) { b.setEnabled(padEnabled); b.setAlpha(padEnabled ? 1f : 0.4f); }
    }
    boolean blockingRefusal() {
        // Trust-ending lines and the two setup lines block. These also stop menuKey and
        // openService from holding input.
        if (!surface.hasRefusal()) return false;
        final String r = surface.refusal();
        return RemoteController.trustEndingLine(r) || HOME_WAITING.equals(r) || CABIN_NO_ADDRESS.equals(r);
    }
    /** Dictation result for the classic pads. */
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == RemotePage.VOICE_REQUEST && classicPads != null) classicPads.heard(resultCode, data);
    }

    /** Sends on the control thread, then shows the outcome line with its latency. */
    void run(final Act act) {
        // The generation is captured here, so an outcome arriving after a restart never overwrites
        // the new session's line.
        if (ctl == null) return;
        final int generation = surface.generation();
        control.execute(() -> {
            long start = SystemClock.elapsedRealtime();
            // Runs on the control thread, in order with connect and menu loads. The reported
            // latency covers only this call.
            final RemoteController.Outcome out = act.go();
            final String msg = RemoteSurface.pressLine(out.line, SystemClock.elapsedRealtime() - start);
            main.post(() -> { if (surface.current(generation)) line.setText(msg); });
            // A press that changed the menu reloads it on the same thread with the captured
            // generation.
            if (out.refreshMenu) loadMenu(generation);
        });
    }

    /**
     * Runs call on the bounded pool until the monotonic deadline. On timeout
     * the fallback is returned and a late non-null result is handed to
     * closeLate. A failure inside call is rethrown: runtime exceptions as they
     * are, anything else wrapped in a CompletionException.
     */
    <T> T within(long boundMono, Callable<T> call, T fallback, final Consumer<T> closeLate) {
        long leftMs = boundMono - monoMs.getAsLong();
        // A deadline already passed returns the fallback without submitting anything. For example,
        // with the bound at 8000 and now at 6500, the wait is 1500 ms.
        if (leftMs <= 0) return fallback;
        final AtomicBoolean stopped = new AtomicBoolean();
        final Future<T> future = bounded.submit(() -> {
            T value = call.call();
            // The task sets stopped when it finishes. Finding it already set means the caller
            // timed out, so the value is closed here.
            if (stopped.getAndSet(true) && value != null && closeLate != null) closeLate.accept(value);
            return value;
        });
        try {
            return future.get(leftMs, TimeUnit.MILLISECONDS);
        } catch (TimeoutException timeout) {
            // The task can finish between the timed get and stopped being set, and then it never
            // sees the flag. A task that set the flag first is drained here instead. A failure from
            // that late call is ignored.
            if (stopped.getAndSet(true) && closeLate != null) try {
                final T late = future.get();
                if (late != null) closeLate.accept(late);
            } catch (Exception ignored) { }
            return fallback;
        } catch (ExecutionException crash) {
            final Throwable cause = crash.getCause();
            if (cause instanceof RuntimeException) throw (RuntimeException) cause;
            throw new CompletionException(cause);
        } catch (InterruptedException stop) {
            // The interrupt flag is restored for the caller. The submitted task is left to finish
            // on its pool thread.
            Thread.currentThread().interrupt();
            return fallback;
        }
    }

    /** Daemon threads for the bounded probes, discovery and opens. */
    final ExecutorService bounded =
            Executors.newCachedThreadPool(r -> {
                final Thread t = new Thread(r, "remote-locate");
                t.setDaemon(true);
                return t;
            });
    /** Injectable monotonic clock for the bounds. */
    LongSupplier monoMs = () -> SystemClock.elapsedRealtime();
    /** Whole limit for one locate. */
    long attemptMs = 8000L;

    /**
     * Locates the selected box within one attempt. The newest attempt owns
     * the slot and cancels the one before it. Returns null when a box was
     * adopted or the surface moved on, else the decision to show.
     */
    RemotePath.Decision locate(final int generation, final String box) {
        final long bound = monoMs.getAsLong() + attemptMs;
        final Attempt attempt = new Attempt(bound, monoMs);
        // A stale generation cancels the new attempt before publishing it. Otherwise the new
        // attempt takes the slot, and the previous one is cancelled.
        synchronized (lifecycleLock) {
            if (!surface.current(generation)) { attempt.cancel(); return null; }
            final Attempt old = locateAttempt;
            locateAttempt = attempt;
            if (old != Attempt.NONE) old.cancel();
        }
        try { return locateRun(generation, box, bound, attempt); }
        finally {
            // The attempt is always cancelled on exit. The slot is cleared only if no newer
            // attempt has taken it.
            attempt.cancel();
            synchronized (lifecycleLock) { if (locateAttempt == attempt) locateAttempt = Attempt.NONE; }
        }
    }

    /** Known host first, then mDNS candidates, then relay address notes; at most four addresses are tried. */
    RemotePath.Decision locateRun(final int generation, final String box, final long bound, final Attempt attempt) {
        final boolean cabin = "v6-cabin".equals(box);
        final Set<String> triedHosts = new LinkedHashSet<>();
        // An array, so tryAll can record an unproven box across both sources.
        final boolean[] unproven = {false};
        // Starts as NO_ROUTE so that, when no host is known, the final onOpen sees no route.
        RemotePath.Probe hostProbe = RemotePath.Probe.NO_ROUTE;
        if (host != null) {
            triedHosts.add(host);
            hostProbe = within(bound, () -> probe.get(), RemotePath.Probe.NO_ROUTE, null);
            if (hostProbe == RemotePath.Probe.ANSWERED) {
                final Tried o = tryHost(generation, host, box, bound, attempt);
                if (o == Tried.OK) return null;
                if (o == Tried.UNPROVEN) unproven[0] = true;
            }
        }
        if (!surface.current(generation)) return null;
        // Without this phone's own address, discovery and relay notes are skipped.
        final Object[] my = myAddr.get();
        if (my != null) {
            // Source 1: mDNS on this network, bounded by the attempt deadline.
            if (tryAll(generation, box, bound, attempt, triedHosts, unproven, RemoteDiscovery.candidates(within(bound, () -> { if (discovery == null) discovery = new NsdSource(this); return discovery.find(RemoteDiscovery.SERVICE, Math.min(4000L, Math.max(0L, bound - monoMs.getAsLong()))); }, Collections.<RemoteDiscovery.Found>emptyList(), null), box, (String) my[0], (Integer) my[1], triedHosts)))
                return null;
            // Source 2: the relay's address notes, while addresses and time remain.
            if (triedHosts.size() < 4 && surface.current(generation) && monoMs.getAsLong() < bound
                    && tryAll(generation, box, bound, attempt, triedHosts, unproven, RemoteDiscovery.candidates(within(bound, () -> relayNotes.fetch(attempt), Collections.<RemoteDiscovery.Found>emptyList(), null), box, (String) my[0], (Integer) my[1], triedHosts)))
                return null;
        }
        if (!surface.current(generation)) return null;
        // The final order is: an unproven box first, then the cabin's not-on-Wi-Fi line, then the
        // home decision from the known host's probe.
        if (unproven[0]) return new RemotePath.Decision(RemotePath.Path.NONE, NOT_TRUSTED_FOUND);
        if (cabin) return new RemotePath.Decision(RemotePath.Path.NONE, notOnWifi(true));
        return RemotePath.onOpen(false, hostProbe, null);
    }
    /** Probes and tries each candidate in order; true once one was adopted. */
    boolean tryAll(final int generation, final String box, final long bound, final Attempt attempt, final Set<String> tried, boolean[] unproven, final List<String> found) {
        // Each candidate counts toward the four once tried, even when its probe fails.
        for (final String candidate : found) {
            if (tried.size() >= 4) break;
            // Running out of time or generation ends the loop; locateRun re-checks the generation
            // itself.
            if (!surface.current(generation) || monoMs.getAsLong() >= bound) return false;
            tried.add(candidate);
            if (within(bound, () -> probeAt.apply(candidate), RemotePath.Probe.NO_ROUTE, null) != RemotePath.Probe.ANSWERED) continue;
            final Tried r = tryHost(generation, candidate, box, bound, attempt);
            if (r == Tried.OK) return true;
            if (r == Tried.UNPROVEN) unproven[0] = true;
        }
        return false;
    }

    Tried tryHost(final int generation, final String candidate, final String box, final long bound, final Attempt attempt) {
        try {
            // A null result means a timeout. A client that opens after that is closed by the late
            // hook.
            final BoxClient opened = within(bound, () -> openAt.open(candidate, attempt),
                    null, late -> { try { late.close(); } catch (Exception ignored) { } });
            if (opened == null) return Tried.NO;
            synchronized (lifecycleLock) {
                // Adopt only if the session, the selected box and the attempt are all unchanged;
                // otherwise the fresh client is closed.
                if (!surface.current(generation) || !box.equals(trust.selectedBox()) || !attempt.live()) {
                    try { opened.close(); } catch (Exception ignored) { }
                    return Tried.NO;
                }
                opened.detach();
                adopt(candidate, opened, true, box);
                return Tried.OK;
            }
        } catch (CompletionException e) {
            // within() wraps a checked failure in CompletionException, so the cause is read here.
            final Throwable cause = e.getCause();
            boolean refused = cause instanceof BoxClient.Refused;
            // The box could not prove its identity: a TV this phone does not trust.
            if (refused && "box_identity_refused".equals(((BoxClient.Refused) cause).code))
                return Tried.UNPROVEN;
            if (cause instanceof SSLException) return Tried.UNPROVEN;
            // Any other refusal: adopt a fresh, unopened client so connect() meets the refusal itself.
            if (refused) {
                synchronized (lifecycleLock) {
                    if (!surface.current(generation) || !box.equals(trust.selectedBox())) return Tried.NO;
                    adopt(candidate, new BoxClient(candidate, BoxClient.PORT, trust, keys, clock), false, box);
                    return Tried.OK;
                }
            }
            return Tried.NO;
        } catch (Exception e) { return Tried.NO; }
    }

    /** Called under lifecycleLock: takes the client over and remembers a pre-opened address as good. */
    void adopt(final String candidate, final BoxClient next, final boolean preOpenedNext, final String box) {
        host = candidate;
        this.box = next;
        ctl = new RemoteController(this.box.asControllerBox());
        // Tells connect() to skip open() once for an already-open client.
        preOpened = preOpenedNext;
        surface.endpoint(candidate + ":" + BoxClient.PORT);
        // Only an address that actually opened, for the box still selected, is saved as good. A
        // failure to save is ignored.
        if (preOpenedNext && box.equals(trust.selectedBox()))
            try { trust.goodAddress(candidate); } catch (IOException ignored) { }
    }

    /**
     * preOpened is written during a locate and read in connect. readyTries counts getting-ready
     * retries and resets after any successful open.
     */
    volatile boolean preOpened; int readyTries;
    /** Test seam: replaces the whole connect tail when set; null in production. */
    IntConsumer netSeam;
    void connect(final int generation) {
        connects++;
        // The path shows DIRECT from the moment a connect begins, even before it succeeds.
        menuPath = RemotePath.Path.DIRECT;
        if (netSeam != null) { netSeam.accept(generation); return; }
        control.execute(() -> {
            if (!surface.current(generation)) return;
            try {
                // Consumes the pre-opened flag exactly once. A later reconnect opens normally.
                if (preOpened) preOpened = false; else box.open();
                // Success resets the getting-ready retry count.
                readyTries = 0;
                // A failed grant refresh leaves the existing grant in use and does not fail the
                // connect.
                if (trust.refreshDue(System.currentTimeMillis()))
                    try { box.refreshGrant(); } catch (Exception ignored) { /* grant still good */ }
                // Order matters: the link is marked connected before the first menu load, and the
                // refresh chain starts after it.
                surface.connected(generation);
                loadMenu(generation);
                scheduleMenuRefresh(generation);
            } catch (BoxClient.Refused refused) {
                // A box that is still getting ready is asked again every 15s, up to READY_TRIES times.
                if (RemoteController.gettingReady(refused.code) && surface.current(generation)
                        && readyTries < READY_TRIES) {
                    readyTries++;
                    // The retry is posted on the main handler, so onStop's
                    // removeCallbacksAndMessages cancels pending retries.
                    main.postDelayed(() -> connect(generation), READY_RETRY_MS);
                    return;
                }
                surface.refused(generation, RemoteController.refusal(refused.code).line);
            } catch (Exception e) {
                // This is the transient line that maybeLost probes and that hides the home status
                // line.
                surface.refused(generation, "The TV isn't responding.");
            }
            main.post(this::render);
        });
    }
    /** Reloads the menu and always redraws. */
    void loadMenu(final int generation) { loadMenu(generation, true); }
    private void loadMenu(final int generation, final boolean notify) {
        // The confirmation is always recorded; a background refresh redraws
        // only when tiles were off or the menu version changed.
        if (!surface.current(generation)) return;
        try {
            // live is read before loading, so the first load after connecting always redraws.
            final boolean live = surface.tilesEnabled(SystemClock.elapsedRealtime());
            final String before = ctl.menuVersion;
            ctl.loadMenu();
            surface.menuConfirmed(generation, System.currentTimeMillis(), SystemClock.elapsedRealtime());
            // A quiet background refresh stops here when nothing visible changed.
            if (!notify && live && before.equals(ctl.menuVersion)) return;
            // The tile list is copied on the control thread before posting, so the main thread
            // never reads ctl.tiles while a reload replaces it.
            final List<RemoteController.Tile> snapshot = new ArrayList<>(ctl.tiles);
            main.post(() -> {
                if (!surface.current(generation)) return;
                displayedServices = snapshot;
                drawTiles(generation);
                // A service tap held for the first menu runs now, if still within its deadline.
                RemoteController.Tile owed = pendingTile;
                pendingTile = null;
                // openService re-checks the link state. The held tap runs only once, and a held
                // tap past its deadline is dropped.
                if (owed != null && SystemClock.elapsedRealtime() <= serviceDeadline) openService(owed);
                // Held keys go back through menuKey, which can hold them again if tiles are still
                // disabled.
                if (!pendingKeys.isEmpty()) { List<String> held = new ArrayList<>(pendingKeys); pendingKeys.clear(); for (String k : held) menuKey(k); }
            });
        } catch (BoxClient.Refused refused) {
            // Only a trust-ending code refuses the link here. Any other failure counts as a lost
            // link.
            if (RemoteController.trustEnding(refused.code)) {
                surface.refused(generation, RemoteController.refusal(refused.code).line);
            } else surface.linkFailed(generation);
            main.post(this::render);
        } catch (Exception e) {
            surface.linkFailed(generation);
            main.post(this::render);
        }
    }
    /** Draws the episode picker, an opened service, or the grouped tile grid. */
    void drawTiles(final int generation) {
        if (!surface.current(generation)) return;
        // Classic pads receive the tile list on every draw.
        if (classicPads != null) classicPads.setMenu(ctl.tiles);
        tiles.removeAllViews();
        tileViews.clear();
        final int outer = dp(24), gap = dp(8);
        // For example, a 1080 px wide screen at density 3 gives outer 72 and gap 24, so (1080 − 72
        // − 24) / 2 = 492 px per card.
        final int cellPx = (getResources().getDisplayMetrics().widthPixels - outer - gap) / GRID_COLUMNS;
        // Tiles held across a menu reload follow the new menu version.
        if (openedTile != null && !openedTile.menuVersion.equals(ctl.menuVersion))
            openedTile = ctl.reversioned(openedTile);
        if (pickerTile != null && !pickerTile.menuVersion.equals(ctl.menuVersion))
            pickerTile = ctl.reversioned(pickerTile);
        // The episode picker takes precedence over an opened service and the service list.
        if (pickerTile != null) {
            if (menuFront != null) {
                // The picker takes over the front's body inside its own scroll view.
                menuFront.body.removeAllViews();
                final ScrollView content = new ScrollView(this);
                // A view can have only one parent, so tiles is detached before it moves into the
                // new scroll view.
                if (tiles.getParent() != null) ((ViewGroup) tiles.getParent()).removeView(tiles);
                content.addView(tiles);
                menuFront.body.addView(content);
            }
            drawPicker(generation, cellPx, gap);
            render();
            return;
        }
        if (menuFront != null) {
            if (openedTile == null) {
                // The front draws its own services grid.
                menuFront.services();
                render();
                return;
            }
            // Inside a service the front's body shows this list in a scroll view.
            menuFront.body.removeAllViews();
            final ScrollView content = new ScrollView(this);
            if (tiles.getParent() != null) ((ViewGroup) tiles.getParent()).removeView(tiles);
            content.addView(tiles);
            menuFront.body.addView(content);
        }
        // A service's contents: a header with Back, a logo or name, and a search pill when there
        // are items.
        if (openedTile != null) {
            // A service's contents: a header with Back, logo or name, and a search pill when there are items.
            final Button back = button("‹ Services", "remote-all-tiles", v -> {
                openedTile = null;
                showSearchFor = null;
                searchOpen = false;
                drawTiles(generation);
            });
            final LinearLayout header = new LinearLayout(this);
            header.setGravity(Gravity.CENTER_VERTICAL);
            header.setTag("remote-service-header");
            back.setBackgroundColor(Color.TRANSPARENT);
            back.setAllCaps(false);
            back.setTextColor(INK);
            header.addView(back);
            final ImageView art = MenuChrome.logoView(this, openedTile);
            if (art != null) {
                LinearLayout.LayoutParams logoParams = new LinearLayout.LayoutParams(0, dp(40), 1f);
                logoParams.setMargins(dp(8), 0, dp(10), 0);
                header.addView(art, logoParams);
            } else {
                TextView title = text(openedTile.label);
                title.setTag("remote-service-name");
                title.setTextSize(21);
                title.setGravity(Gravity.END);
                header.addView(title, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            }
            // Search appears only for a service with items.
            final boolean searchable = !openedTile.items.isEmpty();
            if (searchable) header.addView(MenuChrome.searchPill(this, searchOpen, v -> {
                searchOpen = !searchOpen;
                if (!searchOpen) showQuery = "";
                drawTiles(generation);
            }), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, dp(38)));
            tiles.addView(header);
            if (pickerResult != null) {
                final TextView result = text(pickerResult);
                result.setTag("remote-picker-result");
                tiles.addView(result);
            }
            if (searchable) {
                // A different page resets the search.
                final String page = openedTile.a + "|" + openedTile.q + "|" + openedTile.menuVersion;
                if (!page.equals(showSearchFor)) { showSearchFor = page; showQuery = ""; searchOpen = false; }
                // The bar stays while open or while a query remains. Typing refills only
                // showListBox, so the field keeps its focus and text.
                if (searchOpen || !showQuery.isEmpty()) {
                    final EditText search = new EditText(this);
                    search.setText(showQuery);
                    search.setSelection(showQuery.length());
                    search.addTextChangedListener(new TextWatcher() {
                        public void beforeTextChanged(CharSequence s, int st, int c, int a) { }
                        public void onTextChanged(CharSequence s, int st, int b, int c2) { }
                        public void afterTextChanged(Editable s) { showQuery = s.toString(); refillShowList(generation, cellPx, gap); }
                    });
                    final View bar = MenuChrome.googleBar(this, "Search " + openedTile.label, search, "remote-show-search");
                    tiles.addView(bar, MenuChrome.barParams(this));
                    search.requestFocus();
                }
            }
            showListBox = new LinearLayout(this);
            showListBox.setOrientation(LinearLayout.VERTICAL);
            tiles.addView(showListBox);
            refillShowList(generation, cellPx, gap);
            if (openedTile.a.equals("open_wall") && openedTile.q.startsWith("library:")
                    && !openedTile.showsSupplied) {
                // A library wall without supplied shows links to the matching menu.
                String bridge = openedTile.q.equals("library:tv") ? "tv_shows" : openedTile.q.equals("library:movie") ? "movies" : "";
                for (RemoteController.Tile linked : ctl.tiles)
                    if (linked.a.equals("open_menu") && linked.q.equals(bridge)) addTileGrid(Collections.singletonList(linked), cellPx, gap);
            }
            render();
            return;
        }
        // One bold header per nonempty group, then its cards.
        final String[][] bands = {{"open_wall", "TV tiles"}, {"channel_folder", "Live channels"}, {"open_menu", "Menus"}};
        for (String[] band : bands) {
            final List<RemoteController.Tile> portion = new ArrayList<>();
            // The tv_shows and movies menus are left out of the Menus band; library walls link to
            // them instead.
            for (RemoteController.Tile t : ctl.tiles) if (!t.a.equals(band[0])) continue; else if (!"open_menu".equals(t.a) || (!"tv_shows".equals(t.q) && !"movies".equals(t.q))) portion.add(t);
            if (portion.isEmpty()) continue;
            final TextView rule = text(band[1]);
            rule.setTextSize(15);
            rule.setTextColor(INK);
            rule.setTypeface(Typeface.DEFAULT_BOLD);
            rule.setPadding(dp(2), dp(14), 0, dp(6));
            tiles.addView(rule);
            addTileGrid(portion, cellPx, gap);
        }
        // Watch apps sit behind their own flap button.
        final List<RemoteController.Tile> shells = new ArrayList<>();
        // open_app tiles appear only behind the flap, and its open state survives redraws.
        for (RemoteController.Tile t : ctl.tiles) if (t.a.equals("open_app")) shells.add(t);
        if (!shells.isEmpty()) {
            final Button flap = button(showWatchApps ? "Hide Watch apps" : "Watch apps", "remote-watch-apps", v -> {
                showWatchApps = !showWatchApps;
                drawTiles(generation);
            });
            tiles.addView(flap);
            if (showWatchApps) addTileGrid(shells, cellPx, gap);
        }
        render();
    }

    private void addTileGrid(final List<RemoteController.Tile> ordered, final int cellPx, final int gap) { addTileGrid(tiles, ordered, cellPx, gap); }
    /**
     * Every card is added to tileViews so render() can enable and dim it.
     */
    private void addTileGrid(final LinearLayout parent, final List<RemoteController.Tile> ordered, final int cellPx, final int gap) {
        final GridLayout grid = new GridLayout(this);
        grid.setColumnCount(GRID_COLUMNS);
        for (int i = 0; i < ordered.size(); i++) {
            final RemoteController.Tile t = ordered.get(i);
            final View card = card(t, cellPx);
            final GridLayout.LayoutParams lp = new GridLayout.LayoutParams();
            lp.width = cellPx;
            // Show cards are 1.17 times taller. For example, a 492 px cell gives 576 px.
            lp.height = t.a.equals("show_go") ? Math.round(cellPx * 1.17f) : cellPx;
            // With two columns, odd indexes are the right column and get no right margin; every
            // card gets a bottom gap.
            lp.setMargins(0, 0, i % GRID_COLUMNS == 1 ? 0 : gap, gap);
            grid.addView(card, lp);
            tileViews.add(card);
        }
        parent.addView(grid);
    }

    private static boolean allShows(List<RemoteController.Tile> items) {
        // An empty list is not treated as all shows, so no empty sections are drawn.
        if (items.isEmpty()) return false;
        for (RemoteController.Tile t : items) if (!t.a.equals("show_go")) return false;
        return true;
    }

    private void sectionHeader(String label, String tag) {
        final TextView h = text(label);
        h.setTag(tag);
        h.setTextSize(15);
        h.setTextColor(INK);
        h.setTypeface(Typeface.DEFAULT_BOLD);
        h.setPadding(dp(2), dp(14), 0, dp(6));
        showListBox.addView(h);
    }

    /** Refills only the opened service's list: filter, then newest first, shows and movies in their own sections. */
    private void refillShowList(final int generation, final int cellPx, final int gap) {
        if (showListBox == null || openedTile == null) return;
        // Drop the old list's cards from the enable/disable set.
        for (int c = 0; c < showListBox.getChildCount(); c++) {
            View ch = showListBox.getChildAt(c);
            if (ch instanceof GridLayout) { GridLayout gl = (GridLayout) ch; for (int k = 0; k < gl.getChildCount(); k++) tileViews.remove(gl.getChildAt(k)); }
        }
        showListBox.removeAllViews();
        // Later assignments win: an open_app message beats the supplied-shows message, which beats
        // the wall or menu message.
        if (openedTile.items.isEmpty()) {
            String msg = openedTile.a.equals("open_wall")
                ? "This wall is open on the TV. Its items are unavailable on this phone."
                : "The TV returned no apps in this menu.";
            if (openedTile.showsSupplied) msg = "The TV catalog has no shows for this service.";
            if (openedTile.a.equals("open_app")) msg = "This app is open on the TV. Its menus are unavailable on this phone.";
            showListBox.addView(text(msg));
            render();
            return;
        }
        // The query filter is applied before the newest-first sort.
        final List<RemoteController.Tile> ordered = MenuChrome.newestFirst(ShowFilter.filter(openedTile.items, showQuery));
        if (ordered.isEmpty()) {
            final TextView none = text("Nothing here matches \"" + showQuery.trim() + "\".");
            none.setTag("remote-show-nomatch");
            showListBox.addView(none);
        } else if (allShows(ordered)) {
            final List<RemoteController.Tile> shows = new ArrayList<>(), movies = new ArrayList<>();
            for (RemoteController.Tile t : ordered) (t.q.startsWith("movie:") ? movies : shows).add(t);
            if (!shows.isEmpty()) { sectionHeader("TV Shows", "remote-section-tv"); addTileGrid(showListBox, shows, cellPx, gap); }
            if (!movies.isEmpty()) { sectionHeader("Movies", "remote-section-movie"); addTileGrid(showListBox, movies, cellPx, gap); }
        } else addTileGrid(showListBox, ordered, cellPx, gap);
        render();
    }

    /** One tile card; show cards also highlight on focus. */
    View card(final RemoteController.Tile t, final int cellPx) {
        final View card = RemoteTileArt.create(this, t, cellPx);
        card.setTag("remote-tile:" + t.a + ":" + t.q);
        card.setContentDescription(t.label);
        card.setClickable(true);
        card.setFocusable(true);
        if (t.a.equals("show_go")) {
            // selectedShow keeps the highlight across redraws. Focus or a click moves it.
            RemoteTileArt.highlight(card, t.q.equals(selectedShow));
            card.setOnFocusChangeListener((v, focused) -> {
                if (focused) select(v, t);
                else RemoteTileArt.highlight(v, false);
            });
            card.setOnClickListener(v -> { select(v, t); activateTile(t); });
            return card;
        }
        card.setOnClickListener(v -> activateTile(t));
        return card;
    }

    private void select(View card, RemoteController.Tile tile) {
        selectedShow = tile.q;
        // Clears the highlight on any other card that reports isSelected().
        for (View other : tileViews) if (other != card && other.isSelected()) RemoteTileArt.highlight(other, false);
        RemoteTileArt.highlight(card, true);
    }

    /** Runs the one tap path. A tap that opens a menu replaces the opened page. */
    private void activateTile(final RemoteController.Tile t) {
        // The generation and controller are captured, so a tap from an earlier session or client
        // is refused rather than sent to the new one.
        final int generation = surface.generation();
        final RemoteController activeControl = ctl;
        if (t.a.equals("channel_folder")) {
            // A channel folder opens locally without a box call, and only while the tile's menu
            // version is current.
            if (surface.current(generation) && ctl == activeControl && t.menuVersion.equals(ctl.menuVersion)) {
                openedTile = t;
                drawTiles(generation);
            }
            return;
        }
        if (t.a.equals("published_channel")) {
            Toast.makeText(this,
                    "Heat Live channel " + t.q + " \u00B7 tuning unavailable",
                    Toast.LENGTH_SHORT).show();
            return;
        }
        if (EpisodePicker.wantsPicker(t)) { showPicker(t); return; }
        if (t.a.equals("show_go")) { // immediate feedback while the box works
            final TextView immediate = line;
            if (immediate != null) immediate.setText("Loading…");
        }
        run(() -> {
            // A stale session, a replaced controller or disabled tiles return the menu_changed
            // refusal instead of sending.
            if (!surface.current(generation) || ctl != activeControl || !surface.tilesEnabled(SystemClock.elapsedRealtime())) return RemoteController.refusal("menu_changed");
            // A tile from an older menu version goes through resendStaleTap instead of tap.
            final RemoteController.Outcome outcome = t.menuVersion.equals(activeControl.menuVersion)
                ? activeControl.tap(t) : activeControl.resendStaleTap(t);
            // An opened menu replaces the page only if it still matches the live menu version.
            // show_go taps never change the page.
            if (outcome.opened && !t.a.equals("show_go")) main.post(() -> {
                if (surface.current(generation) && ctl == activeControl && outcome.menu != null
                        && outcome.menu.menuVersion.equals(activeControl.menuVersion)) {
                    openedTile = outcome.menu;
                    drawTiles(generation);
                }
            });
            return outcome;
        });
    }

    void showPicker(final RemoteController.Tile parent) {
        // A new picker always starts with no season, note or result.
        pickerTile = parent;
        pickerSeason = 0;
        pickerNote = pickerResult = null;
        drawTiles(surface.generation());
    }

    private void drawPicker(final int generation, final int cellPx, final int gap) {
        final RemoteController.Tile parent = pickerTile;
        final LinearLayout picker = new LinearLayout(this);
        picker.setOrientation(LinearLayout.VERTICAL);
        picker.setTag("remote-picker");
        final TextView title = text(parent.label);
        title.setTextSize(21);
        picker.addView(title);
        if (parent.seasons > 0) picker.addView(text(parent.seasons + (parent.seasons == 1 ? " season" : " seasons")));
        picker.addView(button("Show page", "remote-picker-showpage", v -> confirmPicker(0, 0)));
        for (int season : EpisodePicker.seasons(parent)) {
            // An optional label from seasonCopies is appended to the season button.
            final String label = parent.seasonCopies.get(season);
            picker.addView(button("Season " + season + (label == null ? "" : " - " + label),
                "remote-picker-season-" + season, v -> { pickerSeason = season; pickerNote = null; drawTiles(generation); }));
        }
        if (pickerSeason > 0) {
            final List<String> episodes = EpisodePicker.episodes(parent, pickerSeason);
            for (int episode = 1; episode <= episodes.size(); episode++) {
                final int choice = episode;
                // An episode counts as named when its text differs from the default. For example,
                // "Pilot" is shown while "Episode 3" is not repeated.
                final boolean supplied = !episodes.get(episode - 1).equals("Episode " + episode);
                picker.addView(button("Episode " + episode + (supplied ? " - " + episodes.get(episode - 1) : ""),
                    "remote-picker-episode-" + episode, v -> confirmPicker(pickerSeason, choice)));
            }
        }
        final LinearLayout addressRow = new LinearLayout(this);
        addressRow.setOrientation(LinearLayout.HORIZONTAL);
        pickerSeasonField = pickerNumberField("Season", pickerSeason > 0 ? String.valueOf(pickerSeason) : "");
        pickerSeasonField.setTag("remote-picker-season-field");
        pickerEpisodeField = pickerNumberField("Episode", "");
        pickerEpisodeField.setTag("remote-picker-episode-field");
        addressRow.addView(pickerSeasonField, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        addressRow.addView(pickerEpisodeField, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        picker.addView(addressRow);
        picker.addView(button("Go to that episode", "remote-picker-go", v -> {
            // Blank or unparseable fields read as -1. A negative episode becomes 0 (the season
            // page), while the season keeps -1 for validateError to judge.
            int season = parsePickerNumber(pickerSeasonField), episode = parsePickerNumber(pickerEpisodeField);
            if (episode < 0) episode = 0;
            final String error = EpisodePicker.validateError(parent, season, episode);
            if (error != null) {
                // A rejected entry stays in the picker with a note, and nothing goes to the box.
                pickerNote = error + " Nothing was sent.";
                drawTiles(generation);
                return;
            }
            confirmPicker(season, episode);
        }));
        if (pickerNote != null) {
            final TextView note = text(pickerNote);
            note.setTag("remote-picker-note");
            picker.addView(note);
        }
        picker.addView(button("Back to the list", "remote-picker-back", v -> { pickerTile = null; pickerNote = null; drawTiles(generation); }));
        tiles.addView(picker);
    }

    private EditText pickerNumberField(String hint, String value) {
        final EditText input = new EditText(this);
        input.setHint(hint);
        input.setSingleLine(true);
        input.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
        input.setTextColor(INK);
        input.setHintTextColor(MUTED);
        input.setTextSize(16);
        input.setPadding(dp(10), dp(6), dp(10), dp(6));
        input.setText(value);
        return input;
    }

    private static int parsePickerNumber(final EditText input) {
        // For example, "" gives -1 and " 4 " gives 4.
        if (input == null || input.getText() == null) return -1;
        try { return Integer.parseInt(input.getText().toString().trim()); }
        catch (Exception bad) { return -1; }
    }

    private void confirmPicker(final int season, final int episode) {
        // Show page sends season 0, episode 0. The picker closes and shows Loading… before the
        // send, and the result line replaces it afterward.
        final int generation = surface.generation();
        final RemoteController activeControl = ctl;
        final RemoteController.Tile parent = pickerTile;
        if (parent == null || activeControl == null) return;
        pickerTile = null; pickerNote = null; pickerResult = "Loading…"; drawTiles(generation);
        run(() -> {
            if (!surface.current(generation) || ctl != activeControl || !surface.tilesEnabled(SystemClock.elapsedRealtime()))
                return RemoteController.refusal("menu_changed");
            // As with taps, a parent tile from an older menu version is resent through
            // resendStaleShow.
            final RemoteController.Outcome sent = parent.menuVersion.equals(activeControl.menuVersion)
                ? activeControl.tapShow(parent, season, episode) : activeControl.resendStaleShow(parent, season, episode);
            main.post(() -> {
                if (!surface.current(generation) || ctl != activeControl) return;
                pickerResult = sent.line;
                drawTiles(generation);
            });
            return sent;
        });
    }

    /** A trust-ending code refuses the link; any other stream refusal only loses the picture. */
    void streamRefused(final int generation, final String code) {
        if (RemoteController.trustEnding(code)) surface.refused(generation, RemoteController.refusal(code).line);
        else surface.noPicture(generation, NO_PICTURE_LINE);
        main.post(this::render);
    }

    // One periodic menu refresh chain per connection generation.
    private void scheduleMenuRefresh(final int generation) {
        // The check runs on the main thread, so repeated connects within one generation never
        // start a second chain.
        main.post(() -> {
            if (!surface.current(generation) || refreshGeneration == generation) return;
            refreshGeneration = generation;
            queueMenuRefresh(generation);
        });
    }

    private static final long MENU_REFRESH_MS = 7500L;

    private void queueMenuRefresh(final int generation) {
        // Every 7.5 s a quiet reload runs on the control thread. It is skipped while refused, but
        // the chain keeps going until the generation changes.
        main.postDelayed(() -> {
            if (!surface.current(generation)) return;
            control.execute(() -> {
                if (!surface.current(generation)) return;
                if (!surface.hasRefusal()) {
                    loadMenu(generation, false);
                }
                main.post(() -> { if (surface.current(generation)) queueMenuRefresh(generation); });
            });
        }, MENU_REFRESH_MS);
    }
    /**
     * A session starts only once showRemote has built a client.
     */
    @Override protected void onStart() { super.onStart(); visible = true; if (box != null) start(); }
    @Override protected void onStop() {
        // Cancelling the locate and leaving the surface under one lock means tryHost cannot adopt
        // a client after the stop.
        synchronized (lifecycleLock) {
            cancelActiveLocate();
            surface.leave();
        }
        pendingTile = null;
        // Removing every handler callback ends the tick, ready retries and refresh chains.
        // pendingKeys are kept.
        visible = false; main.removeCallbacksAndMessages(null);
        // The close is queued on the control thread, so it runs after any press or load already
        // queued.
        control.execute(() -> { try { if (box != null) box.close(); } catch (Exception ignored) { } });
        super.onStop();
    }
    /**
     * shutdown() still lets the queued close from onStop run.
     */
    @Override protected void onDestroy() { cancelActiveLocate(); control.shutdown(); super.onDestroy(); }
}
