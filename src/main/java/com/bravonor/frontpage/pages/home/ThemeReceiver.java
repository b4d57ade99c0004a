/*
 * Lets DashboardBridge claim each broadcast first. Only an unclaimed refresh-theme action starts
 * ArtJob.refresh; other actions are ignored.
 */
package com.bravonor.frontpage.pages.home;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class ThemeReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
        if (DashboardBridge.handle(this, context, intent)) return;
        if ("com.bravonor.widgets.REFRESH_THEME".equals(intent.getAction())) ArtJob.refresh(context);
    }
}
