/*
 * Serves rendered work-page snapshots to another component over a broadcast. A matching intent is
 * checked and its work runs on one background thread. The result goes back through the caller's
 * ResultReceiver with the caller's token echoed. Each snapshot is keyed by a revision string built
 * from size, selected widget, current minute and every preference file, so a caller that sends its
 * last revision gets a short unchanged reply instead of new views.
 */
package com.bravonor.frontpage.pages.work;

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

final class DashboardBridge {
    static final String ACTION = "com.bravonor.widgets.DASHBOARD_PAGE";
    static final String PERMISSION = "com.bravonor.widgets.permission.THEME_REFRESH";
    static final String HOST = "com.bravonor.frontpage";
    static final int PROTOCOL = 1;
    static boolean jobsReady;
    /**
     * One thread, a three-slot queue and AbortPolicy: with one request running and three waiting,
     * a fifth is rejected and answered with a retry message.
     */
    static final ExecutorService WORKER = new ThreadPoolExecutor(1, 1, 20, TimeUnit.SECONDS,
            new ArrayBlockingQueue<Runnable>(3), r -> { Thread t = new Thread(r, "dashboard-snapshot"); t.setDaemon(true); return t; },
            new ThreadPoolExecutor.AbortPolicy());

    /**
     * Synchronized so the worker and in-process callers don't schedule jobs or claim the first-run
     * flag at the same time.
     */
    static synchronized void ensureJobs(Context c) {
        WorkArtJob.schedule(c);
        WorkWeatherJob.ensure(c);
        // One-shot first-run refresh; the flag is set only once a refresh was queued.
        SharedPreferences once = c.getSharedPreferences("launcher-initial-work", Context.MODE_PRIVATE);
        if (!once.getBoolean("requested", false) && WorkArtJob.refresh(c)) once.edit().putBoolean("requested", true).apply();
        jobsReady = true;
    }

    static ResultReceiver reply(Intent i) {
        Parcelable p = i.getParcelableExtra("reply");
        return p instanceof ResultReceiver ? (ResultReceiver) p : null;
    }

    static <T extends Parcelable> T parcel(Bundle b, String key, Class<T> type) {
        Parcelable p = b.getParcelable(key);
        return type.isInstance(p) ? type.cast(p) : null;
    }

    static boolean valid(Intent i) {
        if (i == null || !ACTION.equals(i.getAction()) || !HOST.equals(i.getStringExtra("host"))) return false;
        int w = i.getIntExtra("width", 0), h = i.getIntExtra("height", 0); String t = i.getStringExtra("token");
        // Width and height must both lie in 80–2400 inclusive, the token may be at most 80
        // characters, and a ResultReceiver must be attached; the revision is optional.
        return w >= 80 && w <= 2400 && h >= 80 && h <= 2400 && t != null && t.length() <= 80 && reply(i) != null;
    }

    static boolean handle(BroadcastReceiver receiver, Context c, Intent i) {
        // false lets the caller handle other actions itself; a matching but invalid intent returns
        // true and gets no reply.
        if (i == null || !ACTION.equals(i.getAction())) return false;
		if (!valid(i)) return true;
        Context app = c.getApplicationContext();
		ResultReceiver r = reply(i); final String token = i.getStringExtra("token");
        // Keeps the broadcast alive until one of the paths below finishes it.
        BroadcastReceiver.PendingResult pending = receiver.goAsync();
        try {
			WORKER.execute(() -> {
				try {
					ensureJobs(app);
					Bundle b = snapshot(app, i.getIntExtra("width", 0), i.getIntExtra("height", 0),
							i.getStringExtra("revision"));
					b.putString("token", token); r.send(0, b);
				} catch (Exception e) {
					// Callers get a fixed message rather than the exception text.
					Bundle b = new Bundle(); b.putString("token", token); b.putString("error", "Page unavailable. Retry from Apps.");
					try { r.send(1, b); } catch (RuntimeException ignored) { }
				} finally { if (pending != null) pending.finish(); }
			});
		} catch (RejectedExecutionException e) {
			Bundle b = new Bundle(); b.putString("token", token); b.putString("error", "Page is refreshing. Retry shortly.");
			try { r.send(1, b); } catch (RuntimeException ignored) { }
			finally { if (pending != null) pending.finish(); }
		}
		return true;
    }

    static int selection(Context c) {
        AppWidgetManager m = AppWidgetManager.getInstance(c);
        int[] ids = m.getAppWidgetIds(new ComponentName(c, WorkWidget.class));
        int saved = c.getSharedPreferences("work-dashboard-state", Context.MODE_PRIVATE).getInt("widget", FullscreenDashboard.DASHBOARD_ID);
        // The saved choice wins only while it is still a bound WorkWidget ID; otherwise the first
        // bound ID is used, or the reserved dashboard ID when none exist. With ids {12, 40}, saved
        // 40 gives 40 and saved 7 gives 12.
        for (int id : ids) if (id == saved) return saved;
        return ids.length == 0 ? FullscreenDashboard.DASHBOARD_ID : ids[0];
    }

    static String revision(Context c, int w, int h, int selected) {
        // Minutes since the epoch make the revision change at least once a minute, so the clock
        // text stays current.
        StringBuilder b = new StringBuilder("1:" + w + ":" + h + ":" + selected
                + ":" + System.currentTimeMillis() / 60000L);
        File[] files = new File(c.getApplicationInfo().dataDir, "shared_prefs")
                .listFiles((dir, name) -> name.endsWith(".xml"));
        if (files != null) {
            Arrays.sort(files, Comparator.comparing(File::getName));
            for (File f : files) {
                String name = f.getName().replaceFirst("\\.xml$", "");
                // Files are sorted by name and each one's full contents are hashed, so any
                // preference write changes the revision, for example
                // 1:400:600:12:<minute>|home-art:<hash>|…
                b.append('|').append(name).append(':').append(c.getSharedPreferences(name, Context.MODE_PRIVATE).getAll().hashCode());
            }
        }
        return b.toString();
    }

    static Bundle snapshot(Context c, int w, int h, String last) {
        // Checked again because LocalPage calls in without valid(); when the call comes from
        // handle, this exception becomes the generic error reply.
        if (w < 80 || h < 80 || w > 2400 || h > 2400) throw new IllegalArgumentException("Unsupported viewport");
        int id = selection(c); String revision = revision(c, w, h, id);
        Bundle b = new Bundle(); b.putInt("protocol", PROTOCOL); b.putString("revision", revision); b.putInt("widget", id);
        // Unchanged replies carry only protocol, revision and widget, with no views or click
        // intent.
        if (revision.equals(last)) { b.putBoolean("unchanged", true); return b; }
        Bundle options = new Bundle();
        // Setting min and max to the same value pins the widget layout to exactly the requested
        // size.
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, w); options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, w);
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, h); options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, h);
        RemoteViews v = WorkWidget.build(c, id, options); v.setViewVisibility(R.id.work_open_fullscreen, View.GONE);
        b.putParcelable("views", v);
        // The request code and a per-ID data URI keep each widget's PendingIntent distinct,
        // because extras don't count when PendingIntents are matched; FLAG_UPDATE_CURRENT
        // refreshes the extras of an existing one.
        PendingIntent click = PendingIntent.getActivity(c, id, new Intent(c, WorkConfigActivity.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
                .putExtra("widget", id).setData(Uri.parse("launcher-options://" + c.getPackageName() + "/" + id)),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT,
				Build.VERSION.SDK_INT >= 35 ? ActivityOptions.makeBasic()
						.setPendingIntentCreatorBackgroundActivityStartMode(
								ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED).toBundle() : null);
        b.putParcelable("options", click);
        return b;
    }
}
