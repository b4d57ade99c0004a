package com.bravonor.frontpage;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.microedition.khronos.opengles.GL10;

import org.godotengine.godot.Godot;
import org.godotengine.godot.GodotFragment;
import org.godotengine.godot.GodotHost;
import org.godotengine.godot.plugin.GodotPlugin;
import org.godotengine.godot.plugin.SignalInfo;
import org.godotengine.godot.plugin.UsedByGodot;

/**
 * The Crew Office 3D room: hosts the stock Godot fragment. When it finishes inside its own
 * office process, that process is ended as well.
 */
public final class CrewOffice3DActivity extends FragmentActivity implements GodotHost {

    /**
     * Log tag for every message from the office room and its watchdog.
     */
    private static final String TAG = "Crew3D";
    private GodotFragment godotFragment;

    private final Handler ui = new Handler(Looper.getMainLooper());
    private TextView opening; // "Opening the Crew Office…" card, shown until the room reports ready
    // Render watchdog state; lastFrameMs is updated by HostPlugin.onGLDrawFrame.
    volatile long lastFrameMs;
    /**
     * Baseline for the stall check after a return; the gap is counted from the later of this and
     * lastFrameMs.
     */
    private long resumedAtMs;
    /**
     * Surface recreations since the last return; checkFrames stops rescheduling once this reaches
     * 6.
     */
    private int kicks;
    private boolean stoppedAfterFrames;
    private long lastKickMs;

    // Opening-card failsafe: the card is removed after this long even if the room never reports ready.
    static final long OPENING_FAILSAFE_MS = 90_000L;

    /**
     * Kept in a field so removeCallbacks matches the exact Runnable that was posted. A new method
     * reference would not match.
     */
    private final Runnable watchdog = this::checkFrames;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "office open pid=" + Process.myPid() + " process=" + Application.getProcessName());

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(0xFF000000);
        FrameLayout container = new FrameLayout(this);
        // The container uses Godot's own id, so findFragmentById below finds a fragment restored
        // with the activity.
        container.setId(org.godotengine.godot.R.id.godot_fragment_container);
        root.addView(container, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Covers the room until it reports ready (or the failsafe below removes it).
        opening = new TextView(this);
        opening.setText("Opening the Crew Office\u2026");
        opening.setTextColor(0xFFFFFFFF);
        opening.setTextSize(22f);
        opening.setGravity(Gravity.CENTER);
        opening.setBackgroundColor(0xFF000000);
        // Added after the container so the opaque card draws over the render surface.
        root.addView(opening, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(root);
        // Failsafe: drop the opening card if the room has not reported ready by then.
        ui.postDelayed(this::roomReady, OPENING_FAILSAFE_MS);

        Fragment existing = getSupportFragmentManager()
                .findFragmentById(org.godotengine.godot.R.id.godot_fragment_container);
        if (existing instanceof GodotFragment) {
            godotFragment = (GodotFragment) existing; // restored along with the activity
        } else {
            godotFragment = new GodotFragment();
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(org.godotengine.godot.R.id.godot_fragment_container, godotFragment)
                    .setPrimaryNavigationFragment(godotFragment)
                    .commitNowAllowingStateLoss(); // committed synchronously, before onCreate returns
        }

        // Back is handed to the Godot fragment; the activity finishes itself only when no fragment
        // is held.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (godotFragment != null) {
                    godotFragment.onBackPressed();
                } else {
                    finish();
                }
            }
        });
    }

    @Override
    protected void onStop() {
        super.onStop();
        ui.removeCallbacks(watchdog);
        // Frames stop while backgrounded; remember that so the return is watched for a stalled render.
        if (lastFrameMs > 0) stoppedAfterFrames = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (stoppedAfterFrames) {
            // Returning after frames had been rendered: restart the watchdog with this moment as baseline.
            stoppedAfterFrames = false;
            resumedAtMs = SystemClock.uptimeMillis();
            kicks = 0;
            lastKickMs = 0;
            // The first check runs one second after the return.
            ui.postDelayed(watchdog, 1_000L);
        }
    }

    @Override
    protected void onPause() {
        // A pause without a stop also ends watching; onResume restarts it only after a stop that
        // followed rendered frames.
        ui.removeCallbacks(watchdog);
        super.onPause();
    }

    private void checkFrames() {
        long now = SystemClock.uptimeMillis();
        if (CrewOffice3D.needsSurfaceKick(lastFrameMs, resumedAtMs, lastKickMs, now, kicks)) {
            SurfaceView sv = findSurface(getWindow().getDecorView());
            // No kick is counted while no SurfaceView is in the tree; the check tries again a
            // second later.
            if (sv != null) {
                kicks++;
                lastKickMs = now;
                // Example: last frame at 10 000, return at 50 000, now 53 000 gives a 3 000 ms
                // gap.
                long gap = now - Math.max(lastFrameMs, resumedAtMs);
                Log.w(TAG, "render stalled " + gap + " ms after return: "
                        + "recreating the render surface (" + kicks + ")");
                // Cycling visibility destroys and recreates the render surface.
                sv.setVisibility(View.GONE);
                // VISIBLE is posted, so the GONE change takes effect before the surface is shown
                // again.
                sv.post(() -> sv.setVisibility(View.VISIBLE));
            }
        }
        // Keep checking until the kick budget is spent.
        if (kicks < CrewOffice3D.MAX_KICKS) {
            ui.postDelayed(watchdog, 1_000L);
        }
    }

    /** Removes the opening card; called when the room reports ready and by the failsafe. */
    void roomReady() {
        // The visibility check makes a second call (ready signal plus failsafe) do nothing; only
        // the first call logs.
        if (opening != null && opening.getVisibility() == View.VISIBLE) {
            opening.setVisibility(View.GONE);
            Log.i(TAG, "room ready: opening card removed");
        }
    }

    /** First SurfaceView found depth-first under the given view. */
    private static SurfaceView findSurface(View v) {
        if (v instanceof SurfaceView) return (SurfaceView) v;
        if (v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) v;
            for (int i = 0; i < vg.getChildCount(); i++) {
                SurfaceView r = findSurface(vg.getChildAt(i));
                if (r != null) return r;
            }
        }
        return null;
    }

    @Override
    protected void onDestroy() {
        // Drops the watchdog and the opening failsafe so neither runs against a destroyed
        // activity.
        ui.removeCallbacksAndMessages(null);
        super.onDestroy();
        // A finished office running in its own process ends that process.
        if (isFinishing() && CrewOffice3D.isOfficeProcess(Application.getProcessName(), getPackageName())) {
            // isFinishing is false for a configuration-change teardown, so only a real close ends
            // the process, and only after super.onDestroy.
            Log.i(TAG, "office closed: ending its own process pid=" + Process.myPid());
            Process.killProcess(Process.myPid());
        }
    }

    /** Reads the Godot command line from the app's assets; an absent/unreadable file = no args. */
    @Override
    public List<String> getCommandLine() {
        // A missing asset and a failure inside parseCommandLine are both caught, so the engine
        // starts with no arguments.
        try (InputStream in = getAssets().open("_cl_")) {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] tmp = new byte[4096];
            int n;
            while ((n = in.read(tmp)) != -1) buf.write(tmp, 0, n);
            return CrewOffice3D.parseCommandLine(buf.toByteArray());
        } catch (Exception e) {
            return Collections.emptyList();
        }
    }

    @Override
    public Godot getGodot() {
        // Null until onCreate has set the fragment.
        return godotFragment == null ? null : godotFragment.getGodot();
    }

    @Override
    public void onGodotForceQuit(Godot instance) {
        // Posted to the UI thread so finish works from whichever thread the engine calls.
        runOnUiThread(this::finish);
    }

    @Override
    public void onGodotRestartRequested(Godot instance) {
        // A restart request only closes the room; nothing here launches it again.
        runOnUiThread(this::finish);
    }

    @Override
    public Set<GodotPlugin> getHostPlugins(Godot godot) {
        // Each call builds a new HostPlugin bound to this activity.
        return Collections.singleton(new HostPlugin(godot, this));
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    /** Room → host bridge; the room reaches it by the plugin name "Crew3DHost". */
    static final class HostPlugin extends GodotPlugin {
        private final CrewOffice3DActivity activity;

        HostPlugin(Godot godot, CrewOffice3DActivity activity) {
            super(godot);
            this.activity = activity;
        }

        @NonNull
        @Override
        public String getPluginName() {
            return "Crew3DHost";
        }

        /**
         * Runs on the render thread while checkFrames reads on the UI thread, so lastFrameMs is
         * volatile.
         */
        @Override
        public void onGLDrawFrame(GL10 gl) {
            // Called for every rendered frame; feeds the watchdog.
            activity.lastFrameMs = SystemClock.uptimeMillis();
        }

        /** Called by the room once it is ready; view work hops to the UI thread. */
        @UsedByGodot
        public void roomReady() {
            activity.runOnUiThread(activity::roomReady);
        }

        /** Asks for a deck's remote; returns the status text from CrewOffice3D.remoteTap. */
        @UsedByGodot
        public String openRemote(String deckName) {
            // The install check runs on every call; its result is not cached.
            return CrewOffice3D.remoteTap(deckName, CrewOffice3D.rustDeskInstalled(activity));
        }

        // Emitted with (floor, status, body) once a requested floor feed has been fetched.
        static final org.godotengine.godot.plugin.SignalInfo FLOOR_FEED =
                new org.godotengine.godot.plugin.SignalInfo("floor_feed",
                        String.class, Integer.class, String.class);

        @NonNull
        @Override
        public java.util.Set<org.godotengine.godot.plugin.SignalInfo> getPluginSignals() {
            // The signal must be declared here before emitSignal can send it.
            return Collections.singleton(FLOOR_FEED);
        }

        /**
         * Fetches the named floor feed on a background thread and emits
         * {@code floor_feed(floor, status, body)}. Unknown floor names are ignored.
         */
        @UsedByGodot
        public void requestFloorFeed(String floor) {
            // Each accepted request starts its own thread, so overlapping requests for one floor
            // each emit a signal.
            if (!FloorFeeds.NAMES.contains(floor)) return;
            new Thread(() -> {
                Bundle out = FloorFeeds.request(activity, floor);
                // Emitted from the worker thread. A missing status key reads as 0, and a missing
                // body reads as "".
                emitSignal(FLOOR_FEED.getName(), floor, out.getInt("status"), out.getString("body", ""));
            }, "crew3d-floor-feed").start();
        }

    }
}
