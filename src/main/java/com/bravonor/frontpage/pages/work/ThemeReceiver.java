/*
 * Lets DashboardBridge claim each broadcast first; otherwise a REFRESH_THEME action calls
 * WorkArtJob.refresh.
 */
package com.bravonor.frontpage.pages.work;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class ThemeReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
        if (DashboardBridge.handle(this, context, intent)) return;
        if ("com.bravonor.widgets.REFRESH_THEME".equals(intent.getAction())) WorkArtJob.refresh(context);
    }
}
