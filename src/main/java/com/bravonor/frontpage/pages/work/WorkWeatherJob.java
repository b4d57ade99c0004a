package com.bravonor.frontpage.pages.work;

import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.Context;

import com.bravonor.frontpage.FrontWeatherJob;

/** Work's weather-job seam into the shared FrontWeatherJob. */
public final class WorkWeatherJob extends JobService {
    /**
     * Old Work job IDs, next to the Work art IDs 24201/24202. They are only cancelled here, so the
     * shared FrontWeatherJob schedule is the only one left.
     */
    private static final int PERIODIC = 24301;
    private static final int MANUAL = 24302;

    static void ensure(Context context) {
        retire(context);
        FrontWeatherJob.ensure(context);
    }

    static boolean refresh(Context context) {
        return FrontWeatherJob.refresh(context);
    }

    static void cancel(Context context) {
        retire(context);
        FrontWeatherJob.cancel(context);
    }

    static void retire(Context context) {
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        scheduler.cancel(PERIODIC);
        scheduler.cancel(MANUAL);
    }

    /** An old ID that still fires clears both IDs and hands over to the shared job. */
    @Override public boolean onStartJob(JobParameters parameters) {
        retire(this);
        FrontWeatherJob.ensure(this);
        return false;
    }

    @Override public boolean onStopJob(JobParameters parameters) { return false; }
}
