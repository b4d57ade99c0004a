/*
 * Reaches CrewOffice3DActivity the way a user does, from the launcher's Work page through
 * WorkOpenActivity to the briefing's crew tile, with Godot's library and plugin classes replaced
 * by the GodotEngine shadows. office() sets the shadow process name to the one the manifest gives
 * the started activity and calls GodotEngine.newProcess() before building the room. The tests then
 * act from the engine side with GodotEngine.call on the Crew3DHost plugin and read its output from
 * GodotEngine.signals.
 */
package com.bravonor.frontpage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.view.ViewGroup;

import com.bravonor.briefing.BriefingActivity;
import com.bravonor.frontpage.pages.work.WorkOpenActivity;

import godot.GodotEngine;

import java.util.Arrays;
import java.util.List;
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
     * From the launcher's Work page, taps the briefing sphere, then the briefing's Crew tile, and
     * starts what it opens in the process the manifest names.
     */
    ActivityController<CrewOffice3DActivity> office() throws Exception {
        FeedSync.saveCachedDaily(ctx, "{ok:true}", System.currentTimeMillis());
        FullscreenDashboard d = Start.launch();
        // Page index 2 is the Work page that holds the colony view clicked below.
        d.pager.select(2, false);
        Start.settle();
        // The view id is looked up by name at runtime through getIdentifier.
        d.pager.pages[2].findViewById(ctx.getResources().getIdentifier("work_work_colony", "id",
                ctx.getPackageName())).performClick();
        // Built with create() only; its started intent is all that is needed to open the briefing.
        Activity work = Robolectric.buildActivity(WorkOpenActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).create().get();
        BriefingActivity briefing = Robolectric.buildActivity(BriefingActivity.class,
                shadowOf(work).getNextStartedActivity()).setup().get();
        // Drains posted main-thread work before the crew tile is looked up by tag.
        idle();
        briefing.getWindow().getDecorView().findViewWithTag("tile-crew").performClick();
        Intent started = shadowOf(briefing).getNextStartedActivity();
        // The process name comes from the manifest's processName for the started component.
        ShadowApplication.setProcessName(
                ctx.getPackageManager().getActivityInfo(started.getComponent(), 0).processName);
        GodotEngine.newProcess();
        return Robolectric.buildActivity(CrewOffice3DActivity.class, started).setup();
    }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    @Test
    public void crewTileOpensTheRoom() throws Exception {
        CrewOffice3DActivity office = office().get();
        // The Godot fragment container must hold a GodotFragment once setup() has run.
        assertTrue(office.getSupportFragmentManager().findFragmentById(
                org.godotengine.godot.R.id.godot_fragment_container) instanceof GodotFragment);
        // The opening card is the second child of the layout root, laid over the room.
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
        // With no signal for the unknown floor, the poll below sees only the network-status one.
        GodotEngine.call("Crew3DHost", "requestFloorFeed", "garage"); // no such floor: ignored
        // Signing in to the house first gives the network-status read a session.
        com.bravonor.Stubs.houseLogin("https://house.example/login", "hearth");
        GodotEngine.call("Crew3DHost", "requestFloorFeed", "network-status");
        // Blocks up to 30 seconds for the next signal.
        Object signal = GodotEngine.signals.poll(30, TimeUnit.SECONDS);
        // The signal carries what FloorFeeds read from the house.
        List<?> feed = (List<?>) signal;
        // The first three entries are the signal name, the floor and HTTP status 200; the fourth
        // is the body read.
        assertEquals(Arrays.asList("Crew3DHost.floor_feed", "network-status", 200), feed.subList(0, 3));
        assertTrue(String.valueOf(feed.get(3)).contains("\"house server\""));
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
        // Running the rest of the lifecycle lets the activity end its process, which ShadowProcess
        // records for the current pid.
        office.pause().stop().destroy();
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}
