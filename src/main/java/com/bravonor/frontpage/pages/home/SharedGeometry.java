/*
 * Derives widget sizes in dp from the app widget options bundle, then turns a height into a row
 * size, an icon diameter and a header oval height. A default of 400 wide and 600 high applies when
 * the bundle lacks the keys.
 */
package com.bravonor.frontpage.pages.home;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;

final class SharedGeometry {
    static int width(Context context, Bundle options) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                ? options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 400))
                : options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 400);
    }
    static int height(Context context, Bundle options) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                ? options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 600)
                : options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 600));
    }
    /**
     * The height left after setting aside 80 dp is split into 5.2 rows. At 600 high, (600 - 80) /
     * 5.2 = 100, so the diameter is at most 100 and the oval is capped at 110.
     */
    static float row(int height) { return Math.max(48f, (height - 80) / 5.2f); }
    static float diameter(int width, int height, int rows, int columns) {
        return Math.max(48f, Math.min(168f, Math.min(width * .27f, row(height))));
    }
    static float ovalHeight(int height) { return Math.max(64f, Math.min(110f, row(height) * 1.2f)); }
}
