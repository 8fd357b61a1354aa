package com.quavatix.usagemonitor.android.scheduler;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.app.job.JobService;

import com.quavatix.usagemonitor.android.UMSDK;
import com.quavatix.usagemonitor.android.utils.RMLog;

/**
 * The backend of the task scheduler on Android API >= 26. When a job fires, calls {@link TaskScheduler#onProcessTask(int)}.
 */
@TargetApi(21)
public class Task extends JobService
{
    @Override
    public boolean onStartJob(JobParameters params) {
        // While the SDK is inactive the job ends at once and does no work.
        if(!UMSDK.isSDKActivated()) { return false; }

        // From API 26 the job ID is the task ID, as set in TaskScheduler.schedule.
        int taskId = params.getJobId();
        RMLog.logV("JobService called for task " + taskId);
        TaskScheduler.onProcessTask(taskId);

        // Return false as the task has already been handled synchronously
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Do not reschedule.
        return false;
    }
}
