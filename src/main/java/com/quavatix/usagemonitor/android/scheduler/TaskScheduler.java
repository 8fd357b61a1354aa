package com.quavatix.usagemonitor.android.scheduler;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.quavatix.usagemonitor.android.UMSDK;
import com.quavatix.usagemonitor.android.device.PrivacyModeManager;
import com.quavatix.usagemonitor.android.localservice.LocalService;
import com.quavatix.usagemonitor.android.surveys.SurveyAlarmManager;
import com.quavatix.usagemonitor.android.touchpoints.TouchpointsAlarmManager;
import com.quavatix.usagemonitor.android.utils.RMLog;

/**
 * Manages task scheduling. Abstracts the differences between using {@link AlarmManager} to schedule tasks on API < 26 versus using {@link JobScheduler} on API >= 26.
 * <p>
 *     Use task IDs to refer to each task. Each ID is handled in {@link #onProcessTask(int)}.
 * </p>
 */
public class TaskScheduler
{
    /**
     * Schedules a task. If {@code taskId} is already scheduled, this will reschedule it.
     * @param taskId The task to schedule
     * @param interval The minimum interval to use
     * @param repeating Whether we're doing a repeating task or a one-shot
     */
    public static void schedule(int taskId, long interval, boolean repeating)
    {
        if(!UMSDK.isSDKActivated()) { return; }

        Context context = UMSDK.getApplicationContext();

        // Below API 26, tasks run as AlarmManager broadcasts to AlarmReceiver. From API 26, they
        // run as JobScheduler jobs handled by Task.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if(alarmManager != null) {
                RMLog.logV("Set alarm for task " + taskId + " with delay = " + interval/1000 + " seconds, repeats = " + repeating);
                // RTC uses wall-clock time and does not wake the device. The interval is in
                // milliseconds, so 60000 first fires about a minute from now.
                long triggerTime = System.currentTimeMillis() + interval;

                if(repeating) {
                    // Inexact repeating lets the system batch alarms, so later firings may drift
                    // from the interval.
                    alarmManager.setInexactRepeating(AlarmManager.RTC,
                        triggerTime,
                        interval,
                        buildPendingIntent(context, taskId, 0));
                } else {
                    alarmManager.set(AlarmManager.RTC,
                        triggerTime,
                        buildPendingIntent(context, taskId, 0));
                }
            }
        } else {
            ComponentName componentName = new ComponentName(context, Task.class);
            // The task ID is also the job ID, so scheduling the same ID again replaces the earlier
            // job.
            JobInfo.Builder builder = new JobInfo.Builder(taskId, componentName);

            if(repeating) {
                builder.setPeriodic(interval);
            } else {
                // A time already past runs at once: JobInfo refuses a negative latency.
                interval = Math.max(0, interval);
                // The deadline is 5% past the minimum latency. For an interval of 60000 ms the job
                // runs between 60000 and 63000 ms.
                long flexInterval = interval + ((5 * interval) / 100); // we're adding 5%

                builder.setMinimumLatency(interval);
                builder.setOverrideDeadline(flexInterval);
            }

            // Persisted jobs survive a reboot. This needs the RECEIVE_BOOT_COMPLETED permission.
            builder.setPersisted(true);

            JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            if(jobScheduler != null) {
                RMLog.logV("Scheduled job for task " + taskId + " with min delay of " + interval/1000 + " seconds, repeats = " + repeating); // interval is in ms
                jobScheduler.schedule(builder.build());
            }
        }
    }

    public static void cancel(int taskId)
    {
        if(!UMSDK.isSDKActivated()) { return; }

        Context context = UMSDK.getApplicationContext();

        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if(alarmManager != null) {
                // Cancel only matches a PendingIntent equal to the scheduled one, so it must be
                // built with the same request code and receiver. The PendingIntent itself is
                // cancelled too, so isScheduled no longer finds it.
                PendingIntent pendingIntent = buildPendingIntent(context, taskId, 0);
                alarmManager.cancel(pendingIntent);
                pendingIntent.cancel();
                RMLog.logV("Cancelled alarm for task " + taskId);
            }
        } else {
            JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            if(jobScheduler != null) {
                jobScheduler.cancel(taskId);
                RMLog.logV("Cancelled scheduled job for task " + taskId);
            }
        }
    }

    public static boolean isScheduled(int taskId)
    {
        if(!UMSDK.isSDKActivated()) { return false; }

        Context context = UMSDK.getApplicationContext();

        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            PendingIntent pendingIntent = buildPendingIntent(context, taskId, PendingIntent.FLAG_NO_CREATE);
            return pendingIntent != null ? true : false;
        } else {
            JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            if(jobScheduler != null) {
                return jobScheduler.getPendingJob(taskId) != null ? true : false;
            }
        }

        // Reached only when the JobScheduler service is unavailable.
        return false;
    }

    /**
     * Handler for task alarms. All tasks that users of this class schedule through {@link #schedule(int, long, boolean)}
     * are handled here.
     * @param taskId The task.
     */
    static void onProcessTask(int taskId)
    {
        if(!UMSDK.isSDKActivated()) { return; }

        Context context = UMSDK.getApplicationContext();

        RMLog.logV("TaskScheduler.onProcessTask for task " + taskId);

        // IDs 1 to 7 are the tasks callers may schedule. Any other ID, including 0 from a missing
        // extra, does nothing.
        switch (taskId)
        {
            case 1:
                LocalService.onWatchdogExpired();
                break;

            case 2:
                PrivacyModeManager.stopPrivacyMode(context);
                break;

            case 3:
                SurveyAlarmManager.onSurveyExpiryAlarm();
                break;

            case 4:
                TouchpointsAlarmManager.updateWakeUpAlarms();
                break;

            case 5:
                TouchpointsAlarmManager.refreshSurveys();
                break;

            case 6:
                TouchpointsAlarmManager.handleLateInDayReminder();
                break;

            case 7:
                TouchpointsAlarmManager.checkPendingHalfHourSurvey();
                break;

            default:
                break;
        }
    }

    private static PendingIntent buildPendingIntent(Context context, int taskId, int flags)
    {
        // When using PendingIntent.FLAG_NO_CREATE, will return null if no PendingIntent exists for the given parameters
        Intent intent = new Intent(context, AlarmReceiver.class);  // receiver for AlarmManager wakeups
        intent.putExtra("TASK_ID", taskId);

        // The task ID is the request code, which gives each task its own PendingIntent. Extras
        // alone would not tell two intents apart.
        return PendingIntent.getBroadcast(context, taskId, intent, flags);
    }
}
