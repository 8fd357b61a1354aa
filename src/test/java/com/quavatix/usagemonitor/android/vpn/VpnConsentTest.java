/*
 * Covers the VPN consent flow under Robolectric. Setup stores settings that enable the VPN with a
 * refusal limit of two and makes ShadowVpnService.prepare return a consent intent, so consent
 * always counts as needed. Each test builds the LocalService, answers the VpnPermissionActivity
 * the app starts through answerConsentScreen, and checks the permission status, the settings card
 * action and notification 3. The started activities are cleared after each answer so the next
 * check cannot see a stale intent.
 */
package com.quavatix.usagemonitor.android.vpn;

import static com.quavatix.usagemonitor.android.TestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.security.KeyChain;

import com.quavatix.android.ondevicevpn.OnDeviceVpnService;
import com.quavatix.usagemonitor.android.TestSupport;
import com.quavatix.usagemonitor.android.UMSDK;
import com.quavatix.usagemonitor.android.localservice.LocalService;
import com.quavatix.usagemonitor.android.settings.InternalSettings;
import com.quavatix.usagemonitor.android.settings.PassiveSettings;
import com.quavatix.usagemonitor.android.settings.SettingsBatchEditor;
import com.quavatix.usagemonitorlib.android.ui.status.SettingsCardFactory;
import com.quavatix.usagemonitorlib.android.ui.status.StatusCard;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowVpnService;

@RunWith(RobolectricTestRunner.class)
public class VpnConsentTest {
    /**
     * prepare returns this intent, and its action identifies the consent request that
     * VpnPermissionActivity must forward.
     */
    private static final Intent CONSENT = new Intent("test.VPN_CONSENT");
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        SettingsBatchEditor passive = PassiveSettings.getInstance().getEditor();
        passive.setString("clientId", "client-1");
        passive.setBoolean("eulaVersionAccepted", true);
        passive.setBoolean("vpnEnabled", true);
        // A limit of two refusals, which the second test reaches.
        passive.setInteger("vpnMaxPermissionRejectedCount", 2);
        passive.commitChanges();
        SettingsBatchEditor internal = InternalSettings.getInstance().getEditor();
        internal.setBoolean("vpnPermissionRequired", false);
        // The refusal count starts at zero in every test.
        internal.setInteger("vpnPermissionRejectedCount", 0);
        internal.commitChanges();
        ShadowVpnService.setPrepareResult(CONSENT);
        shadowOf(app).clearNextStartedActivities();
        shadowOf(app).clearStartedServices();
    }

    @Test
    public void consentFromTheSettingsCardRunsTheVpnUntilARevokeAsksAgain() throws Exception {
        ServiceController<LocalService> service = Robolectric.buildService(LocalService.class).create();
        // Starting the VPN from the SDK opens the consent screen, which is answered as granted.
        UMSDK.startVPN();

        Activity activity = answerConsentScreen(Activity.RESULT_OK);

        assertTrue(activity.isFinishing());
        // Robolectric only records started services, so the start intent for OnDeviceVpnService is
        // found here and the service is built and run from it.
        Intent started = TestSupport.startedService(
                intent -> OnDeviceVpnService.class.getName().equals(intent.getComponent().getClassName()));
        OnDeviceVpnService vpn = Robolectric.buildService(OnDeviceVpnService.class, started).create().startCommand(0, 1).get();
        assertTrue(VpnLibraryFacade.getInstance().isVpnRunning());
        assertEquals(UMSDK.PermissionStatus.PERMISSION_GRANTED, UMSDK.getVPNPermissionStatus());
        // There is no Android CA store under Robolectric, so the certificate counts as missing.
        assertEquals(StatusCard.Action.INSTALL_CERT, SettingsCardFactory.create().getAction());

        // The card's action opens the platform installer with the VPN library's CA certificate.
        Activity installer = Robolectric.buildActivity(CertificateInstallationActivity.class).setup().get();
        assertNotNull(shadowOf(installer).getNextStartedActivityForResult().intent.getByteArrayExtra(KeyChain.EXTRA_CERTIFICATE));

        // Revoked from the system's settings: the consent is gone, and the card and the
        // notification ask for it again.
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNull(shadowOf(notifications).getNotification(3));
        // answerConsentScreen made prepare return null on acceptance; the consent intent is
        // restored so that after the revoke the VPN again counts as needing consent.
        ShadowVpnService.setPrepareResult(CONSENT);
        vpn.onRevoke();
        assertFalse(VpnLibraryFacade.getInstance().isVpnRunning());
        assertEquals(StatusCard.Action.CONNECT_VPN, SettingsCardFactory.create().getAction());
        assertNotNull(shadowOf(notifications).getNotification(3));
        service.destroy();
    }

    @Test
    public void refusalsCountUpToTheMaximumThenOnlyTheNotificationAsksUnlessTheUserStartsTheVpn() {
        ServiceController<LocalService> service = Robolectric.buildService(LocalService.class).create();

        // The service start asks at once; the unlock asks again after the first refusal.
        answerConsentScreen(Activity.RESULT_CANCELED);
        // One refusal is still below the limit of two, so the user is not yet marked as having
        // rejected.
        assertFalse(UMSDK.hasVPNPermissionBeenRejected());
        assertEquals(StatusCard.Action.CONNECT_VPN, SettingsCardFactory.create().getAction());
        // The screen-unlock broadcast makes the app ask again.
        unlockScreen();
        answerConsentScreen(Activity.RESULT_CANCELED);
        assertTrue(UMSDK.hasVPNPermissionBeenRejected());

        // With the limit reached, a further unlock starts no consent screen, and only notification
        // 3 asks.
        unlockScreen();
        assertNull(shadowOf(app).getNextStartedActivity());
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(notifications).getNotification(3));
        assertEquals(UMSDK.PermissionStatus.PERMISSION_REQUIRED, UMSDK.getVPNPermissionStatus());
        assertEquals(StatusCard.Action.CONNECT_VPN, SettingsCardFactory.create().getAction());

        // The user starting the VPN still opens the consent screen despite the limit.
        UMSDK.startVPN();
        answerConsentScreen(Activity.RESULT_CANCELED);
        service.destroy();
    }

    private Activity answerConsentScreen(int resultCode) {
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(VpnPermissionActivity.class.getName(), started.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(VpnPermissionActivity.class, started).setup().get();
        Intent consent = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(CONSENT.getAction(), consent.getAction());
        // prepare returning null is how VpnService reports that consent is already held, so the
        // VPN can then start without asking.
        if (resultCode == Activity.RESULT_OK) {
            ShadowVpnService.setPrepareResult(null);
        }
        // Delivers the answer to the activity as the system consent screen would.
        shadowOf(activity).receiveResult(consent, resultCode, null);
        shadowOf(app).clearNextStartedActivities();
        return activity;
    }

    private void unlockScreen() {
        // ACTION_USER_PRESENT is the unlock broadcast; idle lets the app's receiver handle it
        // before the test goes on.
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        idle();
    }
}
