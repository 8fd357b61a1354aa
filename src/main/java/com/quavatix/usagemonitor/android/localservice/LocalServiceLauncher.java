/*
 * Builds explicit intents for LocalService, each carrying one action and the extras that its
 * onStartCommand reads, and starts the service with them. Every command except stopService is
 * dropped without notice unless the SDK is activated, the user registered, terms agreed and the
 * device not deactivated. On Android O and later the start goes through startForegroundService,
 * which is why LocalService calls startForeground for each command.
 */
package com.quavatix.usagemonitor.android.localservice;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.quavatix.usagemonitor.android.UMSDK;

/** Contains helper to launch {@link LocalService} with pre-defined set of commands and parameters. */
public class LocalServiceLauncher {
    public static void startWithReason(Context context, String startReason) {
        if (!isSdkReady()) return;

        Intent intent = createIntent(context);
        intent.setAction("com.quavatix.localservice.ACTION_START_MONITORING");
        intent.putExtra("com.quavatix.usagemonitor.DgpStartReason", startReason);
        startServiceCompat(context, intent);
    }

    /**
     * delayMs is stored as StartDelay and later passed to Handler.postDelayed, so 60000 delays the
     * start by one minute.
     */
    public static void startWithDelay(Context context, String startReason, long delayMs) {
        if (!isSdkReady()) return;

        Intent intent = createIntent(context);
        intent.setAction("com.quavatix.localservice.ACTION_START_MONITORING");
        intent.putExtra("com.quavatix.usagemonitor.DgpStartReason", startReason);
        intent.putExtra("com.quavatix.usagemonitor.StartDelay", delayMs);
        startServiceCompat(context, intent);
    }

    /**
     * ForceRestart makes LocalService call restartMonitors with both reasons, ignoring any delay.
     */
    public static void forceRestart(Context context, String endReason, String startReason) {
        if (!isSdkReady()) return;

        Intent intent = createIntent(context);
        intent.setAction("com.quavatix.localservice.ACTION_START_MONITORING");
        intent.putExtra("com.quavatix.usagemonitor.DgpEndReason", endReason);
        intent.putExtra("com.quavatix.usagemonitor.DgpStartReason", startReason);
        intent.putExtra("com.quavatix.usagemonitor.ForceRestart", true);
        startServiceCompat(context, intent);
    }

    public static void stopOnShutdown(Context context, String endReason) {
        if (!isSdkReady()) return;

        Intent intent = createIntent(context);
        intent.setAction("com.quavatix.localservice.ACTION_DEVICE_SHUTDOWN");
        intent.putExtra("com.quavatix.usagemonitor.DgpEndReason", endReason);
        startServiceCompat(context, intent);
    }

    public static void refreshNotification(Context context) {
        if (!isSdkReady()) return;

        Intent intent = createIntent(context);
        intent.setAction("com.quavatix.localservice.ACTION_REFRESH_NOTIFICATION");
        startServiceCompat(context, intent);
    }

    public static void uploadDgpFiles(Context context) {
        if (!isSdkReady()) return;

        Intent intent = createIntent(context);
        intent.setAction("com.quavatix.localservice.UPLOAD_DGP_FILES");
        startServiceCompat(context, intent);
    }

    public static void forceEndDgpAndUpload(Context context) {
        if (!isSdkReady()) return;

        Intent intent = createIntent(context);
        intent.setAction("com.quavatix.localservice.FORCE_END_DGP_AND_UPLOAD");
        startServiceCompat(context, intent);
    }

    /**
     * Not gated by isSdkReady, so the service can be stopped even when the other commands would be
     * dropped.
     */
    public static void stopService(Context context) {
        final Intent intent = createIntent(context);
        context.stopService(intent);
    }

    private static boolean isSdkReady() {
        return UMSDK.isSDKActivated() && UMSDK.isUserRegistered() &&
                UMSDK.areTermsAgreed() && !UMSDK.isDeviceDeactivated();
    }

    private static Intent createIntent(Context context) {
        return new Intent(context, LocalService.class);
    }

    /**
     * From Android O, an app in the background may not start a service with startService;
     * startForegroundService is allowed but obliges the service to call startForeground soon
     * after.
     */
    private static void startServiceCompat(final Context context, final Intent intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }
}
