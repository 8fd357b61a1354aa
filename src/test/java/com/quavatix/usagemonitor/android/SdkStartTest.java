/*
 * Robolectric tests of how the SDK starts. The first walks from unregistered through a stored
 * clientId, accepted legal documents and agreed terms, checks that only the last step starts
 * LocalService, and checks that the started service shows its foreground notification. The second
 * checks that both zero-config registration sources fail with ZC_NO_CREDENTIALS when no
 * credentials exist.
 */
package com.quavatix.usagemonitor.android;

import static com.quavatix.usagemonitor.android.TestSupport.broadcasts;
import static com.quavatix.usagemonitor.android.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.quavatix.usagemonitor.android.localservice.LocalService;
import com.quavatix.usagemonitor.android.settings.PassiveSettings;
import com.quavatix.usagemonitor.android.settings.SettingsBatchEditor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class SdkStartTest {

    @Test
    public void registeredUserWhoAgreesToTermsGetsMonitoringServiceWithNotification() {
        Application app = RuntimeEnvironment.getApplication();
        // Not registered yet: nothing may start the service.
        assertFalse(UMSDK.isUserRegistered());
        assertNull(shadowOf(app).getNextStartedService());

        // What registration stores, then the legal documents and onboarding.
        SettingsBatchEditor editor = PassiveSettings.getInstance().getEditor();
        editor.setString("clientId", "client-1");
        editor.commitChanges();
        assertFalse(UMSDK.haveLegalDocumentsBeenAccepted());
        UMSDK.recordLegalsAccepted();
        assertTrue(UMSDK.haveLegalDocumentsBeenAccepted());
        assertFalse(UMSDK.areTermsAgreed());
        // Accepting the legal documents alone must not start the service; only acceptedTerms does.
        assertNull(shadowOf(app).getNextStartedService());
        UMSDK.acceptedTerms();
        assertTrue(UMSDK.areTermsAgreed());

        Intent intent = shadowOf(app).getNextStartedService();
        assertNotNull(intent);
        assertEquals(LocalService.class.getName(), intent.getComponent().getClassName());
        assertEquals("com.quavatix.localservice.ACTION_START_MONITORING", intent.getAction());

        // Robolectric only records the start request, so the test creates the service and runs the
        // recorded command itself, with startId 1.
        ServiceController<LocalService> service = Robolectric.buildService(LocalService.class, intent).create().startCommand(0, 1);

        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
        NotificationManager notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The same notification must also be found through NotificationManager under the
        // provider's service-running id.
        assertNotNull(shadowOf(notificationManager).getNotification(UMSDK.getNotificationProvider().getServiceRunningNotificationId()));
        // The session that started wrote its first payload.
        assertTrue(UMSDK.isDataToUpload());
    }

    @Test
    public void zeroConfigSourceWithoutCredentialsTellsTheAppToTryTheNextOne() throws Exception {
        // Registered before both calls so neither failure broadcast is missed; the results arrive
        // asynchronously, which is why waitFor follows.
        List<Intent> failed = broadcasts("ACTION_REGISTRATION_FAILED");

        // No login file on external storage, no bookmark with a provisioning ID.
        UMSDK.registerWithZeroConfigFromExternalStorage();
        UMSDK.registerWithZeroConfigFromCommunications();

        // Waits for at least two because the sources report independently; both expected reasons
        // are equal, so their order does not matter.
        waitFor(() -> failed.size() >= 2);
        assertEquals(Arrays.asList(UMNetworkError.ZC_NO_CREDENTIALS, UMNetworkError.ZC_NO_CREDENTIALS), failed.stream()
                .map(intent -> intent.getIntExtra("EXTRA_REGISTRATION_FAILURE_REASON", 99)).collect(Collectors.toList()));
        assertFalse(UMSDK.isUserRegistered());
    }
}
