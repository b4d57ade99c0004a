package com.bravonor.frontpage.pages.work;

import android.content.Context;
import android.os.Bundle;

/** Public entry points for building and refreshing the work page in this process. */
public final class LocalPage {
    /**
     * Schedules jobs first. snapshot throws IllegalArgumentException outside 80..2400.
     */
    public static Bundle snapshot(Context c, int w, int h, String revision) {
        DashboardBridge.ensureJobs(c);
        return DashboardBridge.snapshot(c, w, h, revision);
    }

    /**
     * Whether the refresh was queued is discarded.
     */
    public static void refresh(Context c) { WorkArtJob.refresh(c); }
}
