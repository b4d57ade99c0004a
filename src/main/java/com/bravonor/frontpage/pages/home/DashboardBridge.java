/*
 * Answers a host's dashboard broadcast with RemoteViews for the family widget sized to the
 * requested viewport. handle checks the intent, holds the broadcast open with goAsync and passes
 * the work to a single background thread. That thread schedules the refresh jobs, builds a
 * snapshot and replies through the caller's ResultReceiver: code 0 with the bundle, or code 1 with
 * an error message, always echoing the request token. The snapshot carries a revision string built
 * from the size, the widget, the current minute and hashes of every preference file. When that
 * equals the host's previous revision, the snapshot is only marked unchanged and holds no views.
 */
package com.bravonor.frontpage.pages.home;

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

import com.bravonor.frontpage.R;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Home-side implementation of the dashboard snapshot broadcast. The host
 * asks with a target size and a freshness revision; Home returns the
 * family widget RemoteViews for that size.
 */
final class DashboardBridge {
    static final String ACTION = "com.example.widgets.DASHBOARD_PAGE";
    static final String PERMISSION = "com.example.widgets.permission.THEME_REFRESH";
    static final int PROTOCOL = 1;
    static final String HOST = "com.example.frontpage";
    /**
     * One thread with a queue of three under AbortPolicy: one request runs and three wait, and a
     * fifth concurrent request is rejected in handle with a busy reply. The daemon thread does not
     * keep the process alive.
     */
    static final ExecutorService WORKER =
        new ThreadPoolExecutor(
            1, 1, 20L, TimeUnit.SECONDS,
            new ArrayBlockingQueue<>(3),
            runnable -> {
                Thread t = new Thread(runnable, "dashboard-snapshot");
                t.setDaemon(true);
                return t;
            },
            new ThreadPoolExecutor.AbortPolicy()
        );

    /**
     * Synchronized so concurrent requests cannot both ask for the initial refresh. The "requested"
     * flag is set only when ArtJob.refresh returns true, so a false return is retried on the next
     * call.
     */
    static synchronized void ensureJobs(Context c) {
        ArtJob.schedule(c);
        HomeWeatherJob.ensure(c);
        SharedPreferences state = c.getSharedPreferences("launcher-initial-home", Context.MODE_PRIVATE);
        if (!state.getBoolean("requested", false) && ArtJob.refresh(c))
            state.edit().putBoolean("requested", true).apply();
        jobsReady = true;
    }

    static boolean jobsReady;

    /**
     * Null when the "reply" extra is missing or is not a ResultReceiver; valid relies on this.
     */
    static ResultReceiver reply(Intent intent) {
        Parcelable value = intent.getParcelableExtra("reply");
        return value instanceof ResultReceiver ? (ResultReceiver) value : null;
    }

    /**
     * Returns the parcelable under key when it has the given type, otherwise null.
     */
    @SuppressWarnings("deprecation")
    static <T extends Parcelable> T parcel(
        Bundle b,
        String key,
        Class<T> type
    ) {
        Parcelable value = b.getParcelable(key);
        return type.isInstance(value) ? type.cast(value) : null;
    }

    /**
     * Width and height must each lie between 80 and 2400 inclusive, and the token must be present
     * and at most 80 characters.
     */
    static boolean valid(Intent intent) {
        return intent != null
            && ACTION.equals(intent.getAction())
            && HOST.equals(intent.getStringExtra("host"))
            && intent.getIntExtra("width", 0) >= 80
            && intent.getIntExtra("width", 0) <= 2400
            && intent.getIntExtra("height", 0) >= 80
            && intent.getIntExtra("height", 0) <= 2400
            && intent.getStringExtra("token") != null
            && intent.getStringExtra("token").length() <= 80
            && reply(intent) != null;
    }

    static boolean handle(
        BroadcastReceiver receiver,
        Context c,
        Intent intent
    ) {
        // False lets the caller treat the broadcast as not addressed to this bridge; true means it
        // was consumed.
        if (intent == null || !ACTION.equals(intent.getAction())) return false;
        // A malformed request is consumed without any reply, since there may be no receiver to
        // answer.
        if (!valid(intent)) return true;
        Context app = c.getApplicationContext();
        ResultReceiver replyTo = reply(intent);
        String token = intent.getStringExtra("token");
        // goAsync keeps the broadcast alive after handle returns, until finish is called in the
        // worker or the rejection path.
        BroadcastReceiver.PendingResult pending = receiver.goAsync();
        try {
            WORKER.execute(() -> {
                try {
                    // Make sure the refresh jobs are scheduled before answering.
                    ensureJobs(app);
                    Bundle out = snapshot(
                        app,
                        intent.getIntExtra("width", 0),
                        intent.getIntExtra("height", 0),
                        intent.getStringExtra("revision")
                    );
                    // The token lets the host match this reply to its own request.
                    out.putString("token", token);
                    replyTo.send(0, out);
                } catch (Exception e) {
                    Bundle out = new Bundle();
                    out.putString("token", token);
                    out.putString(
                        "error",
                        "Page unavailable. Retry from Apps."
                    );
                    // A failure to deliver the error reply is ignored so that finish still runs.
                    try {
                        replyTo.send(1, out);
                    } catch (RuntimeException ignored) {}
                } finally {
                    if (pending != null) pending.finish();
                }
            });
        } catch (RejectedExecutionException e) {
            // Reached when the worker's queue is full.
            Bundle busy = new Bundle();
            busy.putString("token", token);
            busy.putString("error", "Page is refreshing. Retry shortly.");
            try {
                replyTo.send(1, busy);
            } catch (RuntimeException ignored) {
            } finally {
                if (pending != null) pending.finish();
            }
        }
        return true;
    }

    /**
     * Returns the stored widget id if it is still bound to FamilyWidget, otherwise the first bound
     * id, otherwise DASHBOARD_ID when none are bound.
     */
    static int selection(Context c) {
        int[] ids = AppWidgetManager.getInstance(c).getAppWidgetIds(
            new ComponentName(c, FamilyWidget.class)
        );
        int stored = c.getSharedPreferences(
            "home-dashboard-state",
            Context.MODE_PRIVATE
        ).getInt("widget", FullscreenDashboard.DASHBOARD_ID);
        for (int id : ids) if (id == stored) return stored;
        return ids.length == 0
            ? FullscreenDashboard.DASHBOARD_ID
            : ids[0];
    }

    /**
     * For a 400 by 300 viewport and widget 7 the result starts "1:400:300:7:" plus the minutes
     * since the epoch, followed by "|name:hash" for each preference file. It therefore changes at
     * least once a minute and whenever any stored preference changes.
     */
    static String revision(
        Context c,
        int width,
        int height,
        int widget
    ) {
        StringBuilder out = new StringBuilder(
            "1:" + width + ":" + height + ":" + widget + ":" +
            (System.currentTimeMillis() / 60_000L)
        );
        File[] stores = new File(
            c.getApplicationInfo().dataDir,
            "shared_prefs"
        ).listFiles((dir, name) -> name.endsWith(".xml"));
        if (stores != null) {
            // Sorting by name keeps the order, and so the string, stable between calls.
            Arrays.sort(stores, Comparator.comparing(File::getName));
            for (File store : stores) {
                // Strips the extension to get the name getSharedPreferences expects.
                String name = store.getName().replaceFirst("\\.xml$", "");
                out.append('|').append(name).append(':')
                    .append(c.getSharedPreferences(name, Context.MODE_PRIVATE)
                        .getAll().hashCode());
            }
        }
        return out.toString();
    }

    static Bundle snapshot(
        Context c,
        int width,
        int height,
        String previous
    ) {
        // Repeats the bounds from valid, because snapshot can be called without going through it.
        if (width < 80 || height < 80 || width > 2400 || height > 2400)
            throw new IllegalArgumentException("Unsupported viewport");
        int widget = selection(c);
        String revision = revision(c, width, height, widget);
        Bundle out = new Bundle();
        out.putInt("protocol", PROTOCOL);
        out.putString("revision", revision);
        out.putInt("widget", widget);
        // An unchanged revision returns no views, so the host keeps what it already shows.
        if (revision.equals(previous)) {
            out.putBoolean("unchanged", true);
            return out;
        }
        // Equal minimum and maximum sizes make the widget lay out for exactly this viewport.
        Bundle options = new Bundle();
        options.putInt("appWidgetMinWidth", width);
        options.putInt("appWidgetMaxWidth", width);
        options.putInt("appWidgetMinHeight", height);
        options.putInt("appWidgetMaxHeight", height);
        RemoteViews views = FamilyWidget.build(c, widget, options);
        // The fullscreen button is hidden in the snapshot.
        views.setViewVisibility(R.id.home_open_fullscreen, View.GONE);
        out.putParcelable("views", views);
        // The widget id as request code and a per-widget data URI keep each widget's options
        // intent distinct, and FLAG_UPDATE_CURRENT refreshes its extras. On API 35 and later the
        // creator options allow a background activity start; earlier versions pass none.
        out.putParcelable(
            "options",
            PendingIntent.getActivity(
                c,
                widget,
                new Intent(c, WidgetConfigActivity.class)
                    .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widget)
                    .putExtra("widget", widget)
                    .setData(Uri.parse(
                        "launcher-options://" + c.getPackageName() +
                        "/" + widget
                    )),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE,
                Build.VERSION.SDK_INT >= 35
                    ? ActivityOptions.makeBasic()
                        .setPendingIntentCreatorBackgroundActivityStartMode(
                            ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED
                        ).toBundle()
                    : null
            )
        );
        return out;
    }
}
