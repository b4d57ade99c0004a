/*
 * Turns app-widget size options into width, height and element sizes; landscape pairs max width
 * with min height, and portrait pairs min width with max height.
 */
package com.bravonor.frontpage.pages.work;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;

/** Sizing derived from app-widget size options. */
final class SharedGeometry {
    static int width(Context c, Bundle o) {
        return c.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                ? o.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH,
                o.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 400))
                : o.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 400);
    }

    static int height(Context c, Bundle o) {
        return c.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                ? o.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 600)
                : o.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT,
                o.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 600));
    }

    /**
     * For h = 600, row is (600 − 80) / 5.2 = 100. With w = 400, diameter takes min(168, 108, 100)
     * = 100, and ovalHeight caps 120 at 110.
     */
    static float row(int h) { return Math.max(48f, (h - 80f) / 5.2f); }
    static float diameter(int w, int h, int menuW, int menuH) {
        return Math.max(48f, Math.min(168f, Math.min(w * 0.27f, row(h))));
    }
    static float ovalHeight(int h) { return Math.max(64f, Math.min(110f, row(h) * 1.20f)); }
}
