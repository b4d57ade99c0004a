package com.bravonor.frontpage;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.widget.LinearLayout;

/** In-process entry to the Front, Home and Work pages, their art refresh and the theme chooser. */
public final class UnifiedPages {
    /**
     * Page 0 is Front, 1 Home and 2 Work. A bad page or viewport throws IllegalArgumentException,
     * which the dashboard shows as an unavailable page.
     */
    public static Bundle snapshot(Context c, int page, int widthDp, int heightDp, String revision) {
        if (page == 0) {
            DashboardBridge.ensureJobs(c);
            return DashboardBridge.snapshot(c, widthDp, heightDp, revision);
        }
        if (page == 1) return com.bravonor.frontpage.pages.home.LocalPage.snapshot(c, widthDp, heightDp, revision);
        if (page == 2) return com.bravonor.frontpage.pages.work.LocalPage.snapshot(c, widthDp, heightDp, revision);
        throw new IllegalArgumentException("Unknown page " + page);
    }

    /** Queues the theme art refresh of all three pages; each job reports its own status. */
    public static void refresh(Context c) {
        FrontArtJob.refresh(c);
        com.bravonor.frontpage.pages.home.LocalPage.refresh(c);
        com.bravonor.frontpage.pages.work.LocalPage.refresh(c);
    }

    /** Adds the phone theme chooser to col at its current end. */
    public static void themeOptions(Activity a, LinearLayout col) { ThemeActions.add(a, col); }
}
