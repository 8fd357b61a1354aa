/*
 * Starts LocalService with usage access left at its default mode and the phone-state permission
 * not granted, then checks by id which prompt notifications the start posts. After both are
 * granted, the watchdog path restarts the service and the same ids must be gone. Notifications are
 * read from the NotificationManager shadow, so a null result means the id was never posted or has
 * been removed.
 */
package com.quavatix.usagemonitor.android.localservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Process;

import com.quavatix.usagemonitor.android.UMSDK;
import com.quavatix.usagemonitor.android.settings.PassiveSettings;
import com.quavatix.usagemonitor.android.settings.SettingsBatchEditor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class PermissionNotificationsTest {

    @Test
    public void monitoringStartPromptsForMissingPermissionsAndWithdrawsPromptsOfGrantedOnes() {
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_DEFAULT);
        SettingsBatchEditor editor = PassiveSettings.getInstance().getEditor();
        editor.setString("clientId", "client-1");
        // Turns on the usage-access prompt that notification 5 is checked for.
        editor.setBoolean("androidPromptForUsageStatsPermission", true);
        editor.commitChanges();
        UMSDK.acceptedTerms();
        // Accepting the terms leaves a service start queued. The service is built from that
        // intent, and running its command once with start id 1 is what posts the prompts.
        ServiceController<LocalService> service = Robolectric.buildService(LocalService.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1);

        // Usage access and the phone state are missing; no accessibility service is asked for.
        assertEquals("usagestats", shadowOf(shadowOf(notifications).getNotification(5).contentIntent)
                .getSavedIntent().getStringExtra("source"));
        assertNotNull(shadowOf(notifications).getNotification(7));
        assertNull(shadowOf(notifications).getNotification(6));

        // The user grants both; the next start takes their prompts back.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        // Clearing old starts makes the next started service the one queued by the watchdog
        // expiry.
        shadowOf(app).clearStartedServices();
        LocalService.onWatchdogExpired();
        // Start id 2 delivers that restart to the same service instance, which checks the
        // permissions again.
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);

        assertNull(shadowOf(notifications).getNotification(5));
        assertNull(shadowOf(notifications).getNotification(7));
    }
}
