/*
 * Runs a background job that downloads the weather, stores the latest observation in private
 * shared preferences and then redraws all three widget types. An hourly periodic job and a one-off
 * manual job share this service; each start spawns a worker thread tracked by job id, and a static
 * lock lets one worker at a time read and write the stored values. The stored attempt time
 * throttles fetches across ensure, freshen and the worker, while placed widgets and the launcher
 * timestamp decide whether weather is needed at all.
 */
package com.bravonor.frontpage;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.format.DateFormat;

import com.bravonor.frontpage.pages.home.FamilyWidget;
import com.bravonor.frontpage.pages.work.WorkWidget;

import java.util.Date;
import java.util.concurrent.ConcurrentHashMap;

public final class FrontWeatherJob extends JobService {
    /**
     * Fixed job ids; scheduling again under the same id replaces the pending job instead of adding
     * another.
     */
    private static final int PERIODIC = 4301;
    private static final int MANUAL = 4302;

    private static final Object LOCK = new Object();
    /**
     * Maps a job id to the thread serving it, so onStopJob can find and interrupt it and the
     * worker can tell whether it still owns the job.
     */
    private final ConcurrentHashMap<Integer, Thread> workers =
            new ConcurrentHashMap<>();

    public static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("front-weather", MODE_PRIVATE);
    }

    static void schedule(Context context) {
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        // Leaves an existing periodic job alone so repeated calls from widget updates do not
        // replace it.
        if (scheduler.getPendingJob(PERIODIC) != null) return;
        scheduler.schedule(new JobInfo.Builder(PERIODIC, new ComponentName(
                context, FrontWeatherJob.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPeriodic(FrontWeatherData.HOUR)
                .setPersisted(true)
                .build());
    }

    public static boolean refresh(Context context) {
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        // Queues a one-off run that needs any network; returns true only when the scheduler
        // accepts it.
        return scheduler.schedule(new JobInfo.Builder(MANUAL, new ComponentName(
                context, FrontWeatherJob.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .build()) == JobScheduler.RESULT_SUCCESS;
    }

    public static void ensure(Context context) {
        schedule(context);
        long attempt = prefs(context).getLong("attempt", 0);
        // Fetches right away when nothing was ever attempted or the last attempt is at least an
        // hour old.
        if (attempt == 0 ||
                System.currentTimeMillis() - attempt >= FrontWeatherData.HOUR)
            refresh(context);
    }

    static boolean placed(Context context, Class<?> provider) {
        AppWidgetManager manager =
                context.getSystemService(AppWidgetManager.class);
        return manager.getAppWidgetIds(
                new ComponentName(context, provider)).length > 0;
    }

    /**
     * Weather is wanted while any of the three widget types is placed or a launcher visit lies
     * within the last 24 hours; a visit time in the future does not count.
     */
    static boolean active(Context context) {
        long launcher = prefs(context).getLong("launcher", 0);
        long now = System.currentTimeMillis();
        return placed(context, FrontWidget.class)
                || placed(context, FamilyWidget.class)
                || placed(context, WorkWidget.class)
                // A launcher visit keeps the weather active for a day.
                || launcher > 0 &&
                now >= launcher &&
                now - launcher < 24L * FrontWeatherData.HOUR;
    }

    public static void freshen(Context context) {
        SharedPreferences prefs = prefs(context);
        long now = System.currentTimeMillis();
        long launcher = prefs.getLong("launcher", 0);
        long observed = prefs.getLong("observed", 0);
        long attempt = prefs.getLong("attempt", 0);

        // Record the launcher visit at most once an hour.
        if (launcher <= 0 || now < launcher ||
                now - launcher >= FrontWeatherData.HOUR)
            prefs.edit().putLong("launcher", now).apply();
        schedule(context);

        // Example: with the last observation 50 minutes ago and the last attempt 20 minutes ago,
        // neither window holds and a refresh is queued; an attempt 10 minutes ago would suppress
        // it.
        boolean fresh = observed > 0 && observed <= now &&
                now - observed < 45L * 60_000;
        boolean recent = attempt > 0 && now >= attempt &&
                now - attempt < 15 * 60_000;
        if (!fresh && !recent) refresh(context);
    }

    public static void cancel(Context context) {
        // Jobs stay scheduled while any widget or a recent launcher visit still needs the weather.
        if (active(context)) return;
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        scheduler.cancel(PERIODIC);
        scheduler.cancel(MANUAL);
    }

    public static String[] display(Context context) {
        SharedPreferences prefs = prefs(context);
        long observed = prefs.getLong("observed", 0);
        long now = System.currentTimeMillis();
        // A missing observation reads as 0 and counts as expired, so the default code and
        // temperature are never shown.
        if (FrontWeatherData.expired(observed, now))
            return new String[] {"--", "Unavailable"};
        String symbol = FrontWeatherData.symbol(prefs.getInt("code", -1),
                prefs.getBoolean("day", true));
        String temperature = Math.round(prefs.getFloat("temperature", 0)) + "°F";
        // Stale outranks a failed last attempt, and a reading that is not stale after a failed
        // fetch is labelled Saved; a stored 71.6 rounds to 72°F.
        String state = FrontWeatherData.stale(observed, now) ? "Stale " :
                prefs.getBoolean("failed", false) ? "Saved " : "As of ";
        return new String[] {symbol + " " + temperature, state +
                DateFormat.getTimeFormat(context).format(new Date(observed))};
    }

    @Override
    public boolean onStartJob(JobParameters parameters) {
        Thread worker = new Thread(() -> {
            try {
                synchronized (LOCK) {
                    // Checks again under the lock, since a stop or the removal of every widget may
                    // have happened while this thread waited.
                    if (Thread.currentThread().isInterrupted() ||
                            !active(this)) return;
                    SharedPreferences prefs = prefs(this);
                    long now = System.currentTimeMillis();
                    long attempt = prefs.getLong("attempt", 0);
                    // Skip if an attempt was made in the last 15 minutes.
                    if (now >= attempt && now - attempt < 15 * 60_000) return;
                    // Recorded before fetching, so failed fetches also count toward the 15-minute
                    // throttle.
                    prefs.edit().putLong("attempt", now).apply();
                    try {
                        FrontWeatherData weather = FrontWeatherData.fetch();
                        // A job stopped during the fetch writes nothing.
                        if (Thread.currentThread().isInterrupted()) return;
                        prefs.edit()
                                .putFloat("temperature",
                                        (float) weather.temperature)
                                .putInt("code", weather.code)
                                .putBoolean("day", weather.day)
                                .putLong("observed", weather.observed)
                                .putBoolean("failed", false)
                                .apply();
                    } catch (Exception ignored) {
                        // Continue showing the last successful observation.
                        if (Thread.currentThread().isInterrupted()) return;
                        prefs.edit().putBoolean("failed", true).apply();
                    }
                }
                // Widget updates happen outside the lock.
                if (!Thread.currentThread().isInterrupted()) {
                    FrontWidget.updateAll(this);
                    FamilyWidget.updateAll(this);
                    WorkWidget.updateAll(this);
                }
            } finally {
                // Only the thread that still owns the job reports completion, so after onStopJob
                // has removed it jobFinished is skipped; false asks for no retry.
                if (workers.remove(parameters.getJobId(),
                        Thread.currentThread())) jobFinished(parameters, false);
            }
        }, "front-weather");
        workers.put(parameters.getJobId(), worker);
        worker.start();
        // True keeps the job running until the worker calls jobFinished.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters parameters) {
        // Interrupt the owner; never block a job-service lifecycle thread.
        Thread worker = workers.remove(parameters.getJobId());
        if (worker != null) worker.interrupt();
        // False asks the scheduler not to run this stopped job again.
        return false;
    }
}
