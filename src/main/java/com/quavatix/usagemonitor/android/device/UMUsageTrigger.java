package com.quavatix.usagemonitor.android.device;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.quavatix.usagemonitor.android.utils.RMLog;
import com.quavatix.usagemonitor.android.utils.VirtualClock;

/**
 * Tracks device use: each screen on and screen off becomes a DEVICE_SCREEN_STATUS_START / _END
 * event in the running monitoring session. Create it with start() and release it with stop().
 */
public class UMUsageTrigger {
    private final Context context;
    private final BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
                MonitorManager.recordEvent(VirtualClock.EventCounters.DEVICE_SCREEN_STATUS_START);
            } else if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                MonitorManager.recordEvent(VirtualClock.EventCounters.DEVICE_SCREEN_STATUS_END);
            }
        }
    };

    private UMUsageTrigger(Context context) {
        this.context = context;
    }

    public static UMUsageTrigger start(Context context) {
        RMLog.logV("UMUsageTrigger.start");
        UMUsageTrigger trigger = new UMUsageTrigger(context);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        context.registerReceiver(trigger.screenReceiver, filter);
        return trigger;
    }

    public void stop() {
        RMLog.logV("UMUsageTrigger.stop");
        context.unregisterReceiver(screenReceiver);
    }
}
