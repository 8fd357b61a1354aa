/*
 * Once the SDK is activated, answers a boot or any other delivered broadcast by scheduling the
 * local service to start 20 seconds later. The reason is deviceBoot for a completed boot and
 * deviceWakeUp for any other action.
 */
package com.quavatix.usagemonitor.android.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.quavatix.usagemonitor.android.UMSDK;
import com.quavatix.usagemonitor.android.localservice.LocalServiceLauncher;
import com.quavatix.usagemonitor.android.utils.RMLog;

public class BootReceiver extends BroadcastReceiver {

	public BootReceiver() {
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (!UMSDK.isSDKActivated()) {
		} else {
			RMLog.logV("BootReceiver called.");
			String action = "android.intent.action.BOOT_COMPLETED".equals(intent.getAction())?
					"deviceBoot":
					"deviceWakeUp";
			LocalServiceLauncher.startWithDelay(context, action, 20*1000L);
		}
	}
}
