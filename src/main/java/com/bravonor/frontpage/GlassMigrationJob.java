package com.bravonor.frontpage;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;

/**
 * Runs the glass migration in the background once its theme can be fetched.
 *
 * <p>Retries on a 30-minute linear backoff and persists across reboots.
 */
public final class GlassMigrationJob extends JobService {

    /**
     * ensure() uses this ID to tell whether the job is already scheduled.
     */
    static final int ID = 4299;

    private volatile Thread worker;

    /** Schedules the migration once; callers may invoke this eagerly. */
    static void ensure(Context context) {
        if (GlassMigration.done(context)) {
            return;
        }
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        // Scheduling again with the same ID would replace the pending job and reset its backoff.
        if (scheduler.getPendingJob(ID) != null) {
            return;
        }
        // The network is required by prefetch(). The backoff is 1,800,000 ms and grows linearly:
        // 30, 60, then 90 minutes.
        scheduler.schedule(new JobInfo.Builder(
                ID, new ComponentName(context, GlassMigrationJob.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPersisted(true)
                .setBackoffCriteria(30 * 60 * 1000L, JobInfo.BACKOFF_POLICY_LINEAR)
                .build());
    }

    @Override
    public boolean onStartJob(JobParameters parameters) {
        // onStartJob runs on the main thread, so fetching and committing move to a worker.
        // Returning true keeps the job open until jobFinished().
        worker = new Thread(() -> {
            boolean retry = false;
            try {
                if (!GlassMigration.done(this)) {
                    GlassMigration.prefetch(this);
                    if (GlassMigration.flip(this)) {
                        // Repaint the pages with the new theme.
                        UnifiedPages.refresh(this);
                    } else {
                        // Retry unless the migration has completed some other way.
                        retry = !GlassMigration.done(this);
                    }
                }
            } catch (Exception unavailable) {
                // Fetch, stage and commit failures all lead to a retry. flip() has already rolled
                // back any partial pointer writes.
                retry = true;
            }
            jobFinished(parameters, retry);
        }, "glass-migration");
        worker.start();
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters parameters) {
        Thread running = worker;
        if (running != null) {
            // Interrupting only asks the worker to stop. Returning true asks the scheduler to run
            // the job again.
            running.interrupt();
        }
        return true;
    }
}
