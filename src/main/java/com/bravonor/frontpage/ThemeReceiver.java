/*
 * Lets DashboardBridge handle each broadcast first; pages are refreshed only when it declines and
 * the action is the theme-refresh action.
 */
package com.bravonor.frontpage;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class ThemeReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
        if (!DashboardBridge.handle(this, context, intent)
                && "com.bravonor.widgets.REFRESH_THEME".equals(intent.getAction()))
            UnifiedPages.refresh(context);
    }
}
