/*
 * Maps home-screen icon view ids to drawables and applies them to RemoteViews, clearing the view's
 * background so only the drawable shows. resource() is a fixed lookup in which unknown ids give 0,
 * and bind leaves the view untouched in that case.
 */
package com.bravonor.frontpage;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.RemoteViews;

public final class ColorSpheres {
    /**
     * Returns before touching views when the id has no mapping, keeping the existing background
     * and image.
     */
    public static void bind(RemoteViews views, int iconId, int slot) {
        int resource = resource(iconId);
        if (resource == 0) {
            return;
        }
        // The background is set to the transparent color so only the mapped image is visible.
        views.setInt(iconId, "setBackgroundResource", android.R.color.transparent);
        views.setImageViewResource(iconId, resource);
    }

    public static int resource(int iconId) {
        if (iconId == R.id.front_ai) return R.drawable.material_ai;
        if (iconId == R.id.front_markets) return R.drawable.material_markets;
        if (iconId == R.id.front_docs) return R.drawable.material_docs;
        if (iconId == R.id.front_settings) return R.drawable.material_settings;
        if (iconId == R.id.front_bank) return R.drawable.material_bank;
        if (iconId == R.id.front_media) return R.drawable.material_media;
        if (iconId == R.id.front_phone) return R.drawable.material_phone;
        if (iconId == R.id.front_google) return R.drawable.material_google;

        if (iconId == R.id.home_house) return R.drawable.material_house;
        if (iconId == R.id.home_calendar) return R.drawable.material_calendar;
        if (iconId == R.id.home_tasks) return R.drawable.material_tasks;
        if (iconId == R.id.home_chores) return R.drawable.material_chores;
        if (iconId == R.id.home_meals) return R.drawable.material_meals;
        if (iconId == R.id.home_lists) return R.drawable.material_lists;
        if (iconId == R.id.home_photos) return R.drawable.material_photos;
        // Finance reuses the bank drawable, the same one as front_bank.
        if (iconId == R.id.home_finance) return R.drawable.material_bank;

        if (iconId == R.id.work_work_teams) return R.drawable.material_teams;
        if (iconId == R.id.work_work_mail) return R.drawable.material_mail;
        if (iconId == R.id.work_work_people) return R.drawable.material_people;
        if (iconId == R.id.work_work_cloud) return R.drawable.material_cloud;
        if (iconId == R.id.work_work_contacts) return R.drawable.material_contacts;
        // 0 is not a valid resource id, so callers treat it as no drawable for this view.
        return 0;
    }

    /** Returns the shared mount drawable; the given icon is not used. */
    static Drawable around(Context context, Drawable icon) {
        return context.getDrawable(R.drawable.material_app_mount);
    }
}
