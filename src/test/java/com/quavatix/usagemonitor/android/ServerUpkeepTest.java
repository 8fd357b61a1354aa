/*
 * Robolectric tests against a local PanelServer started by the Server rule. Each test begins with
 * an email registration whose success broadcast is acknowledged and whose survey download has
 * finished. The tests then make the device's state stale or wrong and wait until the SDK's
 * background work brings it back in line with the server's data.
 */
package com.quavatix.usagemonitor.android;

import static com.quavatix.usagemonitor.android.TestSupport.broadcasts;
import static com.quavatix.usagemonitor.android.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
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

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * What keeps a registered device in step with the server stand-in: the time sync as monitoring
 * starts, the hourly settings check and the diary restart of the support screen.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerUpkeepTest {
    @Rule
    public final TestSupport.Server store = new TestSupport.Server();

    @Before
    public void register() throws Exception {
        store.start();
        TestSupport.register(() -> UMSDK.registerWithEmail("anna@example.com", "anna-pass-1"));
        // Ensures the registration's download has finished before a test changes SurveySettings.
        waitFor(() -> !SurveyManager.getInstance().surveyDownloadInProgress());
    }

    @Test
    public void monitoringServiceStartPutsAWrongBootTimeRightByTheServersClock() throws Exception {
        SettingsBatchEditor clock = TimeCorrectionSettings.getInstance().getEditor();
        // The test sets bootDateTime to 0 and then waits until the virtual time is within 60000 ms
        // of System.currentTimeMillis(), which it takes as the sign that the sync ran.
        clock.setLong("bootDateTime", 0L);
        clock.commitChanges();

        UMSDK.recordLegalsAccepted();
        UMSDK.acceptedTerms();
        // Only create() is run, with no start command, so the correction must come from the
        // service's creation path.
        Robolectric.buildService(LocalService.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).create();

        waitFor(() -> Math.abs(VirtualClock.getInstance().getCurrentVirtualTime() - System.currentTimeMillis()) < 60000);
    }

    @Test
    public void hourlyTaskFetchesNewRevisionsOfBothStoresAndRecordsTheDownload() throws Exception {
        // The registration's download was recorded.
        assertTrue(InternalSettings.getInstance().getLong("lastSettingsDownloadVirtualTime") > 0);

        // The server has newer revisions than the device.
        staleSettings();
        SettingsBatchEditor internal = InternalSettings.getInstance().getEditor();
        // Zeroed so that a value above 0 after the task can only come from a newly recorded
        // download.
        internal.setLong("lastSettingsDownloadVirtualTime", 0L);
        internal.commitChanges();

        // Calls the alarm receiver directly with TASK_ID 1 instead of waiting for an alarm.
        new AlarmReceiver().onReceive(RuntimeEnvironment.getApplication(), new Intent().putExtra("TASK_ID", 1));

        // The three conditions cover both stores and the bookkeeping: the passive display name,
        // the survey's daysTotal, and the download timestamp.
        waitFor(() -> "Anna".equals(UMSDK.getDisplayName())
                && "7".equals(SurveySettings.getInstance().getString("daysTotal"))
                && InternalSettings.getInstance().getLong("lastSettingsDownloadVirtualTime") > 0);
    }

    @Test
    public void restartButtonOfTheSupportScreenRestartsTheDiaryAndFetchesBothStores() throws Exception {
        staleSettings();
        List<Intent> restarted = broadcasts("ACTION_RESTART_DIARY_SUCCEEDED");
        Activity support = Robolectric.buildActivity(SupportDataActivity.class).setup().get();
        View restart = support.findViewById(R.id.SettingsDataRestartDiary);
        assertEquals(View.VISIBLE, restart.getVisibility());

        restart.performClick();

        // The success broadcast alone is not enough; the second wait requires values from both
        // stores to have been fetched again.
        waitFor(() -> !restarted.isEmpty());
        waitFor(() -> "Anna".equals(UMSDK.getDisplayName())
                && !TextUtils.isEmpty(SurveySettings.getInstance().getString("touchpointsStartDate")));
    }

    /**
     * Revision 0 sets both stores back, and the emptied displayName and daysTotal give the tests
     * values that change only when the server's copies are fetched.
     */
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
}
