/*
 * Builds one of five house panels (security camera and recorder, lighting, calendar, HVAC, money)
 * entirely in code, as a scrolling column of cards over a themed backdrop; the panel comes from an
 * intent extra. Network work runs on one background executor, plus a small pool for thumbnails,
 * and posts results back through the main-thread Handler, where each callback checks isDestroyed
 * before touching views. onCreate builds the panel's views, onStart starts its loads and polling
 * loops, and onStop cancels the loops, releases the live player and saves pending money edits.
 * Every request reads the session cookie from the WebView cookie jar and goes through a static
 * seam (FETCH, POST, IMAGE, CLIPS, LINK, SIGN_IN). Failures come back as SignedOut or an "HTTP n"
 * IOException, and each panel turns these into its own sentence.
 */
package com.bravonor.frontpage.pages.home;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RippleDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.CalendarContract;
import android.text.InputType;
import android.text.format.DateUtils;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.webkit.CookieManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.bravonor.frontpage.Glass;
import com.bravonor.frontpage.GlassLook;
import com.bravonor.frontpage.GlassMigration;
import com.bravonor.frontpage.HouseTheme;
import com.bravonor.frontpage.R;
import com.bravonor.net.NetGate;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.YearMonth;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Security, lighting, calendar, HVAC and money: the house page. */
public final class HouseActivity extends Activity {

    /**
     * A GET returning the response body as text. The real one throws SignedOut on 401, 302 or 303
     * and an IOException whose message is "HTTP n" on any other non-200 status; callers match that
     * message text.
     */
    interface Fetch { String get(String path, String cookie) throws Exception; }

    // One pool for all house requests.
    static Executor POOL = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "house-page");
        // Daemon, so a worker stuck on a network timeout does not keep the process alive. There is
        // a single thread, so house requests run one after another in the order they are
        // submitted, and a slow snapshot or camera probe delays the status, clip and sign-in work
        // queued behind it.
        t.setDaemon(true);
        return t;
    });

    /**
     * Trades a password for a session. It returns false when the server sets no usable session
     * cookie; a thrown exception is treated by the caller the same way.
     */
    interface SignIn { boolean in(String password) throws Exception; }
    static SignIn SIGN_IN = HouseActivity::signIn;

    /**
     * Marks a request the server answered as signed out. It extends IOException, so a plain catch
     * (Exception) also catches it: code that wants a separate message must catch SignedOut first
     * or test with instanceof, as the callers here do.
     */
    static final class SignedOut extends IOException {
        SignedOut() { super("signed out"); }
    }

    // Seam: tests replace FETCH to stand in for the server.
    static final Fetch REAL_FETCH = HouseActivity::https;
    /**
     * CLIPS compares this field against REAL_FETCH by identity to tell whether the real server is
     * in use.
     */
    static Fetch FETCH = REAL_FETCH;

    // The session cookie the WebView's jar holds for the family server.
    static String cookie() {
        // Any Throwable from the cookie manager gives null. The request helpers then send no
        // Cookie header at all.
        try {
            return CookieManager.getInstance().getCookie(ORIGIN + "/family/");
        } catch (Throwable t) { return null; }
    }

    /**
     * Trades the password for a gw_session cookie and stores it in the
     * WebView's cookie jar, where every request here reads it from.
     */
    static boolean signIn(String password) throws Exception {
        // Every request helper passes its full URL to NetGate.check before opening a connection,
        // so a URL that check rejects never reaches the network.
        NetGate.check(ORIGIN + "/login");
        HttpURLConnection c = (HttpURLConnection) new URL(ORIGIN + "/login").openConnection();
        c.setConnectTimeout(4000);
        c.setReadTimeout(6000);
        boolean ok = false;
        // Redirects are not followed, so the Set-Cookie header of this very response is the one
        // read, even when the server answers with a redirect after login.
        c.setInstanceFollowRedirects(false);
        c.setDoOutput(true);
        c.setRequestMethod("POST");
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        c.setRequestProperty("Origin", ORIGIN);
        c.setRequestProperty("Accept", "application/json");
        try {
            try (OutputStream o = c.getOutputStream()) {
                o.write(("password=" + URLEncoder.encode(password, "UTF-8")).getBytes("UTF-8"));
            }
            // Forces the request. The status code itself is not looked at: success is judged only
            // by whether a session cookie came back.
            c.getResponseCode();
            List<String> set = c.getHeaderFields().get("Set-Cookie");
            if (set == null) return false;
            for (String s : set) {
                // A header starting "gw_session=abc;" is stored, while "gw_session=;", which
                // carries an empty value, is rejected, so a response that clears the cookie never
                // counts as a sign-in.
                if (s.startsWith("gw_session=") && !s.startsWith("gw_session=;")) {
                    CookieManager.getInstance().setCookie(ORIGIN, s);
                    ok = true;
                }
            }
            // Written to persistent storage so the session outlives this process; nothing is
            // flushed when no cookie was accepted.
            if (ok) CookieManager.getInstance().flush();
        } finally {
            c.disconnect();
        }
        // False when no Set-Cookie header arrived or none carried a session value. Network and I/O
        // errors are thrown instead and reach the caller.
        return ok;
    }

    /**
     * The live picture. Live video plays straight from the camera on the
     * home Wi-Fi, after a Digest probe of its address; the camera keeps
     * one stream at a time, so at most one player runs and stopLive()
     * drops it the moment the picture is not on screen.
     */
    static final String CAMERA_HOST = "192.168.1.119";
    static final String CAMERA_NAME = "deercam";
    static final String CAMERA_PATH = "/h264Preview_01_sub"; // substream
    /** The camera's address: setting "camera-host", its home address by default. */
    String cameraHost() { return getSharedPreferences("house-page", MODE_PRIVATE).getString("camera-host", CAMERA_HOST); }

    /** Seam: real Digest probe; tests stand in for the camera. */
    static RtspCheck.Probe LINK = RtspCheck::check;

    /**
     * Raw bytes from a GET, for snapshots and thumbnails. The real one caps the body at 2 MB and
     * throws the same SignedOut and "HTTP n" errors as Fetch.
     */
    interface Bytes { byte[] get(String path, String cookie) throws Exception; }
    /** Seam: the image requests. */
    static Bytes IMAGE = HouseActivity::httpsBytes;

    /**
     * Seam: the clip-list request. It is conditional, so an unchanged
     * list answers 304 and the cached copy stays on screen.
     */
    interface Conditional { Reply get(String path, String cookie, String etag) throws Exception; }
    /**
     * A conditional reply: code is 200 with a body, or 304 with a null body and the ETag that was
     * sent. etag may be null when the server sends no ETag header.
     */
    static final class Reply {
        final int code; final String etag, body;
        Reply(int code, String etag, String body) { this.code = code; this.etag = etag; this.body = body; }
    }
    /**
     * While FETCH is still the real request, this makes a real conditional GET. When FETCH has
     * been replaced it calls that instead and always reports 200 with no ETag, so loadClips then
     * removes any stored validator.
     */
    static Conditional CLIPS = (path, cookie, etag) -> {
        if (FETCH != REAL_FETCH) return new Reply(200, null, FETCH.get(path, cookie));
        return httpsConditional(path, cookie, etag);
    };

    /** Seam for writes. A test replaces this to assert what reaches the server. */
    interface Post { String post(String path, String cookie, String json) throws Exception; }
    /**
     * Sends a JSON body and returns the response text. The real one throws SignedOut on 401, 302
     * or 303 and "HTTP n" on any other non-200.
     */
    static Post POST = HouseActivity::postJson;

    /**
     * Fixed text colours in ARGB: INK for main text, DIM for secondary text, GOLD for the
     * unfocused ring around tiles.
     */
    static final int INK = 0xFFF3EBDD;
    static final int DIM = 0xFFD9CDBD;
    static final int GOLD = 0xFFC9A227;

    /**
     * Defaults only. onCreate replaces both with the glass colours or the palette drawn from the
     * banner art, before any view is built.
     */
    int body = 0xFF8E1B1B;
    int trim = 0xFFE6C36A;

    /**
     * Up to five thumbnails download and decode at once, apart from POOL, so a grid full of
     * thumbnails does not queue behind status polls and camera probes.
     */
    static Executor THUMBS = Executors.newFixedThreadPool(5, r -> {
        Thread t = new Thread(r, "house-thumbs");
        t.setDaemon(true);
        return t;
    });
    /**
     * All view updates from workers are posted here. The repeating loops are Runnables posted to
     * this Handler, so onStop can remove them by identity.
     */
    final Handler main = new Handler(Looper.getMainLooper());

    FrameLayout root;
    ImageView backdrop;
    LinearLayout col;
    ImageView banner;
    LinearLayout login;

    TextView snapAge;
    // Zoom and pan on the live view: pinch zooms, drag pans, double-tap
    // resets to the whole frame.
    FrameLayout zoomBox;
    ScaleGestureDetector pinch;
    GestureDetector taps;
    /**
     * Kept between 1 and MAX_ZOOM. panX and panY are the zoom box's top-left offset inside the
     * stage, in pixels; applyZoom clamps them to zero or below whenever the picture is zoomed.
     */
    float zoom = 1f;
    float panX;
    float panY;
    static final float MAX_ZOOM = 4f;
    /**
     * The first day of the month the calendar grid shows. The previous and next buttons move it
     * one month at a time.
     */
    Calendar month;
    TextView monthTitle;

    TextView camBadge, recBadge, recMsg, keepNote;
    TextView sRun, sMech, sClips, sDisk;
    LinearLayout houseSignIn;
    // The live view: the Dell stays out of the video path entirely.
    SurfaceView liveView;
    ImageView snapshot;
    TextView stageNote;
    TextView liveState;
    /**
     * At most one live player exists. It is null whenever no live stream is wanted, and stopLive
     * releases it.
     */
    MediaPlayer player;
    LinearLayout clips;
    TextView clipState;
    VideoView video;
    TextView recordNow;
    public static final String PANEL = "panel";
    /**
     * One of the five panel names, checked in onCreate, so every later string comparison sees a
     * known value.
     */
    String panel;
    Glass.Tint glass;
    /**
     * The day value of the clip day being viewed, or null for the grid of days. It survives
     * rotation through the saved state.
     */
    String openDay;
    /**
     * The clip list now on screen. Redraws for the kept filter, a day change or a keep change
     * rebuild the views from it without going back to the server.
     */
    JSONObject clipJson;
    /**
     * True between onStop and onStart. Async callbacks read it so they do not start playback or
     * schedule another poll while the screen is hidden.
     */
    boolean stopped;

    /**
     * The intent for one panel. An unknown or missing name opens the security panel.
     */
    static Intent open(Context c, String panel) {
        return new Intent(c, HouseActivity.class).putExtra(PANEL, panel);
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        // The open day is restored before the panel is built, so the first showClips, from the
        // cached list, already opens that day.
        if (state != null) openDay = state.getString("clip-day");
        panel = getIntent().getStringExtra(PANEL);
        // Anything other than the five known names, null included, falls back to security.
        if (panel == null || !Arrays.asList("security", "lighting", "hvac", "calendar", "finance").contains(panel)) {
            panel = "security";
        }

        // With the glass look on, the tint supplies both colours and no banner art is read;
        // otherwise the published header image is decoded here, because the palette is drawn from
        // it.
        glass = GlassLook.on(this) ? GlassLook.house(panel) : null;
        headerArt = glass != null ? null : header(this);
        // A pair, body colour then trim colour. Every drawable built later reads the fields filled
        // from it.
        int[] theme = glass != null ? new int[]{ glass.mid, glass.number }
                : HouseTheme.palette(this, headerArt);
        body = theme[0];
        trim = theme[1];

        root = new FrameLayout(this);
        // Black under the glass look; otherwise the body colour darkened by HouseTheme.shade, so
        // the window edges match the theme before the backdrop arrives.
        root.setBackgroundColor(glass != null ? 0xFF000000 : HouseTheme.shade(body, 0.18f));

        backdrop = new ImageView(this);
        // Added first, so the shade and the scroll view that follow are drawn above it.
        backdrop.setTag("backdrop"); // decoded off the main thread, in skin()
        backdrop.setScaleType(ImageView.ScaleType.CENTER_CROP);
        root.addView(backdrop, new FrameLayout.LayoutParams(-1, -1));

        View shade = new View(this);
        // A darkening from top to bottom, so light text stays readable over bright backdrop art.
        shade.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{ 0x33000000, 0x80000000 }));
        root.addView(shade, new FrameLayout.LayoutParams(-1, -1));

        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setPadding(dpToPx(16), dpToPx(12), dpToPx(16), dpToPx(24));
        // For example, a 1080-pixel-wide phone at density 2.625 has dpToPx(760) = 1995, so it is
        // not wide and the column fills the width; a 2560-pixel screen at density 2 compares with
        // 1520, so the column is capped at 1440 pixels and centred.
        int sw = getResources().getDisplayMetrics().widthPixels;
        // 720dp readable-width cap on wide screens. The root stays MATCH_PARENT, so the backdrop
        // and gradient still span the whole window.
        boolean wide = sw > dpToPx(760);
        scroll.addView(col, new FrameLayout.LayoutParams(
                wide ? dpToPx(720) : FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL));
        root.addView(scroll, new FrameLayout.LayoutParams(-1, -1));

        String title = panel.equals("security") ? "Security"
                : panel.equals("lighting") ? "Lighting"
                : panel.equals("calendar") ? "Calendar"
                : panel.equals("finance") ? "Money" : "HVAC";
        // The header goes in first, so it is always the column's first child, above the panel's
        // cards.
        header(title);
        if (panel.equals("security")) security();
        else if (panel.equals("lighting")) lighting();
        else if (panel.equals("calendar")) calendar();
        else if (panel.equals("finance")) finance();
        else hvac();

        // The views are attached only after the whole tree is built.
        setContentView(root);
        // Loads the backdrop off the main thread; the page shows first over the plain root colour.
        skin();
        // Rotating mid-clip brings the clip back, where it had got to.
        if (state != null && panel.equals("security")) {
            // The clip and its position come back here; onStart replays them instead of starting
            // the live picture.
            openClip = state.getString("clip");
            clipAt = state.getInt("clip-at");
            // Full screen returns when it was on before rotation, or when a clip is open and the
            // phone is now in landscape. clipFullScreen does nothing if the stage is missing.
            if (state.getBoolean("full") || (openClip != null && phoneLandscape())) {
                clipFullScreen(true);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Cleared first, so callbacks started below may act.
        stopped = false;
        if (panel.equals("security")) {
            // Rotating while a clip plays must not restart the live
            // picture behind it.
            String rejoin = openClip; int at = clipAt;
            // Replays the open clip and seeks to where it got to; the position is only used when
            // positive. With no clip open, the live attempt starts instead.
            if (rejoin != null) { playClip(rejoin); if (at > 0) video.seekTo(at); } else live();
            // onStart runs on every return to the screen, so these loops
            // are de-duplicated by removing before repeating.
            every10s(); every30s();
        }
        else if (panel.equals("hvac")) loadHvac();
        else if (panel.equals("calendar")) loadCalendar();
        else if (panel.equals("finance")) loadFinance();
    }

    /**
     * Held in fields, because removeCallbacks matches by identity and a fresh method reference
     * would never match the one that was posted.
     */
    final Runnable every10 = this::every10s;
    final Runnable every30 = this::every30s;
    final Runnable poll = () -> loadHvac();

    @Override
    protected void onStop() {
        // Marked stopped before the cleanup, so a probe or load finishing during it will not start
        // playback or schedule another poll.
        super.onStop();
        stopped = true;
        // A clip opened over the live picture keeps its place, so it
        // resumes where it stopped instead of rewinding to the start.

        if (panel.equals("finance")) flushExclusions(); // the app going away

        // All three loops are removed whichever panel is open; removing a Runnable that was never
        // posted does nothing.
        main.removeCallbacks(poll);
        main.removeCallbacks(every10);
        main.removeCallbacks(every30);
        stopLive(); // free the camera the moment the picture is not shown
        if (video != null) {
            // The position is saved only while a clip is open and has played, so a clip that never
            // started keeps the position restored earlier.
            if (openClip != null && video.getCurrentPosition() > 0) clipAt = video.getCurrentPosition();
            // Stopping the playback drops the stream; onStart plays the clip again from openClip
            // and clipAt.
            video.stopPlayback(); // a clip must not keep playing behind the screen
        }
    }

    @Override protected void onSaveInstanceState(Bundle out) {
        // Saves the open clip and its position, the open day and the full-screen flag; onCreate
        // reads them back.
        super.onSaveInstanceState(out);
        if (openClip != null) { out.putString("clip", openClip); out.putInt("clip-at", clipAt); }
        if (openDay != null) out.putString("clip-day", openDay);
        out.putBoolean("full", clipFull);
    }

    @Override
    public void onBackPressed() {
        // Back leaves the page -- unless a clip is open, where the first
        // press returns to the live picture.
        if (openClip != null && liveView != null) { live(); snap(); return; }
        // Reached only when no clip is open, because live() already leaves full screen when a clip
        // was open; this case is a full-screen live picture or snapshot.
        if (clipFull) { clipFullScreen(false); return; }
        // Inside a day, back returns to the grid of days before it leaves the page.
        if (openDay != null && clipJson != null) {
            openDay = null; showClips(clipJson, false);
            return;
        }
        super.onBackPressed();
    }

    /** Pinch zooms, drag pans once zoomed, double-tap resets, tap goes
     * full screen. */
    void zoomable(FrameLayout stage) {
        // Each scale step zooms by the detector's factor about the point between the fingers.
        pinch = new ScaleGestureDetector(this, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override public boolean onScale(ScaleGestureDetector d) {
                zoomBy(d.getScaleFactor(), d.getFocusX(), d.getFocusY());
                return true;
            }
        });
        // Double tap, single tap and drag are recognised here and fed by the stage's touch
        // listener.
        taps = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override public boolean onDoubleTap(MotionEvent e) { zoomReset(); return true; }

            /** Opens the stage at full screen. */
            @Override public boolean onSingleTapConfirmed(MotionEvent e) {
                // A single tap only enters full screen; once full it returns false, so tapping
                // never leaves full screen and back does that.
                if (!clipFull) { clipFullScreen(true); return true; }
                return false;
            }

            /** Pans the zoomed picture with the finger. */
            @Override public boolean onScroll(MotionEvent a, MotionEvent b, float dx, float dy) {
                // With no zoom the drag is not taken, and the page scrolls as usual.
                if (zoom <= 1f) return false;
                // The detector's distances run from the current point to the last one, so they are
                // negated to move the picture with the finger.
                panBy(-dx, -dy);
                return true;
            }
        });
        // Returns true for every event, so the stage takes the whole gesture. The disallow request
        // keeps the ScrollView from taking over a pinch or a zoomed pan half way through.
        stage.setOnTouchListener((v, e) -> {
            // Only a pinch (or an already-zoomed view) holds the page's
            // scroll back.
            if (e.getPointerCount() > 1 || zoom > 1f)
                v.getParent().requestDisallowInterceptTouchEvent(true);
            pinch.onTouchEvent(e);
            taps.onTouchEvent(e);
            return true;
        });
    }

    void zoomBy(float factor, float fx, float fy) {
        // The stage holding the zoom box gives the size. A width of zero means it has not been
        // laid out yet, and zooming is skipped.
        View field = (View) zoomBox.getParent();
        int w = field.getWidth();
        if (w == 0) return;
        // Clamped to between 1 and MAX_ZOOM, so a pinch can neither shrink below the whole frame
        // nor zoom past four times.
        float next = Math.max(1f, Math.min(MAX_ZOOM, zoom * factor));
        // Keep the point under the fingers where it was.
        panX = fx - (fx - panX) * next / zoom;
        panY = fy - (fy - panY) * next / zoom;
        zoom = next;
        applyZoom();
    }

    /**
     * No clamp here; applyZoom keeps the offsets inside the picture.
     */
    void panBy(float dx, float dy) {
        panX += dx; panY += dy;
        applyZoom();
    }

    /**
     * Back to the whole frame with no offset. It is also called whenever the stage changes parent,
     * because the zoom box is sized from the parent.
     */
    void zoomReset() { zoom = 1f; panY = 0; panX = 0; applyZoom(); }

    /**
     * The zoom box is resized to zoom times the stage and moved by margins, so everything inside
     * it scales together, while the note and the time label sit outside it and do not.
     */
    void applyZoom() {
        if (zoomBox == null) return;
        View field = (View) zoomBox.getParent();
        int w = field.getWidth(), h = field.getHeight();
        FrameLayout.LayoutParams lp;
        // At zoom 1, or before layout, the state resets and the box fills the stage.
        if (zoom <= 1f || w == 0) {
            zoom = 1f; panY = 0; panX = 0;
            lp = new FrameLayout.LayoutParams(-1, -1);
        } else {
            int ww = Math.round(w * zoom), hh = Math.round(h * zoom);
            // The offset stays between w − ww and 0, so no empty edge shows. With w = 1000 at zoom
            // 2, ww = 2000 and panX is clamped to between −1000 and 0.
            panX = Math.max(w - ww, Math.min(0, panX));
            panY = Math.max(h - hh, Math.min(0, panY));
            lp = new FrameLayout.LayoutParams(ww, hh, Gravity.TOP | Gravity.START);
            lp.leftMargin = Math.round(panX); lp.topMargin = Math.round(panY);
        }
        zoomBox.setLayoutParams(lp);
    }

    // Whether the stage is filling the screen: rotating while it does
    // must not put it back.
    boolean clipFull;

    // A phone held sideways gives an open clip the whole screen. Tested
    // on smallest-width, so a landscape tablet keeps the card view.
    boolean phoneLandscape() {
        // Landscape counts only when the smallest screen width is under 600dp, so a tablet turned
        // sideways keeps the card view.
        Configuration c = getResources().getConfiguration();
        return c.orientation == Configuration.ORIENTATION_LANDSCAPE && c.smallestScreenWidthDp < 600;
    }
    /**
     * Where the stage came from, its parent, index and layout params, so leaving full screen puts
     * it back in the same slot with the same size.
     */
    ViewGroup stageHome; int stageIndex; ViewGroup.LayoutParams stageLp;

    /**
     * Moves the stage view between its card and the root, hiding the page's scroll view and the
     * system bars while it is full.
     */
    void clipFullScreen(boolean full) {
        View stage = col.findViewWithTag("stage");
        // Only the security panel has a stage; on any other panel, asking for full screen does
        // nothing.
        if (stage == null && full) return;
        // Asking for the state already in force does nothing, so stageHome is only read after it
        // has been filled in.
        if (full == clipFull) return;
        // The column's parent is the scroll view, so the whole scrolling page is hidden behind the
        // full-screen stage.
        View clipCard = (View) col.getParent();
        // The insets controller may be null, in which case the system bars are left as they are.
        WindowInsetsController c = getWindow().getInsetsController();
        if (full) {
            stageHome = (ViewGroup) stage.getParent();
            stageIndex = stageHome.indexOfChild(stage);
            stageLp = stage.getLayoutParams();
            stageHome.removeView(stage);
            // Added last to the root, so it is drawn above the backdrop and shade and fills the
            // window.
            root.addView(stage, new FrameLayout.LayoutParams(-1, -1));
            clipCard.setVisibility(View.GONE);
            if (c != null) {
                c.hide(WindowInsets.Type.systemBars());
                c.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
        } else {
            View fullStage = root.findViewWithTag("stage");
            root.removeView(fullStage);
            // Goes back into its first home at the same index with the params saved on the way
            // out.
            stageHome.addView(fullStage, stageIndex, stageLp);
            clipCard.setVisibility(View.VISIBLE);
            if (c != null) c.show(WindowInsets.Type.systemBars());
        }
        clipFull = full;
        // The zoom box was sized for the old parent, so the zoom resets for the new one.
        zoomReset();
    }

    void skin() {
        // Under the glass look no backdrop image is read at all.
        if (glass != null) return; // Liquid Glass paints the room
        Context c = getApplicationContext();
        POOL.execute(() -> {
            // The decode runs on the shared single-thread pool, so it waits behind any house
            // request already queued there.
            Bitmap bg = backdrop(c);
            // A null bitmap leaves the plain background colour.
            main.post(() -> { if (bg != null) backdrop.setImageBitmap(bg); });
        });
    }

    /**
     * A file larger than 4 MiB is never decoded, which bounds the memory a backdrop or banner can
     * take.
     */
    private static final float ART_MAX_BYTES = 4f * 1024 * 1024;

    /** The published HOME theme's folder, or null when the stored
     * version pointer is not a 64-digit hash. */
    static File themeDir(Context c) {
        // The pointer becomes a folder name, so only exactly 64 lowercase hex digits are accepted;
        // anything else, including the empty default, gives null and no theme art.
        String v = GlassMigration.pointer(c, "home-complete-theme", "version", "");
        return v.matches("[0-9a-f]{64}")
                ? new File(ThemeStore.root(c), v) : null;
    }

    static Bitmap decode(File f) {
        // Null for no folder, a missing or non-regular file, or one over the size cap; otherwise
        // whatever BitmapFactory decodes, which is null for a file it cannot read.
        if (f == null || !f.isFile() || f.length() > ART_MAX_BYTES) return null;
        return BitmapFactory.decodeFile(f.toString());
    }

    /** The HOME banner from the published theme, or null. */
    static Bitmap header(Context c) {
        // No published theme means no banner, and the banner falls back to its raised plate.
        File d = themeDir(c);
        if (d == null) return null;
        return decode(new File(d, "header.png"));
    }

    /** The published backdrop: wallpaper.png when it is taller than it is
     * wide, otherwise background.png. */
    static Bitmap backdrop(Context c) {
        // Chooses between the theme's two backdrop files by the wallpaper's shape.
        File d = themeDir(c);
        if (d == null) return null;
        File wallpaper = new File(d, "wallpaper.png");
        File background = new File(d, "background.png");
        File file = background;
        if (wallpaper.isFile()) {
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            // Reads only the size, without the pixels, to compare height and width.
            BitmapFactory.decodeFile(wallpaper.toString(), o);
            // A 1080 × 1920 wallpaper is taller than wide and is used; a 1000 × 1000 one is not,
            // so background.png is used. If the size cannot be read, both sides stay equal and
            // background.png wins.
            file = o.outHeight <= o.outWidth ? background : wallpaper;
        }
        return decode(file);
    }

    /**
     * The home slot whose figure art this panel shows. HVAC, the only panel left after the four
     * checks, falls to the last line.
     */
    int slot() {
        if (panel.equals("finance")) return R.id.home_finance;
        if (panel.equals("calendar")) return R.id.home_calendar;
        if (panel.equals("security")) return R.id.home_house;
        if (panel.equals("lighting")) return R.id.home_tasks;
        return R.id.home_lists;
    }

    Bitmap headerArt;

    void header(String title) {
        // A 128dp frame: the banner image behind, with a strip of back button, title and figure
        // laid over it.
        FrameLayout head = new FrameLayout(this);
        head.setTag("header");
        // Back floats on the banner itself.
        banner = new ImageView(this);
        banner.setTag("banner");
        banner.setScaleType(ImageView.ScaleType.CENTER_CROP);
        banner.setClipToOutline(true);
        // The raised plate is the banner's look when there is no art, and the rim around the art
        // when there is.
        banner.setBackground(raised(body, 18));
        if (headerArt != null) banner.setImageBitmap(headerArt);
        head.addView(banner, new FrameLayout.LayoutParams(-1, -1));

        LinearLayout strip = new LinearLayout(this);
        strip.setGravity(Gravity.CENTER_VERTICAL);
        strip.setPadding(dpToPx(8), 0, dpToPx(12), 0);

        TextView back = text("‹", 30, trim, true);
        back.setGravity(Gravity.CENTER);
        back.setContentDescription("Back");
        back.setBackground(raised(body, 14));
        // Back on the banner closes the page outright, apart from the back-press handling in
        // onBackPressed.
        back.setOnClickListener(v -> finish());
        // 48dp is the touch-target floor.
        strip.addView(back, new LinearLayout.LayoutParams(dpToPx(48), dpToPx(48)));

        TextView t = text(title, 28, INK, true);
        // The title stands on the banner art, so it always carries a shadow.
        t.setShadowLayer(dpToPx(8), 0, dpToPx(1), 0xFF000000);
        t.setPadding(dpToPx(14), 0, 0, 0);
        // A weight of 1 with zero width lets the title take the space left, pushing the figure to
        // the right edge.
        strip.addView(t, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        ImageView figure = new ImageView(this);
        figure.setTag("figure");
        figure.setImageResource(HouseTheme.figure(this, slot()));
        figure.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // Decorative only, so accessibility services skip it.
        figure.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        // Liquid Glass's banner draws no figure.
        if (glass == null)
            strip.addView(figure, new LinearLayout.LayoutParams(dpToPx(112), dpToPx(112)));

        head.addView(strip, new FrameLayout.LayoutParams(-1, -1));
        // Added as the column's first child, because header() runs before the panel's builder.
        col.addView(head, new LinearLayout.LayoutParams(-1, dpToPx(128)));
    }

    // ---------------------------------------------------------------
    // Security: the camera's picture, the recorder on the Dell and its
    // clip archive.

    void security() {
        // The live card holds a stage with three stacked pictures inside a zoom box, the snapshot,
        // the live SurfaceView and the clip VideoView, with only one shown at a time.
        LinearLayout live = card("Live view");
        FrameLayout stage = new FrameLayout(this);
        stage.setTag("stage");
        // Black with a trim-coloured outline; clipToOutline keeps a zoomed picture inside the
        // rounded corners.
        stage.setBackground(rect(0xFF000000, 12, trim));
        stage.setClipToOutline(true);
        // applyZoom resizes and moves this box, so all three pictures zoom and pan together.
        zoomBox = new FrameLayout(this);
        zoomBox.setTag("zoom-box");
        stage.addView(zoomBox, new FrameLayout.LayoutParams(-1, -1));
        zoomable(stage);

        snapshot = new ImageView(this);
        snapshot.setTag("snapshot");
        snapshot.setScaleType(ImageView.ScaleType.FIT_CENTER);
        snapshot.setContentDescription("deercam picture");
        // The snapshot fits whole inside the 16:9 stage, so a frame of another shape is
        // letterboxed rather than cropped.
        zoomBox.addView(snapshot, new FrameLayout.LayoutParams(-1, -1, Gravity.CENTER));

        liveView = new SurfaceView(this);
        liveView.setTag("live");
        // Hidden until the player has prepared, so the snapshot stays in view while the stream
        // connects.
        liveView.setVisibility(View.GONE);
        zoomBox.addView(liveView, new FrameLayout.LayoutParams(-1, -1, Gravity.CENTER));
        // The player follows the surface as it comes and goes.
        liveView.getHolder().addCallback(new SurfaceHolder.Callback() {
            // A surface created after the player binds to it here; play() binds one that already
            // exists. A RuntimeException from a player in the wrong state is ignored.
            @Override public void surfaceCreated(SurfaceHolder h) {
                if (player != null) {
                    try { player.setDisplay(h); } catch (RuntimeException ignored) { }
                }
            }

            // Unbinds the player before the surface goes away, so it is not left drawing to a dead
            // surface.
            @Override public void surfaceDestroyed(SurfaceHolder h) {
                if (player != null) {
                    try { player.setDisplay(null); } catch (RuntimeException ignored) { }
                }
            }

            @Override public void surfaceChanged(SurfaceHolder h, int format, int w, int hh) { }
        });

        // Clips play here, over the live picture's place, and hidden until a clip opens.
        video = new VideoView(this);
        video.setTag("clip-player");
        video.setVisibility(View.GONE);
        zoomBox.addView(video, new FrameLayout.LayoutParams(-1, -1, Gravity.CENTER));

        // The first thing the stage shows, until the first snapshot or failure replaces it.
        stageNote = text("Connecting to deercam…", 14, INK, false);
        stageNote.setTag("stage-note");
        stageNote.setGravity(Gravity.CENTER);
        stageNote.setPadding(dpToPx(16), dpToPx(16), dpToPx(16), dpToPx(16));
        // Added to the stage rather than to the zoom box, so the message never zooms.
        stage.addView(stageNote, new FrameLayout.LayoutParams(-1, -1));

        // The time of the last snapshot, in the bottom corner; showPicture shows it only while a
        // picture is there.
        snapAge = text("", 10.5f, 0xFFFFFFFF, false);
        snapAge.setTag("snapshot-age");
        snapAge.setBackground(rect(0x88000000, 10, 0));
        snapAge.setPadding(dpToPx(8), dpToPx(3), dpToPx(8), dpToPx(3));
        snapAge.setVisibility(View.GONE);
        FrameLayout.LayoutParams ap = new FrameLayout.LayoutParams(-2, -2, Gravity.BOTTOM | Gravity.END);
        ap.setMargins(0, 0, dpToPx(10), dpToPx(8));
        stage.addView(snapAge, ap);

        // A 16:9 stage inside the card's padding.
        int sw = getResources().getDisplayMetrics().widthPixels;
        // The stage is 9/16 of the column width less 64dp. For example, a 1080-pixel phone at
        // density 2.625 gives 1080 − 168 = 912 and a height of 513 pixels.
        int inner = (sw > dpToPx(760) ? dpToPx(720) : sw) - dpToPx(64);
        live.addView(stage, new LinearLayout.LayoutParams(-1, Math.round(inner * 9f / 16f)));

        // Text about the live connection or a clip; hidden until live(), a probe result or a clip
        // sets it.
        liveState = text("", 13, DIM, false);
        liveState.setTag("live-state");
        liveState.setPadding(0, dpToPx(8), 0, 0);
        liveState.setVisibility(View.GONE);
        live.addView(liveState);

        TextView about = text("deercam · the picture comes through the Dell every 10 seconds, wherever you are; "
                + "on your home Wi-Fi, live video plays straight from the camera (192.168.1.119)",
                12.5f, DIM, false);
        about.setPadding(0, dpToPx(8), 0, 0);
        live.addView(about);

        LinearLayout buttons = new LinearLayout(this);
        buttons.setPadding(0, dpToPx(10), 0, 0);
        TextView reconnect = pill("Reconnect");
        reconnect.setTag("reconnect");
        // Reconnect starts a new live attempt and also fetches a fresh snapshot.
        reconnect.setOnClickListener(v -> { live(); snap(); });
        buttons.addView(reconnect);
        buttons.addView(new View(this), new LinearLayout.LayoutParams(dpToPx(10), 1));
        TextView reload = pill("Reload the camera login from the house server");
        reload.setTag("camera-reload");
        // Fetches the camera login again from the house server; on success, provision() calls
        // live() itself.
        reload.setOnClickListener(v -> provision());
        buttons.addView(reload, new LinearLayout.LayoutParams(0, -2, 1));
        live.addView(buttons);

        // Hidden until a request reports the session gone; signedOut() shows it.
        houseSignIn = houseSignInForm();
        live.addView(houseSignIn);

        TextView manual = text("Enter it manually", 12.5f, DIM, false);
        manual.setTag("camera-manual");
        manual.setPaintFlags(manual.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        manual.setPadding(0, dpToPx(10), 0, dpToPx(2));
        // Toggles the hand-typed login form between shown and hidden.
        manual.setOnClickListener(v ->
                login.setVisibility(login.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE));
        live.addView(manual);
        // The camera login form, built hidden.
        login = loginForm();
        live.addView(login);

        LinearLayout recorder = card("Recorder");
        LinearLayout badges = new LinearLayout(this);
        badges.setGravity(Gravity.CENTER_VERTICAL);
        // Shows "…" until a snapshot result sets it to online or offline; the status poll does not
        // change it.
        camBadge = badge("…", false);
        camBadge.setTag("camera-badge");
        badges.addView(camBadge);
        // Shown only while the status says the recorder is running and recording.
        recBadge = badge("RECORDING", true);
        recBadge.setTag("recording-badge");
        recBadge.setVisibility(View.GONE);
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(-2, -2);
        bp.setMarginStart(dpToPx(8));
        badges.addView(recBadge, bp);
        recorder.addView(badges);

        LinearLayout stats = new LinearLayout(this);
        stats.setOrientation(LinearLayout.VERTICAL);
        stats.setPadding(0, dpToPx(10), 0, dpToPx(6));
        // Each stat row returns its value TextView, which showStatus fills.
        sRun = stat(stats, "Recorder", "rec-running");
        sMech = stat(stats, "Motion trigger", "rec-motion");
        sClips = stat(stats, "Clips", "rec-clips");
        sDisk = stat(stats, "Disk used", "rec-disk");
        recorder.addView(stats);

        LinearLayout record = new LinearLayout(this);
        record.setGravity(Gravity.CENTER_VERTICAL);
        recordNow = pill("Record now");
        recordNow.setTag("record-now");
        // Asks the recorder for a clip; the button stays disabled until the next status says the
        // recorder is running.
        recordNow.setOnClickListener(v -> recordNow());
        record.addView(recordNow);
        recMsg = text("", 12.5f, DIM, false);
        recMsg.setTag("record-said");
        recMsg.setPadding(dpToPx(12), 0, 0, 0);
        record.addView(recMsg, new LinearLayout.LayoutParams(0, -2, 1));
        recorder.addView(record);

        // The 14 days here is only a default; showStatus replaces the sentence with retention_days
        // from the server when it sends one.
        keepNote = text("Motion clips stay 14 days. Keep protects a clip until you release it. "
                + "Recording is on the Dell only, no cloud.", 12.5f, DIM, false);
        keepNote.setTag("keep-note");
        keepNote.setPadding(0, dpToPx(10), 0, 0);
        recorder.addView(keepNote);

        LinearLayout history = card("Clip history");
        TextView archive = text("The recorder archive is kept on the Dell, so the clip list and clips load "
                + "from there in the background.", 12.5f, DIM, false);
        archive.setTag("archive-note");
        history.addView(archive);
        TextView keptPill = pill("Kept only");
        keptPill.setTag("kept-only");
        // The filter toggles locally and redraws from the last list, with no request; the button's
        // label names the other choice.
        keptPill.setOnClickListener(v -> {
            keptOnly = !keptOnly;
            keptPill.setText(keptOnly ? "Show all clips" : "Kept only");
            if (clipJson != null) showClips(clipJson, false);
        });
        LinearLayout.LayoutParams kp = new LinearLayout.LayoutParams(-2, -2);
        kp.topMargin = dpToPx(10);
        history.addView(keptPill, kp);
        clipState = text("", 13, DIM, false);
        clipState.setPadding(0, dpToPx(8), 0, 0);
        history.addView(clipState);
        clips = new LinearLayout(this);
        clips.setOrientation(LinearLayout.VERTICAL);
        history.addView(clips);

        // The last list this device saw paints first.
        String saved = getSharedPreferences("house-page", MODE_PRIVATE).getString("clips", null);
        // The cached list paints first, marked as cached, so the status line says it is
        // refreshing; unparseable JSON is ignored and the list stays empty until loadClips
        // answers.
        if (saved != null) {
            try { showClips(new JSONObject(saved), true); } catch (JSONException ignored) { }
        }
    }

    // Poll the Dell every 10 seconds: a status check, and a snapshot
    // only when neither a clip nor the live picture is showing.
    void every10s() {
        // Ends the loop once the screen is stopped or gone; liveView is only built on the security
        // panel.
        if (stopped || isDestroyed() || liveView == null) return;
        // A snapshot is fetched only when neither the live picture nor a clip owns the stage, so
        // the camera's single stream is not contended.
        if (!liveShowing() && video.getVisibility() != View.VISIBLE) snap();
        loadStatus();
        // Removing before posting keeps exactly one pending run, however many times onStart has
        // run.
        main.removeCallbacks(every10);
        main.postDelayed(every10, 10_000);
    }

    // The archive rarely changes on its own; thumbnails are cached, so
    // a refresh costs little.
    void every30s() {
        // The same guards as the ten-second loop; clips exists only on the security panel.
        if (stopped || isDestroyed() || clips == null) return;
        // Each run is cheap when nothing has changed, because the request is conditional and a 304
        // leaves the screen alone.
        loadClips();
        main.removeCallbacks(every30);
        main.postDelayed(every30, 30_000);
    }

    // Whether the live picture is actually on screen, not merely a
    // player that is still preparing.
    boolean liveShowing() {
        // A player that is still preparing does not count: the surface only becomes visible once
        // the player is prepared.
        return player != null && liveView != null
                && liveView.getVisibility() == View.VISIBLE;
    }

    void showPicture() {
        // The snapshot is shown, with the note when there is no picture yet and the time label
        // when there is one.
        snapshot.setVisibility(View.VISIBLE);
        stageNote.setVisibility(havePicture ? View.GONE : View.VISIBLE);
        snapAge.setVisibility(havePicture ? View.VISIBLE : View.GONE);
    }

    // Set once the house server says the session is gone; the sign-in
    // form shows until the person signs in again.
    boolean signedOut;
    /**
     * Sets the flag and shows the house sign-in form; live() reads the flag so it does not hide
     * the form again.
     */
    void signedOut() {
        signedOut = true;
        if (houseSignIn != null) houseSignIn.setVisibility(View.VISIBLE);
    }
    /**
     * Also chooses between the note and the time label in showPicture.
     */
    boolean havePicture; // "Updated 14:32" needs a snapshot behind it

    // The snapshot is fetched and decoded on a worker, then handed to the
    // main thread whole.
    void snap() {
        // The cookie is read on the main thread before the work is queued.
        String sessionCookie = cookie();
        POOL.execute(() -> {
            // Signed out (1), camera offline (2) or the Dell didn't
            // answer (3): three states with three different sentences.
            Bitmap decoded = null;
            // 0 means no error was caught; 1, 2 and 3 are the three failure sentences below.
            int failure = 0;
            byte[] jpg = null;
            try {
                jpg = IMAGE.get("/family/api/security/snapshot", sessionCookie);
            } catch (SignedOut e) {
                failure = 1;
            } catch (Exception e) {
                // The error's message is matched as text: "HTTP 503" means the camera is offline,
                // and any other error means the house server did not answer.
                failure = "HTTP 503".equals(e.getMessage()) ? 2 : 3;
            }
            if (jpg != null) {
                // Null when the bytes are not an image BitmapFactory can read.
                decoded = BitmapFactory.decodeByteArray(jpg, 0, jpg.length);
            }
            final Bitmap done = decoded;
            // An undecodable body with no exception counts as camera offline. For example, a 200
            // answer carrying a page instead of a JPEG gives failure 0 and no bitmap, so the
            // reason is 2.
            final int reason = done != null || failure != 0 ? failure : 2;
            main.post(() -> {
                // The activity may have been destroyed while the request ran.
                if (isDestroyed()) return;
                if (done != null) {
                    snapshot.setImageBitmap(done);
                    havePicture = true;
                    snapAge.setText("Updated "
                            + DateFormat.getTimeInstance(DateFormat.MEDIUM).format(new Date()));
                    // A working snapshot is as good a sign of life as the
                    // status poll.
                    setBadge(camBadge, false, "ONLINE");
                } else {
                    havePicture = false;
                    // The stale picture is cleared on any failure, so an old frame never sits
                    // under an error message.
                    snapshot.setImageDrawable(null);
                    if (reason == 1) {
                        signedOut();
                        stageNote.setText(
                                "Sign in to the house below to see deercam's picture.");
                    } else if (reason == 2) {
                        stageNote.setText("Camera offline: no picture from deercam. Retrying every 10 seconds.");
                        // Only the offline case sets the badge; a sign-in or server failure leaves
                        // it as it was.
                        setBadge(camBadge, true, "CAMERA OFFLINE");
                    } else {
                        stageNote.setText("The Dell didn't answer, so deercam's picture can't load right now. "
                                + "Retrying every 10 seconds.");
                    }
                }
                // Don't reclaim the stage from a clip or a live picture
                // that owns it.
                if (!liveShowing() && video.getVisibility() != View.VISIBLE) {
                    // Repaints the snapshot layer only when the stage is free.
                    showPicture();
                }
            });
        });
    }

    void loadStatus() {
        // Read on the main thread before the request is queued.
        String sessionCookie = cookie();
        POOL.execute(() -> {
            JSONObject s; boolean gone = false;
            // Bad JSON also lands in the catch, so a garbled answer shows as "Unknown" rather than
            // crashing.
            try { s = new JSONObject(FETCH.get("/family/api/security/status", sessionCookie)); }
            catch (Exception e) { s = null; gone = e instanceof SignedOut; }
            final JSONObject fetched = s;
            final boolean signedOutNow = gone;
            main.post(() -> {
                if (isDestroyed()) return;
                if (fetched == null) {
                    if (signedOutNow) signedOut();
                    // Only the recorder row changes on failure; the other rows keep their last
                    // values.
                    sRun.setText(signedOutNow ? "Sign in to see it" : "Unknown");
                    return;
                }
                // A good answer fills every row and badge.
                showStatus(fetched);
            });
        });
    }

    /**
     * A row with the label on the left (weight 1) and the value on the right (weight 1.4), so the
     * value gets about 58% of the width; the value starts as "…".
     */
    TextView stat(LinearLayout into, String label, String tag) {
        LinearLayout row = new LinearLayout(this);
        row.setPadding(0, dpToPx(4), 0, dpToPx(4));
        row.addView(text(label, 13, DIM, false),
                new LinearLayout.LayoutParams(0, -2, 1));
        TextView v = text("…", 14, INK, true);
        v.setTag(tag); v.setGravity(Gravity.END);
        row.addView(v, new LinearLayout.LayoutParams(0, -2, 1.4f));
        into.addView(row);
        return v;
    }

    TextView badge(String label, boolean alarm) {
        // The ten-point alarm badge; setBadge gives it its colours.
        TextView b = text(label, 10, INK, true);
        b.setLetterSpacing(0.12f);
        b.setPadding(dpToPx(10), dpToPx(5), dpToPx(10), dpToPx(5));
        setBadge(b, alarm, label);
        return b;
    }

    void setBadge(TextView b, boolean alarm, String label) {
        // Alarm badges are white on red; other badges are ink on the body colour at half shade.
        b.setText(label);
        b.setTextColor(alarm ? 0xFFFFFFFF : INK);
        b.setBackground(rect(alarm ? 0xFF9B3D27 : HouseTheme.shade(body, 0.5f), 20, 0));
    }

    void showStatus(JSONObject s) {
        // A missing "running" reads as false, so the recorder shows as not running.
        boolean running = s.optBoolean("running");
        Object paused = s.opt("paused");
        // Any non-null value other than false or an empty string means paused, and it is shown as
        // the reason. For example, {"running":true,"paused":"disk full"} reads "Paused: disk
        // full", while "paused":false reads "Running".
        boolean isPaused = paused != null && paused != JSONObject.NULL
                && !Boolean.FALSE.equals(paused) && !"".equals(paused);
        sRun.setText(running ? (isPaused ? "Paused: " + paused : "Running") : "Not running");

        String mech = s.optString("mechanism");
        // Known mechanisms get names, an unknown one is shown as it came, and an empty one shows a
        // dash; when the recorder is not running this row is always a dash.
        sMech.setText(running ? ("onvif".equals(mech) ? "ONVIF motion events"
                : "fallback-scene".equals(mech) ? "Scene-change fallback"
                : "starting".equals(mech) ? "Starting"
                : mech.isEmpty() ? "—" : mech) : "—");

        int kept = s.optInt("kept");
        // A null clip count shows a dash; otherwise the count, with the kept count in brackets
        // only when above zero, such as "42 (3 kept)".
        sClips.setText(s.isNull("clips") ? "—" : s.optInt("clips")
                + (kept > 0 ? " (" + kept + " kept)" : ""));
        // Free space is added only when disk_free is present.
        sDisk.setText(megabytes(s, "clips_bytes")
                + (s.isNull("disk_free") ? "" : " · " + megabytes(s, "disk_free") + " free"));

        Object rec = s.opt("recording");
        // Recording needs the recorder running and a "recording" value that is present, not null
        // and not false.
        boolean recording = running && rec != null && rec != JSONObject.NULL
                && !Boolean.FALSE.equals(rec);
        recBadge.setVisibility(recording ? View.VISIBLE : View.GONE);

        // Manual recording is possible only while the recorder runs; the half alpha shows the
        // disabled state.
        recordNow.setEnabled(running);
        recordNow.setAlpha(running ? 1f : 0.5f);
        // The retention sentence follows the server's value whenever it sends one.
        if (!s.isNull("retention_days")) {
            keepNote.setText("Motion clips stay " + s.optInt("retention_days")
                    + " days. Keep protects a clip until you release it. "
                    + "Recording is on the Dell only, no cloud.");
        }
    }

    // The recorder reports bytes; clips run into gigabytes.
    static String megabytes(JSONObject s, String key) {
        // Null or missing gives a dash. 3221225472 bytes give "3.0 GB"; anything under 1 GiB is
        // shown in MB, so 52428800 gives "50.0 MB".
        if (s.isNull(key)) return "—";
        double n = s.optDouble(key);
        if (n >= 1 << 30) return String.format(Locale.US, "%.1f GB", n / (1 << 30));
        return String.format(Locale.US, "%.1f MB", n / (1 << 20));
    }

    void recordNow() {
        // Disabled at once against double taps; only showStatus turns it back on, after the
        // refresh below.
        recordNow.setEnabled(false);
        String sessionCookie = cookie();
        POOL.execute(() -> {
            // Three different problems with three different sentences.
            String message;
            boolean gone = false;
            try {
                // An empty JSON object is the whole body; the request itself is the command.
                POST.post("/family/api/security/record-now", sessionCookie, "{}");
                message = "Recording a clip (at least 60 s)…";
            } catch (SignedOut ex) {
                gone = true;
                message = null;
            } catch (Exception e) {
                // 503 means the recorder is not running; any other failure means the house server
                // did not answer.
                message = "HTTP 503".equals(e.getMessage()) ? "The recorder isn't running."
                        : "Not sent: the Dell didn't answer.";
            }
            final String shown = message;
            final boolean signedOutNow = gone;
            main.post(() -> {
                if (isDestroyed()) return;
                if (signedOutNow) {
                    signedOut();
                    // SignedOut leaves message null, so this branch writes its own text.
                    recMsg.setText("Sign in to the house above first.");
                } else {
                    recMsg.setText(shown);
                }
                // Cleared after 70 s, a little longer than the 60-second minimum clip the message
                // promises.
                main.postDelayed(() -> { if (!isDestroyed()) recMsg.setText(""); }, 70_000);
                // Refresh the recorder's state.
                loadStatus();
            });
        });
    }

    // The camera login typed by hand, kept on this device only.
    LinearLayout loginForm() {
        // A hidden form for typing the camera's login by hand; CameraLogin stores it on the
        // device.
        LinearLayout form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
        form.setPadding(0, dpToPx(8), 0, 0);
        form.setTag("login-form");
        form.addView(text("Camera login for deercam (kept on this device only)", 13, INK, true));
        EditText user = field("Username", false);
        EditText pass = field("Password", true);
        user.setTag("login-user");
        pass.setTag("login-pass");
        // Only the user name is refilled; the password box always starts empty.
        String[] saved = CameraLogin.get(this);
        if (saved != null) user.setText(saved[0]);
        form.addView(user);
        form.addView(pass);
        LinearLayout buttons = new LinearLayout(this);
        buttons.setPadding(0, dpToPx(8), 0, 0);
        TextView save = pill("Save");
        save.setTag("login-save");
        TextView remove = pill("Remove");
        buttons.addView(save);
        buttons.addView(new View(this), new LinearLayout.LayoutParams(dpToPx(10), 1));
        buttons.addView(remove);
        form.addView(buttons);
        TextView said = text("", 12.5f, DIM, false);
        said.setTag("login-said");
        said.setPadding(0, dpToPx(6), 0, 0);
        form.addView(said);
        save.setOnClickListener(v -> {
            // set returns an error sentence, or null when the login was stored.
            String err = CameraLogin.set(this, user.getText().toString(), pass.getText().toString());
            if (err != null) { said.setText(err); return; }
            pass.setText("");
            said.setText("Saved on this device.");
            // On success the form closes and a new live attempt starts with the new login.
            form.setVisibility(View.GONE);
            live();
        });
        remove.setOnClickListener(v -> {
            // Clears the stored login; the next live() finds none and fetches one from the house
            // server.
            CameraLogin.clear(this);
            pass.setText("");
            said.setText("Removed from this device.");
        });
        // Built hidden; the "Enter it manually" link toggles it.
        form.setVisibility(View.GONE);
        return form;
    }

    // Sign-in to the house, shown only once the server says signed out.
    LinearLayout houseSignInForm() {
        // Built hidden; signedOut() shows it once a request is answered as signed out.
        LinearLayout form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
        form.setPadding(0, dpToPx(12), 0, 0);
        form.setTag("house-signin");
        form.addView(text("Sign in to the house to load the camera, the clips and the recorder", 13, INK, true));
        EditText pass = field("House password", true);
        pass.setTag("house-password");
        form.addView(pass);
        TextView go = pill("Sign in");
        go.setTag("house-signin-go");
        LinearLayout.LayoutParams gp = new LinearLayout.LayoutParams(-2, -2);
        gp.topMargin = dpToPx(8);
        form.addView(go, gp);
        TextView said = text("", 12.5f, DIM, false);
        said.setPadding(0, dpToPx(6), 0, 0);
        form.addView(said);
        go.setOnClickListener(v -> {
            String password = pass.getText().toString();
            // An empty password does nothing, not even the "Signing in…" text.
            if (password.isEmpty()) return;
            said.setText("Signing in…");
            POOL.execute(() -> {
                boolean ok = false;
                // Any exception counts as a wrong password, so a network failure reads the same as
                // a bad password.
                try { ok = SIGN_IN.in(password); } catch (Exception ignored) { }
                final boolean worked = ok;
                main.post(() -> {
                    if (isDestroyed()) return;
                    if (worked) {
                        pass.setText("");
                        said.setText("");
                        // Clears the flag so the next live() may hide the form again.
                        signedOut = false;
                        form.setVisibility(View.GONE);
                        // With a session in place, the camera login, snapshot, status and clip
                        // list all reload; provision() starts the live picture itself on success.
                        provision();
                        snap();
                        loadStatus();
                        loadClips();
                        return;
                    }
                    said.setText("That password didn't work. Try again.");
                });
            });
        });
        form.setVisibility(View.GONE);
        return form;
    }

    // The RTSP URL, or null when the login cannot ride in one: a / or @
    // inside it, or a : in the user name, would break the URL.
    String liveUrl(String[] creds) {
        // A / or @ anywhere in the user or password, or a : in the user name, would break the URL;
        // (?s) makes the dot match newlines too. A : in the password is allowed, since only the
        // first : splits user from password.
        if ((creds[0] + creds[1]).matches("(?s).*[/@].*") || creds[0].contains(":")) return null;
        // The camera's RTSP port 554 and substream path, with the login inline as user:password@.
        return "rtsp://" + creds[0] + ":" + creds[1] + "@" + cameraHost() + ":554" + CAMERA_PATH;
    }

    // Releases the live player, so the camera's single stream is free.
    void stopLive() {
        // Released and cleared together, so later player callbacks see player != mp and do
        // nothing.
        if (player != null) { try { player.release(); } catch (RuntimeException ignored) { } player = null; }
        if (liveView != null) {
            // Hiding the surface makes liveShowing() false, so the ten-second snapshot loop
            // resumes.
            liveView.setVisibility(View.GONE);
            // The snapshot comes back unless a clip owns the stage.
            if (video.getVisibility() != View.VISIBLE) showPicture();
        }
    }

    // Numbers each live attempt, so only the newest probe may act.
    int liveTry;

    // One reload of the camera login per refusal; a second refusal means
    // the camera's login itself has changed.
    boolean reloadedForRefusal;

    // The last probe's answer.
    RtspCheck.Result link;

    /**
     * Starts a live attempt: it clears any open clip, returns the stage to the snapshot, probes
     * the camera on a worker and plays only if the newest probe says yes.
     */
    void live() {
        if (liveView == null) return;
        // Remembered before clearing, so full screen collapses only when it was a clip that held
        // it.
        boolean wasClip = openClip != null;
        openClip = null; clipAt = 0;
        // Collapse before any message appears.
        if (wasClip) clipFullScreen(false);
        // A live attempt always starts from the whole frame.
        zoomReset();
        stopLive();
        // Any clip is stopped and hidden, so the snapshot owns the stage until the live player is
        // ready.
        video.stopPlayback();
        video.setVisibility(View.GONE);
        showPicture();
        // The sign-in form stays only while signed out.
        if (!signedOut) houseSignIn.setVisibility(View.GONE);
        // No stored login means fetching one from the house server; provision() comes back here
        // once it has stored one.
        String[] creds = CameraLogin.get(this);
        if (creds == null) { provision(); return; }
        // A login that cannot go in a URL stops here with an explanation and no probe.
        String url = liveUrl(creds);
        if (url == null) {
            liveState.setVisibility(View.VISIBLE);
            liveState.setText("The camera login has a / or @ in it, which Android's camera player "
                    + "can't carry. The camera's own login needs changing for live view here.");
            return;
        }
        liveState.setVisibility(View.VISIBLE);
        liveState.setText("Connecting to deercam on your home Wi-Fi…");
        // Cleared so an old probe result is not read while this one runs.
        link = null;
        // Each attempt takes the next number; a probe whose number is no longer the newest is
        // ignored when it answers.
        int ticket = ++liveTry;
        POOL.execute(() -> {
            // A blocking network probe, run on the shared single-thread pool.
            RtspCheck.Result r = LINK.check(cameraHost(), 554, CAMERA_PATH,
                    creds[0], creds[1]);
            // The result is acted on only if this is still the newest attempt, the activity is
            // alive and the screen is not stopped.
            runOnUiThread(() -> {
                // Only the newest attempt may act, and only while the
                // screen is showing.
                if (!isDestroyed() && ticket == liveTry && !stopped) linked(r, url);
            });
        });
    }

    /**
     * Turns a probe result into a message or into playback.
     */
    void linked(RtspCheck.Result r, String url) {
        link = r;
        liveState.setVisibility(View.VISIBLE);
        // No answer at the camera's address; cantReach stops any player and explains.
        if (r == RtspCheck.Result.UNREACHABLE) { cantReach(); return; }
        if (r == RtspCheck.Result.REFUSED) {
            // The first refusal since the last success fetches the login again; provision() then
            // calls live(), which probes once more. A second refusal falls through to the message.
            if (!reloadedForRefusal) {
                reloadedForRefusal = true;
                provision();
                return;
            }
            liveState.setText("deercam turned down the camera login from the "
                    + "house server. The camera's login may have changed: the house "
                    + "server's camera settings need the new one.");
            return;
        }
        // The camera answered but has nothing at the stream path.
        if (r == RtspCheck.Result.NO_STREAM) {
            liveState.setText("deercam answered on your home Wi-Fi, but it has no "
                    + "live picture at its usual address.");
            return;
        }
        // Any other result counts as success: the refusal allowance resets and playback starts.
        reloadedForRefusal = false;
        play(url);
    }

    /**
     * Plays the camera's RTSP stream into the live SurfaceView. The
     * player lives exactly as long as the picture is drawn; stopLive()
     * returns the camera's stream the moment no one is watching it.
     */
    void play(String url) {
        // Shown until the prepared callback hides the state line.
        liveState.setText("Starting deercam's live picture…");
        MediaPlayer p = new MediaPlayer();
        // Stored before preparing, so stopLive can release a player that is still preparing; the
        // callbacks compare against this field and ignore a player that has since been replaced.
        player = p;
        p.setOnPreparedListener(mp -> {
            if (player != mp) return;
            // The volume is set to zero for both channels before start.
            mp.setVolume(0, 0); // a muted feed stays a muted feed
            mp.start();
            // The views change only once the player is prepared, so the snapshot stays until video
            // is ready to show.
            liveState.setVisibility(View.GONE);
            liveView.setVisibility(View.VISIBLE);
            snapshot.setVisibility(View.GONE);
            stageNote.setVisibility(View.GONE);
            snapAge.setVisibility(View.GONE);
        });
        // Returning true marks the error as handled, so the player raises no completion
        // afterwards.
        p.setOnErrorListener((mp, what, extra) -> {
            if (player == mp) playerFailed();
            return true;
        });
        try {
            // A URL the player rejects throws here and goes to playerFailed.
            p.setDataSource(url);
            // Bind only a surface that is there; surfaceCreated binds a later one.
            SurfaceHolder h = liveView.getHolder();
            if (h.getSurface() != null && h.getSurface().isValid()) p.setDisplay(h);
            // Prepares in the background; the prepared or error listener decides what happens
            // next.
            p.prepareAsync();
        } catch (Exception e) {
            // Releases the half-built player and explains.
            playerFailed();
        }
    }

    void playerFailed() {
        // Releases the player first, which also brings the snapshot back.
        stopLive();
        liveState.setVisibility(View.VISIBLE);
        liveState.setText("deercam answered on your home Wi-Fi with its live picture, but "
                + "this device's video player couldn't show it. Tap Reconnect to try "
                + "again.");
    }

    /** Away from the camera's network there is nothing to be tried. */
    void cantReach() {
        // Frees any player before explaining that the camera could not be reached.
        stopLive();
        liveState.setVisibility(View.VISIBLE);
        liveState.setText("No answer from deercam at " + cameraHost() + ". Live view works on "
                + "your home Wi-Fi: check this device is on it. At home on the Wi-Fi "
                + "and still nothing? The camera may be off.");
    }

    // Fetches the camera login from the house server and keeps it on
    // this device.
    void provision() {
        // Any live player is released first, and the state line says what is happening while the
        // login loads.
        stopLive();
        liveState.setVisibility(View.VISIBLE);
        liveState.setText("Getting the camera login from the house server…");
        // The cookie and application context are taken on the main thread before the work is
        // queued.
        String sessionCookie = cookie();
        Context c = getApplicationContext();
        POOL.execute(() -> {
            try {
                JSONObject cfg = new JSONObject(
                        FETCH.get("/family/api/security/camera-login", sessionCookie));
                // Empty strings stand for missing fields; CameraLogin.set answers with an error
                // sentence for a login it will not store.
                String err = CameraLogin.set(c, cfg.optString("user"), cfg.optString("password"));
                main.post(() -> {
                    if (isDestroyed()) return;
                    // A stored login starts a live attempt; a rejected one shows the
                    // incomplete-login message.
                    if (err == null) { live(); return; }
                    liveState.setText("The house server's camera login is incomplete. Tap "
                            + "Reload the camera login from the house server to try again.");
                });
            } catch (Exception e) {
                // Only SignedOut shows the sign-in prompt; every other failure gets a
                // server-did-not-answer message.
                boolean gone = e instanceof SignedOut;
                main.post(() -> {
                    if (isDestroyed()) return;
                    if (gone) {
                        liveState.setText("Sign in to the house below, once, to load the camera.");
                        signedOut();
                    } else
                    liveState.setText(CameraLogin.get(this) != null
                            ? "The house server didn't answer, so the camera login "
                              + "couldn't be reloaded. Reconnect uses the one this "
                              + "device has."
                            : "The house server didn't answer, so the camera login can't "
                              + "load yet. Tap Reload the camera login from the house "
                              + "server to try again.");
                });
            }
        });
    }

    // Fetches the clip list, conditional on the cached list's ETag.
    void loadClips() {
        // The loading text shows only when no list is on screen, so a refresh never blanks a
        // cached list.
        if (clips.getChildCount() == 0) clipState.setText("Loading clips from the Dell…");
        String sessionCookie = cookie();
        SharedPreferences cache = getApplicationContext()
                .getSharedPreferences("house-page", Context.MODE_PRIVATE);
        // The stored ETag, read on the main thread.
        String validator = cache.getString("clips-etag", null);
        POOL.execute(() -> {
            try {
                Reply reply = CLIPS.get("/family/api/security/clips", sessionCookie,
                        cache.getString("clips", null) == null ? null : validator);
                // Unchanged on the server: nothing on screen or in the cache changes, and no
                // message is shown.
                if (reply.code == 304) return; // unchanged
                JSONObject j = new JSONObject(reply.body);
                // Only repaint when the list has actually changed.
                String body = j.toString();
                SharedPreferences.Editor e = cache.edit().putString("clips", body);
                // The new ETag is stored, or removed when the server sends none, so a later
                // request never carries a stale validator.
                if (reply.etag != null) e.putString("clips-etag", reply.etag); else e.remove("clips-etag");
                e.apply();

                main.post(() -> {
                    if (isDestroyed()) return;
                    // Repaints only when the list's text differs from what is shown, keeping the
                    // scroll and the thumbnails steady otherwise.
                    if (clipJson == null || !body.equals(clipJson.toString())) showClips(j, false);
                });
            } catch (Exception e) {
                boolean gone = e instanceof SignedOut;
                String why = gone ? "Sign in to the house above to load the clip history."
                        : "The Dell didn't answer, so the clip history can't load right now.";
                main.post(() -> {
                    if (isDestroyed()) return;
                    if (gone) signedOut();
                    // When a list is already showing, the message says it is the last one seen.
                    clipState.setText((clips.getChildCount() > 0 ? "Showing the last list this device saw. " : "") + why);
                });
            }
        });
    }

    // Shows only kept clips.
    boolean keptOnly;
    /**
     * The id of the clip that owns the stage, or null when the live picture or snapshot does.
     * Several methods read it as the sign that a clip is open.
     */
    String openClip;
    // Where the open clip had got to, so it resumes after rotation or
    // screen-off.
    int clipAt;

    // Days that have clips to show.
    List<JSONObject> shownDays(JSONObject j) {
        // Days left with no clips after the kept filter are dropped, so "Kept only" also hides
        // whole days.
        List<JSONObject> out = new ArrayList<>();
        JSONArray days = j.optJSONArray("days");
        if (days == null) return out;
        for (int i = 0; i < days.length(); i++) {
            JSONObject day = days.optJSONObject(i);
            if (day != null && !dayClips(day).isEmpty()) out.add(day);
        }
        return out;
    }

    /**
     * Entries that are not objects are skipped, and with keptOnly on, only clips whose keep flag
     * is true remain.
     */
    List<JSONObject> dayClips(JSONObject day) {
        List<JSONObject> out = new ArrayList<>();
        JSONArray list = day.optJSONArray("clips");
        if (list == null) return out;
        for (int i = 0; i < list.length(); i++) {
            JSONObject c = list.optJSONObject(i);
            if (c == null) continue;
            if (keptOnly && !c.optBoolean("keep")) continue;
            out.add(c);
        }
        return out;
    }

    // The open day's clips, or the grid of days.
    void showClips(JSONObject j, boolean cached) {
        // Rebuilds the whole list from j: one open day, or the grid of days.
        clipJson = j;
        clips.removeAllViews();
        List<JSONObject> days = shownDays(j);
        JSONObject open = null;
        if (openDay != null) {
            // The open day is looked for among the days that still have clips to show.
            for (JSONObject d : days) if (openDay.equals(d.optString("day"))) open = d;
        }
        // If the open day has gone, for example after switching to kept only, the grid of days
        // shows instead.
        if (open == null) openDay = null;
        if (open != null) dayView(open); else dayGrid(days);
        // n counts clips inside an open day, or days in the grid.
        int n = (open != null ? dayClips(open) : days).size();
        // An empty list is reported first, then a cached list, then the tap hint for the view
        // shown.
        clipState.setText(n == 0 ? (keptOnly ? "No kept clips." : "No clips recorded yet.")
                : cached ? "Last list this device saw; refreshing from the Dell…"
                : open != null ? "Tap a clip to play it (streams from the Dell)." : "Tap a day to see its clips.");
    }

    /**
     * A yyyy-MM-dd day becomes a short weekday, month and day of month. The parse is strict, so a
     * month 13 or a day 30 in February is not rolled over, and the text comes back unchanged.
     */
    static String dayName(String day) {
        try {
            SimpleDateFormat in = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            in.setLenient(false);
            day = new SimpleDateFormat("EEE, MMM d", Locale.US).format(in.parse(day));
        } catch (Exception ignored) { }
        return day;
    }

    /**
     * A new horizontal row added straight to the clip list; tiles go into it two at a time.
     */
    LinearLayout tileRow() {
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(-1, -2);
        rp.topMargin = dpToPx(10);
        clips.addView(row, rp);
        return row;
    }

    /** Half the clip column, minus the gutter; estimated from the
     *  screen before the column has been laid out. */
    int tileW() {
        // Before layout, the width is estimated from the screen. For example, a 1080-pixel phone
        // at density 2.625 gives min(1080, 1890) − 189 = 891, and (891 − 26) / 2 = 432 pixels per
        // tile.
        int col = clips.getWidth() > 0 ? clips.getWidth()
                : Math.min(getResources().getDisplayMetrics().widthPixels, dpToPx(720)) - dpToPx(72);
        return (col - dpToPx(10)) / 2;
    }

    FrameLayout tile(String tag, int w, int h) {
        // A black rounded tile that can take focus and clicks, so it also works with a keyboard or
        // D-pad.
        FrameLayout t = new FrameLayout(this);
        t.setTag(tag);
        t.setBackground(rect(0xFF000000, 12, 0));
        t.setClipToOutline(true);
        t.setFocusable(true);
        t.setClickable(true);
        trim(t, false);
        // The focus ring follows focus changes.
        t.setOnFocusChangeListener((v, f) -> trim(v, f));
        return t;
    }

    // A focus ring: white when focused, gold otherwise.
    void trim(View v, boolean focused) {
        // This method is separate from the trim colour field: it draws a 3dp ring as the view's
        // foreground, white when focused and gold otherwise, and sets selected to match.
        GradientDrawable b = new GradientDrawable();
        b.setColor(0);
        b.setCornerRadius(dpToPx(12));
        b.setStroke(dpToPx(3), focused ? 0xFFFFFFFF : GOLD);
        v.setForeground(b);
        v.setSelected(focused);
    }

    void dayGrid(List<JSONObject> days) {
        // Each tile is 0.72 times as tall as it is wide.
        int w = tileW();
        int h = Math.round(w * 0.72f);
        LinearLayout row = null;
        for (int i = 0; i < days.size(); i++) {
            JSONObject day = days.get(i);
            String n = day.optString("day");
            List<JSONObject> cs = dayClips(day);
            // Even indices start a new row, so tiles pair up left and right.
            if (i % 2 == 0) row = tileRow();

            FrameLayout t = tile("clip-day:" + n, w, h);

            // The day's face: the first of its clips that has a thumbnail.
            ImageView cover = new ImageView(this);
            cover.setTag("clip-day-face");
            cover.setScaleType(ImageView.ScaleType.CENTER_CROP);
            cover.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            t.addView(cover, new FrameLayout.LayoutParams(-1, -1));
            String held = null;
            // The first clip flagged with a thumbnail gives the day its face; a day with none
            // stays black.
            for (JSONObject c : cs) if (c.optBoolean("thumb")) { held = c.optString("id"); break; }
            // The thumbnail may come from memory, from disk or from the server.
            if (held != null) thumb(held, cover);

            LinearLayout lines = new LinearLayout(this);
            lines.setOrientation(LinearLayout.VERTICAL);
            lines.setPadding(dpToPx(10), dpToPx(6), dpToPx(10), dpToPx(8));
            lines.setBackgroundColor(0xB0000000);
            TextView when = text(dayName(n), 15, INK, true);
            when.setTag("clip-day-name");
            lines.addView(when);
            // For example, "1 clip" or "5 clips kept" when the kept filter is on.
            TextView many = text(cs.size() + (cs.size() == 1 ? " clip" : " clips") + (keptOnly ? " kept" : ""),
                    12.5f, DIM, false);
            many.setTag("clip-day-count");
            lines.addView(many);
            t.addView(lines, new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM));
            t.setContentDescription(dayName(n) + ", " + cs.size() + (cs.size() == 1 ? " clip" : " clips"));
            // Opening a day just sets openDay and redraws from the list already held.
            t.setOnClickListener(v -> { openDay = n; showClips(clipJson, false); });

            LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(w, h);
            // The right-hand tile gets a 10dp gap, the same gutter tileW allows for.
            if (i % 2 == 1) tp.leftMargin = dpToPx(10);
            row.addView(t, tp);
        }
    }

    /**
     * A back pill and the day's title, then that day's clips as tiles two to a row.
     */
    void dayView(JSONObject day) {
        String n = day.optString("day");
        List<JSONObject> cs = dayClips(day);
        LinearLayout bar = new LinearLayout(this);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setPadding(0, dpToPx(10), 0, 0);
        TextView back = pill("‹ All days");
        back.setTag("clip-day-back");
        // Back to the grid of days, from the list already held.
        back.setOnClickListener(v -> { openDay = null; showClips(clipJson, false); });
        bar.addView(back);
        TextView title = text(dayName(n), 17, INK, true);
        title.setTag("clip-day-title");
        title.setPadding(dpToPx(14), 0, 0, 0);
        bar.addView(title);
        clips.addView(bar);

        int w = tileW();
        int h = Math.round(w * 0.72f);
        LinearLayout row = null;
        for (int i = 0; i < cs.size(); i++) {
            if (i % 2 == 0) row = tileRow();
            LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(w, h);
            if (i % 2 == 1) tp.leftMargin = dpToPx(10);
            // Every clip of the day is shown, in list order.
            row.addView(clipRow(cs.get(i), w, h), tp);
        }
    }

    View clipRow(JSONObject clip, int w, int h) {
        // Each clip's id, keep flag and thumbnail flag are read from the list's JSON.
        String id = clip.optString("id");
        boolean kept = clip.optBoolean("keep");
        FrameLayout row = tile("clip", w, h);
        // Full screen first, while the stage is still in its card, then the clip starts.
        row.setOnClickListener(v -> { clipFullScreen(true); playClip(id); });

        ImageView pic = new ImageView(this);
        pic.setTag("clip-thumb");
        pic.setScaleType(ImageView.ScaleType.CENTER_CROP);
        pic.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        row.addView(pic, new FrameLayout.LayoutParams(-1, -1));
        // Only clips flagged with a thumbnail request one.
        if (clip.optBoolean("thumb")) thumb(id, pic);

        // A missing duration shows as "0 s"; the trigger "manual" reads "recorded by hand", and
        // any other trigger reads "motion".
        TextView when = text(clip.optString("time") + "  ·  "
                + Math.round(clip.optDouble("duration", 0)) + " s  ·  "
                + ("manual".equals(clip.optString("trigger")) ? "recorded by hand" : "motion"),
                13f, INK, true);
        when.setTag("clip-when");
        when.setPadding(dpToPx(10), dpToPx(6), dpToPx(10), dpToPx(8));
        when.setBackgroundColor(0xB0000000);
        row.addView(when, new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM));

        TextView keep = pill(kept ? "Kept" : "Keep");
        keep.setTag("clip-keep");
        keep.setPadding(dpToPx(12), dpToPx(6), dpToPx(12), dpToPx(6));
        // A kept clip's pill is inverted, trim fill with body-coloured text.
        if (kept) { keep.setBackground(rect(trim, 14, 0)); keep.setTextColor(body); }
        // Sends the opposite of the flag this tile was built with; a successful change rebuilds
        // the tiles, so the captured flag stays current.
        keep.setOnClickListener(v -> keep(clip, !kept, keep));
        FrameLayout.LayoutParams kp = new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.END);
        kp.setMargins(0, dpToPx(8), dpToPx(8), 0);
        row.addView(keep, kp);
        row.setContentDescription(clip.optString("time") + ", "
                + Math.round(clip.optDouble("duration", 0)) + " seconds");
        return row;
    }

    // Decoded thumbnails in memory, over a disk cache of the JPEGs.
    final Map<String, Bitmap> thumbs = new HashMap<>();
    // The disk cache's size bound.
    static final long THUMB_DISK_LIMIT = 40L * 1024 * 1024;

    /** The setTag key for thumbnail requests, written as the number. */
    static final int R_THUMB_KEY = 2131433552;

    /**
     * Memory first, then the disk cache, then the server; the bitmap is posted to the view only if
     * the view still wants this id.
     */
    void thumb(String id, ImageView into) {
        Bitmap held = thumbs.get(id);
        // A bitmap already held is shown at once, with no tag set and no request.
        if (held != null) { into.setImageBitmap(held); return; }
        // Only letters, digits, underscore, dot and hyphen, because the id becomes a file name in
        // the cache folder and part of the URL.
        if (!id.matches("[A-Za-z0-9_.-]+")) return; // the id builds a cache file name
        String sessionCookie = cookie();
        // The cache folder is made on the main thread before the work is queued.
        File disk = thumbDir(this);
        // A recycled view must not take a neighbour's picture.
        into.setTag(R_THUMB_KEY, id);
        THUMBS.execute(() -> {
            Bitmap bmp = null;
            try {
                File f = new File(disk, id + ".jpg");
                byte[] jpg;
                // A zero-length file counts as missing and is downloaded again.
                if (f.isFile() && f.length() > 0) {
                    jpg = Files.readAllBytes(f.toPath());
                    // Touching the file marks it recently used for trimThumbs.
                    f.setLastModified(System.currentTimeMillis()); // LRU order
                } else {
                    jpg = IMAGE.get("/family/api/security/clips/" + id + ".jpg", sessionCookie);
                    // Written to .part and then renamed, so a half-written file is never read back
                    // as a .jpg.
                    File tmp = new File(disk, id + ".part");
                    try (FileOutputStream o = new FileOutputStream(tmp)) { o.write(jpg); }
                    // A failed rename must not leave the partial file behind.
                    if (!tmp.renameTo(f)) tmp.delete();
                    // The cache is trimmed after each download, the only time it grows.
                    trimThumbs(disk);
                }
                BitmapFactory.Options o = new BitmapFactory.Options();
                // Reads only the size, to pick a sample size before the real decode.
                o.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(jpg, 0, jpg.length, o);
                o.inJustDecodeBounds = false;
                o.inPreferredConfig = Bitmap.Config.RGB_565; // half the heap of ARGB_8888
                o.inSampleSize = 1;
                while (o.outWidth / (o.inSampleSize * 2) >= 384) o.inSampleSize *= 2;
                // Null for bytes that are not an image; any exception also leaves the tile empty.
                bmp = BitmapFactory.decodeByteArray(jpg, 0, jpg.length, o);
            } catch (Exception ignored) {
                // No thumbnail leaves the tile's empty look.
            }
            final Bitmap result = bmp;
            main.post(() -> {
                // Failures and a destroyed activity show nothing.
                if (result == null || isDestroyed()) return;
                // Past 120 bitmaps the whole memory cache is dropped; the disk cache then refills
                // it.
                if (thumbs.size() > 120) thumbs.clear(); // bounds the memory cache
                thumbs.put(id, result);
                // The picture is set only if the view still asks for this id.
                if (id.equals(into.getTag(R_THUMB_KEY))) into.setImageBitmap(result);
            });
        });
    }

    static File thumbDir(Context c) {
        // Under the app's cache directory; mkdirs returns false when the folder already exists,
        // and that result is not needed.
        File d = new File(c.getCacheDir(), "house-thumbs");
        d.mkdirs();
        return d;
    }

    /** Keeps the thumbnail cache under THUMB_DISK_LIMIT, dropping the
     * least recently used first. */
    static void trimThumbs(File dir) {
        // Only finished .jpg files count; .part files left by a download are neither counted nor
        // deleted here.
        File[] files = dir.listFiles((d, n) -> n.endsWith(".jpg"));
        if (files == null) return;
        long total = 0;
        for (File f : files) total += f.length();
        // Nothing is deleted while the total is within 40 MiB.
        if (total <= THUMB_DISK_LIMIT) return;
        // Oldest modification time first, which the reads above keep in least-recently-used order.
        Arrays.sort(files, Comparator.comparingLong(File::lastModified));
        for (File f : files) {
            // Deletes until the total fits. For example, 45 MiB of files loses its oldest ones
            // until 40 MiB or less remains.
            if (total <= THUMB_DISK_LIMIT) break;
            total -= f.length();
            f.delete();
        }
    }

    void keep(JSONObject clip, boolean keep, TextView button) {
        // The same id rule as the thumbnail, because the id goes into the request path.
        String id = clip.optString("id");
        if (!id.matches("[A-Za-z0-9_.-]+")) return;
        // Disabled against double taps; a redraw replaces the button afterwards.
        button.setEnabled(false);
        String sessionCookie = cookie();
        POOL.execute(() -> {
            int failure = 0;
            try {
                // The body is {"keep":true} or {"keep":false}.
                POST.post("/family/api/security/clips/" + id + "/keep", sessionCookie,
                        "{\"keep\":" + keep + "}");
            } catch (SignedOut e) { failure = 1; }
            catch (Exception e) { failure = 2; }
            final int failed = failure;
            main.post(() -> {
                if (isDestroyed()) return;
                if (failed != 0) {
                    if (failed == 1) signedOut();
                    button.setText(failed == 1 ? "Sign in first" : "Not saved");
                    // After 1.5 s the list is redrawn, which rebuilds the pill with its old label
                    // and state.
                    main.postDelayed(() -> { if (!isDestroyed() && clipJson != null) showClips(clipJson, false); }, 1500);
                    return;
                }
                // The clip object belongs to clipJson, so changing it here also changes the list
                // that is cached and redrawn.
                try { clip.put("keep", keep); } catch (JSONException ignored) { }
                // The cached copy is updated so the next start paints the new keep state.
                getSharedPreferences("house-page", MODE_PRIVATE)
                        .edit().putString("clips", clipJson.toString()).apply();
                showClips(clipJson, false);
                // Refreshes the status, which carries the kept count.
                loadStatus(); // the kept count
            });
        });
    }

    // Recording is on the Dell only: the clip streams into the device as
    // it plays.
    void playClip(String id) {
        // The id becomes part of the stream URL, so only the safe character set is accepted.
        if (!id.matches("[A-Za-z0-9_.-]+")) return; // the id becomes part of the URL
        openClip = id;
        clipAt = 0; // a different clip starts from its own beginning
        liveTry++; // a live probe still in flight must not start a player
        zoomReset();
        stopLive(); // the camera's picture gets out of the player's way
        // Any earlier clip is stopped before the new one loads.
        video.stopPlayback();
        video.setVisibility(View.VISIBLE);
        // The snapshot, note and time label give way to the clip.
        snapshot.setVisibility(View.GONE);
        stageNote.setVisibility(View.GONE);
        snapAge.setVisibility(View.GONE);
        liveState.setVisibility(View.VISIBLE);
        liveState.setText("Loading the clip from the Dell…");
        Map<String, String> h = new HashMap<>();
        String tok = cookie();
        // The stream request carries the session cookie in its own headers.
        if (tok != null) h.put("Cookie", tok);
        // Starts only while a clip is still wanted and the screen is not stopped.
        video.setOnPreparedListener(mp -> {
            liveState.setVisibility(View.GONE);
            // Only while the clip is still wanted and the screen is showing.
            if (openClip != null && !stopped) video.start();
        });
        // Returning true marks the error handled, so the clip player reports no completion after
        // it.
        video.setOnErrorListener((mp, what, extra) -> {
            liveState.setVisibility(View.VISIBLE);
            liveState.setText("That clip couldn't load from the Dell. Reconnect returns to"
                    + " the live view.");
            return true;
        });
        video.setVideoURI(Uri.parse(ORIGIN + "/family/api/security/clips/" + id + ".mp4"), h);
        video.start();
    }

    // ---------------------------------------------------------------
    // The calendar is the Google Calendar the phone already holds.
    // CalendarContract is the one door the OS keeps open for exactly
    // this, read only.

    static final class CalendarEvent {
        /**
         * begin and end are epoch milliseconds, id is the event's id for opening it, and color is
         * opaque ARGB.
         */
        final long id, begin, end;
        final boolean allDay;
        final String title, where;
        final int color;
        CalendarEvent(long id, long b, long e, boolean all, String t, String w, int color) {
            this.id = id; begin = b; end = e; allDay = all;
            // A null or empty title becomes "(No title)", and a null location becomes empty, so
            // rows never show "null".
            title = (t == null || t.isEmpty()) ? "(No title)" : t;
            where = w == null ? "" : w;
            this.color = color;
        }
    }

    /**
     * The package name that eventIntent pins the intent to.
     */
    static final String GOOGLE_CALENDAR = "com.google.android.calendar";

    /**
     * Replaced whole on each load, in order of start time as the query returns them.
     */
    List<CalendarEvent> events = new ArrayList<>();
    /**
     * A date key from key(Calendar), compared with the grid cells' keys.
     */
    int chosen; // yyyyMMdd of the open day
    LinearLayout dayList, agenda, grid;
    TextView dayTitle;
    LinearLayout calNote;
    /**
     * Until the first load, the day view shows only its title.
     */
    boolean loaded; // so "no events" is never said before it is known

    static int key(Calendar c) {
        // year × 10000 + month (1 to 12) × 100 + day, so keys compare as plain integers in
        // calendar order.
        return c.get(Calendar.YEAR) * 10000 + (c.get(Calendar.MONTH) + 1) * 100
                + c.get(Calendar.DAY_OF_MONTH);
    }

    void calendar() {
        Calendar now = Calendar.getInstance();
        // The chosen day starts as today.
        chosen = key(now);
        // The shown month starts as the current one, set to its first day.
        month = (Calendar) now.clone();
        month.set(Calendar.DAY_OF_MONTH, 1);

        // Holds the permission card or the no-calendars card; loadCalendar empties it each time.
        calNote = new LinearLayout(this);
        calNote.setOrientation(LinearLayout.VERTICAL);
        calNote.setTag("calendar-note");
        col.addView(calNote);

        LinearLayout m = card(null);
        m.setTag("month");
        LinearLayout head = new LinearLayout(this);
        head.setGravity(Gravity.CENTER_VERTICAL);
        TextView prev = pill("‹"); prev.setTag("month-prev");
        prev.setContentDescription("Previous month");
        // The grid redraws at once from the events held, then a load fetches the new month's
        // range.
        prev.setOnClickListener(v -> { month.add(Calendar.MONTH, -1); drawMonth(); loadCalendar(); });
        TextView next = pill("›"); next.setTag("month-next");
        next.setContentDescription("Next month");
        next.setOnClickListener(v -> { month.add(Calendar.MONTH, 1); drawMonth(); loadCalendar(); });
        monthTitle = text("", 20, INK, true);
        monthTitle.setGravity(Gravity.CENTER);
        head.addView(prev);
        head.addView(monthTitle, new LinearLayout.LayoutParams(0, -2, 1));
        head.addView(next);
        m.addView(head);

        LinearLayout names = new LinearLayout(this);
        names.setPadding(0, dpToPx(12), 0, dpToPx(4));
        // Sunday first, matching gridStart.
        for (String d : new String[]{"S", "M", "T", "W", "T", "F", "S"}) {
            TextView t = text(d, 12, trim, true);
            t.setGravity(Gravity.CENTER);
            names.addView(t, new LinearLayout.LayoutParams(0, -2, 1));
        }
        m.addView(names);

        grid = new LinearLayout(this);
        grid.setOrientation(LinearLayout.VERTICAL);
        m.addView(grid);

        LinearLayout day = card(null);
        dayTitle = text("", 12, trim, true);
        dayTitle.setLetterSpacing(0.08f);
        dayTitle.setPadding(0, 0, 0, dpToPx(6));
        day.addView(dayTitle);
        dayList = new LinearLayout(this);
        dayList.setOrientation(LinearLayout.VERTICAL);
        day.addView(dayList);

        LinearLayout soon = card("Upcoming");
        agenda = new LinearLayout(this);
        agenda.setOrientation(LinearLayout.VERTICAL);
        agenda.setTag("agenda");
        soon.addView(agenda);

        LinearLayout open = new LinearLayout(this);
        open.setPadding(0, dpToPx(14), 0, 0);
        TextView gcal = pill("Open Google Calendar");
        gcal.setTag("open-google-calendar");
        gcal.setOnClickListener(v -> {
            try {
                // CalendarDoorActivity chooses the intent; if nothing can open it, a toast says
                // so.
                startActivity(CalendarDoorActivity.target(this));
            } catch (RuntimeException missing) {
                Toast.makeText(this, "No app or browser is available for Google Calendar.",
                        Toast.LENGTH_LONG).show();
            }
        });
        open.addView(gcal);
        col.addView(open);

        // The empty grid and the day title show before any data arrives.
        drawMonth();
        showDay();
    }

    /**
     * The request code that matches the permission result back to this request.
     */
    static final int ASK = 7;

    boolean canRead() {
        // The only permission this page reads; it never writes to the calendar.
        return checkSelfPermission(android.Manifest.permission.READ_CALENDAR)
                == PackageManager.PERMISSION_GRANTED;
    }

    void loadCalendar() {
        // Any earlier note is cleared before the new state is shown.
        calNote.removeAllViews();
        if (!canRead()) {
            // Whether this page has asked before, kept in preferences.
            boolean asked = getSharedPreferences("house-page", MODE_PRIVATE)
                    .getBoolean("calendar-asked", false);
            LinearLayout c = card(calNote, null);
            c.addView(badge("CALENDAR ACCESS OFF", "calendar-off"));
            TextView msg = text("This page reads your Google Calendar from this device, "
                    + "and Android hasn't allowed it yet, so your events can't show here.",
                    14, DIM, false);
            msg.setPadding(0, dpToPx(10), 0, dpToPx(12));
            c.addView(msg);
            // Once Android stops showing the prompt, the button has to send
            // the user to Settings, or nothing at all happens.
            boolean denied = asked && !shouldShowRequestPermissionRationale(
                    android.Manifest.permission.READ_CALENDAR);
            // After a refusal, when Android no longer shows its prompt, the button opens the app's
            // settings instead.
            TextView go = pill(denied ? "Allow in Settings" : "Allow calendar access");
            go.setTag("calendar-allow");
            go.setOnClickListener(v -> askCalendar(denied));
            c.addView(go);
            // The first visit asks once by itself; after that only the button asks.
            if (!asked) askCalendar(false);
            return;
        }

        // The whole grid is always laid out, so the whole grid is loaded,
        // and at least the next fifteen days.
        Calendar a = gridStart();
        // Six weeks from gridStart, matching the 42 cells drawMonth lays out.
        Calendar b = (Calendar) a.clone();
        b.add(Calendar.DAY_OF_MONTH, 42);
        long from = a.getTimeInMillis();
        // Stretched to at least 15 days ahead, so the two-week agenda is covered even while an
        // earlier month is shown.
        long to = Math.max(b.getTimeInMillis(), System.currentTimeMillis() + 15L * 86_400_000L);

        // The resolver is taken on the main thread; the queries run on the pool.
        ContentResolver cr = getContentResolver();
        POOL.execute(() -> {
            // Only the calendars the OS marks visible count.
            List<CalendarEvent> found = new ArrayList<>();
            int visible = 0;
            // Counts visible calendars; a failed query counts as none, which shows the
            // no-calendars card.
            try (Cursor cal = cr.query(CalendarContract.Calendars.CONTENT_URI,
                    new String[]{CalendarContract.Calendars._ID}, "visible=1", null, null)) {
                visible = cal == null ? 0 : cal.getCount();
            } catch (RuntimeException ignored) { /* reported as no calendars */ }
            final int calendars = visible;
            Uri.Builder ib = CalendarContract.Instances.CONTENT_URI.buildUpon();
            // Starts at the grid start or 24 hours ago, whichever is earlier, so an event that
            // began yesterday and is still running reaches the agenda.
            ContentUris.appendId(ib, Math.min(from, System.currentTimeMillis() - 86_400_000L));
            ContentUris.appendId(ib, to);
            String[] cols = {CalendarContract.Instances.EVENT_ID, CalendarContract.Instances.BEGIN,
                    CalendarContract.Instances.END, CalendarContract.Instances.ALL_DAY,
                    CalendarContract.Instances.TITLE, CalendarContract.Instances.EVENT_LOCATION,
                    CalendarContract.Instances.DISPLAY_COLOR};
            // Only instances from visible calendars, in order of start time.
            try (Cursor c = cr.query(ib.build(), cols,
                    CalendarContract.Instances.VISIBLE + "=1", null,
                    CalendarContract.Instances.BEGIN + " ASC")) {
                while (c != null && c.moveToNext()) {
                    // The display colour has no alpha byte, so it is made opaque; a null colour
                    // uses trim.
                    found.add(new CalendarEvent(c.getLong(0), c.getLong(1), c.getLong(2),
                            c.getInt(3) == 1, c.getString(4), c.getString(5),
                            c.isNull(6) ? trim : (0xFF000000 | c.getInt(6))));
                }
            } catch (RuntimeException ignored) { /* shown as an empty calendar */ }
            main.post(() -> {
                if (isDestroyed()) return;
                // Replaced whole and marked loaded before redrawing.
                events = found;
                loaded = true;
                // No visible calendar adds a card saying so; the empty grid still draws.
                if (calendars == 0) {
                    LinearLayout c = card(calNote, null);
                    c.addView(badge("NO CALENDARS SYNCED", "calendar-none"));
                    TextView msg = text(
                            "Android shows no Google Calendar synced on this device. "
                            + "Check Settings › Accounts › Google › Calendar sync.",
                            14, DIM, false);
                    msg.setPadding(0, dpToPx(10), 0, 0);
                    c.addView(msg);
                }
                drawMonth();
                showDay();
                showAgenda();
            });
        });
    }

    void askCalendar(boolean openSettings) {
        // Recorded first, so the next load knows a prompt has been shown.
        getSharedPreferences("house-page", MODE_PRIVATE)
                .edit().putBoolean("calendar-asked", true).apply();
        if (openSettings) {
            try {
                // Opens this app's details page in system settings; if nothing handles it, nothing
                // happens.
                startActivity(new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.fromParts("package", getPackageName(), null)));
            } catch (RuntimeException ignored) { /* nowhere left to send them */ }
            return;
        }
        // Android answers in onRequestPermissionsResult.
        requestPermissions(new String[]{android.Manifest.permission.READ_CALENDAR}, ASK);
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] p, int[] granted) {
        super.onRequestPermissionsResult(code, p, granted);
        // Reloads whatever the answer, because loadCalendar checks the permission itself and shows
        // the right card.
        if (code == ASK && "calendar".equals(panel)) loadCalendar();
    }

    // Sunday first, to match the glyphs above the grid.
    Calendar gridStart() {
        // The Sunday on or before the month's first day, at midnight.
        Calendar c = (Calendar) month.clone();
        c.set(Calendar.DAY_OF_MONTH, 1);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        // Steps back by the first day's weekday, where Sunday is 1. A month starting on a
        // Wednesday (4) steps back three days; one starting on a Sunday stays put.
        c.add(Calendar.DAY_OF_MONTH, -(c.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY));
        return c;
    }

    // The events, indexed by each day they cover.
    Map<Integer, List<CalendarEvent>> byDay() {
        // A multi-day event appears under every day it covers.
        Map<Integer, List<CalendarEvent>> byDay = new HashMap<>();
        for (CalendarEvent e : events) {
            for (int d : days(e)) {
                byDay.computeIfAbsent(d, k -> new ArrayList<>()).add(e);
            }
        }
        return byDay;
    }

    // All-day events are stored at UTC midnight; reading one as local
    // time lands it a day early. Timed events run on local wall time.
    // Days are walked by adding one to a Calendar rather than 86400000 ms
    // to a timestamp: a day is an hour short when the clocks change.
    static List<Integer> days(CalendarEvent e) {
        // The date keys an event covers, in its own time zone.
        List<Integer> out = new ArrayList<>();
        Calendar c = Calendar.getInstance(e.allDay ? TimeZone.getTimeZone("UTC")
                : TimeZone.getDefault());
        c.setTimeInMillis(e.begin);
        // One millisecond is taken off the end, so an event ending exactly at midnight does not
        // claim the next day; the max keeps a zero-length event on its start day.
        long last = Math.max(e.begin, e.end - 1);
        // Capped at 62 days, so a very long event cannot loop without end.
        for (int i = 0; i < 62; i++) {
            out.add(key(c));
            c.add(Calendar.DAY_OF_MONTH, 1);
            // After the first step the walk lands on midnights. For example, a one-day all-day
            // event runs from midnight UTC to the next midnight; last is one millisecond before
            // that, so after the first key the next midnight is past it and the walk stops with
            // one day.
            c.set(Calendar.HOUR_OF_DAY, 0); c.set(Calendar.MINUTE, 0);
            c.set(Calendar.SECOND, 0); c.set(Calendar.MILLISECOND, 0);
            if (c.getTimeInMillis() > last) break;
        }
        return out;
    }

    void drawMonth() {
        // The month title is formatted in the device's locale.
        monthTitle.setText(new SimpleDateFormat("MMMM yyyy", Locale.getDefault())
                .format(month.getTime()));
        grid.removeAllViews();
        // Built once per draw and looked up for each of the 42 cells.
        Map<Integer, List<CalendarEvent>> byDay = byDay();
        int today = key(Calendar.getInstance());
        Calendar c = gridStart();
        // Always six weeks of seven days, matching the 42-day load window.
        for (int week = 0; week < 6; week++) {
            LinearLayout row = new LinearLayout(this);
            for (int d = 0; d < 7; d++) {
                int k = key(c);
                // Days from the neighbouring months show dimmed.
                boolean inMonth = c.get(Calendar.MONTH) == month.get(Calendar.MONTH);
                List<CalendarEvent> on = byDay.get(k);

                LinearLayout cell = new LinearLayout(this);
                cell.setOrientation(LinearLayout.VERTICAL);
                cell.setGravity(Gravity.CENTER_HORIZONTAL);
                cell.setPadding(0, dpToPx(6), 0, dpToPx(6));
                cell.setTag("day-" + k);

                // The chosen day is a raised plate; other days are flat, darker outside the month;
                // today gets a trim outline when it is not the chosen day.
                cell.setBackground(k == chosen ? raised(body, 10)
                        : rect(HouseTheme.shade(body, inMonth ? 0.45f : 0.28f), 10,
                                k == today ? trim : 0));
                TextView num = text(String.valueOf(c.get(Calendar.DAY_OF_MONTH)), 15,
                        inMonth ? INK : 0x80D9CDBD,
                        k == today || k == chosen);
                num.setGravity(Gravity.CENTER);
                cell.addView(num);

                LinearLayout dots = new LinearLayout(this);
                dots.setGravity(Gravity.CENTER);
                dots.setTag("marks");
                if (on != null) {
                    // At most three colour ticks, one per event in load order; the content
                    // description gives the full count.
                    for (int i = 0; i < Math.min(3, on.size()); i++) {
                        View tick = new View(this);
                        tick.setBackground(rect(on.get(i).color, 2, 0));
                        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dpToPx(8), dpToPx(4));
                        lp.leftMargin = lp.rightMargin = dpToPx(1);
                        dots.addView(tick, lp);
                    }
                }
                cell.addView(dots, new LinearLayout.LayoutParams(-1, dpToPx(8)));
                cell.setContentDescription(c.get(Calendar.DAY_OF_MONTH)
                        + (on == null ? "" : ", " + on.size()
                                + (on.size() == 1 ? " event" : " events")));
                // Picking a day redraws the grid for the highlight and lists that day's events.
                cell.setOnClickListener(v -> { chosen = k; drawMonth(); showDay(); });

                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, dpToPx(52), 1);
                lp.setMargins(dpToPx(2), dpToPx(2), dpToPx(2), dpToPx(2));
                row.addView(cell, lp);
                c.add(Calendar.DAY_OF_MONTH, 1);
            }
            grid.addView(row);
        }
    }

    /**
     * Splits a key back into year, zero-based month and day; clear() first leaves the time at
     * midnight.
     */
    static Calendar ofKey(int k) {
        Calendar c = Calendar.getInstance();
        c.clear();
        // The Calendar month is zero-based, hence the minus one.
        c.set(k / 10000, k / 100 % 100 - 1, k % 100);
        return c;
    }

    void showDay() {
        // The chosen day's full weekday and date, upper-cased in the device's locale.
        dayTitle.setText(new SimpleDateFormat("EEEE, MMMM d", Locale.getDefault())
                .format(ofKey(chosen).getTime()).toUpperCase(Locale.getDefault()));
        dayList.removeAllViews();
        // Until data arrives, nothing is listed, so "No events" is never shown early.
        if (!loaded) return;
        // byDay is rebuilt for each call.
        List<CalendarEvent> on = byDay().get(chosen);
        if (on == null || on.isEmpty()) {
            TextView none = text("No events on this day.", 14, DIM, false);
            none.setTag("day-empty");
            dayList.addView(none);
            return;
        }
        for (CalendarEvent e : on) dayList.addView(eventRow(e, false));
    }

    void showAgenda() {
        agenda.removeAllViews();
        long now = System.currentTimeMillis();
        // Looks 14 days ahead of now.
        long until = now + 14L * 86_400_000L;
        int shown = 0;
        int lastDay = 0;
        for (CalendarEvent e : events) {
            // Ended events and those beyond the window are skipped, and no more than 25 rows are
            // shown.
            if (e.end <= now || e.begin > until || shown >= 25) continue;
            int k = days(e).get(0);
            // An event that started before today is listed under today.
            if (k < key(Calendar.getInstance())) k = key(Calendar.getInstance());
            // A day heading is added whenever the day changes from the last event's.
            if (k != lastDay) {
                TextView head = text(new SimpleDateFormat("EEE, MMM d", Locale.getDefault())
                        .format(ofKey(k).getTime()), 13, trim, true);
                head.setPadding(0, shown == 0 ? 0 : dpToPx(10), 0, dpToPx(4));
                agenda.addView(head);
                lastDay = k;
            }
            agenda.addView(eventRow(e, true));
            shown++;
        }
        // With nothing to list, one sentence says so.
        if (shown == 0) {
            TextView none = text("Nothing on your calendar in the next two weeks.",
                    14, DIM, false);
            agenda.addView(none);
        }
    }

    String when(CalendarEvent e) {
        if (e.allDay) return "All day";
        // The device's 12- or 24-hour time setting shapes the times.
        DateFormat f = android.text.format.DateFormat.getTimeFormat(this);
        return f.format(new Date(e.begin)) + " – " + f.format(new Date(e.end));
    }

    View eventRow(CalendarEvent e, boolean showsDay) {
        LinearLayout row = new LinearLayout(this);
        // The tag tells agenda rows from day-view rows.
        row.setTag(showsDay ? "agenda-event" : "day-event");
        row.setPadding(dpToPx(12), dpToPx(10), dpToPx(12), dpToPx(10));
        // The plate is drawn from the body colour at 0.6 shade.
        row.setBackground(raised(HouseTheme.shade(body, 0.6f), 12));

        View bar = new View(this);
        // A thin bar in the event's calendar colour.
        bar.setBackground(rect(e.color, 2, 0));
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(dpToPx(4), -1);
        bp.rightMargin = dpToPx(12);
        row.addView(bar, bp);

        LinearLayout lines = new LinearLayout(this);
        lines.setOrientation(LinearLayout.VERTICAL);
        lines.addView(text(e.title, 15, INK, true));
        TextView sub = text(when(e) + (e.where.isEmpty() ? "" : "  ·  " + e.where), 13,
                DIM, false);
        // At most two lines for time and place.
        sub.setMaxLines(2);
        lines.addView(sub);
        row.addView(lines, new LinearLayout.LayoutParams(0, -2, 1));

        row.setContentDescription(e.title + ", " + when(e));
        // Opens the event for viewing; this page never changes it.
        row.setOnClickListener(v -> openEvent(e));
        LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(-1, -2);
        rp.bottomMargin = dpToPx(6);
        row.setLayoutParams(rp);
        return row;
    }

    // The event is OPENED in Google Calendar, never written: this app
    // holds read-only access.
    static Intent eventIntent(CalendarEvent e, boolean toGoogle) {
        // Views the event by its id, with its begin and end times as extras.
        Intent i = new Intent(Intent.ACTION_VIEW,
                ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, e.id))
                .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, e.begin)
                .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, e.end);
        // With toGoogle, only the Google Calendar app may handle it.
        return toGoogle ? i.setPackage(GOOGLE_CALENDAR) : i;
    }

    void openEvent(CalendarEvent e) {
        // The Google Calendar app is tried first; if it is missing or not allowed, any app that
        // handles the intent is tried.
        try { startActivity(eventIntent(e, true)); return; } catch (ActivityNotFoundException
                | SecurityException ignored) { /* not installed, or not allowed */ }
        try { startActivity(eventIntent(e, false)); } catch (RuntimeException missing) {
            // Nothing can open it, so a toast explains.
            Toast.makeText(this, "No calendar app is available to open this event.",
                    Toast.LENGTH_LONG).show();
        }
    }

    void lighting() {
        // Nothing is installed, and nothing here can turn anything on.
        LinearLayout c = card(null);
        // The badge says plainly that nothing is linked.
        c.addView(badge("NOT LINKED", "lighting-badge"));
        TextView h = text("No lights connected yet", 20, INK, true);
        h.setPadding(0, dpToPx(10), 0, dpToPx(4));
        c.addView(h);
        c.addView(text("No lighting bridge (Lutron, Hue, Home Assistant) is connected. "
                + "Nothing here can switch a light. When real switches are linked they "
                + "appear here, controlled over your home network.",
                14, DIM, false));

        LinearLayout zones = card("House zones");
        // Each zone shows with no switches mapped.
        for (String zone : ZONES) zones.addView(line(zone, "0 switches mapped"));
    }

    /**
     * The house's zones, listed in the order they show.
     */
    static final String[] ZONES = {
            "Exterior",
            "Main — Living",
            "Main — Bedrooms",
            "Garage",
            "Basement",
    };

    // ---------------------------------------------------------------
    // The controller runs in SIMULATION, and this page says so in words a
    // person acts on.

    LinearLayout hvac;
    /**
     * The state's age, or why it could not refresh.
     */
    TextView hvacAge;

    void hvac() {
        LinearLayout c = card(null);
        // Tagged so showHvac can find the badge and name the backend in it.
        c.addView(badge("SIMULATION", "hvac-badge"));
        TextView note = text("The geothermal controller is running in simulation: the "
                + "hardware is not installed yet, so these numbers are simulated, not "
                + "your house. Read-only.", 14, DIM, false);
        note.setPadding(0, dpToPx(10), 0, 0);
        c.addView(note);
        hvacAge = text("", 12.5f, DIM, false);
        hvacAge.setTag("hvac-age");
        hvacAge.setPadding(0, dpToPx(8), 0, 0);
        c.addView(hvacAge);
        // Cards for the controller state go here and are rebuilt on each answer.
        hvac = new LinearLayout(this);
        hvac.setOrientation(LinearLayout.VERTICAL);
        col.addView(hvac);

        SharedPreferences store = getSharedPreferences("house-page", MODE_PRIVATE);
        String saved = store.getString("hvac", null);
        if (saved != null) {
            // The last saved state shows at once with its saved time; the return skips the
            // placeholder text.
            try { showHvac(new JSONObject(saved), store.getLong("hvac-at", 0)); } catch (JSONException ignored) { }
            return;
        }
        // Nothing on screen must never read as "zero degrees".
        hvacAge.setText("Getting the controller state…");
    }

    // Stamped with this device's clock on arrival, so "Updated 2 min ago"
    // keeps counting while the screen sits still.
    void loadHvac() {
        // Any pending poll is removed first, so a direct call does not leave two running. After
        // each attempt, success or failure, the next poll is posted 15 s later unless the screen
        // is stopped.
        main.removeCallbacks(poll);
        String sessionCookie = cookie();
        Context c = getApplicationContext();
        POOL.execute(() -> {
            try {
                JSONObject resp = new JSONObject(FETCH.get("/family/api/house", sessionCookie));
                // A reply without "ok" true counts as the controller not answering.
                if (!resp.optBoolean("ok")) throw new IOException("offline");
                JSONObject state = resp.getJSONObject("state");
                // Stamped with this device's clock and saved with the state, so the age keeps
                // counting after a restart.
                long at = System.currentTimeMillis();
                c.getSharedPreferences("house-page", MODE_PRIVATE)
                        .edit().putString("hvac", state.toString())
                        .putLong("hvac-at", at).apply();
                // The saved state and the screen both get the same time.
                main.post(() -> { if (!isDestroyed()) showHvac(state, at); });
            } catch (Exception e) {
                boolean gone = e instanceof SignedOut;
                String why = gone ? "Sign in to the house to refresh."
                        : "The controller didn't answer.";
                main.post(() -> {
                    if (isDestroyed()) return;
                    // When cards are already showing, the message adds that they are the last
                    // state seen.
                    hvacAge.setText(why
                            + (hvac.getChildCount() > 0 ? " Showing the last state this device saw." : ""));
                });
            }
            // Poll again in fifteen seconds while the screen is showing.
            main.post(() -> { if (!stopped && !isDestroyed()) main.postDelayed(poll, 15_000); });
        });
    }

    void showHvac(JSONObject s, long at) {
        // The cards are rebuilt from scratch for each state.
        hvac.removeAllViews();
        if (hvacAge != null) {
            // A zero time shows nothing; under a minute shows "just now"; anything older uses the
            // platform's relative time at minute resolution, such as "5 minutes ago". The badge
            // below turns "sim" into SIMULATION and shows any other backend upper-cased.
            hvacAge.setText(at <= 0 ? "" : System.currentTimeMillis() - at < 60_000
                    ? "Updated just now"
                    : "Updated " + DateUtils
                            .getRelativeTimeSpanString(at, System.currentTimeMillis(), 60_000));
        }
        ((TextView) findBadge()).setText("sim".equals(s.optString("backend")) ? "SIMULATION"
                : s.optString("backend", "unknown").toUpperCase(Locale.US));

        // Mode, compressor, blower, loop temperatures, holds, lockout and alarm count, each line
        // only when its data is present except mode, compressor and alarms.
        LinearLayout sys = card(hvac, "System");
        sys.setTag("hvac-system");
        sys.addView(line("Mode", cap(s.optString("mode", "—"))));
        sys.addView(line("Compressor", s.optBoolean("compressor") ? "Running" : "Off"));
        JSONObject vfd = s.optJSONObject("vfd");
        // The blower shows its speed in percent while running, otherwise Off.
        if (vfd != null) sys.addView(line("Blower",
                vfd.optBoolean("run") ? vfd.optInt("speed") + "%" : "Off"));
        JSONObject source = s.optJSONObject("source");
        if (source != null) {
            // Entering and leaving loop temperatures, a dash for either one that is missing.
            sys.addView(line("Loop (entering / leaving)", degrees(source, "swt")
                    + " / " + degrees(source, "rwt")));
        }
        JSONObject safety = s.optJSONObject("safety");
        if (safety != null) {
            JSONArray holds = safety.optJSONArray("holds");
            if (holds != null && holds.length() > 0) {
                // Only the first hold is shown, with its dashes turned into spaces.
                sys.addView(line("Holds", holds.optString(0).replace('-', ' ')));
            }
            if (safety.optBoolean("lockout")) sys.addView(line("Lockout", "Yes"));
        }
        JSONArray alarms = s.optJSONArray("alarms");
        // No alarms list, or an empty one, reads None; otherwise the count.
        sys.addView(line("Alarms", alarms == null || alarms.length() == 0 ? "None"
                : String.valueOf(alarms.length())));

        LinearLayout lanes = card(hvac, "Zones");
        JSONArray zones = s.optJSONArray("zones");
        if (zones != null) {
            for (int i = 0; i < zones.length(); i++) {
                JSONObject z = zones.optJSONObject(i);
                if (z == null) continue;
                String calling = z.optString("calling", "");
                // Each zone shows its label, or its name when there is no label, then its
                // temperature and its heat–cool setpoints rounded to whole degrees, then what it
                // calls for unless that is empty or "none".
                View row = line(z.optString("label", z.optString("name")),
                        degrees(z, "temp") + "   set " + Math.round(z.optDouble("heat_sp"))
                                + "–" + Math.round(z.optDouble("cool_sp")) + "°"
                                + (calling.isEmpty() || "none".equals(calling) ? "" : "   " + calling));
                row.setTag("zone");
                lanes.addView(row);
            }
        }
    }

    View findBadge() {
        // Searches the whole page by the tag hvac() gave the badge.
        return root.findViewWithTag("hvac-badge");
    }

    static String degrees(JSONObject o, String key) {
        // One decimal with a degree sign, or a dash when the key is absent.
        return o.has(key) ? String.format(Locale.US, "%.1f°", o.optDouble(key)) : "—";
    }

    static String cap(String s) {
        // Upper-cases only the first letter; an empty string comes back empty.
        return s.isEmpty() ? s : Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    // ---------------------------------------------------------------
    // Money. Read-only, except for the record of which line items the
    // budget should leave out.

    JSONObject finBudget;
    /**
     * The money view's content, rebuilt on each load.
     */
    LinearLayout finBody;
    TextView finState;
    /**
     * The tab that loadFinance loads; its button, if shown, is found by the tag "tab-" plus this
     * name.
     */
    String finTab = "accounts";

    /**
     * Transaction ids and category names the budget leaves out. Category names are not tied to a
     * month, so leaving one out applies in every month.
     */
    final Set<String> exTx = new HashSet<>();
    final Set<String> exCat = new HashSet<>();
    /**
     * Which months and month|category blocks are expanded; they survive redraws.
     */
    final Set<String> openMonths = new HashSet<>();
    final Set<String> openCats = new HashSet<>();

    /**
     * edits counts changes made here; acked is the highest count the server has confirmed. Any
     * difference means unsaved changes.
     */
    int edits, acked;
    /**
     * Held in a field so the debounce can remove it by identity.
     */
    final Runnable saveExclusions = this::pushExclusions;

    boolean dirty() {
        return edits != acked;
    }

    // Saves pending exclusion edits now rather than after the delay.
    void flushExclusions() {
        // Nothing to save means no request; otherwise the pending debounced save is dropped and
        // sent at once.
        if (!dirty()) return;
        main.removeCallbacks(saveExclusions);
        pushExclusions();
    }

    void finance() {
        // One status line above the content, for loading, errors and save state.
        finState = text("", 15, DIM, false);
        finState.setTag("finance-state");
        finState.setPadding(dpToPx(4), dpToPx(10), dpToPx(4), 0);
        col.addView(finState);

        // Empty until onStart loads the accounts or the budget.
        finBody = new LinearLayout(this);
        finBody.setOrientation(LinearLayout.VERTICAL);
        finBody.setTag("finance-body");
        col.addView(finBody, new LinearLayout.LayoutParams(-1, -2));
    }

    // Pending exclusion edits are saved before anything reloads.
    void loadFinance() {
        // Unsaved edits go out first, so the reload below sees the choices already made.
        flushExclusions();
        for (String t : new String[] { "accounts", "budget" }) {
            View b = col.findViewWithTag("tab-" + t);
            // The active tab is fully opaque and the other dimmed; missing buttons are skipped.
            if (b != null) b.setAlpha(t.equals(finTab) ? 1f : 0.62f);
        }
        if (finTab.equals("budget")) loadBudget();
        else loadAccounts();
    }

    // The finance server wants a session: sign in with the password.
    void signedOutFinance() {
        // Replaces the money view with a sign-in card; the finance requests use the same session
        // cookie.
        finBody.removeAllViews();
        finState.setText("");
        LinearLayout c = card(finBody, "Sign in to your money page");
        c.addView(text("Enter the password you use for the finance page once. This "
                + "phone keeps you signed in; the password itself is not saved.",
                15, INK, false));
        EditText pass = field("Finance password", true);
        pass.setTag("finance-password");
        c.addView(pass);
        TextView go = pill("Sign in");
        go.setTextSize(18);
        go.setGravity(Gravity.CENTER);
        go.setTag("finance-signin");
        LinearLayout.LayoutParams gp = new LinearLayout.LayoutParams(-1, dpToPx(60));
        gp.topMargin = dpToPx(12);
        c.addView(go, gp);
        TextView said = text("", 14, DIM, false);
        c.addView(said);
        go.setOnClickListener(v -> {
            String password = pass.getText().toString();
            // An empty password does nothing.
            if (password.isEmpty()) return;
            said.setText("Signing in…");
            Context app = getApplicationContext();
            POOL.execute(() -> {
                boolean ok = false;
                // Calls signIn directly rather than through SIGN_IN; any exception counts as a
                // failed sign-in.
                try { ok = signIn(password); } catch (Exception e) { ok = false; }
                final boolean worked = ok;
                main.post(() -> {
                    // Success reloads whichever tab is active, which also flushes pending edits.
                    if (worked) loadFinance(); else said.setText("That password didn't work. Try again.");
                });
            });
        });
    }

    /** The family server, the only thing that ever holds finance data. */
    static final String ORIGIN = "https://house-server.example";

    /**
     * US dollar format, used only through money(), which drops the sign.
     */
    static final NumberFormat MONEY = NumberFormat.getCurrencyInstance(Locale.US);

    static String postJson(String path, String cookie, String json) throws Exception {
        // The URL goes through NetGate.check before anything is sent.
        NetGate.check(ORIGIN + path);
        HttpURLConnection c = (HttpURLConnection) new URL(ORIGIN + path).openConnection();
        c.setConnectTimeout(4000);
        c.setReadTimeout(6000);
        // A redirect is reported, not followed, so the sign-in redirect can be caught below.
        c.setInstanceFollowRedirects(false);
        c.setDoOutput(true);
        c.setRequestMethod("POST");
        c.setRequestProperty("Content-Type", "application/json");
        c.setRequestProperty("Origin", ORIGIN);
        if (cookie != null) c.setRequestProperty("Cookie", cookie);
        String out;
        try {
            try (OutputStream o = c.getOutputStream()) {
                // The whole JSON body is written in UTF-8.
                o.write(json.getBytes("UTF-8"));
            }
            int code = c.getResponseCode();
            // A redirect means the gateway is sending us to sign in.
            if (code == 401 || code == 302 || code == 303) throw new SignedOut();
            // Any other non-200 gives "HTTP n", the text callers match.
            if (code != 200) throw new IOException("HTTP " + code);
            try (InputStream in = c.getInputStream()) {
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                byte[] chunk = new byte[8192];
                int read;
                while ((read = in.read(chunk)) != -1) buf.write(chunk, 0, read);
                out = buf.toString("UTF-8");
            }
        } finally {
            // The connection is closed whether the request worked or failed.
            c.disconnect();
        }
        return out;
    }

    static String money(double d) {
        // Always unsigned; callers add "+" or "−" themselves.
        return MONEY.format(Math.abs(d));
    }

    // A date ("2025-01-31") or a timestamp, as the person reads it.
    static String when(String s, boolean withTime) {
        // Null, empty or the text "null" reads as "unknown".
        if (s == null || s.isEmpty() || s.equals("null")) return "unknown";
        try {
            // Up to 10 characters is a plain date; anything longer is a timestamp with an offset,
            // shown in the device's time zone.
            if (s.length() <= 10) {
                return LocalDate.parse(s).format(DateTimeFormatter.ofPattern("MMM d, yyyy", Locale.US));
            }
            return OffsetDateTime.parse(s).atZoneSameInstant(ZoneId.systemDefault())
                    .format(DateTimeFormatter.ofPattern(withTime ? "MMM d, yyyy, h:mm a" : "MMM d, yyyy",
                            Locale.US));
        } catch (Exception e) {
            // Anything that will not parse shows its first 10 characters, or all of it if shorter.
            return s.length() >= 10 ? s.substring(0, 10) : s;
        }
    }

    static long ageDays(String s) {
        try {
            // Whole days from the timestamp to now; a date with no time or offset does not parse
            // and gives −1, which is never shown as stale.
            return Duration.between(OffsetDateTime.parse(s).toInstant(), Instant.now()).toDays();
        } catch (Exception e) {
            return -1;
        }
    }

    void loadAccounts() {
        // A loading line shows until the answer arrives.
        finState.setText("Loading your accounts…");
        String sessionCookie = cookie();
        POOL.execute(() -> {
            try {
                JSONObject j = new JSONObject(FETCH.get("/api/launcher/finance/accounts", sessionCookie));
                // The answer replaces the whole money view.
                main.post(() -> showAccounts(j));
            } catch (SignedOut e) {
                main.post(this::signedOutFinance);
            } catch (Exception e) {
                // The message is matched as text; String.valueOf turns a null message into "null",
                // which does not match.
                boolean missing = String.valueOf(e.getMessage()).contains("HTTP 404");
                main.post(() -> {
                    // A 404 shows the not-ready card instead of a connection error.
                    if (missing) { financeNotReady(); return; }
                    finState.setText("Couldn't reach your finance page just now. Check the connection and try again.");
                });
            }
        });
    }

    // The finance server doesn't serve this page's requests yet.
    void financeNotReady() {
        // Explains that the server cannot serve this page yet, with a button to its web page.
        finBody.removeAllViews();
        finState.setText("");
        LinearLayout c = card(finBody, "Almost ready");
        c.addView(text("The new Money page is installed, but the finance server hasn't been updated for it yet. "
                + "Until it is, you can use the finance web page.", 16, INK, false));
        TextView go = pill("Open the finance web page");
        go.setTextSize(18);
        go.setGravity(Gravity.CENTER);
        go.setTag("finance-web");
        LinearLayout.LayoutParams gp = new LinearLayout.LayoutParams(-1, dpToPx(60));
        gp.topMargin = dpToPx(12);
        c.addView(go, gp);
        go.setOnClickListener(v -> {
            try {
                // Opens the finance web page in a browser; if none can open it, the state line
                // says so.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(ORIGIN + "/finance?v=2")));
            } catch (RuntimeException e) {
                finState.setText("No browser on this device.");
            }
        });
    }

    void showAccounts(JSONObject j) {
        finBody.removeAllViews();
        finState.setText("");
        // Without a groups array the view stays empty.
        JSONArray groups = j.optJSONArray("groups");
        if (groups == null) return;
        for (int i = 0; i < groups.length(); i++) {
            JSONObject g = groups.optJSONObject(i);
            LinearLayout group = new LinearLayout(this);
            group.setOrientation(LinearLayout.VERTICAL);
            // One block per group, tagged with the group's key.
            group.setTag("group-" + g.optString("key"));
            TextView title = text(g.optString("title").toUpperCase(Locale.US), 15, trim, true);
            title.setTag("group-title");
            title.setLetterSpacing(0.1f);
            title.setShadowLayer(dpToPx(6), 0, dpToPx(1), 0xFF000000);
            title.setPadding(dpToPx(6), dpToPx(18), 0, dpToPx(2));
            group.addView(title);
            JSONArray accounts = g.optJSONArray("accounts");
            // Each account in the group becomes a row.
            for (int k = 0; k < accounts.length(); k++) {
                group.addView(accountRow(accounts.optJSONObject(k)));
            }
            finBody.addView(group, new LinearLayout.LayoutParams(-1, -2));
        }
    }

    boolean team() {
        // Whether the team look is on, as HouseTheme reports.
        return HouseTheme.team(this);
    }

    // The team theme's plate: a dark gradient with a sheen, rimmed in trim.
    Drawable accountPlate() {
        // Without the team look, the usual raised plate in the body colour.
        if (!team()) return raised(body, 18);
        GradientDrawable face = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[] { 0xF22A2C31, 0xF2101114, 0xF2030304 });
        face.setCornerRadius(dpToPx(18));
        face.setStroke(dpToPx(2), trim);
        GradientDrawable sheen = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[] { 0x38FFFFFF, 0x0AFFFFFF, 0x00FFFFFF, 0x00000000 });
        sheen.setCornerRadius(dpToPx(16));
        LayerDrawable d = new LayerDrawable(new Drawable[] { face, sheen });
        // The sheen sits 2dp inside the rim.
        d.setLayerInset(1, dpToPx(2), dpToPx(2), dpToPx(2), dpToPx(2));
        return d;
    }

    View accountRow(JSONObject a) {
        // Name and as-of time on the left, balance on the right, at least 72dp tall.
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(dpToPx(18), dpToPx(14), dpToPx(18), dpToPx(14));
        row.setBackground(accountPlate());
        row.setTag("account");
        row.setMinimumHeight(dpToPx(72));

        LinearLayout lines = new LinearLayout(this);
        lines.setOrientation(LinearLayout.VERTICAL);
        TextView name = text(a.optString("name"), 18, INK, true);
        name.setTag("account-name");
        name.setShadowLayer(dpToPx(4), 0, dpToPx(1), 0xFF000000);
        lines.addView(name);
        String asOf = a.isNull("balance_as_of") ? null : a.optString("balance_as_of");
        String readAt = a.isNull("read_at") ? null : a.optString("read_at");
        // When there is no balance time, the read time stands in.
        if (asOf == null) asOf = readAt;
        // −1 when there is no time or it cannot be parsed.
        long age = asOf == null ? -1 : ageDays(asOf);
        // Two days or older reads as stale.
        TextView stamp = text(asOf != null ? "as of " + when(asOf, true) : "as of: unknown", 12.5f,
                age >= 2 ? 0xFFFFB4A2 : DIM, false);
        stamp.setTag("as-of");
        lines.addView(stamp);
        lines.setPadding(0, 0, dpToPx(12), 0);
        row.addView(lines, new LinearLayout.LayoutParams(0, -2, 1));

        // A null balance reads "unknown" in dim text.
        boolean unknown = a.isNull("balance");
        TextView balance = text(!unknown ? money(a.optDouble("balance")) : "unknown", 21,
                !unknown ? trim : DIM, true);
        balance.setTag("balance");
        balance.setShadowLayer(dpToPx(4), 0, dpToPx(1), 0xFF000000);
        row.addView(balance);

        String group = a.optString("group");
        String accountName = a.optString("name");
        // PayPal's credit card comes through with its balance only.
        boolean balanceOnly = "PayPal".equals(a.optString("institution"))
                && a.optString("type").equalsIgnoreCase("CreditCard");
        // Any other account loads the transactions of its whole group.
        row.setOnClickListener(v -> {
            if (balanceOnly) { showBalanceOnly(accountName); return; }
            loadTransactions(group, accountName);
        });
        // A ripple over the row; the opaque white mask bounds it to the row.
        row.setForeground(new RippleDrawable(ColorStateList.valueOf(0x55FFF1D8), null,
                new ColorDrawable(0xFFFFFFFF)));
        LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(-1, -2);
        rp.topMargin = dpToPx(10);
        row.setLayoutParams(rp);
        return row;
    }

    void showBalanceOnly(String name) {
        // Replaces the view with a back pill and a note.
        finBody.removeAllViews();
        finState.setText("");
        TextView back = pill("‹  Back to all accounts");
        back.setTextSize(18);
        back.setTag("finance-back");
        // Back reloads the account list from the server.
        back.setOnClickListener(v -> loadAccounts());
        finBody.addView(back, new LinearLayout.LayoutParams(-1, dpToPx(60)));
        LinearLayout c = card(finBody, name);
        c.setTag("transactions");
        TextView note = text("PayPal doesn't share card activity through the feed — balance only.", 16,
                INK, false);
        note.setTag("balance-only");
        c.addView(note);
    }

    void loadTransactions(String group, String name) {
        finState.setText("Loading " + group + " transactions…");
        String sessionCookie = cookie();
        POOL.execute(() -> {
            try {
                // The group name is URL-encoded into the query.
                JSONObject j = new JSONObject(FETCH.get("/api/launcher/finance/transactions?group="
                        + URLEncoder.encode(group, "UTF-8"), sessionCookie));
                // The first 200 transactions show at first.
                main.post(() -> showTransactions(j, name, 200));
            } catch (SignedOut e) {
                main.post(this::signedOutFinance);
            } catch (Exception e) {
                main.post(() -> finState.setText("Couldn't load these transactions just now. Try again."));
            }
        });
    }

    // The group's transactions, the first `limit` of them.
    void showTransactions(JSONObject j, String name, int limit) {
        finBody.removeAllViews();
        // The group name comes from the answer, not the request.
        String group = j.optString("group");
        TextView back = pill("‹  Back to all accounts");
        back.setTextSize(18);
        back.setTag("finance-back");
        back.setOnClickListener(v -> loadAccounts());
        finBody.addView(back, new LinearLayout.LayoutParams(-1, dpToPx(60)));
        JSONArray txs = j.optJSONArray("transactions");
        // A missing list counts as zero transactions.
        int n = txs == null ? 0 : txs.length();
        // The count and date range, such as "150 transactions, Jan 1, 2020 to Mar 3, 2020.";
        // unknown ends read "unknown".
        finState.setText(n + " transactions, " + when(j.optString("first"), false) + " to "
                + when(j.optString("data_through"), false) + ".");
        LinearLayout c = card(finBody, "All " + group + " accounts");
        c.setTag("transactions");
        TextView scope = text(j.optString("scope_note", "All " + group + " accounts together."), 15,
                0xFFFFD8A8, true);
        scope.setTag("scope-note");
        scope.setPadding(0, 0, 0, dpToPx(8));
        c.addView(scope);
        // Only the first limit rows are built.
        for (int i = 0; i < Math.min(n, limit); i++) {
            JSONObject t = txs.optJSONObject(i);
            c.addView(txRow(t.optString("date"), t.optString("description"), t.optDouble("amount"), null));
        }
        if (n > limit) {
            TextView more = pill("Show more (" + (n - limit) + " older)");
            more.setGravity(Gravity.CENTER);
            // Each tap adds 300 and rebuilds from the same answer. With 650 transactions, 200 show
            // first, with "Show more (450 older)"; then 500, with 150 older; then all of them.
            more.setOnClickListener(v -> showTransactions(j, name, limit + 300));
            LinearLayout.LayoutParams mp = new LinearLayout.LayoutParams(-1, dpToPx(56));
            mp.topMargin = dpToPx(10);
            c.addView(more, mp);
        }
    }

    // A positive amount is money spent, a negative one money in.
    View txRow(String date, String description, double amount, CheckBox box) {
        // An optional tick box, the date and description, then the signed amount.
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(0, dpToPx(10), 0, dpToPx(10));
        row.setTag("tx");
        if (box != null) row.addView(box);
        LinearLayout lines = new LinearLayout(this);
        lines.setOrientation(LinearLayout.VERTICAL);
        TextView day = text(when(date, false), 14, DIM, true);
        day.setTag("tx-date");
        lines.addView(day);
        lines.addView(text(description.isEmpty() ? "(no description)" : description, 16, INK, false));
        row.addView(lines, new LinearLayout.LayoutParams(0, -2, 1));
        // 12.50 shows as "− $12.50" in ink; −40 shows as "+ $40.00" in green.
        TextView sum = text((amount < 0 ? "+ " : "− ") + money(amount), 17,
                amount < 0 ? 0xFF9BE7A5 : INK, true);
        sum.setTag("tx-amount");
        row.addView(sum);
        return row;
    }

    void loadBudget() {
        // Loads the budget months and the server's saved exclusions.
        finState.setText("Loading your budget…");
        String sessionCookie = cookie();
        POOL.execute(() -> {
            try {
                JSONObject j = new JSONObject(FETCH.get("/api/launcher/finance/budget", sessionCookie));
                main.post(() -> {
                    finBudget = j;
                    // The server's exclusions are copied in only when nothing is unsaved here, so
                    // edits not yet sent are kept.
                    JSONObject ex = j.optJSONObject("exclusions");
                    // Edits not yet saved win over the server's copy.
                    if (!dirty()) {
                        exTx.clear();
                        exCat.clear();
                        if (ex != null) {
                            keys(ex.optJSONObject("transactions"), exTx);
                            keys(ex.optJSONObject("categories"), exCat);
                        }
                    }
                    // Drawn with whatever exclusions are in force now.
                    showBudget();
                });
            } catch (SignedOut e) {
                main.post(this::signedOutFinance);
            } catch (Exception e) {
                main.post(() -> finState.setText("Couldn't load the budget just now. Try again."));
            }
        });
    }

    // The keys whose value is true.
    static void keys(JSONObject o, Set<String> into) {
        // A null object adds nothing; only keys whose value is true are added.
        if (o == null) return;
        Iterator<String> it = o.keys();
        while (it.hasNext()) {
            String k = it.next();
            if (o.optBoolean(k)) into.add(k);
        }
    }

    void showBudget() {
        // Clears the view first; without a loaded budget it stays empty.
        finBody.removeAllViews();
        if (finBudget == null) return;
        finState.setText("Untick anything that doesn't belong in your budget. Totals change right away "
                + "and your choices are saved.");
        // A card that names each data source's date range and gaps, ahead of the month cards.
        LinearLayout cover = card(finBody, "What data this covers");
        cover.setTag("coverage");
        JSONObject coverage = finBudget.optJSONObject("coverage");
        if (coverage != null) {
            Iterator<String> it = coverage.keys();
            while (it.hasNext()) {
                String source = it.next();
                JSONObject c = coverage.optJSONObject(source);
                // Months with no data at all, listed as missing history.
                JSONArray gaps = c.optJSONArray("missing_before_first_since_2025_01");
                String missing = "";
                if (gaps != null && gaps.length() > 0) {
                    StringBuilder b = new StringBuilder(" MISSING HISTORY: ");
                    for (int k = 0; k < gaps.length(); k++) {
                        if (k > 0) b.append(", ");
                        b.append(YearMonth.parse(gaps.optString(k))
                                .format(DateTimeFormatter.ofPattern("MMM yyyy", Locale.US)));
                    }
                    // Marked as missing history, not as zero spending.
                    missing = b.append(" (no data, NOT zero spending).").toString();
                }
                // Months that have data but no rows.
                JSONArray blanks = c.optJSONArray("empty_months");
                String empty = "";
                if (blanks != null && blanks.length() > 0) {
                    StringBuilder b = new StringBuilder(" NO RECORDED ROWS: ");
                    for (int k = 0; k < blanks.length(); k++) {
                        if (k > 0) b.append(", ");
                        b.append(YearMonth.parse(blanks.optString(k))
                                .format(DateTimeFormatter.ofPattern("MMM yyyy", Locale.US)));
                    }
                    empty = b.append(" (not verified as zero activity).").toString();
                }
                String note = c.optString("note");
                // The note's own empty-months sentence is already said above.
                if (!empty.isEmpty()) {
                    // Drops the note's own "NO RECORDED ROWS: …." sentence, up to its first full
                    // stop, then folds repeated spaces, so the empty months are not listed twice.
                    note = note.replaceAll("NO RECORDED ROWS: [^.]*\\.", "").replaceAll(" +", " ").trim();
                }
                // Missing history, then empty months, then whatever note is left.
                String extra = missing + empty + (note.isEmpty() ? "" : " " + note);
                TextView t = text(source + ": " + when(c.optString("first"), false) + " to "
                        + when(c.optString("last"), false) + "." + extra, 14, INK, false);
                t.setPadding(0, dpToPx(4), 0, dpToPx(4));
                cover.addView(t);
            }
        }
        // One card per month, in the server's order.
        JSONArray months = finBudget.optJSONArray("months");
        if (months != null) {
            for (int i = 0; i < months.length(); i++) {
                finBody.addView(monthCard(months.optJSONObject(i)));
            }
        }
    }

    // Spent and came in across the categories not left out.
    double[] total(JSONArray cats) {
        // Categories left out are skipped whole; totalRows then skips left-out transactions.
        double spent = 0, in = 0;
        for (int i = 0; i < cats.length(); i++) {
            JSONObject c = cats.optJSONObject(i);
            if (exCat.contains(c.optString("name"))) continue;
            double[] t = totalRows(c.optJSONArray("rows"));
            spent += t[0];
            in += t[1];
        }
        return new double[] { spent, in };
    }

    double[] totalRows(JSONArray rows) {
        double spent = 0, in = 0;
        for (int i = 0; i < rows.length(); i++) {
            JSONObject r = rows.optJSONObject(i);
            if (exTx.contains(r.optString("id"))) continue;
            double amount = r.optDouble("amount");
            // Positive amounts add to spent, negative ones to came-in. Rows of 30, −100 and an
            // excluded 20 give spent 30 and came in 100.
            if (amount >= 0) spent += amount; else in -= amount;
        }
        return new double[] { spent, in };
    }

    View monthCard(JSONObject m) {
        // The month key must parse as a YearMonth, and it tags the card for redrawMonth.
        String key = m.optString("month");
        JSONArray cats = m.optJSONArray("categories");
        LinearLayout plate = new LinearLayout(this);
        plate.setOrientation(LinearLayout.VERTICAL);
        plate.setTag("month-" + key);
        plate.setPadding(dpToPx(18), dpToPx(16), dpToPx(18), dpToPx(16));
        // The panel face used by cards.
        plate.setBackground(panelFace());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.topMargin = dpToPx(12);
        plate.setLayoutParams(lp);
        YearMonth ym = YearMonth.parse(key);
        // Totals already leave out the excluded categories and transactions.
        double[] sum = total(cats);
        TextView head = text(ym.format(DateTimeFormatter.ofPattern("MMMM yyyy", Locale.US))
                + (openMonths.contains(key) ? "  ▾" : "  ▸"), 21, trim, true);
        plate.addView(head);
        TextView totals = text("Spent " + money(sum[0]) + "   ·   Came in " + money(sum[1]), 17, INK, true);
        totals.setTag("month-total");
        plate.addView(totals);
        head.setOnClickListener(v -> {
            // remove returns false when the key was absent, so the month toggles between open and
            // closed.
            if (!openMonths.remove(key)) openMonths.add(key);
            int at = finBody.indexOfChild(plate);
            finBody.removeView(plate);
            // The card is rebuilt in the same place.
            finBody.addView(monthCard(m), at);
        });
        // Categories show only while the month is open.
        if (openMonths.contains(key)) {
            for (int i = 0; i < cats.length(); i++) {
                plate.addView(categoryRow(key, cats.optJSONObject(i), m));
            }
        }
        return plate;
    }

    CheckBox box(boolean checked, String tag) {
        // Scaled by 1.3 for an easier target, tinted with trim.
        CheckBox b = new CheckBox(this);
        b.setChecked(checked);
        b.setTag(tag);
        b.setButtonTintList(ColorStateList.valueOf(trim));
        b.setScaleX(1.3f);
        b.setScaleY(1.3f);
        b.setPadding(dpToPx(4), 0, dpToPx(8), 0);
        return b;
    }

    View categoryRow(String month, JSONObject cat, JSONObject monthJson) {
        String name = cat.optString("name");
        JSONArray rows = cat.optJSONArray("rows");
        // A left-out category shows dim, with "left out" instead of a total.
        boolean left = exCat.contains(name);
        // Ties the open state to both month and category, so opening one month's category does not
        // open it in the others.
        String openKey = month + "|" + name;
        LinearLayout block = new LinearLayout(this);
        block.setOrientation(LinearLayout.VERTICAL);
        block.setTag("category");
        block.setPadding(0, dpToPx(6), 0, dpToPx(6));

        LinearLayout head = new LinearLayout(this);
        head.setGravity(Gravity.CENTER_VERTICAL);
        CheckBox mark = box(!left, "category-box");
        head.addView(mark);
        TextView title = text(name + (openCats.contains(openKey) ? "  ▾" : "  ▸")
                + "  (" + rows.length() + ")", 17, !left ? INK : DIM, true);
        head.addView(title, new LinearLayout.LayoutParams(0, -2, 1));
        double[] t = totalRows(rows);
        // Net is spent minus came-in. Spent 50 and came in 80 gives −30, shown as "+ $30.00"; a
        // positive net has no sign.
        double net = t[0] - t[1];
        TextView sum = text(!left ? (net < 0 ? "+ " : "") + money(net) : "left out", 17,
                !left ? INK : DIM, true);
        sum.setTag("category-total");
        head.addView(sum);
        block.addView(head);

        // A tick puts the category back in and untick leaves it out; every month is redrawn, since
        // the name applies in all of them.
        mark.setOnCheckedChangeListener((button, on) -> {
            if (on) exCat.remove(name); else exCat.add(name);
            exclusionsChanged();
        });
        // Toggles the rows and redraws only this month.
        title.setOnClickListener(v -> {
            if (!openCats.remove(openKey)) openCats.add(openKey);
            redrawMonth(month, monthJson);
        });
        // Rows show only for an open category that is not left out.
        if (openCats.contains(openKey) && !left) {
            for (int i = 0; i < rows.length(); i++) {
                JSONObject r = rows.optJSONObject(i);
                String id = r.optString("id");
                CheckBox rowMark = box(!exTx.contains(id), "tx-box");
                // A tick puts the transaction back in and untick leaves it out.
                rowMark.setOnCheckedChangeListener((button, on) -> {
                    if (on) exTx.remove(id); else exTx.add(id);
                    exclusionsChanged();
                });
                View tx = txRow(r.optString("date"),
                        r.optString("description") + " · " + r.optString("institution"),
                        r.optDouble("amount"), rowMark);
                // Indented under the category.
                tx.setPadding(dpToPx(18), dpToPx(6), 0, dpToPx(6));
                block.addView(tx);
            }
        }
        return block;
    }

    void redrawMonth(String month, JSONObject monthJson) {
        // A month card not on screen is skipped.
        View old = finBody.findViewWithTag("month-" + month);
        if (old == null) return;
        int at = finBody.indexOfChild(old);
        finBody.removeView(old);
        // Rebuilt in place, so the order of the cards holds.
        finBody.addView(monthCard(monthJson), at);
    }

    // Totals redraw at once; the save waits for the ticking to pause.
    void exclusionsChanged() {
        // Every month card on screen is redrawn, because a category name left out applies in all
        // months.
        JSONArray months = finBudget.optJSONArray("months");
        for (int i = 0; i < months.length(); i++) {
            JSONObject m = months.optJSONObject(i);
            if (finBody.findViewWithTag("month-" + m.optString("month")) != null) {
                redrawMonth(m.optString("month"), m);
            }
        }
        // Counts the change before the save is scheduled, so dirty() is true at once.
        edits++;
        // Each change moves the save 600 ms later, so a run of ticks sends one request.
        main.removeCallbacks(saveExclusions);
        main.postDelayed(saveExclusions, 600);
    }

    String exclusionsJson() {
        // Builds {"transactions":{id:true,…},"categories":{name:true,…}}, the same shape
        // loadBudget reads.
        try {
            JSONObject tx = new JSONObject();
            JSONObject cats = new JSONObject();
            for (String s : exTx) tx.put(s, true);
            for (String s : exCat) cats.put(s, true);
            return new JSONObject().put("transactions", tx).put("categories", cats).toString();
        } catch (Exception e) {
            // Any failure sends an empty object.
            return "{}";
        }
    }

    void pushExclusions() {
        // The JSON and the edit count are taken on the main thread, so later edits do not leak
        // into this save.
        String json = exclusionsJson();
        String sessionCookie = cookie();
        int sent = edits;
        POOL.execute(() -> {
            try {
                POST.post("/api/launcher/finance/exclusions", sessionCookie, json);
                main.post(() -> {
                    // acked only moves forward; if more edits came while this was in flight,
                    // dirty() stays true and the state says "Saving…".
                    if (sent > acked) acked = sent;
                    finState.setText(dirty() ? "Saving…"
                            : "Saved. Untick anything that doesn't belong; totals change right away.");
                });
            } catch (Exception e) {
                // A failure leaves acked as it was, so the next change or flush sends all the
                // choices again.
                main.post(() -> finState.setText("Couldn't save your ticks just now; they'll save on the next change."));
            }
        });
    }

    static String https(String path, String cookie) throws Exception {
        // The same capped GET, decoded as UTF-8.
        return new String(httpsBytes(path, cookie), "UTF-8");
    }

    // A GET that sends the cached ETag and accepts 304.
    static Reply httpsConditional(String path, String cookie, String etag) throws Exception {
        NetGate.check(ORIGIN + path);
        HttpURLConnection c = (HttpURLConnection) new URL(ORIGIN + path).openConnection();
        c.setConnectTimeout(4000);
        c.setReadTimeout(6000);
        // Caches are turned off so only the server answers, and the If-None-Match header decides
        // 304.
        c.setUseCaches(false);
        c.setInstanceFollowRedirects(false);
        c.setRequestProperty("Accept", "application/json");
        if (cookie != null) c.setRequestProperty("Cookie", cookie);
        if (etag != null) c.setRequestProperty("If-None-Match", etag);
        try {
            int code = c.getResponseCode();
            // 304 comes back with the ETag that was sent and no body.
            if (code == 304) return new Reply(304, etag, null);
            // The same sign-out signals as the other requests.
            if (code == 401 || code == 302 || code == 303) throw new SignedOut();
            if (code != 200) throw new IOException("HTTP " + code);
            try (InputStream in = c.getInputStream()) {
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                byte[] chunk = new byte[16384];
                int read;
                while ((read = in.read(chunk)) != -1) {
                    // The read stops with "Too large" past 2 MB, so an oversized list never fills
                    // memory.
                    if (buf.size() + read > 2097152) throw new IOException("Too large");
                    buf.write(chunk, 0, read);
                }
                // The server's ETag is returned for storing, or null if it sent none.
                return new Reply(200, c.getHeaderField("ETag"), new String(buf.toByteArray(), "UTF-8"));
            }
        } finally {
            c.disconnect();
        }
    }

    // A GET capped at 2 MB.
    static byte[] httpsBytes(String path, String cookie) throws Exception {
        NetGate.check(ORIGIN + path);
        HttpURLConnection c = (HttpURLConnection) new URL(ORIGIN + path).openConnection();
        c.setConnectTimeout(4000);
        c.setReadTimeout(6000);
        c.setUseCaches(false);
        c.setInstanceFollowRedirects(false);
        // Snapshots and thumbnails come through here too, with the same Accept header.
        c.setRequestProperty("Accept", "application/json");
        if (cookie != null) c.setRequestProperty("Cookie", cookie);
        try {
            int code = c.getResponseCode();
            // 401, or a redirect, means signed out.
            if (code == 401 || code == 302 || code == 303) throw new SignedOut();
            if (code != 200) throw new IOException("HTTP " + code);
            try (InputStream in = c.getInputStream()) {
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                byte[] chunk = new byte[16384];
                int read;
                while ((read = in.read(chunk)) != -1) {
                    // More than 2 MB in total throws "Too large" before the chunk is stored.
                    if (buf.size() + read > 2097152) throw new IOException("Too large");
                    buf.write(chunk, 0, read);
                }
                return buf.toByteArray();
            }
        } finally {
            // The connection is closed on every path.
            c.disconnect();
        }
    }

    // ---------------------------------------------------------------
    // Widgets.

    GradientDrawable rect(int fill, int radiusDp, int stroke) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(fill);
        d.setCornerRadius(dpToPx(radiusDp));
        // A zero stroke colour means no outline; otherwise a 1dp outline.
        if (stroke != 0) d.setStroke(dpToPx(1), stroke);
        return d;
    }

    // A bevelled plate: a trim-coloured rim, the face, and a sheen on top.
    Drawable raised(int face, float radiusDp) {
        // The glass look returns its own key drawable instead.
        if (glass != null) return GlassLook.key(this, glass, radiusDp);
        float r = dpToPx(radiusDp);
        // A diagonal trim gradient forms the rim.
        GradientDrawable rim = new GradientDrawable(
                GradientDrawable.Orientation.TL_BR,
                new int[] { HouseTheme.shade(trim, 1.25f), trim, HouseTheme.shade(trim, 0.55f) });
        rim.setCornerRadius(r);
        // The face gradient sits 3dp inside the rim.
        GradientDrawable botRim = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                new int[] { HouseTheme.shade(face, 1.35f), face, HouseTheme.shade(face, 0.55f) });
        botRim.setCornerRadius(r - dpToPx(3));
        // A white sheen fades from the top, 4dp inside.
        GradientDrawable sheen = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                new int[] { 0x40FFFFFF, 0x10FFFFFF, 0x00FFFFFF, 0x00000000 });
        sheen.setCornerRadius(r - dpToPx(4));
        LayerDrawable d = new LayerDrawable(
                new Drawable[] { rim, botRim, sheen });
        int t = dpToPx(3); // rim thickness
        // Insets give a 3dp rim and 1dp more for the sheen.
        d.setLayerInset(1, t, t, t, t);
        d.setLayerInset(2, t + dpToPx(1), t + dpToPx(1), t + dpToPx(1), t + dpToPx(1));
        return d;
    }

    /** The card surface: the glass panel, or a raised plate in the
     * page's darker shade. */
    Drawable panelFace() {
        // The glass panel, or a raised plate in the body colour at 0.32 shade.
        if (glass != null) return GlassLook.panel(this, glass, 20f);
        return raised(HouseTheme.shade(body, 0.32f), 20f);
    }

    TextView text(String s, float sp, int argb, boolean bold) {
        // The base for every label here: size in sp, colour in ARGB, bold when asked.
        TextView t = new TextView(this);
        t.setText(s);
        t.setTextSize(sp);
        t.setTextColor(argb);
        if (bold) t.setTypeface(Typeface.DEFAULT_BOLD);
        return t;
    }

    /** A card in the page column, titled when a title is given. */
    LinearLayout card(String title) {
        // Adds the card to the page column.
        return card(col, title);
    }

    LinearLayout card(LinearLayout into, String title) {
        // Every card is tagged "panel", with a 12dp gap above it.
        LinearLayout c = new LinearLayout(this);
        c.setOrientation(LinearLayout.VERTICAL);
        c.setTag("panel");
        c.setPadding(dpToPx(20), dpToPx(18), dpToPx(20), dpToPx(20));
        c.setBackground(panelFace());
        if (title != null) {
            // The title is upper-cased in trim colour above the content.
            TextView t = text(title.toUpperCase(Locale.US), 12, trim, true);
            t.setLetterSpacing(0.08f);
            t.setPadding(0, 0, 0, dpToPx(10));
            c.addView(t);
        }
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.topMargin = dpToPx(12);
        // The card is added before it is returned, so callers fill it in place.
        into.addView(c, lp);
        return c;
    }

    TextView pill(String label) {
        // Trim text on a raised body-coloured plate, with a ripple on top.
        TextView b = text(label, 14, trim, true);
        b.setPadding(dpToPx(18), dpToPx(12), dpToPx(18), dpToPx(12));
        b.setBackground(raised(body, 14));
        b.setForeground(new RippleDrawable(
                ColorStateList.valueOf(0x55FFF1D8), null,
                new ColorDrawable(0xFFFFFFFF)));
        return b;
    }

    TextView badge(String label, String tag) {
        // The flat badge form: dark text on a trim plate with a tag.
        TextView b = text(label, 12, 0xFF111111, true);
        b.setTag(tag);
        b.setLetterSpacing(0.1f);
        b.setPadding(dpToPx(10), dpToPx(4), dpToPx(10), dpToPx(4));
        b.setBackground(rect(trim, 6, 0));
        b.setLayoutParams(new LinearLayout.LayoutParams(-2, -2));
        return b;
    }

    View line(String label, String value) {
        // A label on the left, its value right-aligned.
        LinearLayout row = new LinearLayout(this);
        row.setPadding(0, dpToPx(8), 0, dpToPx(8));
        TextView l = text(label, 15, INK, false);
        TextView v = text(value, 15, DIM, false);
        v.setGravity(Gravity.END);
        row.addView(l, new LinearLayout.LayoutParams(0, -2, 1));
        row.addView(v);
        return row;
    }

    // Passwords are masked; plain fields get no keyboard suggestions.
    EditText field(String hint, boolean secret) {
        // A single line on a dark rounded box with a trim outline.
        EditText e = new EditText(this);
        e.setHint(hint);
        e.setTextColor(INK);
        e.setHintTextColor(0x99CFC3B3);
        e.setSingleLine(true);
        e.setBackground(rect(HouseTheme.shade(body, 0.2f), 10, trim));
        e.setPadding(dpToPx(12), dpToPx(10), dpToPx(12), dpToPx(10));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.topMargin = dpToPx(8);
        e.setLayoutParams(lp);
        // Passwords are masked; plain fields turn off suggestions.
        e.setInputType(secret
                ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD
                : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        return e;
    }

    int dpToPx(float dp) {
        // Rounded to the nearest pixel; at density 2.625, 16dp is 42 pixels.
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }
}
