/*
 * Thin wrapper that hands weather scheduling to FrontWeatherJob. It cancels this service's own two
 * job IDs on every ensure, cancel and run, so only the shared job stays scheduled. If the system
 * still starts one of those IDs, onStartJob cancels both, re-arms the shared job and reports no
 * further work.
 */
package com.bravonor.frontpage.pages.home;

import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.Context;

import com.bravonor.frontpage.FrontWeatherJob;

/** Home's public weather-job seam into shared infrastructure. */
public final class HomeWeatherJob extends JobService {
    private static final int PERIODIC = 14301;
    private static final int MANUAL = 14302;

    static void ensure(Context context) {
        retire(context);
        FrontWeatherJob.ensure(context);
    }

    static boolean refresh(Context context) {
        return FrontWeatherJob.refresh(context);
    }

    public static void freshen(Context context) {
        FrontWeatherJob.freshen(context);
    }

    static void cancel(Context context) {
        retire(context);
        FrontWeatherJob.cancel(context);
    }

    /**
     * Cancelling an ID that is not scheduled is harmless, so this can run on every call.
     */
    static void retire(Context context) {
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        scheduler.cancel(PERIODIC);
        scheduler.cancel(MANUAL);
    }

    @Override public boolean onStartJob(JobParameters parameters) {
        retire(this);
        FrontWeatherJob.ensure(this);
        // Returning false means all work finished synchronously, so jobFinished is never needed.
        return false;
    }

    /**
     * Returning false asks the system not to reschedule the job when it is stopped.
     */
    @Override public boolean onStopJob(JobParameters parameters) { return false; }
}
