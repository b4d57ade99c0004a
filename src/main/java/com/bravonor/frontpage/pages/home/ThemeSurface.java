/*
 * Applies an optional wood-toned look to screens built in code. A stored theme name decides
 * whether the look is on. prepare overlays a style on the activity theme, and apply walks a
 * finished view tree to recolor text and give buttons a gradient ripple background. Callers must
 * run prepare before views are created and apply after the tree is built.
 */
package com.bravonor.frontpage.pages.home;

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

    /**
     * Exact, case-sensitive match on the stored name; any other value leaves the default look in
     * place.
     */
    static boolean woodland(Context c) {
        return "Woodland Glass".equals(GlassMigration.pointer(c, "home-complete-theme", "name", ""));
    }

    static void prepare(Context c) {
        if (woodland(c)) c.getTheme().applyStyle(R.style.home_WoodlandControls, true);
    }

    static GradientDrawable glass() {
        GradientDrawable g = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0xee4c3923, 0xee20190f});
        g.setCornerRadius(24);
        g.setStroke(1, RIM);
        return g;
    }

    static void apply(Context c, View v) {
        if (!woodland(c)) return;
        v.setBackgroundColor(0xff000000);
        decorate(v);
    }

    /**
     * Recurses depth-first, so every descendant is styled; a Button also gets INK because Button
     * is a TextView.
     */
    static void decorate(View v) {
        if (v instanceof TextView) ((TextView) v).setTextColor(INK);
        if (v instanceof Button) {
            // setBackground can replace padding with the new drawable's, so size and padding are
            // saved first and restored afterwards.
            int mw = v.getMinimumWidth(), mh = v.getMinimumHeight(), l = v.getPaddingLeft(), t = v.getPaddingTop(), r = v.getPaddingRight(), b = v.getPaddingBottom();
            v.setBackground(new RippleDrawable(ColorStateList.valueOf(0x55dcb975), glass(), null));
            v.setMinimumWidth(mw);
            v.setMinimumHeight(mh);
            v.setPadding(l, t, r, b);
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) decorate(g.getChildAt(i));
        }
    }

    static ColorMatrixColorFilter gold() {
        return new ColorMatrixColorFilter(new float[]{.19f, .638f, .064f, 0, 48, .155f, .522f, .053f, 0, 32, .101f, .34f, .034f, 0, 13, 0, 0, 0, 1, 0});
    }
}
