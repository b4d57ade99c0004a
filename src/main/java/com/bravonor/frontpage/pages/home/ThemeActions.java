/*
 * Thin forwarders from the home page to UnifiedPages: one adds theme options to a layout, the
 * other runs its refresh.
 */
package com.bravonor.frontpage.pages.home;

import android.app.Activity;
import android.content.Context;
import android.widget.LinearLayout;

import com.bravonor.frontpage.UnifiedPages;

final class ThemeActions {
    static void add(Activity activity, LinearLayout layout) {
        UnifiedPages.themeOptions(activity, layout);
    }

    static void refreshAll(Context context) {
        UnifiedPages.refresh(context);
    }
}
