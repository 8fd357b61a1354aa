/*
 * When the SDK is activated, stops the local service for shutdown. The reason is deviceShutdown
 * when the action matches the shutdown action string checked here, and deviceHibernate for any
 * other action.
 */
package com.quavatix.usagemonitor.android.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.quavatix.usagemonitor.android.UMSDK;
import com.quavatix.usagemonitor.android.localservice.LocalServiceLauncher;
import com.quavatix.usagemonitor.android.utils.RMLog;

public class ShutdownReceiver extends BroadcastReceiver {

	public ShutdownReceiver() {
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (UMSDK.isSDKActivated()) {
			RMLog.logV("ShutdownReceiver called.");
			String action = "android.intent.action.ACTION_SHUTDOWN".equals(intent.getAction())?
					"deviceShutdown":
					"deviceHibernate";
			LocalServiceLauncher.stopOnShutdown(context, action);
		}
	}
}
