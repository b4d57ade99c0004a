/*
 * Fills the clock-and-weather header of a home widget's RemoteViews. Text and oval sizes follow
 * the widget's width and height. Each of the two bubbles gets a tap that opens HomeHeaderActivity
 * for its pane, and the weather text comes from FrontWeatherJob. When GlassLook is on, the header
 * labels are recoloured last, after all text is set.
 */
package com.bravonor.frontpage.pages.home;

import android.app.ActivityOptions;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import com.bravonor.frontpage.FrontWeatherJob;
import com.bravonor.frontpage.GlassLook;
import com.bravonor.frontpage.R;

final class SharedHeader {
static void render(Context c, RemoteViews v, int appWidgetId, int w, int h) {
    v.setViewVisibility(R.id.home_open_fullscreen, View.GONE);
    // Widgets narrower than 280 dp get smaller type; for example, 250 wide gives a 24 dp clock and
    // an 18 dp temperature.
    v.setTextViewTextSize(R.id.home_front_clock, TypedValue.COMPLEX_UNIT_DIP, w < 280 ? 24 : 30);
    v.setTextViewTextSize(R.id.home_front_weather_temp, TypedValue.COMPLEX_UNIT_DIP, w < 280 ? 18 : 22);
    v.setViewLayoutHeight(R.id.home_front_header_oval, SharedGeometry.ovalHeight(h), TypedValue.COMPLEX_UNIT_DIP);
    int[] ids = {R.id.home_front_ampm, R.id.home_front_date, R.id.home_front_weather_place};
    for (int id : ids) v.setTextViewTextSize(id, TypedValue.COMPLEX_UNIT_DIP, 10);
    v.setTextViewTextSize(R.id.home_front_weather_age, TypedValue.COMPLEX_UNIT_DIP, 9);
    String[] panes = {"clock", "weather"};
    for (String panel : panes) {
        Intent open = new Intent(c, HomeHeaderActivity.class)
                .putExtra("kind", panel)
                .setData(Uri.parse("sharedheader://" + c.getPackageName() + "/" + appWidgetId + "/" + panel));
        Bundle fromWidgetOpen = null;
        // From API 35, the options let the PendingIntent's creator allow a background activity
        // start; earlier versions pass no options.
        if (Build.VERSION.SDK_INT >= 35) {
            fromWidgetOpen = ActivityOptions.makeBasic()
                    .setPendingIntentCreatorBackgroundActivityStartMode(
                            ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED)
                    .toBundle();
        }
        v.setOnClickPendingIntent(panel.equals("clock") ? R.id.home_front_clock_bubble : R.id.home_front_weather_bubble,
                PendingIntent.getActivity(c, 0, open, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT, fromWidgetOpen));
    }
    // display returns the temperature at index 0 and its age at index 1.
    String[] weather = FrontWeatherJob.display(c);
    String temp = weather[0];
    String weatherAge = weather[1];
    v.setTextViewText(R.id.home_front_weather_temp, temp);
    v.setTextViewText(R.id.home_front_weather_age, weatherAge);
    v.setContentDescription(R.id.home_front_weather_bubble,
            "River Falls weather " + temp + ". " + weatherAge + ". Open weather app.");
    if (GlassLook.on(c)) {
        int white = 0xFFF2F5F7;
        int[] labels = {R.id.home_front_clock, R.id.home_front_ampm, R.id.home_front_date,
                R.id.home_front_weather_temp, R.id.home_front_weather_place, R.id.home_front_weather_age};
        for (int label : labels) v.setTextColor(label, white);
    }
}
}
