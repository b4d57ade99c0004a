/*
 * Fills the shared clock-and-weather header of a work widget's RemoteViews. Text and oval sizes
 * follow the given width and height. Each bubble gets a click intent to WorkOpenActivity for its
 * own slot, and the weather bubble shows text from FrontWeatherJob. When GlassLook is on, the
 * header text turns a fixed light color.
 */
package com.bravonor.frontpage.pages.work;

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
    static void render(Context c, RemoteViews v, int id, int w, int h) {
        v.setViewVisibility(R.id.work_open_fullscreen, View.GONE);
        // Widths under 280 get the smaller clock and temperature sizes.
        v.setTextViewTextSize(R.id.work_front_clock, TypedValue.COMPLEX_UNIT_DIP, w < 280 ? 24f : 30f);
        v.setTextViewTextSize(R.id.work_front_weather_temp, TypedValue.COMPLEX_UNIT_DIP, w < 280 ? 18f : 22f);
        v.setViewLayoutHeight(R.id.work_front_header_oval, SharedGeometry.ovalHeight(h), TypedValue.COMPLEX_UNIT_DIP);
        for (int f : new int[]{R.id.work_front_ampm, R.id.work_front_date, R.id.work_front_weather_place})
            v.setTextViewTextSize(f, TypedValue.COMPLEX_UNIT_DIP, 10f);
        v.setTextViewTextSize(R.id.work_front_weather_age, TypedValue.COMPLEX_UNIT_DIP, 9f);
        for (String datum : new String[]{"clock", "weather"}) {
			// The data URI differs per widget and per bubble, so the two PendingIntents that share
			// request code 0 aren't merged and each keeps its own extras.
			Intent bubble = new Intent(c, WorkOpenActivity.class).putExtra("widget", id)
					.putExtra("slot", datum.equals("clock") ? WorkOpenActivity.CLOCK : WorkOpenActivity.WEATHER)
					.setData(Uri.parse("sharedheader://" + c.getPackageName() + "/"
							+ id + "/" + datum));
			// On API 35+ the pending intent allows its creator's background activity start.
			Bundle grant = Build.VERSION.SDK_INT >= 35
					? ActivityOptions.makeBasic()
						.setPendingIntentCreatorBackgroundActivityStartMode(
							ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED)
						.toBundle() : null;
			v.setOnClickPendingIntent(datum.equals("clock")
					? R.id.work_front_clock_bubble : R.id.work_front_weather_bubble,
					PendingIntent.getActivity(c, 0,
							bubble,
							PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT,
							grant));
        }
        String[] weather = FrontWeatherJob.display(c);
        // display is read as an array with the temperature first and its age second; both also
        // feed the spoken description.
        String temp = weather[0], age = weather[1];
        v.setTextViewText(R.id.work_front_weather_temp, temp);
        v.setTextViewText(R.id.work_front_weather_age, age);
        v.setContentDescription(R.id.work_front_weather_bubble, "River Falls weather " + temp + ". " + age + ". Open weather app.");
        if (GlassLook.on(c)) for (int f : new int[]{R.id.work_front_clock, R.id.work_front_ampm,
                R.id.work_front_date, R.id.work_front_weather_temp, R.id.work_front_weather_place,
                R.id.work_front_weather_age}) v.setTextColor(f, 0xfff2f5f7);
    }
}
