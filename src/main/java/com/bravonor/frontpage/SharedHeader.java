/*
 * Fills the header part of a widget's RemoteViews. It sets text sizes from the width and the oval
 * height from SharedGeometry. It wires tap actions for the clock and weather bubbles and sets the
 * weather text from FrontWeatherJob. When GlassLook is on, it also lightens the text colors. Width
 * and height are in dp, since every size is applied with COMPLEX_UNIT_DIP.
 */
package com.bravonor.frontpage;

import android.app.ActivityOptions;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

/** The shared header: clock and weather bubbles, each opening FrontHeaderActivity when tapped. */
final class SharedHeader {

    /** Sizes the header text, wires the bubble taps and fills in the weather. */
    static void render(Context ctx, RemoteViews inv, int widgetId,
            int width, int height) {
        inv.setViewVisibility(R.id.open_fullscreen, View.GONE);
        // narrow widgets get smaller clock and temperature text
        inv.setTextViewTextSize(R.id.front_clock, TypedValue.COMPLEX_UNIT_DIP,
            width < 280 ? 24f : 30f);
        inv.setTextViewTextSize(R.id.front_weather_temp, TypedValue.COMPLEX_UNIT_DIP,
            width < 280 ? 18f : 22f);
        // Height 600 gives a row of (600 - 80) / 5.2 = 100, times 1.2 is 120, capped to 110 dp;
        // height 300 gives 64 dp through the floor.
        inv.setViewLayoutHeight(R.id.front_header_oval,
            SharedGeometry.ovalHeight(height), TypedValue.COMPLEX_UNIT_DIP);
        inv.setTextViewTextSize(R.id.front_ampm, TypedValue.COMPLEX_UNIT_DIP, 10f);
        inv.setTextViewTextSize(R.id.front_date, TypedValue.COMPLEX_UNIT_DIP, 10f);
        inv.setTextViewTextSize(R.id.front_weather_place, TypedValue.COMPLEX_UNIT_DIP, 10f);
        inv.setTextViewTextSize(R.id.front_weather_age, TypedValue.COMPLEX_UNIT_DIP, 9f);

        for (String kind : new String[] { "clock", "weather" }) {
            Intent tap = new Intent(ctx, FrontHeaderActivity.class)
                .putExtra("kind", kind);
            // a distinct URI per widget and kind keeps the pending intents apart
            tap.setData(Uri.parse("sharedheader://" + ctx.getPackageName()
                + "/" + widgetId + "/" + kind));
            // From API 35 the options allow the pending intent's creator to start the activity
            // from the background; older releases pass no options.
            android.os.Bundle opts = android.os.Build.VERSION.SDK_INT
                >= 35 ? ActivityOptions.makeBasic()
                    .setPendingIntentCreatorBackgroundActivityStartMode(
                        ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED)
                    .toBundle()
                : null;
            // Every intent uses request code 0, so only the data URI keeps the two kinds apart.
            // FLAG_UPDATE_CURRENT then refreshes the extras of the matching pending intent on each
            // render.
            inv.setOnClickPendingIntent(kind.equals("clock") ? R.id.front_clock_bubble : R.id.front_weather_bubble,
                PendingIntent.getActivity(ctx, 0, tap, PendingIntent.FLAG_UPDATE_CURRENT
                    | PendingIntent.FLAG_IMMUTABLE, opts));
        }

        // The first element is the temperature text and the second its age text, both reused in
        // the bubble's spoken description.
        String[] wx = FrontWeatherJob.display(ctx);
        inv.setTextViewText(R.id.front_weather_temp, wx[0]);
        inv.setTextViewText(R.id.front_weather_age, wx[1]);
        inv.setContentDescription(R.id.front_weather_bubble,
            "Cedar Hollow weather " + wx[0] + ". " + wx[1] + ". Open weather app.");

        // Without the glass look no color is set here, so the layout's own text colors stay.
        if (GlassLook.on(ctx)) {
            // light text for the glass look
            int[] light = {
                R.id.front_clock, R.id.front_ampm, R.id.front_date,
                R.id.front_weather_temp, R.id.front_weather_place,
                R.id.front_weather_age,
            };
            for (int v : light) inv.setTextColor(v, 0xfff2f5f7);
        }
    }
}
