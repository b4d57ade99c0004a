/*
 * Gives this package's screens one place to add theme controls to a layout and to refresh every
 * page, both passed straight through.
 */
package com.bravonor.frontpage.pages.work;

import android.app.Activity;
import android.content.Context;
import android.widget.LinearLayout;

import com.bravonor.frontpage.UnifiedPages;

/** Delegates theme options and refreshes to UnifiedPages. */
final class ThemeActions {
	static void add(Activity a, LinearLayout root) { UnifiedPages.themeOptions(a, root); }
	static void refreshAll(Context c) { UnifiedPages.refresh(c); }
}
