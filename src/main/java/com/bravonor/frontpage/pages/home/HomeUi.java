/*
 * Helpers for Home's code-built screens. show installs a root view as the activity content,
 * drawing edge to edge while padding the view by the system bars, display cutout and on-screen
 * keyboard. pill styles a button as a rounded gradient pill, and dp converts density-independent
 * units to pixels.
 */
package com.bravonor.frontpage.pages.home;

import android.app.Activity;
import android.graphics.Insets;
import android.view.View;
import android.view.WindowInsets;
import android.widget.Button;

import com.bravonor.frontpage.GlassSurface;

/** Keyboard-aware Home window setup. */
final class HomeUi {
    /**
     * Multiplies by the screen density and rounds; for example, 24 dp at density 2.75 gives 66 px.
     */
    static int dp(Activity activity, float value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    static void show(Activity activity, View root) {
        // The base padding is captured once, before the listener exists, so each insets pass adds
        // onto the base instead of stacking on earlier insets.
        int left = root.getPaddingLeft(), top = root.getPaddingTop();
        int right = root.getPaddingRight(), bottom = root.getPaddingBottom();
        // With the window drawing behind the bars, the listener below is the only thing keeping
        // content clear of them.
        activity.getWindow().setDecorFitsSystemWindows(false);
        root.setOnApplyWindowInsetsListener((view, inset) -> {
            Insets spaces = inset.getInsets(
                    WindowInsets.Type.systemBars()
                            | WindowInsets.Type.displayCutout()
                            | WindowInsets.Type.ime());
            view.setPadding(left + spaces.left, top + spaces.top,
                    right + spaces.right, bottom + spaces.bottom);
            // The insets are returned unconsumed, so child views still receive them.
            return inset;
        });
        ThemeSurface.apply(activity, root);
        GlassSurface.apply(activity, root);
        activity.setContentView(root);
        // Requests an insets pass once the view is the content, so the padding applies on the
        // first layout.
        root.requestApplyInsets();
    }

    static void pill(Activity activity, Button button) {
        android.graphics.drawable.GradientDrawable background =
                new android.graphics.drawable.GradientDrawable(
                        android.graphics.drawable.GradientDrawable.Orientation.TOP_BOTTOM,
                        new int[] { 0x553F5268, 0x44101925 });
        // A 24 dp radius is more than half of the 44 dp minimum height, so the ends round fully.
        background.setCornerRadius(dp(activity, 24));
        background.setStroke(dp(activity, 1), 0x607B93AE);
        button.setBackground(background);
        button.setTextColor(0xFFE5F2FF);
        button.setAllCaps(false);
        button.setTextSize(13);
        button.setMinHeight(dp(activity, 44));
        button.setPadding(dp(activity, 16), dp(activity, 8), dp(activity, 16), dp(activity, 8));
    }
}
