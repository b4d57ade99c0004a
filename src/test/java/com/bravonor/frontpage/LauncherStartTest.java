/*
 * Robolectric tests of the launcher's start: the dashboard opening on the Front page, horizontal
 * swipes that wrap around five pages, the saved page across restarts, and the app drawer opened by
 * swiping up. Gestures go through swipe, which sends a down, two moves and an up straight into the
 * pager and then calls Start.settle. installApp registers an app with both the package manager and
 * LauncherApps, so drawer searches and folder pickers elsewhere can find it.
 */
package com.bravonor.frontpage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.IncrementalStatesInfo;
import android.content.pm.LauncherActivityInfo;
import android.content.pm.LauncherActivityInfoInternal;
import android.content.pm.LauncherApps;
import android.os.Process;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** The launcher's start: the dashboard, its five pages, the swipes and the app drawer. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class LauncherStartTest {
    @Test public void launcherIconOpensTheFrontPage() {
        FullscreenDashboard d = Start.launch();
        assertEquals(0, d.pager.page);
        String front = Start.texts(d.pager.pages[0]);
        assertTrue(front, front.contains("Markets") && front.contains("Google"));
        // The Front page must be fully drawn, with no leftover "Loading" text.
        assertFalse(front, front.contains("Loading"));
    }

    @Test public void swipesGoRoundTheFivePages() {
        FullscreenDashboard d = Start.launch();
        String[] shows = {"Security", "Teams", "Old school remote", "Top Headlines", "Markets"};
        for (int page = 1; page <= 5; page++) {
            // A left swipe of 150 dp moves one page forward. Five swipes visit pages 1 to 4 and
            // then wrap to 0, where shows[4] expects "Markets".
            swipe(d, -150, 0);
            assertEquals(page % 5, d.pager.page);
            String texts = Start.texts(d.pager.pages[page % 5]);
            assertTrue(texts, texts.contains(shows[page - 1]));
        }
        // A short drag snaps back.
        swipe(d, -40, 0);
        // A 40 dp drag is too short to change page, so the pager stays on 0.
        assertEquals(0, d.pager.page);
    }

    @Test public void pageIsRememberedAcrossRestarts() {
        FullscreenDashboard d = Start.launch();
        // Swiping right from page 0 wraps backwards to page 4.
        swipe(d, 150, 0);
        assertEquals(4, d.pager.page);
        d.finish();
        // A fresh launch after finish restores page 4, so the page is saved, not held only in the
        // activity.
        assertEquals(4, Start.launch().pager.page);
    }

    @Test public void swipeUpOpensTheDrawerTabs() {
        FullscreenDashboard d = Start.launch();
        // The drawer view is created only when opened and is null again after closing.
        assertNull(d.drawer);
        swipe(d, 0, -150);
        assertNotNull(d.drawer.findViewWithTag("drawer-apps"));
        d.drawer.findViewWithTag("drawer-tab-1").performClick();
        assertTrue(Start.texts(d.drawer).contains("Launcher updates"));
        d.drawer.findViewWithTag("drawer-tab-2").performClick();
        assertTrue(Start.texts(d.drawer).contains("Theme for this phone only"));
        d.onBackPressed();
        // Two back presses are needed before the drawer is gone.
        d.onBackPressed();
        assertNull(d.drawer);
    }

    @Test public void drawerSearchFindsAndOpensAnApp() {
        installApp("com.example.notes", "Field Notes");
        installApp("com.example.maps", "Trail Maps");
        FullscreenDashboard d = Start.launch();
        swipe(d, 0, -150);
        Start.settle();
        EditText search = d.drawer.findViewWithTag("app-search");
        search.setText("notes");
        ListView list = d.drawer.findViewWithTag("app-list");
        assertEquals(View.VISIBLE, list.getVisibility());
        // Of the two installed apps, only one matches "notes".
        assertEquals(1, list.getAdapter().getCount());
        shadowOf(list).performItemClick(0);
        Start.settle();
        // The host's LauncherApps took the start: the drawer closed without the failure toast.
        assertNull(d.drawer);
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    static void installApp(String pkg, String label) {
        ActivityInfo info = new ActivityInfo();
        info.packageName = pkg;
        info.name = pkg + ".Main";
        info.nonLocalizedLabel = label;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.exported = true;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addOrUpdateActivity(info);
        // The shadow LauncherApps takes LauncherActivityInfo objects, built here from the same
        // ActivityInfo and the current user.
        LauncherActivityInfoInternal internal = new LauncherActivityInfoInternal(info,
                new IncrementalStatesInfo(false, 1f, 0), Process.myUserHandle());
        // The LauncherActivityInfo constructor is not public, so it is called through reflection
        // with a context and the internal info.
        LauncherActivityInfo activity = ReflectionHelpers.callConstructor(LauncherActivityInfo.class,
                ClassParameter.from(android.content.Context.class, RuntimeEnvironment.getApplication()),
                ClassParameter.from(LauncherActivityInfoInternal.class, internal));
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LauncherApps.class))
                .addActivity(Process.myUserHandle(), activity);
    }

    /** A one-finger drag across the pager's middle, dx and dy in dp. */
    static void swipe(FullscreenDashboard d, float dx, float dy) {
        // Distances are given in dp and converted to pixels; at density 2, dx of -150 becomes 300
        // px to the left.
        float density = d.getResources().getDisplayMetrics().density;
        float x = d.pager.getWidth() / 2f, y = d.pager.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < actions.length; i++) {
            // The four events sit at 0, half and all of the drag, 20 ms apart, starting from the
            // pager's centre.
            float f = i == 0 ? 0 : i == 1 ? 0.5f : 1f;
            MotionEvent e = MotionEvent.obtain(t, t + 20L * i, actions[i], x + f * dx * density, y + f * dy * density, 0);
            d.pager.dispatchTouchEvent(e);
            // Each obtained event is recycled once the pager has handled it.
            e.recycle();
        }
        // Start.settle runs after the up event, before the caller reads the pager's page.
        Start.settle();
    }
}
