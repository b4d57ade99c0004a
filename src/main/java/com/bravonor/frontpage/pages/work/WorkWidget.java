package com.bravonor.frontpage.pages.work;

import android.app.ActivityOptions;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.widget.RemoteViews;

import com.bravonor.frontpage.AgentDock;
import com.bravonor.frontpage.ColorSpheres;
import com.bravonor.frontpage.GlassLook;
import com.bravonor.frontpage.R;
import com.bravonor.frontpage.ThemeSpheres;

/**
 * The Work widget: five work app spheres (slots 0-4), the briefing (slot 7) and the 3D prototype
 * sphere (slot 8), each opening WorkOpenActivity, under the shared clock and weather header.
 */
public final class WorkWidget extends AppWidgetProvider {
    /** Position i is WorkModel slot i. */
    static final int[] SPHERES = {R.id.work_work_teams, R.id.work_work_mail, R.id.work_work_people,
            R.id.work_work_cloud, R.id.work_work_contacts};

    /** The fullscreen ID is accepted without a lookup; any other ID must be a WorkWidget. */
    static boolean valid(Context context, int widget) {
        if (widget == FullscreenDashboard.DASHBOARD_ID) return true;
        AppWidgetProviderInfo info = AppWidgetManager.getInstance(context).getAppWidgetInfo(widget);
        return info != null && new ComponentName(context, WorkWidget.class).equals(info.provider);
    }

    public static void updateAll(Context context) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        for (int id : manager.getAppWidgetIds(new ComponentName(context, WorkWidget.class)))
            render(context, manager, id, manager.getAppWidgetOptions(id));
    }

    @Override public void onEnabled(Context context) {
        WorkArtJob.schedule(context);
        WorkArtJob.refresh(context);
        WorkWeatherJob.ensure(context);
    }

    @Override public void onDisabled(Context context) { WorkArtJob.cancel(context); WorkWeatherJob.cancel(context); }

    @Override public void onDeleted(Context context, int[] ids) {
        for (int id : ids) WorkApps.delete(context, id);
    }

    @Override public void onUpdate(Context context, AppWidgetManager manager, int[] ids) {
        if (ids.length > 0) WorkArtJob.schedule(context);
        for (int id : ids) render(context, manager, id, manager.getAppWidgetOptions(id));
    }

    @Override public void onAppWidgetOptionsChanged(Context context, AppWidgetManager manager, int id, Bundle options) {
        render(context, manager, id, options);
    }

    static void render(Context context, AppWidgetManager manager, int id, Bundle options) {
        manager.updateAppWidget(id, build(context, id, options));
    }

    static RemoteViews build(Context context, int widget, Bundle options) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.work_work_widget);
        // 320 by 500 dp when the host has not reported a size.
        int width = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 320);
        int height = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 500);
        WorkWeatherJob.ensure(context);
        float diameter = SharedGeometry.diameter(width, height, 4, 56);
        SharedHeader.render(context, views, widget, width, height);
        ThemeStore.load(context).surfaces(views);
        GlassLook.banner(context, views, R.id.work_theme_header);
        for (int slot = 0; slot < SPHERES.length; slot++) {
            tap(context, views, SPHERES[slot], widget, slot);
            ColorSpheres.bind(views, SPHERES[slot], slot);
            ThemeSpheres.apply(context, views, SPHERES[slot], WorkModel.LABELS[slot]);
            views.setViewLayoutWidth(SPHERES[slot], diameter, TypedValue.COMPLEX_UNIT_DIP);
            ThemeSpheres.backingWidth(context, views, SPHERES[slot], diameter);
            views.setViewLayoutHeight(SPHERES[slot], diameter, TypedValue.COMPLEX_UNIT_DIP);
            ThemeSpheres.fillCell(context, views, SPHERES[slot]);
        }
        tap(context, views, R.id.work_bas3d, widget, PrototypeDestination.SLOT);
        // The briefing sphere (slot 7) has no id in the given R; the layout names it.
        int colony = context.getResources().getIdentifier("work_work_colony", "id", context.getPackageName());
        if (colony != 0) tap(context, views, colony, widget, ColonyDestination.SLOT);
        ThemeSpheres.apply(context, views, R.id.work_bas3d, "3D Prototype");
        ThemeSpheres.backingWidth(context, views, R.id.work_bas3d, diameter);
        AgentDock.bind(context, views, width);
        return views;
    }

    /**
     * The data URI keeps each widget and slot apart, since PendingIntent matching ignores extras
     * and FLAG_UPDATE_CURRENT would otherwise overwrite another slot.
     */
    private static void tap(Context context, RemoteViews views, int view, int widget, int slot) {
        Intent open = new Intent(context, WorkOpenActivity.class).putExtra("widget", widget).putExtra("slot", slot)
                .setData(Uri.parse("workpage://widget/" + widget + "/" + slot));
        // On API 35+ the creator allows the activity start from the widget host.
        Bundle grant = Build.VERSION.SDK_INT >= 35 ? ActivityOptions.makeBasic()
                .setPendingIntentCreatorBackgroundActivityStartMode(
                        ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED).toBundle() : null;
        views.setOnClickPendingIntent(view, PendingIntent.getActivity(context, 0, open,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT, grant));
    }
}
