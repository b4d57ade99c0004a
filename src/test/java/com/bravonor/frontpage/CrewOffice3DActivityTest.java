package com.bravonor.frontpage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.view.ViewGroup;

import com.bravonor.briefing.BriefingActivity;
import com.bravonor.frontpage.pages.work.WorkOpenActivity;

import godot.GodotEngine;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.godotengine.godot.GodotFragment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowProcess;

/** The Crew office room on the Godot engine stand-in (stubs/godot), opened from the briefing. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {GodotEngine.Lib.class, GodotEngine.Plugin.class})
public class CrewOffice3DActivityTest {
    final Context ctx = RuntimeEnvironment.getApplication();

    /**
     * Opens the Work page's briefing slot (7; no Work page view sends it yet), taps the briefing's
     * Crew tile and starts what it opens, in the process the manifest names.
     */
    ActivityController<CrewOffice3DActivity> office() throws Exception {
        FeedSync.saveCachedDaily(ctx, "{ok:true}", System.currentTimeMillis());
        Activity work = Robolectric.buildActivity(WorkOpenActivity.class,
                new Intent(ctx, WorkOpenActivity.class).putExtra("widget", FullscreenDashboard.DASHBOARD_ID)
                        .putExtra("slot", 7)).create().get();
        BriefingActivity briefing = Robolectric.buildActivity(BriefingActivity.class,
                shadowOf(work).getNextStartedActivity()).setup().get();
        idle();
        briefing.getWindow().getDecorView().findViewWithTag("tile-crew").performClick();
        Intent started = shadowOf(briefing).getNextStartedActivity();
        ShadowApplication.setProcessName(
                ctx.getPackageManager().getActivityInfo(started.getComponent(), 0).processName);
        GodotEngine.newProcess();
        return Robolectric.buildActivity(CrewOffice3DActivity.class, started).setup();
    }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    @Test
    public void crewTileOpensTheRoom() throws Exception {
        CrewOffice3DActivity office = office().get();
        assertTrue(office.getSupportFragmentManager().findFragmentById(
                org.godotengine.godot.R.id.godot_fragment_container) instanceof GodotFragment);
        ViewGroup root = (ViewGroup) ((ViewGroup) office.findViewById(android.R.id.content)).getChildAt(0);
        View card = root.getChildAt(1); // "Opening the Crew Office…", over the room
        assertEquals(View.VISIBLE, card.getVisibility());
        // The scene reports ready through the registered host plugin; the opening card goes.
        GodotEngine.call("Crew3DHost", "roomReady");
        idle();
        assertEquals(View.GONE, card.getVisibility());
    }

    @Test
    public void sceneGetsTheFloorFeedAsASignal() throws Exception {
        office();
        GodotEngine.call("Crew3DHost", "requestFloorFeed", "garage"); // no such floor: ignored
        GodotEngine.call("Crew3DHost", "requestFloorFeed", "network-status");
        Object signal = GodotEngine.signals.poll(30, TimeUnit.SECONDS);
        // The signal carries FloorFeeds' own answer (without the house: status 0, no body).
        Bundle feed = FloorFeeds.request(ctx, "network-status");
        assertEquals(Arrays.asList("Crew3DHost.floor_feed", "network-status",
                feed.getInt("status"), feed.getString("body")), signal);
    }

    @Test
    public void backLeavesTheOfficeAndEndsItsProcess() throws Exception {
        ActivityController<CrewOffice3DActivity> office = office();
        office.get().getOnBackPressedDispatcher().onBackPressed();
        // Back quits the engine on its render thread; its force-quit finishes the room.
        for (int i = 0; i < 200 && !office.get().isFinishing(); i++) {
            Thread.sleep(25);
            idle();
        }
        assertTrue(office.get().isFinishing());
        office.pause().stop().destroy();
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}
