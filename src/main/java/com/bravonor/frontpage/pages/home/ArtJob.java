/*
 * Keeps widget artwork current through JobScheduler, using a persisted periodic job every six
 * hours plus an on-demand job, both served by onStartJob. Each run works on its own thread and
 * holds a process-wide lock around the download, so runs never overlap; it then asks the widget to
 * update. The workers map ties each job id to its thread, so onStopJob can interrupt the thread
 * and only a thread still registered calls jobFinished. If the selected theme changed during a
 * run, another on-demand run is scheduled.
 */
package com.bravonor.frontpage.pages.home;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;

import com.bravonor.frontpage.BundledThemes;

import java.util.concurrent.ConcurrentHashMap;

/** Scheduled refresh of the widget artwork. */
public final class ArtJob extends JobService {
    /**
     * Fixed job ids; scheduling again under the same id replaces the pending job.
     */
    private static final int PERIODIC = 14101;
    private static final int MANUAL = 14102;
    /**
     * Static, so runs of both job ids download one at a time.
     */
    private static final Object DOWNLOAD_LOCK = new Object();
    private final ConcurrentHashMap<Integer, Thread> workers = new ConcurrentHashMap<>();

    static void schedule(Context context) {
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        // An existing periodic job is kept rather than rescheduled, so repeated calls leave its
        // timing unchanged.
        if (scheduler.getPendingJob(PERIODIC) != null) {
            return;
        }
        scheduler.schedule(new JobInfo.Builder(
                PERIODIC, new ComponentName(context, ArtJob.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPeriodic(6 * 60 * 60 * 1000L)
                .setPersisted(true)
                .build());
    }

    /** Download the artwork for the theme selected when JobScheduler runs. */
    static boolean refresh(Context context) {
        String json = ThemeSelection.get(context);
        // A theme that BundledThemes reports as local needs no network; otherwise any connection
        // is required. Failed runs back off exponentially from 30 minutes.
        JobInfo info = new JobInfo.Builder(
                MANUAL, new ComponentName(context, ArtJob.class))
                .setRequiredNetworkType(BundledThemes.local(json)
                        ? JobInfo.NETWORK_TYPE_NONE
                        : JobInfo.NETWORK_TYPE_ANY)
                .setMinimumLatency(0)
                .setBackoffCriteria(30 * 60 * 1000L, JobInfo.BACKOFF_POLICY_EXPONENTIAL)
                .build();
        // Returns whether JobScheduler accepted the job.
        return context.getSystemService(JobScheduler.class).schedule(info)
                == JobScheduler.RESULT_SUCCESS;
    }

    static void cancel(Context context) {
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        scheduler.cancel(PERIODIC);
        scheduler.cancel(MANUAL);
    }

    @Override public boolean onStartJob(JobParameters params) {
        Thread worker = new Thread(() -> {
            // The theme is captured once, so every download and the commit use the theme that was
            // selected when the run began.
            String startedTheme = ThemeSelection.get(this);
            boolean reschedule = false;
            try {
                synchronized (DOWNLOAD_LOCK) {
                    // An interrupt that arrives while waiting on the lock aborts before any
                    // request.
                    if (Thread.currentThread().isInterrupted()) {
                        throw new InterruptedException();
                    }
                    ThemeClient.refresh(
                            (path, limit) ->
                                    ThemeClient.https(startedTheme, path, limit),
                            snapshot ->
                                    ThemeSelection.commit(this, startedTheme, snapshot));
                }
                AppWidgetManager manager = AppWidgetManager.getInstance(this);
                new FamilyWidget().onUpdate(this, manager,
                        manager.getAppWidgetIds(
                                new ComponentName(this, FamilyWidget.class)));
            } catch (Exception ignored) {
                // The job is retried; the saved artwork stays in place meanwhile.
                reschedule = true;
                // Any failure marks the job for rescheduling and records a status message; the
                // artwork committed earlier is not touched here.
                getSharedPreferences("home-art", MODE_PRIVATE).edit()
                        .putString("status",
                                "Refresh unavailable; keeping saved artwork")
                        .apply();
            } finally {
                // remove(key, value) succeeds only if this thread is still registered; after
                // onStopJob has removed it, jobFinished is skipped because the system has already
                // stopped the job.
                if (workers.remove(params.getJobId(), Thread.currentThread())) {
                    jobFinished(params, reschedule);
                }
                // Runs after success and failure alike, so a theme change made during the run is
                // picked up by a new on-demand job.
                if (!startedTheme.equals(ThemeSelection.get(this))) {
                    refresh(this);
                }
            }
        }, "widget-art-refresh");
        workers.put(params.getJobId(), worker);
        worker.start();
        // Returning true tells JobScheduler that the work continues on the worker thread.
        return true;
    }

    @Override public boolean onStopJob(JobParameters params) {
        // Removing the entry first makes the worker's finally block skip jobFinished; returning
        // true asks the system to reschedule.
        Thread worker = workers.remove(params.getJobId());
        if (worker != null) {
            worker.interrupt();
        }
        return true;
    }
}
