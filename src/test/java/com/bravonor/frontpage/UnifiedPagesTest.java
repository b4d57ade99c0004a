package com.bravonor.frontpage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.os.Bundle;
import android.widget.RemoteViews;
import android.widget.TextView;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UnifiedPagesTest {
    private final Context c = RuntimeEnvironment.getApplication();

    @Test public void snapshotsEachPage() {
        for (int page = 0; page < 3; page++) {
            Bundle first = UnifiedPages.snapshot(c, page, 400, 600, null);
            assertEquals(1, first.getInt("protocol"));
            assertNotNull(first.getParcelable("views", RemoteViews.class));
            assertNotNull(first.getParcelable("options", PendingIntent.class));
        }
    }

    @Test(expected = IllegalArgumentException.class)
    public void unknownPageFails() { UnifiedPages.snapshot(c, 3, 400, 600, null); }

    @Test public void refreshQueuesFrontHomeAndWork() {
        UnifiedPages.refresh(c);
        Set<String> jobs = new HashSet<>();
        for (JobInfo job : c.getSystemService(JobScheduler.class).getAllPendingJobs())
            jobs.add(job.getService().getShortClassName());
        assertTrue(jobs.toString(), jobs.contains(".FrontArtJob") && jobs.contains(".pages.home.ArtJob")
                && jobs.contains(".pages.work.WorkArtJob"));
    }

    @Test public void woodlandGlassStylesFrontScreens() {
        c.getSharedPreferences("complete-theme", Context.MODE_PRIVATE).edit().putString("name", "Woodland Glass").commit();
        FrontHeaderActivity a = Robolectric.buildActivity(FrontHeaderActivity.class,
                new android.content.Intent(c, FrontHeaderActivity.class).putExtra("choose", true)).setup().get();
        android.view.ViewGroup page = (android.view.ViewGroup) ((android.view.ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(ThemeSurface.INK, ((TextView) page.getChildAt(0)).getCurrentTextColor());
    }

    @Test public void drawerThemesTabListsPhoneThemesInWoodland() {
        c.getSharedPreferences("complete-theme", Context.MODE_PRIVATE).edit().putString("name", "Woodland Glass").commit();
        // A check just ran, so the dashboard queues no update download.
        LauncherUpdates.prefs(c).edit().putLong("checked", System.currentTimeMillis()).commit();
        FullscreenDashboard d = Robolectric.buildActivity(FullscreenDashboard.class).setup().get();
        d.showApps();
        LauncherAppsPanel.select(d, LauncherAppsPanel.THEMES);
        java.util.ArrayList<android.view.View> found = new java.util.ArrayList<>();
        d.drawer.findViewsWithText(found, "Refresh theme on all three widgets", android.view.View.FIND_VIEWS_WITH_TEXT);
        assertEquals(ThemeSurface.INK, ((TextView) found.get(0)).getCurrentTextColor());
    }
}
