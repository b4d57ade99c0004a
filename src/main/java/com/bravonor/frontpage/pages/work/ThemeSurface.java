/*
 * Restyles views for the "Woodland Glass" theme, detected from the stored "name" pointer.
 * prepare() applies a style overlay to the context theme. apply() paints the root black, then
 * walks the view tree to recolour text and replace button backgrounds. For any other theme, both
 * return without changes.
 */
package com.bravonor.frontpage.pages.work;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.bravonor.frontpage.GlassMigration;
import com.bravonor.frontpage.R;

final class ThemeSurface {
    static final int INK = 0xffffedce;
    static final int RIM = 0xffb18a52;

    static boolean woodland(Context context) {
        return "Woodland Glass".equals(GlassMigration.pointer(context,
                "work-complete-theme", "name", ""));
    }

    static void prepare(Context context) {
        // Passing true makes the overlay's values replace ones the theme already sets.
        if (woodland(context)) context.getTheme().applyStyle(
                R.style.work_WoodlandControls, true);
    }

    /**
     * Builds a new drawable on each call, one per button: a vertical two-colour gradient with 24
     * px corners and a 1 px RIM outline.
     */
    static GradientDrawable glass() {
        GradientDrawable control = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0xEE4C3923, 0xEE20190F});
        control.setCornerRadius(24f);
        control.setStroke(1, RIM);
        return control;
    }

    static void apply(Context context, View root) {
        if (!woodland(context)) return;
        root.setBackgroundColor(0xff000000);
        decorate(root);
    }

    /**
     * Buttons are also TextViews, so they get INK text as well as the glass background; for
     * ViewGroups, every child is visited.
     */
    static void decorate(View view) {
        if (view instanceof TextView) ((TextView) view).setTextColor(INK);
        if (view instanceof Button) {
            // setBackground can replace padding with the new drawable's own, so minimum size and
            // padding are saved first and restored afterwards.
            int width = view.getMinimumWidth(), height = view.getMinimumHeight();
            int left = view.getPaddingLeft(), top = view.getPaddingTop();
            int right = view.getPaddingRight(), bottom = view.getPaddingBottom();
            view.setBackground(new RippleDrawable(
                    ColorStateList.valueOf(0x55DCB975), glass(), null));
            view.setMinimumWidth(width); view.setMinimumHeight(height);
            view.setPadding(left, top, right, bottom);
        }
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            decorate(((ViewGroup) view).getChildAt(i));
        }
    }

    /**
     * A 4 x 5 colour matrix: each colour output is a weighted mix of the input channels plus a
     * constant, and the last row keeps alpha unchanged.
     */
    static ColorMatrixColorFilter gold() {
        return new ColorMatrixColorFilter(new float[]{
                .190f, .638f, .064f, 0f, 48f,
                .155f, .522f, .053f, 0f, 32f,
                .101f, .340f, .034f, 0f, 13f,
                0f, 0f, 0f, 1f, 0f});
    }
}
