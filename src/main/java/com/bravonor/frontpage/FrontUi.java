/*
 * Sets an activity's content to draw behind the system bars, with padding from their insets, and
 * styles buttons as rounded pills. show keeps the view's own padding as a base and adds the
 * current insets on top whenever they change.
 */
package com.bravonor.frontpage;

import android.app.Activity;
import android.graphics.Insets;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.WindowInsets;
import android.widget.Button;

/** Edge-to-edge content with inset padding, and the shared pill button style. */
final class FrontUi {
  static int dp(Activity activity, float value) {
    // Rounds to whole pixels; for example 24 at density 2.5 gives 60.
    return Math.round(value * activity.getResources().getDisplayMetrics().density);
  }

  static void show(Activity activity, View content) {
    // Captured once so each insets pass adds to the original padding instead of stacking on the
    // last one.
    int left = content.getPaddingLeft(), top = content.getPaddingTop();
    int right = content.getPaddingRight(), bottom = content.getPaddingBottom();
    activity.getWindow().setDecorFitsSystemWindows(false);
    content.setOnApplyWindowInsetsListener((view, insets) -> {
      // The input-method inset is included, so the content is padded clear of the on-screen
      // keyboard when it opens.
      Insets bars = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout() | WindowInsets.Type.ime());
      view.setPadding(left + bars.left, top + bars.top, right + bars.right, bottom + bars.bottom);
      // Returned unconsumed so child views still receive them.
      return insets;
    });
    ThemeSurface.apply(activity, content);
    GlassSurface.apply(activity, content);
    activity.setContentView(content);
    // Asks for an insets pass now that the view is the content view.
    content.requestApplyInsets();
  }

  static void pill(Activity activity, Button button) {
    GradientDrawable fill = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
        new int[] {0x553F5268, 0x44101925});
    fill.setCornerRadius(dp(activity, 24));
    fill.setStroke(dp(activity, 1), 0x607B93AE);
    button.setBackground(fill);
    button.setTextColor(0xFFE5F2FF);
    button.setAllCaps(false); button.setTextSize(13);
    button.setMinHeight(dp(activity, 44));
    button.setPadding(dp(activity, 16), dp(activity, 8), dp(activity, 16), dp(activity, 8));
  }
}
