/*
 * Renders the main home-screen widget, with eight launch slots and five agent portraits sized to
 * the widget's reported minimum dimensions. Lifecycle callbacks start the art and weather jobs
 * while instances exist and ask both to cancel when the last instance goes, and the weather job
 * calls updateAll to redraw every placed instance. build makes a new RemoteViews on each call, so
 * every property it relies on, margins included, is set on each render.
 */
package com.bravonor.frontpage;

import android.app.Activity;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.widget.RemoteViews;

public final class FrontWidget extends AppWidgetProvider {
    /**
     * Order matters: indexes 0 to 7 are launch slots matched by index to FrontModel.LABELS and
     * activityForSlot, and indexes 8 to 12 are portraits.
     */
    static final int[] VIEWS = {R.id.front_ai, R.id.front_markets,
            R.id.front_docs, R.id.front_settings, R.id.front_bank,
            R.id.front_media, R.id.front_phone, R.id.front_google,
            R.id.front_portrait1, R.id.front_portrait2,
            R.id.front_portrait3, R.id.front_portrait4, R.id.front_portrait5};

    static Class<? extends Activity> activityForSlot(int slot) {
        return slot == 7
                ? FrontChromeActivity.class : FrontFolderActivity.class;
    }

    static boolean valid(Context context, int widget) {
        // The dashboard id is accepted without a lookup; any other id must belong to this provider
        // and not to another provider's widget.
        if (widget == FullscreenDashboard.DASHBOARD_ID) return true;
        AppWidgetProviderInfo info =
                context.getSystemService(AppWidgetManager.class)
                        .getAppWidgetInfo(widget);
        return info != null && new ComponentName(context, FrontWidget.class)
                .equals(info.provider);
    }

    static void updateAll(Context context) {
        AppWidgetManager manager = context.getSystemService(AppWidgetManager.class);
        // Uses a new provider instance so that the same path as a system update runs, job checks
        // included.
        new FrontWidget().onUpdate(context, manager, manager.getAppWidgetIds(
                new ComponentName(context, FrontWidget.class)));
    }

    @Override
    public void onEnabled(Context context) {
        FrontArtJob.schedule(context);
        FrontArtJob.refresh(context);
        FrontWeatherJob.ensure(context);
    }

    @Override
    public void onDisabled(Context context) {
        FrontArtJob.cancel(context);
        // Called when the last instance is removed; the weather job still keeps running while
        // another widget or a recent launcher visit needs it.
        FrontWeatherJob.cancel(context);
    }

    @Override
    public void onDeleted(Context context, int[] widgets) {
        for (int widget : widgets) FrontApps.delete(context, widget);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager manager, int[] widgets) {
        // An update with no ids starts no jobs.
        if (widgets.length > 0) {
            FrontArtJob.schedule(context);
            FrontWeatherJob.ensure(context);
        }
        for (int widget : widgets)
            render(context, manager, widget, manager.getAppWidgetOptions(widget));
    }

    @Override
    public void onAppWidgetOptionsChanged(
            Context context, AppWidgetManager manager, int widget, Bundle options) {
        render(context, manager, widget, options);
    }

    static void render(Context context, AppWidgetManager manager, int widget,
                       Bundle options) {
        manager.updateAppWidget(widget, build(context, widget, options));
    }

    static RemoteViews build(Context context, int widget, Bundle options) {
        FrontSeed.ensure(context, widget);
        RemoteViews views = new RemoteViews(context.getPackageName(),
                R.layout.front_widget);
        // Falls back to 320 by 500 when the host has not reported sizes.
        int width = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 320);
        int height = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 500);
        float diameter = SharedGeometry.diameter(width, height, 4, 56);
        SharedHeader.render(context, views, widget, width, height);
        ThemeStore.load(context).surfaces(views);
        GlassLook.banner(context, views, R.id.theme_header);
        for (int i = 0; i < VIEWS.length; i++) {
            // Slots from 8 on are agent portraits.
            if (i >= 8) {
                int agent = AgentDock.indexForViewId(VIEWS[i]);
                views.setOnClickPendingIntent(VIEWS[i],
                        AgentDock.launchPendingIntent(context, agent));
                views.setImageViewResource(VIEWS[i], AgentDock.portrait(agent));
                continue;
            }
            // The data URI is unique per widget and slot, and PendingIntent matching ignores
            // extras, so without it request code 0 and FLAG_UPDATE_CURRENT would overwrite one
            // slot's extras with another's.
            Intent launch = new Intent(context, activityForSlot(i))
                    .setData(Uri.parse("frontpage://widget/" + widget + "/" + i))
                    .putExtra("widget", widget)
                    .putExtra("slot", i);
            views.setOnClickPendingIntent(VIEWS[i], PendingIntent.getActivity(
                    context, 0, launch, PendingIntent.FLAG_IMMUTABLE |
                            PendingIntent.FLAG_UPDATE_CURRENT));
            ColorSpheres.bind(views, VIEWS[i], i);
            ThemeSpheres.apply(context, views, VIEWS[i], FrontModel.LABELS[i]);
            views.setViewLayoutWidth(VIEWS[i], diameter, TypedValue.COMPLEX_UNIT_DIP);
            ThemeSpheres.backingWidth(context, views, VIEWS[i], diameter);
            views.setViewLayoutHeight(VIEWS[i], diameter, TypedValue.COMPLEX_UNIT_DIP);
            ThemeSpheres.fillCell(context, views, VIEWS[i]);
        }
        // Narrow widgets give the agent row negative side margins.
        float gap = width < 312 ? -12 : 0;
        views.setViewLayoutMargin(R.id.front_agent_row, 0,
                gap, TypedValue.COMPLEX_UNIT_DIP);
        views.setViewLayoutMargin(R.id.front_agent_row, 2,
                gap, TypedValue.COMPLEX_UNIT_DIP);
        return views;
    }
}
