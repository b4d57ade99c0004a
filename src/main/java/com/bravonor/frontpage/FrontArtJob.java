/*
 * Schedules and runs background artwork refreshes through JobScheduler. It uses two job ids, a
 * persisted six-hour periodic job and a one-off manual job. onStartJob does the work on its own
 * thread, holding a static lock so that overlapping jobs download one at a time, and records the
 * thread by job id so onStopJob can interrupt it. Whichever of the thread or onStopJob removes the
 * entry first decides whether jobFinished is called.
 */
package com.bravonor.frontpage;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;

import java.util.concurrent.ConcurrentHashMap;

public final class FrontArtJob extends JobService {
    private static final int PERIODIC = 4201, MANUAL = 4202;
    private static final Object DOWNLOAD_LOCK = new Object();
    private final ConcurrentHashMap<Integer, Thread> workers = new ConcurrentHashMap<>();

    static void schedule(Context context) {
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        // Schedules only when nothing is pending, because scheduling under the same id would
        // replace the existing periodic job.
        if (scheduler.getPendingJob(PERIODIC) == null) scheduler.schedule(new JobInfo.Builder(PERIODIC, new ComponentName(context, FrontArtJob.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).setPeriodic(6*60*60*1000L).setPersisted(true).build());
    }
    /**
     * Requires no network when BundledThemes.local is true for the selected theme. A failed run is
     * retried with exponential backoff starting at 30 minutes. Returns true only when the
     * scheduler reports success.
     */
    static boolean refresh(Context context) {
        return context.getSystemService(JobScheduler.class).schedule(new JobInfo.Builder(MANUAL, new ComponentName(context, FrontArtJob.class))
                .setRequiredNetworkType(BundledThemes.local(ThemeSelection.get(context)) ? JobInfo.NETWORK_TYPE_NONE : JobInfo.NETWORK_TYPE_ANY).setMinimumLatency(0).setBackoffCriteria(30*60*1000L, JobInfo.BACKOFF_POLICY_EXPONENTIAL).build()) == JobScheduler.RESULT_SUCCESS;
    }
    static void cancel(Context context) { JobScheduler s = context.getSystemService(JobScheduler.class); s.cancel(PERIODIC); s.cancel(MANUAL); }

    @Override public boolean onStartJob(JobParameters parameters) {
        Thread worker = new Thread(() -> {
            // The theme is read once, so the fetch and the commit both use the theme that was
            // active when the job started.
            String selected = ThemeSelection.get(this);
            boolean reschedule = false;
            try {
                synchronized (DOWNLOAD_LOCK) {
                    // A stop that arrived while this thread waited for the lock aborts the job
                    // before it fetches anything.
                    if (Thread.currentThread().isInterrupted()) throw new InterruptedException();
                    ThemeClient.refresh((path, limit) -> ThemeClient.https(selected, path, limit),
                            snapshot -> ThemeSelection.commit(this, selected, snapshot));
                }
                // Widgets are redrawn only after a refresh succeeds.
                AppWidgetManager manager = AppWidgetManager.getInstance(this);
                new FrontWidget().onUpdate(this, manager, manager.getAppWidgetIds(new ComponentName(this, FrontWidget.class)));
            } catch (Exception ignored) {
                reschedule = true;
                getSharedPreferences("front-art", MODE_PRIVATE).edit()
                        .putString("status", "Refresh unavailable; keeping saved artwork").apply();
            } finally {
                // The two-argument remove succeeds only if this thread is still registered; after
                // onStopJob has removed it, jobFinished is skipped.
                if (workers.remove(parameters.getJobId(), Thread.currentThread())) jobFinished(parameters, reschedule);
                // The theme changed while this job ran; queue a refresh for the new one
                if (!selected.equals(ThemeSelection.get(this))) refresh(this);
            }
        }, "widget-art-refresh");
        // Returning true tells the system the work continues on the worker thread.
        workers.put(parameters.getJobId(), worker); worker.start(); return true;
    }
    @Override public boolean onStopJob(JobParameters parameters) {
        // Returning true asks the system to reschedule the stopped job.
        Thread worker = workers.remove(parameters.getJobId()); if (worker != null) worker.interrupt(); return true;
    }
}
