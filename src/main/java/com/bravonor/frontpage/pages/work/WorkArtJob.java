/*
 * A JobService that refreshes theme artwork, either from a persisted six-hour periodic job or from
 * a one-off manual job, and reports progress through ThemeStatus. A static RUNNING flag lets only
 * one run proceed at a time across both job ids, and DOWNLOAD_LOCK serialises refreshNow with any
 * direct caller. onStartJob runs refreshNow on a worker thread stored by job id, and onStopJob
 * interrupts that thread. When a run ends, a manual refresh is queued if the selected theme
 * changed meanwhile.
 */
package com.bravonor.frontpage.pages.work;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;

import com.bravonor.frontpage.BundledThemes;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public final class WorkArtJob extends JobService {
static final int PERIODIC=24201,MANUAL=24202;
private static final Object DOWNLOAD_LOCK=new Object();
private static final AtomicBoolean RUNNING=new AtomicBoolean();
private final ConcurrentHashMap<Integer,Thread> workers=new ConcurrentHashMap<>();
ThemeClient.Fetcher fetcher=(path,limit)->ThemeClient.https(ThemeSelection.get(this),path,limit);

static void schedule(Context context){
JobScheduler scheduler=context.getSystemService(JobScheduler.class);
// Schedules only when no periodic job is pending, so repeated calls do not restart its period.
if(scheduler.getPendingJob(PERIODIC)==null)scheduler.schedule(new JobInfo.Builder(PERIODIC,new ComponentName(context,WorkArtJob.class)).setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).setPeriodic(6*60*60*1000L).setPersisted(true).build());
}
static boolean refresh(Context context){
// A run already in progress counts as success, and nothing more is queued.
if(RUNNING.get())return true;
JobScheduler scheduler=context.getSystemService(JobScheduler.class);
try{
// When BundledThemes.local reports the selected theme as local, no network is required. Failed
// runs back off exponentially from 30 seconds.
JobInfo.Builder job=new JobInfo.Builder(MANUAL,new ComponentName(context,WorkArtJob.class)).setRequiredNetworkType(BundledThemes.local(ThemeSelection.get(context))?JobInfo.NETWORK_TYPE_NONE:JobInfo.NETWORK_TYPE_ANY).setBackoffCriteria(30_000,JobInfo.BACKOFF_POLICY_EXPONENTIAL);
// Expedited scheduling is tried first; if Android refuses it, the same job is scheduled without
// priority.
if(scheduler.schedule(job.setExpedited(true).build())==JobScheduler.RESULT_SUCCESS){ThemeStatus.set(context,"queued","Work refresh queued with priority; waiting for network and Android.");return true;}
if(scheduler.schedule(job.setExpedited(false).build())==JobScheduler.RESULT_SUCCESS){ThemeStatus.set(context,"waiting","Work refresh queued; Android priority quota is unavailable.");return true;}
}catch(RuntimeException failure){ThemeStatus.set(context,"failed","Work could not schedule its refresh ("+failure.getClass().getSimpleName()+").");ThemeStatus.announce(context,ThemeStatus.message(context));return false;}
ThemeStatus.set(context,"failed","Android refused the Work refresh job.");ThemeStatus.announce(context,ThemeStatus.message(context));
return false;
}
static void cancel(Context context){JobScheduler scheduler=context.getSystemService(JobScheduler.class);scheduler.cancel(PERIODIC);scheduler.cancel(MANUAL);}

static void refreshNow(Context context,ThemeClient.Fetcher fetcher)throws Exception{
synchronized(DOWNLOAD_LOCK){
String theme=ThemeSelection.get(context);
if(Thread.currentThread().isInterrupted())throw new InterruptedException();
ThemeStatus.set(context,"refreshing","Work is downloading and checking the complete theme.");
// Commits under the theme read at the start, even if the selection changes during the download.
ThemeClient.refresh(fetcher,snapshot->ThemeSelection.commit(context,theme,snapshot));
if(Thread.currentThread().isInterrupted())throw new InterruptedException();
WorkWidget.updateAll(context);
ThemeStatus.set(context,"applied","Work updated: "+context.getSharedPreferences("work-complete-theme",0).getString("name","Theme")+" (icons, header and background).");
}
}

@Override public boolean onStartJob(JobParameters job){
// While another run holds RUNNING, returning false ends this job without doing any work.
if(!RUNNING.compareAndSet(false,true))return false;
Thread worker=new Thread(()->{
String theme=ThemeSelection.get(this);
boolean wantsRetry=false;
try{
refreshNow(this,fetcher);
if(job.getJobId()==MANUAL)ThemeStatus.announce(this,ThemeStatus.message(this));
}catch(Exception failure){
wantsRetry=true;
ThemeStatus.set(this,"failed","Work refresh failed ("+failure.getClass().getSimpleName()+"). Saved artwork kept; Android will retry.");
if(job.getJobId()==MANUAL)ThemeStatus.announce(this,ThemeStatus.message(this));
}finally{
// Cleared before the refresh call below; otherwise refresh would see a run in progress and skip
// the new job.
RUNNING.set(false);
// remove succeeds only if onStopJob has not already taken this thread, so jobFinished is not
// called for a job the system stopped.
if(workers.remove(job.getJobId(),Thread.currentThread()))jobFinished(job,wantsRetry);
// The selected theme changed during this run, so fetch it again.
if(!theme.equals(ThemeSelection.get(this)))refresh(this);
}
},"work-complete-theme");
// Stored before start, so the worker's finally block always finds its own entry.
workers.put(job.getJobId(),worker);
worker.start();
return true;
}
@Override public boolean onStopJob(JobParameters job){
Thread worker=workers.remove(job.getJobId());
if(worker!=null)worker.interrupt();
ThemeStatus.set(this,"waiting","Android paused Work's refresh; it will retry.");
// Returning true asks the system to reschedule the stopped job.
return true;
}
}
