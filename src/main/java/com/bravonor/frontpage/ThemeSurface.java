package com.bravonor.frontpage;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

/**
 * Woodland Glass styling for the Front screens and the launcher drawer, read from the front theme
 * pointer.
 */
final class ThemeSurface {
    static final int INK = 0xffffedce;
    static final int RIM = 0xffb18a52;

    /** True only when the stored front theme name is exactly "Woodland Glass". */
    private static boolean woodland(Context c) {
        return "Woodland Glass".equals(GlassMigration.pointer(c, "complete-theme", "name", ""));
    }

    /**
     * Callers run this before super.onCreate, so the style overlay is in place before any view is
     * built.
     */
    static void prepare(Context c) {
        if (woodland(c)) c.getTheme().applyStyle(R.style.WoodlandControls, true);
    }

    static void apply(Context c, View v) {
        if (!woodland(c)) return;
        v.setBackgroundColor(0xff000000);
        decorate(v);
    }

    private static void decorate(View v) {
        if (v instanceof TextView) ((TextView) v).setTextColor(INK);
        if (v instanceof Button) {
            // A new background can reset padding, so sizes and padding are restored after it.
            int mw = v.getMinimumWidth(), mh = v.getMinimumHeight(), l = v.getPaddingLeft(), t = v.getPaddingTop(), r = v.getPaddingRight(), b = v.getPaddingBottom();
            GradientDrawable glass = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0xee4c3923, 0xee20190f});
            glass.setCornerRadius(24);
            glass.setStroke(1, RIM);
            v.setBackground(new RippleDrawable(ColorStateList.valueOf(0x55dcb975), glass, null));
            v.setMinimumWidth(mw);
            v.setMinimumHeight(mh);
            v.setPadding(l, t, r, b);
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) decorate(g.getChildAt(i));
        }
    }
}
