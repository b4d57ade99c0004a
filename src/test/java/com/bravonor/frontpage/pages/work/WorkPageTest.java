/*
 * Robolectric tests drive the Work page widget and WorkOpenActivity, which the widget's taps
 * start. A tap test builds the page, clicks a view, reads the intent the click started, creates
 * WorkOpenActivity from that intent, and checks what that activity starts in turn. Other tests
 * cover an unknown widget and slot, choosing an app for an empty slot through a list dialog, and
 * saving a weather app from WorkConfigActivity. Helpers register a fake launchable activity in the
 * shadow LauncherApps and find buttons by their text.
 */
package com.bravonor.frontpage.pages.work;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.IncrementalStatesInfo;
import android.content.pm.LauncherActivityInfo;
import android.content.pm.LauncherActivityInfoInternal;
import android.content.pm.LauncherApps;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Process;
import android.provider.AlarmClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import com.bravonor.frontpage.R;
import com.bravonor.frontpage.Start;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class WorkPageTest {
    /**
     * One widget id serves every build, config extra and WorkApps lookup, so a choice saved
     * through the dialog is read back under the same id.
     */
    private static final int PAGE = FullscreenDashboard.DASHBOARD_ID;
    private final Context c = RuntimeEnvironment.getApplication();

    /** Taps a view of the built widget and runs the WorkOpenActivity it starts. */
    private Activity tap(int view) {
        // The host activity supplies a themed context, and the FrameLayout is only a parent to
        // inflate the widget's views under; neither is shown on screen.
        Activity host = Robolectric.setupActivity(Activity.class);
        View page = WorkWidget.build(c, PAGE, new Bundle()).apply(host, new FrameLayout(host));
        page.findViewById(view).performClick();
        // The click's intent is started from the application rather than the host, so it is read
        // from the application's shadow; a null here would fail the next line.
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(WorkOpenActivity.class.getName(), open.getComponent().getClassName());
        // Only create() runs, so WorkOpenActivity must choose and start its target during onCreate
        // for the tests to see it.
        return Robolectric.buildActivity(WorkOpenActivity.class, open).create().get();
    }

    /**
     * getNextStartedActivity removes the intent it returns, so each call sees the next one or
     * null; unknownWidgetOpensNothing relies on null meaning nothing was started.
     */
    private Intent started(Activity a) { return shadowOf(a).getNextStartedActivity(); }

    @Test public void prototypeSphereOpensBrowser() {
        assertEquals(PrototypeDestination.URL, started(tap(R.id.work_bas3d)).getDataString());
    }

    @Test public void clockOpensAlarms() {
        assertEquals(AlarmClock.ACTION_SHOW_ALARMS, started(tap(R.id.work_front_clock_bubble)).getAction());
    }

    /** From the launcher's Work page: the Briefing sphere shows inside the page, and a tap there opens the briefing. */
    @Test @Config(qualifiers = "w411dp-h891dp")
    public void briefingSphereOpensBriefing() {
        // The Config qualifiers give the launcher a phone-sized screen, so layout gives the sphere
        // real bounds; without a size its visible rectangle would be empty and the first assertion
        // would fail.
        View page = Start.page(Start.launch(), 2);
        View sphere = page.findViewById(c.getResources().getIdentifier("work_work_colony", "id", c.getPackageName()));
        Rect shown = new Rect(), inside = new Rect();
        assertTrue(sphere.getGlobalVisibleRect(shown));
        page.getGlobalVisibleRect(inside);
        // The message prints both rectangles, so a clipped sphere, or one drawn outside the page,
        // shows where it landed.
        assertTrue(shown + " in " + inside, !shown.isEmpty() && inside.contains(shown));
        // A tap at the middle of what shows, through the window as a finger gives it.
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP})
            page.getRootView().dispatchTouchEvent(MotionEvent.obtain(0, 0, action, shown.exactCenterX(), shown.exactCenterY(), 0));
        // A View runs its click as a message posted after ACTION_UP, so the main looper must be
        // idled before the started intent exists.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Activity a = Robolectric.buildActivity(WorkOpenActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).create().get();
        // The briefing activity is checked by its class name as a string, so this passes without
        // that class on the test classpath.
        assertEquals("com.bravonor.briefing.BriefingActivity", started(a).getComponent().getClassName());
    }

    @Test public void unknownWidgetOpensNothing() {
        // Widget 5 with slot 6 is expected to match no target: the activity must finish in
        // onCreate and start nothing.
        Activity a = Robolectric.buildActivity(WorkOpenActivity.class, new Intent(c, WorkOpenActivity.class)
                .putExtra("widget", 5).putExtra("slot", 6)).create().get();
        assertTrue(a.isFinishing());
        assertNull(started(a));
    }

    @Test public void emptyAppSlotAsksThenSaves() throws Exception {
        String key = app("com.example.mail");
        tap(R.id.work_work_mail);
        // Item 0 is the app that app() just registered, so picking it must save exactly that app's
        // key.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        // The mail sphere's choice is read back from slot 1.
        assertEquals(key, WorkApps.selected(c, PAGE, 1));
    }

    @Test public void optionsSaveWeatherApp() throws Exception {
        String key = app("com.example.weather");
        Activity a = Robolectric.buildActivity(WorkConfigActivity.class, new Intent()
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, PAGE)).setup().get();
        // button() asserts exactly one match, so a renamed or duplicated label fails here rather
        // than clicking the wrong view.
        button(a.getWindow().getDecorView(), "Weather: choose app").performClick();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        assertEquals(key, WorkApps.selected(c, PAGE, WorkOpenActivity.WEATHER));
        // The screen is rebuilt with the picked app in place of "choose app".
        button(a.getWindow().getDecorView(), "— This profile");
    }

    private static Button button(View root, String text) {
        java.util.ArrayList<View> found = new java.util.ArrayList<>();
        // findViewsWithText matches text that contains the search string, ignoring case, so a
        // longer label can match too; the count check catches that.
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        assertEquals(text, 1, found.size());
        return (Button) found.get(0);
    }

    /** Adds a launchable app in this profile and returns its WorkApps key. */
    private String app(String pkg) throws Exception {
        ActivityInfo info = new ActivityInfo();
        info.packageName = pkg; info.name = pkg + ".Main";
        info.applicationInfo = new android.content.pm.ApplicationInfo(); info.applicationInfo.packageName = pkg;
        // LauncherActivityInfo has no public constructor, so reflection wraps a
        // LauncherActivityInfoInternal built from the ActivityInfo above and the current user.
        LauncherActivityInfo entry = ReflectionHelpers.callConstructor(LauncherActivityInfo.class,
                ReflectionHelpers.ClassParameter.from(Context.class, c),
                ReflectionHelpers.ClassParameter.from(LauncherActivityInfoInternal.class,
                        new LauncherActivityInfoInternal(info, new IncrementalStatesInfo(false, 0, 0), Process.myUserHandle())));
        shadowOf(c.getSystemService(LauncherApps.class)).addActivity(Process.myUserHandle(), entry);
        // The key pairs the current user's serial number with the flattened component, whose class
        // name must equal info.name above, or the saved and expected keys would differ.
        return WorkModel.key(c.getSystemService(android.os.UserManager.class).getSerialNumberForUser(Process.myUserHandle()), new ComponentName(pkg, pkg + ".Main").flattenToString());
    }
}
