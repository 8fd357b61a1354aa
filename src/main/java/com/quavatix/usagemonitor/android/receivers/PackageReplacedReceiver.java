/*
 * When the SDK is activated, starts the local service with reason packageReplaced, but only if the
 * broadcast's UID extra matches this process's UID.
 */
package com.quavatix.usagemonitor.android.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.quavatix.usagemonitor.android.UMSDK;
import com.quavatix.usagemonitor.android.localservice.LocalServiceLauncher;
import com.quavatix.usagemonitor.android.utils.RMLog;

public class PackageReplacedReceiver extends BroadcastReceiver {

	public PackageReplacedReceiver() {
	}

	@Override
	public void onReceive(Context context, Intent intent) {
        if (!UMSDK.isSDKActivated()) {
        } else {
            RMLog.logV("PackageReplacedReceiver.onReceive");

            //filter for our package
            if (intent.getIntExtra(Intent.EXTRA_UID, 0) == android.os.Process.myUid()) {
                RMLog.logV("PackageReplacedReceiver starting local service");
                LocalServiceLauncher.startWithReason(context, "packageReplaced");
            }
        }
	}
}
