/*
 * Drives the shared-device user choice through the real select-user screen and checks how
 * LocalService reacts. Each choice clears the recorded service starts, triggers the diary-restart
 * prompt and clicks a row. The forced-restart intent that the choice produces is then found among
 * the started services and fed into the running service, which closes the current session into the
 * payload cache. The guest-mode test reads those cached payloads back by end reason, so its checks
 * depend on the restart being delivered, not just sent.
 */
package com.quavatix.usagemonitor.android.device;

import static com.quavatix.usagemonitor.android.TestSupport.dgpOf;
import static com.quavatix.usagemonitor.android.TestSupport.startService;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.Notification;
import android.content.Intent;
import android.widget.ListView;

import com.quavatix.usagemonitor.android.TestSupport;
import com.quavatix.usagemonitor.android.UMSDK;
import com.quavatix.usagemonitor.android.dgp.PayloadCache;
import com.quavatix.usagemonitor.android.localservice.LocalService;
import com.quavatix.usagemonitor.android.settings.PassiveSettings;
import com.quavatix.usagemonitor.android.settings.SettingsBatchEditor;
import com.quavatix.usagemonitor.androidui.R;
import com.quavatix.usagemonitorlib.android.ui.SelectUserActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class GuestModeTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The cache comes from the Environment singleton that the service writes sessions to, so
     * payloads the service produces can be read here.
     */
    private final PayloadCache files = Environment.getInstance().getFilesCache();

    @Test
    public void choosingAUserWhoCollectsNoDataRestartsMonitoringInGuestModeUntilOneWhoDoesIsChosen() throws Exception {
        SettingsBatchEditor editor = PassiveSettings.getInstance().getEditor();
        editor.setString("clientId", "client-1");
        // The member at position 0 collects data and the one at position 1 does not, so choosing
        // row 1 enters guest mode and choosing row 0 leaves it.
        editor.setString("userFamilyMembers", "[{\"id\":\"u1\",\"name\":\"Dana\",\"avatarId\":1,\"collectsData\":true},"
                + "{\"id\":\"u2\",\"name\":\"Guest\",\"avatarId\":2,\"collectsData\":false}]");
        editor.commitChanges();
        UMSDK.acceptedTerms();
        ServiceController<LocalService> service = startService();

        chooseUser(1);
        assertTrue(UMSDK.isGuestModeActive());
        assertEquals("Guest", UMSDK.getSingleActiveUser().getUsername());
        // Delivering the restart ends the member's session with reason startGuestMode, which is
        // why that payload still reports guestMode false.
        assertForcedRestart(service, "startGuestMode");
        // Each session carries the guest mode it ran in: the member's, then the guest's.
        assertFalse(sessionEndedBy("startGuestMode").getBoolean("guestMode"));

        chooseUser(0);
        assertFalse(UMSDK.isGuestModeActive());
        assertForcedRestart(service, "endGuestMode");
        assertTrue(sessionEndedBy("endGuestMode").getBoolean("guestMode"));
    }

    @Test
    public void runningNotificationOnTheLockScreenCarriesAnIntentThatCannotBeFilledIn() {
        SettingsBatchEditor editor = PassiveSettings.getInstance().getEditor();
        editor.setString("clientId", "client-1");
        editor.setString("userFamilyMembers", "[{\"id\":\"u1\",\"name\":\"Dana\",\"avatarId\":1,\"collectsData\":true}]");
        editor.commitChanges();
        UMSDK.acceptedTerms();
        ServiceController<LocalService> service = startService();
        // With the keyguard in restricted input mode the device counts as locked, which is the
        // case this test is about.
        shadowOf(app.getSystemService(KeyguardManager.class)).setinRestrictedInputMode(true);
        chooseUser(0);
        // Processes the service starts queued by the choice, so the foreground notification
        // reflects the chosen member.
        TestSupport.runServiceCommands(service);

        Notification running = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("Dana", running.extras.getString(Notification.EXTRA_TITLE));
        // An immutable PendingIntent cannot have its extras filled in by whoever sends it.
        assertTrue(running.contentIntent.isImmutable());
    }

    /** The shared device asks who is using it, as after a diary restart, and the user is chosen. */
    private void chooseUser(int position) {
        // Clearing first means the forced-restart lookup afterwards can only find an intent caused
        // by this choice.
        shadowOf(app).clearStartedServices();
        UMSDK.getNotificationProviderEx().onDiaryRestarted(app);
        // The prompt is expected to be the next started activity. Building it from that intent and
        // calling setup runs it through create, start and resume, so its list is populated.
        Activity select = Robolectric.buildActivity(SelectUserActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        ListView users = select.findViewById(R.id.userListView);
        // Clicks with the adapter's own view for the row, so the list's click listener runs as if
        // the row were tapped; the position also serves as the id argument.
        users.performItemClick(users.getAdapter().getView(position, null, users), position, position);
        assertTrue(select.isFinishing());
    }

    /** Runs the forced restart that the choice sent to the service. */
    private void assertForcedRestart(ServiceController<LocalService> service, String reason) {
        // Picks the first started service whose ForceRestart extra is true and passes over any
        // start without it.
        Intent restart = TestSupport.startedService(
                started -> started.getBooleanExtra("com.quavatix.usagemonitor.ForceRestart", false));
        assertEquals(reason, restart.getStringExtra("com.quavatix.usagemonitor.DgpStartReason"));
        // Running the command is what makes the service end the current session and write its
        // payload; without it sessionEndedBy would find nothing.
        service.withIntent(restart).startCommand(0, 1);
    }

    /** The payload of the session that ended for the given reason. */
    private JSONObject sessionEndedBy(String reason) throws Exception {
        // Returns the first cached payload whose endReason matches. Payloads that only open a
        // session have no endReason and fail the comparison.
        for (String id : files.ids()) {
            JSONObject dgp = dgpOf(files.read(id));
            if (reason.equals(dgp.optString("endReason"))) {
                return dgp;
            }
        }
        throw new AssertionError("no session ended by " + reason);
    }
}
