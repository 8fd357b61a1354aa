package com.quavatix.usagemonitor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;

import com.quavatix.usagemonitor.android.localservice.LocalService;
import com.quavatix.usagemonitor.android.scheduler.AlarmReceiver;
import com.quavatix.usagemonitor.android.settings.InternalSettings;
import com.quavatix.usagemonitor.android.settings.PassiveSettings;
import com.quavatix.usagemonitor.android.settings.SettingsBatchEditor;
import com.quavatix.usagemonitor.android.settings.SurveySettings;
import com.quavatix.usagemonitor.android.settings.TimeCorrectionSettings;
import com.quavatix.usagemonitor.android.surveys.SurveyManager;
import com.quavatix.usagemonitor.android.utils.VirtualClock;
import com.quavatix.usagemonitor.androidui.R;
import com.quavatix.usagemonitorlib.android.ui.SupportDataActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import server.PanelServer;

/**
 * What keeps a registered device in step with the server stand-in: the time sync as monitoring
 * starts, the hourly settings check and the diary restart of the support screen.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerUpkeepTest {
    @Rule
    public TemporaryFolder store = new TemporaryFolder();

    private PanelServer server;
    private final List<String> broadcasts = new ArrayList<>();

    @Before
    public void register() throws Exception {
        server = PanelServer.start(0, new File("stubs/server/data"), store.getRoot());
        UMSDK.updateUrls("localhost:" + server.getPort());
        IntentFilter filter = new IntentFilter("ACTION_REGISTRATION_SUCCEEDED");
        filter.addAction("ACTION_RESTART_DIARY_SUCCEEDED");
        LocalBroadcastManager.getInstance(UMSDK.getApplicationContext()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);
        UMSDK.registerWithEmail("anna@example.com", "anna-pass-1");
        waitFor(() -> broadcasts.contains("ACTION_REGISTRATION_SUCCEEDED")
                && !SurveyManager.getInstance().surveyDownloadInProgress());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void monitoringServiceStartPutsAWrongBootTimeRightByTheServersClock() throws Exception {
        SettingsBatchEditor clock = TimeCorrectionSettings.getInstance().getEditor();
        clock.setLong("bootDateTime", 0L);
        clock.commitChanges();

        UMSDK.recordLegalsAccepted();
        UMSDK.acceptedTerms();
        Robolectric.buildService(LocalService.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).create();

        waitFor(() -> Math.abs(VirtualClock.getInstance().getCurrentVirtualTime() - System.currentTimeMillis()) < 60000);
    }

    @Test
    public void hourlyTaskFetchesNewRevisionsOfBothStoresAndRecordsTheDownload() throws Exception {
        // The registration's download was recorded, and its settings offer what the screens need.
        assertTrue(InternalSettings.getInstance().getLong("lastSettingsDownloadVirtualTime") > 0);
        assertTrue(UMSDK.isPrivacyModeEnabled());
        assertEquals(4, UMSDK.getSupportPasscode().length());

        // The server has newer revisions than the device.
        staleSettings();
        SettingsBatchEditor internal = InternalSettings.getInstance().getEditor();
        internal.setLong("lastSettingsDownloadVirtualTime", 0L);
        internal.commitChanges();

        new AlarmReceiver().onReceive(RuntimeEnvironment.getApplication(), new Intent().putExtra("TASK_ID", 1));

        waitFor(() -> "Anna".equals(UMSDK.getDisplayName())
                && "7".equals(SurveySettings.getInstance().getString("daysTotal"))
                && InternalSettings.getInstance().getLong("lastSettingsDownloadVirtualTime") > 0);
    }

    @Test
    public void restartButtonOfTheSupportScreenRestartsTheDiaryAndFetchesBothStores() throws Exception {
        staleSettings();
        Activity support = Robolectric.buildActivity(SupportDataActivity.class).setup().get();
        View restart = support.findViewById(R.id.SettingsDataRestartDiary);
        assertEquals(View.VISIBLE, restart.getVisibility());

        restart.performClick();

        waitFor(() -> broadcasts.contains("ACTION_RESTART_DIARY_SUCCEEDED"));
        waitFor(() -> "Anna".equals(UMSDK.getDisplayName())
                && !TextUtils.isEmpty(SurveySettings.getInstance().getString("touchpointsStartDate")));
    }

    private static void staleSettings() {
        SettingsBatchEditor passive = PassiveSettings.getInstance().getEditor();
        passive.setInteger("revision", 0);
        passive.setString("displayName", "");
        passive.commitChanges();
        SettingsBatchEditor survey = SurveySettings.getInstance().getEditor();
        survey.setInteger("revision", 0);
        survey.setString("daysTotal", "");
        survey.commitChanges();
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
