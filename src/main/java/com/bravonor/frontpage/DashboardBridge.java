/*
 * Answers a broadcast request for a rendered dashboard page. handle checks the intent, moves the
 * work to a single background thread through goAsync, and replies through the caller's
 * ResultReceiver with either a snapshot bundle or an error, echoing the caller's token each time.
 * snapshot picks a widget id and builds a revision string from the viewport, the selection, the
 * current minute and a hash of each shared-preferences file. When that revision matches the
 * caller's last one it returns only the revision; otherwise it adds the widget's RemoteViews and a
 * PendingIntent for the config screen. ensureJobs runs before every snapshot taken by handle.
 */
package com.bravonor.frontpage;

import android.app.ActivityOptions;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.ResultReceiver;
import android.view.View;
import android.widget.RemoteViews;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

final class DashboardBridge {
    static final String ACTION = "com.bravonor.widgets.DASHBOARD_PAGE";
    static final String PERMISSION = "com.bravonor.widgets.permission.THEME_REFRESH";
    static final String HOST = "com.bravonor.frontpage";
    static final int PROTOCOL = 1;
    static boolean jobsReady;
    /**
     * One thread plus a three-slot queue with AbortPolicy: while one request runs and three wait,
     * the next submission throws RejectedExecutionException, which handle turns into a busy reply.
     * Daemon threads do not keep the process alive.
     */
    static final ExecutorService WORKER = new ThreadPoolExecutor(1, 1, 20L, TimeUnit.SECONDS,
            new ArrayBlockingQueue<>(3), runnable -> {
                Thread thread = new Thread(runnable, "dashboard-snapshot");
                thread.setDaemon(true);
                return thread;
            }, new ThreadPoolExecutor.AbortPolicy());

    /**
     * Synchronized on the class, so two callers cannot interleave the one-time request flag or the
     * version check.
     */
    static synchronized void ensureJobs(Context context) {
        GlassMigrationJob.ensure(context);
        FrontArtJob.schedule(context);
        FrontWeatherJob.ensure(context);
        // The flag is stored only when FrontArtJob.refresh returns true, so a false return leaves
        // it unset and the next call tries again.
        if (!context.getSharedPreferences("launcher-initial-front", Context.MODE_PRIVATE)
                .getBoolean("requested", false) && FrontArtJob.refresh(context)) {
            context.getSharedPreferences("launcher-initial-front", Context.MODE_PRIVATE)
                    .edit().putBoolean("requested", true).apply();
        }
        // version stays -1 if the package lookup throws, and the version > 0 guard then skips the
        // refresh instead of storing a bad value.
        long version = -1;
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0)
                    .getLongVersionCode();
        } catch (Exception ignored) {
        }
        SharedPreferences prefs = context.getSharedPreferences("launcher-theme-refresh", Context.MODE_PRIVATE);
        // The stored version starts at 0, so the first run after an install or upgrade calls
        // UnifiedPages.refresh once and then records the new version code.
        if (version > 0 && prefs.getLong("version", 0) != version) {
            UnifiedPages.refresh(context);
            prefs.edit().putLong("version", version).apply();
        }
        jobsReady = true;
    }

    /**
     * Null when the "reply" extra is missing or is not a ResultReceiver, which makes valid reject
     * the request.
     */
    static ResultReceiver reply(Intent input) {
        Object value = input.getParcelableExtra("reply");
        return value instanceof ResultReceiver ? (ResultReceiver) value : null;
    }

    /**
     * A missing value or one of another Parcelable class yields null instead of a
     * ClassCastException.
     */
    static <T extends Parcelable> T parcel(Bundle bundle, String key, Class<T> type) {
        Object value = bundle.getParcelable(key);
        return type.isInstance(value) ? type.cast(value) : null;
    }

    /**
     * Requires the expected action and host, width and height each in 80..2400 inclusive, a
     * non-null token of at most 80 characters and a reply receiver; a missing width reads as 0 and
     * fails.
     */
    static boolean valid(Intent input) {
        if (input == null || !ACTION.equals(input.getAction())
                || !HOST.equals(input.getStringExtra("host"))) {
            return false;
        }
        int width = input.getIntExtra("width", 0);
        int height = input.getIntExtra("height", 0);
        String token = input.getStringExtra("token");
        return width >= 80 && width <= 2400 && height >= 80 && height <= 2400
                && token != null && token.length() <= 80 && reply(input) != null;
    }

    static boolean handle(BroadcastReceiver receiver, Context context, Intent input) {
        // false only for intents with another action; a matching action with bad extras returns
        // true, so the caller treats it as handled, and no reply is sent.
        if (input == null || !ACTION.equals(input.getAction())) return false;
        if (!valid(input)) return true;
        Context app = context.getApplicationContext();
        ResultReceiver reply = reply(input);
        String token = input.getStringExtra("token");
        // goAsync keeps the broadcast alive past onReceive; each path below calls finish once,
        // from its finally block.
        BroadcastReceiver.PendingResult pending = receiver.goAsync();
        try {
            WORKER.execute(() -> {
                try {
                    ensureJobs(app);
                    int width = input.getIntExtra("width", 0);
                    int height = input.getIntExtra("height", 0);
                    Bundle payload = snapshot(app, width, height,
                            input.getStringExtra("revision"));
                    payload.putString("token", token);
                    reply.send(0, payload);
                } catch (Exception ignored) {
                    Bundle payload = new Bundle();
                    payload.putString("token", token);
                    payload.putString("error", "Page unavailable. Retry from Apps.");
                    try {
                        reply.send(1, payload);
                    } catch (RuntimeException ignoredReply) {
                    }
                } finally {
                    if (pending != null) pending.finish();
                }
            });
        } catch (RejectedExecutionException tooBusy) {
            Bundle payload = new Bundle();
            payload.putString("token", token);
            payload.putString("error", "Page is refreshing. Retry shortly.");
            try {
                reply.send(1, payload);
            } catch (RuntimeException ignoredReply) {
            } finally {
                if (pending != null) pending.finish();
            }
        }
        return true;
    }

    /**
     * Keeps the stored id only while it is still a placed FrontWidget, else takes the first placed
     * id; e.g. stored 7 with placed [3, 9] gives 3.
     */
    static int selection(Context context) {
        int[] ids = AppWidgetManager.getInstance(context)
                .getAppWidgetIds(new ComponentName(context, FrontWidget.class));
        // DASHBOARD_ID stands in for the page when no widget is placed.
        int selected = context.getSharedPreferences("dashboard-state", Context.MODE_PRIVATE)
                .getInt("widget", FullscreenDashboard.DASHBOARD_ID);
        for (int id : ids) if (id == selected) return selected;
        return ids.length == 0 ? FullscreenDashboard.DASHBOARD_ID : ids[0];
    }

    /**
     * Format is "1:width:height:selection:minute" plus "|name:hash" for each preferences file,
     * sorted by name for a stable order. The minute field changes every 60 seconds, so revisions
     * from different minutes never match.
     */
    static String revision(Context context, int width, int height, int selection) {
        StringBuilder out = new StringBuilder("1:")
                .append(width).append(':').append(height).append(':')
                .append(selection).append(':')
                .append(System.currentTimeMillis() / 60_000L);
        // listFiles gives null when the directory is missing or unreadable, leaving only the
        // viewport part.
        File[] files = new File(context.getApplicationInfo().dataDir, "shared_prefs")
                .listFiles((dir, name) -> name.endsWith(".xml"));
        if (files != null) {
            Arrays.sort(files, Comparator.comparing(File::getName));
            for (File file : files) {
                // Only the trailing ".xml" is removed, giving the name getSharedPreferences
                // expects.
                String name = file.getName().replaceFirst("\\.xml$", "");
                out.append('|').append(name).append(':')
                        .append(context.getSharedPreferences(name, Context.MODE_PRIVATE)
                                .getAll().hashCode());
            }
        }
        return out.toString();
    }

    static Bundle snapshot(Context context, int width, int height, String lastRevision) {
        // Same bounds as valid; an out-of-range size throws here, and handle turns that into an
        // error reply.
        if (width < 80 || height < 80 || width > 2400 || height > 2400) {
            throw new IllegalArgumentException("Unsupported viewport");
        }
        int widget = selection(context);
        String revision = revision(context, width, height, widget);
        Bundle result = new Bundle();
        result.putInt("protocol", PROTOCOL);
        result.putString("revision", revision);
        result.putInt("widget", widget);
        // The caller already holds this revision, so the RemoteViews build is skipped.
        if (revision.equals(lastRevision)) {
            result.putBoolean("unchanged", true);
            return result;
        }
        // Min and max both equal the requested size, so FrontWidget.build lays out for exactly
        // that viewport.
        Bundle options = new Bundle();
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, width);
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, width);
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, height);
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, height);
        RemoteViews views = FrontWidget.build(context, widget, options);
        views.setViewVisibility(R.id.open_fullscreen, View.GONE);
        result.putParcelable("views", views);
        // The per-widget data URI and the widget id as request code keep each widget's
        // PendingIntent distinct, so FLAG_UPDATE_CURRENT only replaces extras for the same widget.
        Intent edit = new Intent(context, FrontConfigActivity.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widget)
                .putExtra("widget", widget)
                .setData(Uri.parse("launcher-options://" + context.getPackageName() + "/" + widget));
        // From API 35 the creator options allow a background activity start when the PendingIntent
        // is sent; earlier versions pass no options.
        result.putParcelable("options", PendingIntent.getActivity(context, widget, edit,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE,
                Build.VERSION.SDK_INT >= 35
                        ? ActivityOptions.makeBasic().setPendingIntentCreatorBackgroundActivityStartMode(
                        ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED).toBundle()
                        : null));
        return result;
    }
}
