package com.bravonor.frontpage;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;

/** Widget size and header geometry, in dp. */
final class SharedGeometry {

    /** dp taken from the height before it is shared among the rows. */
    static final int VERTICAL_PADDING_DP = 80;
    /** Smallest row height. */
    static final int MIN_ROW_DP = 48;
    /** Sizes assumed when the host reports none. */
    static final int MIN_WIDTH_DP = 400;
    static final int MIN_HEIGHT_DP = 600;
    private static final float ROW_BUDGET_DIVISOR = 5.2f;
    /** Largest diameter. */
    static final float DIAMETER_MAX_DP = 168f;
    /** Oval height per row height, and the smallest oval height. */
    static final float DIAMETER_TO_HEIGHT = 1.2f;
    static final float DIAMETER_FLOOR_DP = 64f;

    /** The widget width: max width in landscape, min width in portrait. */
    static int width(Context context, Bundle options) {
        // Orientation comes from the app's current configuration. A missing max width falls back
        // to the min width, then to MIN_WIDTH_DP. Options must not be null.
        if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            return options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH,
                options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, MIN_WIDTH_DP));
        }
        return options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, MIN_WIDTH_DP);
    }

    /** The widget height: min height in landscape, max height in portrait. */
    static int height(Context context, Bundle options) {
        // A missing max height falls back to the min height, then to MIN_HEIGHT_DP.
        if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            return options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, MIN_HEIGHT_DP);
        }
        return options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT,
            options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, MIN_HEIGHT_DP));
    }

    /** One row's height for the given widget height, never below MIN_ROW_DP. */
    static float row(int height) {
        // Example: height 600 gives (600-80)/5.2 = 100. Height 300 gives 42.3, which is raised to
        // 48.
        return Math.max(MIN_ROW_DP, (height - VERTICAL_PADDING_DP) / ROW_BUDGET_DIVISOR);
    }

    /** A diameter from the width and the row height, between MIN_ROW_DP and DIAMETER_MAX_DP. */
    static float diameter(int width, int height, int commandArea, int sideArea) {
        // Example: width 400 and height 600 give min(108, 100) = 100, which lies within 48..168.
        return Math.max(MIN_ROW_DP, Math.min(DIAMETER_MAX_DP,
            Math.min(width * 0.27f, row(height))));
    }

    /** The header oval's height for the given widget height, between 64 and 110 dp. */
    static float ovalHeight(int height) {
        // Example: height 600 gives a row of 100, times 1.2 is 120, capped to 110. Height 300
        // gives 48*1.2 = 57.6, raised to 64.
        return Math.max(DIAMETER_FLOOR_DP, Math.min(110f,
            row(height) * DIAMETER_TO_HEIGHT));
    }
}
