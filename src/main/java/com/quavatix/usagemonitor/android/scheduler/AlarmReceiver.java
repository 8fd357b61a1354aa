package com.quavatix.usagemonitor.android.scheduler;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.quavatix.usagemonitor.android.UMSDK;
import com.quavatix.usagemonitor.android.utils.RMLog;

/**
 * This broadcast receiver is the destination from task alarms. When an alarm is fired, calls {@link TaskScheduler#onProcessTask(int)}.
 */
public class AlarmReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        if(!UMSDK.isSDKActivated()) { return; }

        // The ID arrives as the extra set in TaskScheduler.buildPendingIntent. A missing extra
        // gives 0, which onProcessTask ignores.
        int taskId = intent.getIntExtra("TASK_ID", 0);
        RMLog.logV("AlarmReceiver called for task " + taskId);
        TaskScheduler.onProcessTask(taskId);
    }
}
