package com.quavatix.usagemonitor.android.network;

import static com.quavatix.usagemonitor.android.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.text.TextUtils;

import com.quavatix.usagemonitor.android.TestSupport;
import com.quavatix.usagemonitor.android.UMNetworkError;
import com.quavatix.usagemonitor.android.UMSDK;
import com.quavatix.usagemonitor.android.appstrings.AppStringsManager;
import com.quavatix.usagemonitor.android.device.Environment2;
import com.quavatix.usagemonitor.android.device.MonitorManager;
import com.quavatix.usagemonitor.android.dgp.PayloadCache;
import com.quavatix.usagemonitor.android.dgp.SignedPayload;
import com.quavatix.usagemonitor.android.files.SurveyImageFileStore;
import com.quavatix.usagemonitor.android.network.requests.ComplianceRequest;
import com.quavatix.usagemonitor.android.network.requests.ComplianceResponse;
import com.quavatix.usagemonitor.android.settings.PassiveSettings;
import com.quavatix.usagemonitor.android.settings.SettingsBatchEditor;
import com.quavatix.usagemonitor.android.settings.SurveySettings;
import com.quavatix.usagemonitor.android.settings.TimeCorrectionSettings;
import com.quavatix.usagemonitor.android.surveys.SurveyManager;
import com.quavatix.usagemonitor.android.touchpoints.TouchpointsManager;
import com.quavatix.usagemonitor.android.utils.VirtualClock;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import server.PanelServer;

/**
 * The app against the server stand-in (stubs/server) on a free localhost port.
 */
@RunWith(RobolectricTestRunner.class)
public class PanelServerTest {
    @Rule
    public final TestSupport.Server store = new TestSupport.Server();

    private PanelServer server;
    private List<Intent> broadcasts;

    @Before
    public void startServer() throws Exception {
        server = store.start();
        broadcasts = TestSupport.broadcasts("ACTION_REGISTRATION_SUCCEEDED", "ACTION_REGISTRATION_FAILED",
                "ACTION_SELECT_CLIENT_IDENTIFIER", "ACTION_RESTART_DIARY_SUCCEEDED");
    }

    @Test
    public void eachRequestSentByItsCallerGetsItsAnswer() throws Exception {
        // Registration (passive, then survey), both settings downloads, definitions and images.
        UMSDK.registerWithProvId("PRV-ANNA-0001");
        assertEquals("ACTION_REGISTRATION_SUCCEEDED", awaitBroadcast().getAction());
        final SurveyImageFileStore images = new SurveyImageFileStore();
        waitFor(() -> images.imageExists("tv") && images.imageExists("web") && images.imageExists("tv_icon"));
        assertNotNull(SurveyManager.getInstance().getSurveyDefinition("hh1"));
        assertEquals("PRV-ANNA-0001", PassiveSettings.getInstance().getString("provId"));
        String surveyClientId = SurveySettings.getInstance().getString("surveyClientId");
        assertFalse(TextUtils.isEmpty(surveyClientId));

        // App strings.
        assertTrue(AppStringsManager.getInstance().checkForUpdates());
        assertEquals("Signing you in to the panel...", UMSDK.getAppString("register_progress_message"));

        // Time sync puts a wrong boot time right.
        SettingsBatchEditor clock = TimeCorrectionSettings.getInstance().getEditor();
        clock.setLong("bootDateTime", 0L);
        clock.commitChanges();
        VirtualClock.getInstance().performTimeSync();
        assertTrue(Math.abs(VirtualClock.getInstance().getCurrentVirtualTime() - System.currentTimeMillis()) < 60000);

        // Upload; the compliance computed from it reaches the survey settings.
        Environment2.getInstance().getFilesCache().save(new SignedPayload("{\"n\":1}").build(), PayloadCache.timestamp());
        MonitorManager.create().uploadDgpFiles();
        waitFor(() -> !UMSDK.isDataToUpload());
        ComplianceResponse compliance = new ComplianceRequest(PassiveSettings.getInstance().getString("serverDomainUrl"),
                "/compliance/" + surveyClientId).run();
        assertEquals(1, compliance.getValidDays());
        assertEquals(7, compliance.getTotalDays());
        assertTrue(SurveySettings.getInstance().updateBlocking(surveyClientId));
        assertEquals(1, (int) SurveySettings.getInstance().getInteger("compliantDays"));

        // Diary restart: the diary dates, cleared by the app, come back with a new revision.
        int revision = SurveySettings.getInstance().getInteger("revision");
        TouchpointsManager.getInstance().restartDiary();
        assertEquals("ACTION_RESTART_DIARY_SUCCEEDED", awaitBroadcast().getAction());
        waitFor(() -> !TextUtils.isEmpty(SurveySettings.getInstance().getString("touchpointsStartDate")));
        assertNotEquals(revision, (int) SurveySettings.getInstance().getInteger("revision"));
    }

    @Test
    public void wrongPasswordIsRefusedAndTheRightOneRegistersWithItsSettings() throws Exception {
        UMSDK.registerWithEmail("anna@example.com", "not-her-password");
        Intent failed = awaitBroadcast();
        assertEquals("ACTION_REGISTRATION_FAILED", failed.getAction());
        assertEquals(UMNetworkError.INVALID_CREDENTIALS, failed.getIntExtra("EXTRA_REGISTRATION_FAILURE_REASON", -9));
        assertFalse(UMSDK.isUserRegistered());

        UMSDK.registerWithEmail("anna@example.com", "anna-pass-1");
        assertEquals("ACTION_REGISTRATION_SUCCEEDED", awaitBroadcast().getAction());
        PassiveSettings settings = PassiveSettings.getInstance();
        assertTrue(UMSDK.isUserRegistered());
        assertEquals("anna@example.com", settings.getString("userEmailAddress"));
        assertEquals("Anna", settings.getString("displayName"));
        assertTrue(settings.getBoolean("surveysEnabled"));
        assertTrue(settings.getInteger("revision") > 0);
    }

    @Test
    public void severalClientsAskForAChoiceAndTheChoiceRegisters() throws Exception {
        UMSDK.registerWithEmail("ben@example.com", "ben-pass-2");
        Intent select = awaitBroadcast();
        assertEquals("ACTION_SELECT_CLIENT_IDENTIFIER", select.getAction());
        assertEquals("Which of your devices is this?", select.getStringExtra("EXTRA_SCREEN_TITLE"));
        assertArrayEquals(new String[] {"Ben's phone", "Ben's tablet"}, select.getStringArrayExtra("EXTRA_CLIENT_IDENTIFIER_VALUES"));
        assertFalse(UMSDK.isUserRegistered());

        UMSDK.selectClientIdentifier("Ben's tablet");
        assertEquals("ACTION_REGISTRATION_SUCCEEDED", awaitBroadcast().getAction());
        assertEquals("Ben", PassiveSettings.getInstance().getString("displayName"));
    }

    @Test
    public void noServerGivesNetworkUnavailable() throws Exception {
        server.stop();
        UMSDK.registerWithEmail("anna@example.com", "anna-pass-1");
        Intent failed = awaitBroadcast();
        assertEquals("ACTION_REGISTRATION_FAILED", failed.getAction());
        assertEquals(UMNetworkError.NETWORK_UNAVAILABLE, failed.getIntExtra("EXTRA_REGISTRATION_FAILURE_REASON", -9));
    }

    private Intent awaitBroadcast() throws Exception {
        final int seen = broadcasts.size();
        waitFor(() -> broadcasts.size() > seen);
        return broadcasts.get(seen);
    }
}
