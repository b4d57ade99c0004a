/*
 * Builds and refreshes a home-screen widget whose eleven tap targets each open a family
 * destination. Lifecycle broadcasts drive the background jobs: enabling the widget or replacing
 * the package schedules and refreshes ArtJob, and removing the last widget cancels both jobs.
 * Every drawing path funnels through render, which rebuilds the whole RemoteViews for one widget
 * id from its size options. Each target gets either an intent supplied by FamilyDestinations or
 * FamilyLinkActivity opened on the destination URL.
 */
package com.bravonor.frontpage.pages.home;

import android.app.ActivityOptions;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.widget.RemoteViews;

import com.bravonor.frontpage.AgentDock;
import com.bravonor.frontpage.ColorSpheres;
import com.bravonor.frontpage.GlassLook;
import com.bravonor.frontpage.R;
import com.bravonor.frontpage.ThemeSpheres;

public final class FamilyWidget extends AppWidgetProvider {
    /**
     * Position i here is destination i in FamilyDestinations, so reordering one array without the
     * other sends taps to the wrong page.
     */
    private static final int[] IDS = {R.id.home_house, R.id.home_calendar, R.id.home_tasks, R.id.home_chores,
            R.id.home_meals, R.id.home_lists, R.id.home_photos, R.id.home_finance,
            R.id.home_notes, R.id.home_timer, R.id.home_settings};
    public static void updateAll(Context context) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        for (int id : manager.getAppWidgetIds(new ComponentName(context, FamilyWidget.class)))
            render(context, manager, id, manager.getAppWidgetOptions(id));
    }
    @Override public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        // After the app is updated, the jobs are rescheduled and every existing widget is redrawn
        // from the updated code.
        if (Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction())) {
            ArtJob.schedule(context); ArtJob.refresh(context); updateAll(context);
        }
    }
    @Override public void onEnabled(Context context) {
        ArtJob.schedule(context);
        ArtJob.refresh(context);
        HomeWeatherJob.ensure(context);
    }
    @Override public void onDisabled(Context context) { ArtJob.cancel(context); HomeWeatherJob.cancel(context); }
    @Override public void onUpdate(Context context, AppWidgetManager manager, int[] ids) {
        // Scheduling is skipped for an empty id array, and the loop then draws nothing.
        if (ids.length > 0) ArtJob.schedule(context);
        for (int id : ids) render(context, manager, id, manager.getAppWidgetOptions(id));
    }
    @Override public void onAppWidgetOptionsChanged(Context context, AppWidgetManager manager, int id, Bundle options) {
        render(context, manager, id, options);
    }
    static void render(Context context, AppWidgetManager manager, int id, Bundle options) {
        manager.updateAppWidget(id, build(context, id, options));
    }
    static RemoteViews build(Context context, int widget, Bundle options) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.home_family_widget);
        // Defaults of 320 by 500 apply when the host has not reported a size.
        int width = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 320);
        int height = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 500);
        HomeWeatherJob.ensure(context);
        // One diameter, derived from the widget's minimum size, is shared by all eight sphere
        // targets.
        float destinationSize = SharedGeometry.diameter(width, height, 4, 56);
        SharedHeader.render(context, views, widget, width, height);
        ThemeStore.Skin skin = ThemeStore.load(context);
        skin.surfaces(views);
        GlassLook.banner(context, views, R.id.home_theme_header);
        for (int i = 0; i < IDS.length; i++) {
            Intent door = FamilyDestinations.door(context, i);
            if (door == null) {
                door = new Intent(context, FamilyLinkActivity.class)
                        .setAction(Intent.ACTION_VIEW)
                        .setData(Uri.parse(FamilyDestinations.url(i)));
            }
            Intent open = door;
            // The launch comes from the widget host rather than from an activity of this app, so
            // the intent asks for a new task.
            open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ActivityOptions mode = ActivityOptions.makeBasic();
            // On Android 15 and later, the creator opts in to background activity starts
            // explicitly; earlier versions get the basic options bundle.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
                mode.setPendingIntentCreatorBackgroundActivityStartMode(
                        ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED);
            }
            // A distinct request code per target (5100 to 5110) keeps the PendingIntents apart
            // even when two intents would otherwise compare equal. FLAG_UPDATE_CURRENT replaces
            // the older one for the same target.
            PendingIntent pending = PendingIntent.getActivity(context, 5100 + i, open,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE,
                    mode.toBundle());
            views.setOnClickPendingIntent(IDS[i], pending);
            // Indices 0 to 7 are drawn as colored, labeled spheres of the shared diameter in both
            // width and height.
            if (i < 8) {
                ColorSpheres.bind(views, IDS[i], i);
                ThemeSpheres.apply(context, views, IDS[i], FamilyDestinations.LABELS[i]);
                views.setViewLayoutWidth(IDS[i], destinationSize, 1);
                ThemeSpheres.backingWidth(context, views, IDS[i], destinationSize);
                views.setViewLayoutHeight(IDS[i], destinationSize, 1);
                ThemeSpheres.fillCell(context, views, IDS[i]);
            }
            // The last three targets show a skin image instead; an image wider than 318 pixels is
            // scaled to 318 by 318.
            if (i >= 8) {
                Bitmap image = skin.image(ThemeClient.IDS[i]) != null
                        ? skin.image(ThemeClient.IDS[i])
                        : i < 8 ? ArtStore.image(context, i) : null;
                if (image != null) {
                    if (image.getWidth() > 318) image = Bitmap.createScaledBitmap(image, 318, 318, true);
                    views.setImageViewBitmap(IDS[i], image);
                }
            }
        }
        AgentDock.bind(context, views, width);
        return views;
    }
}
