/*
 * Public entry point for the home dashboard: snapshot makes sure the background jobs are scheduled
 * and then builds a Bundle of dashboard state for the given size and theme. refresh forwards to
 * the art job.
 */
package com.bravonor.frontpage.pages.home;

import android.content.Context;
import android.os.Bundle;

public final class LocalPage {
    public static Bundle snapshot(Context context, int width, int height, String theme) {
        DashboardBridge.ensureJobs(context);
        return DashboardBridge.snapshot(context, width, height, theme);
    }

    public static void refresh(Context context) {
        ArtJob.refresh(context);
    }
}
