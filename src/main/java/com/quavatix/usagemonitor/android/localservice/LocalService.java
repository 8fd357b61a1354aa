/*
 * A sticky Android service that keeps usage monitoring running: onCreate starts the VPN, usage,
 * browser and shared-mode helpers, creates the MonitorManager, registers for passive-settings
 * changes and schedules a repeating task, and onDestroy stops them again. Commands arrive as
 * intents through onStartCommand, which re-enters foreground mode and dispatches on the action to
 * start, restart or stop monitoring, refresh the notification or upload DGP data through the one
 * MonitorManager. LocalServiceLauncher builds those intents, and a null intent after a system
 * restart is treated as a watchdog start. A Handler holds delayed starts until they run or the
 * service is destroyed.
 */
package com.quavatix.usagemonitor.android.localservice;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;

import com.quavatix.usagemonitor.android.UMNotificationProvider;
import com.quavatix.usagemonitor.android.UMSDK;
import com.quavatix.usagemonitor.android.device.MonitorManager;
import com.quavatix.usagemonitor.android.device.UMUsageTrigger;
import com.quavatix.usagemonitor.android.receivers.BrowserLauncher;
import com.quavatix.usagemonitor.android.receivers.SharedModeController;
import com.quavatix.usagemonitor.android.scheduler.TaskScheduler;
import com.quavatix.usagemonitor.android.settings.PassiveSettings;
import com.quavatix.usagemonitor.android.settings.PassiveSettingsObserver;
import com.quavatix.usagemonitor.android.settings.SurveySettings;
import com.quavatix.usagemonitor.android.utils.PermissionChecker;
import com.quavatix.usagemonitor.android.utils.RMLog;
import com.quavatix.usagemonitor.android.utils.RulesSettingsBridge;
import com.quavatix.usagemonitor.android.utils.VirtualClock;
import com.quavatix.usagemonitor.android.vpn.UMCACertController;
import com.quavatix.usagemonitor.android.vpn.UMVpnNetworkMonitor;
import com.quavatix.usagemonitor.android.vpn.UMVpnTunnelTracker;

import java.util.Set;

public class LocalService extends Service implements PassiveSettingsObserver {
    /**
     * Helpers created in onCreate and stopped in onDestroy; onDestroy dereferences them without
     * null checks, so it depends on onCreate having run first.
     */
    private UMUsageTrigger usageTracker = null;
    private UMVpnTunnelTracker vpnTracker = null;
    private UMVpnNetworkMonitor vpnMonitor = null;
    private MonitorManager sessionManager = null;
    private UMCACertController vpnController = null;
    /**
     * Created when the service object is constructed, so it posts to the main thread's looper; it
     * carries delayed monitoring starts.
     */
    private Handler handler = new Handler();

    @Override
    public void onCreate() {
        RMLog.logV("LocalService.onCreate");

        // Foreground mode needs both a notification and a non-zero id, since startForeground
        // rejects id 0; with no notification provider the service is not put in the foreground.
        final Notification notification = buildServiceNotification();
        final int notifId = getNotificationId();
        if (notification != null && notifId != 0){
            startForeground(notifId, notification);
        }

        // Turns off HTTP keep-alive for HttpURLConnection across the whole process, so each
        // request opens a fresh connection.
        System.setProperty("http.keepAlive", "false");
        final Context context = UMSDK.getApplicationContext();
        vpnController = UMCACertController.start();
        vpnTracker = UMVpnTunnelTracker.start(context);
        vpnMonitor = UMVpnNetworkMonitor.start(context);
        usageTracker = UMUsageTrigger.start(context);
        BrowserLauncher.getInstance().startListening(context);
        SharedModeController.getInstance().startListening(context);

        sessionManager = MonitorManager.create();

        PassiveSettings.getInstance().addObserver(this);

        // Task id 1 repeats every 3600000 ms, one hour; onDestroy cancels it by the same id.
        TaskScheduler.schedule(1, 3600000L, true);
        RulesSettingsBridge.instance.register(context);

        // The boot time was calculated from the device clock when the app started; the server's
        // time corrects it, now that the device is registered.
        new Thread(new Runnable() {
            @Override
            public void run() {
                VirtualClock.getInstance().performTimeSync();
            }
        }).start();
    }

    @Override
    public void onDestroy() {
        RMLog.logV("LocalService.onDestroy");

        final Context context = UMSDK.getApplicationContext();
        // Teardown undoes the registrations made in onCreate and finally ends the monitoring
        // session with the reason deviceShutdown.
        RulesSettingsBridge.instance.unregister(context);

        TaskScheduler.cancel(1);
        PassiveSettings.getInstance().removeObserver(this);
        vpnController.stop();
        vpnTracker.stop(context);
        vpnMonitor.stop(context);
        usageTracker.stop();
        BrowserLauncher.getInstance().stopListening(context);
        SharedModeController.getInstance().stopListening(context);
        sessionManager.stopMonitoring("deviceShutdown");
        // A delayed start still waiting must not start monitoring after the service is gone.
        handler.removeCallbacksAndMessages(null);

        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        RMLog.logV("LocalService.onStartCommand");

        // startForeground is repeated for every command because, on Android O and later, a service
        // started with startForegroundService must call it shortly after each such start.
        final Notification notification = buildServiceNotification();
        final int notifId = getNotificationId();
        if (notification != null && notifId != 0){
            startForeground(notifId, notification);
        }

        // After a START_STICKY restart the system delivers a null intent; it is replaced by a
        // start command with the reason watchdog, so monitoring resumes as though the watchdog had
        // fired.
        if (intent == null) {
            RMLog.logV("LocalService was started with null intent (restart after crash)");
            intent = new Intent("com.quavatix.localservice.ACTION_START_MONITORING");
            intent.putExtra("com.quavatix.usagemonitor.DgpStartReason", "watchdog");
        }

        // Intents with no action, or with an action not listed here, are ignored, and the service
        // still returns START_STICKY.
        if (intent.getAction() != null) {
            switch(intent.getAction()) {
                case "com.quavatix.localservice.ACTION_START_MONITORING":
                    handleStartMonitoring(intent);
                    break;
                case "com.quavatix.localservice.ACTION_DEVICE_SHUTDOWN":
                    handleDeviceShutdown(intent);
                    break;
                case "com.quavatix.localservice.ACTION_REFRESH_NOTIFICATION":
                    refreshNotification();
                    break;
                case "com.quavatix.localservice.UPLOAD_DGP_FILES":
                    uploadDgpFiles();
                    break;
                case "com.quavatix.localservice.FORCE_END_DGP_AND_UPLOAD":
                    forceEndDgpAndUpload();
                    break;
            }
        }

        // START_STICKY asks the system to recreate the service after it is killed, which leads to
        // the null-intent path above.
        return START_STICKY;
    }

    /**
     * Returns 0 when no provider is set; callers treat 0 as having no foreground notification to
     * show.
     */
    private static int getNotificationId() {
        final UMNotificationProvider notificationProvider = UMSDK.getNotificationProvider();
        if (notificationProvider != null) {
            return notificationProvider.getServiceRunningNotificationId();
        }

        return 0;
    }


    /**
     * Static entry point; the restart goes through LocalServiceLauncher, which does nothing unless
     * the SDK is activated, registered, agreed and not deactivated, while the settings updates
     * below run either way.
     */
    public static void onWatchdogExpired() {
        RMLog.logV("LocalService.onWatchdogExpired");
        final Context context = UMSDK.getApplicationContext();
        LocalServiceLauncher.startWithReason(context, "watchdog");

        // The running service and the UI watch settings only the server changes (notification
        // priority, deactivation, compliance), so both stores are checked for a new revision here,
        // the hourly task being the app's only periodic one. Without client keys nothing is sent.
        PassiveSettings.getInstance().update(PassiveSettings.getInstance().getString("clientId"));
        SurveySettings.getInstance().update(SurveySettings.getInstance().getString("surveyClientId"));
    }

    private void handleStartMonitoring(final Intent intent) {
        final String startReason = intent.getStringExtra("com.quavatix.usagemonitor.DgpStartReason");
        final String endReason = intent.getStringExtra("com.quavatix.usagemonitor.DgpEndReason");
        final Bundle bundle = intent.getExtras();
        boolean forceRestart = false;
        if (bundle != null) {
            forceRestart = bundle.getBoolean("com.quavatix.usagemonitor.ForceRestart", false);
        }
        // Permission prompts are refreshed on every start command, before monitoring begins,
        // whichever branch is taken below.
        updatePermissionNotifications();

        final long delay;
        if (bundle == null){
            delay = 0;
        } else {
            // getLong falls back to 0 when the extra is absent, so a start sent by startWithReason
            // runs at once.
            delay = bundle.getLong("com.quavatix.usagemonitor.StartDelay", 0);
        }

        // A forced restart takes precedence and ignores any delay; otherwise a positive delay
        // postpones the start, and zero starts at once. For example, a StartDelay of 5000 runs
        // startMonitoring about 5 s later, because postDelayed counts milliseconds.
        if (forceRestart) {
            RMLog.logV("LocalService received ACTION_START_MONITORING with EXTRA_FORCE_RESTART");
            sessionManager.restartMonitors(startReason, endReason);
        } else if (delay > 0) {
            RMLog.logV("LocalService received ACTION_START_MONITORING with delay of " + delay + " seconds");
            handler.postDelayed(new Runnable() {
                public void run() {
                    sessionManager.startMonitoring(startReason);
                }
            }, delay);
        } else {
            RMLog.logV("LocalService received ACTION_START_MONITORING");
            sessionManager.startMonitoring(startReason);
        }
    }

    /**
     * Prompts by notification for each permission monitoring still lacks, and takes back the
     * prompts of those granted since.
     */
    private void updatePermissionNotifications() {
        final UMNotificationProvider provider = UMSDK.getNotificationProvider();
        if (provider == null) {
            return;
        }
        final Context context = getApplicationContext();
        if (UMSDK.getUsageStatsPermissionStatus() == UMSDK.PermissionStatus.PERMISSION_REQUIRED) {
            provider.showUsageStatsPermissionNotification(context);
        } else {
            provider.cancelUsageStatsPermissionNotification(context);
        }
        if (UMSDK.getAccessibilityPermissionStatus() == UMSDK.PermissionStatus.PERMISSION_REQUIRED) {
            provider.showAccessibilityPermissionNotification(context);
        } else {
            provider.cancelAccessibilityPermissionNotification(context);
        }
        // Every listed permission is checked; a single missing one is enough to show the one
        // combined notification, and an empty list cancels it.
        boolean permissionMissing = false;
        for (String permission : UMSDK.getAndroidPermissionsForMonitoring()) {
            permissionMissing |= !PermissionChecker.instance.hasPermission(context, permission);
        }
        if (permissionMissing) {
            provider.showAndroidPermissionsNotification(context);
        } else {
            provider.cancelAndroidPermissionsNotification(context);
        }
    }

    private void handleDeviceShutdown(final Intent intent) {
        RMLog.logV("LocalService received ACTION_DEVICE_SHUTDOWN");
        // The end reason is null when the intent lacks the extra; it is passed on unchanged.
        final String endReason = intent.getStringExtra("com.quavatix.usagemonitor.DgpEndReason");
        sessionManager.stopMonitoring(endReason);
    }

    private void refreshNotification() {
        RMLog.logV("LocalService received ACTION_REFRESH_NOTIFICATION");
        final Notification notification = buildServiceNotification();
        if (notification != null) {
            final NotificationManager mgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            final int notifId = getNotificationId();
            // Notifying with the id used for startForeground replaces the foreground notification
            // in place, for example after its priority setting changes.
            if (mgr != null && notifId != 0) {
                mgr.notify(notifId, notification);
            }
        }
    }

    private void uploadDgpFiles(){
        RMLog.logV("LocalService received ACTION_UPLOAD_DGP_FILES");

        // Skipped when no MonitorManager exists.
        if (sessionManager != null) {
            sessionManager.uploadDgpFiles();
        }
    }

    private void forceEndDgpAndUpload(){
        RMLog.logV("LocalService received ACTION_FORCE_END_DGP_AND_UPLOAD");

        if (sessionManager != null) {
            sessionManager.saveDgpAndReset("forced");
        }
    }

    private Notification buildServiceNotification() {
        final UMNotificationProvider notificationProvider = UMSDK.getNotificationProvider();
        if (notificationProvider != null) {
            return notificationProvider.getServiceRunningNotification(getApplicationContext());
        }
        return null;
    }

    @Override
    public void onPassiveSettingsModified(final Set<String> changedKeys) {
        // Only the notification-priority key matters here; the service ignores every other
        // passive-settings change.
        if (changedKeys.contains("androidAppRunningNotificationPriority")){
            refreshNotification();
        }
    }
}
