/*
 * Drives the touchpoints diary end to end on the device. Setup registers and waits until the
 * synced survey settings name both the half-hour and the late-in-day definitions. Each test then
 * stores reminder times, and usually a wake time, through TouchpointsManager, and inspects the
 * surveys, notifications and scheduled tasks this produces. The helpers enforce the order the
 * manager needs: reminder times first, then the wake time that makes surveys due. The manager
 * singletons and the default time zone are shared, and the zone is restored after every test
 * because one test changes it.
 */
package com.quavatix.usagemonitor.android.touchpoints;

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
import android.provider.Settings;

import com.quavatix.usagemonitor.android.TestSupport;
import com.quavatix.usagemonitor.android.UMSDK;
import com.quavatix.usagemonitor.android.scheduler.TaskScheduler;
import com.quavatix.usagemonitor.android.settings.SettingsBatchEditor;
import com.quavatix.usagemonitor.android.settings.SurveySettings;
import com.quavatix.usagemonitor.android.surveys.SurveyDefinition;
import com.quavatix.usagemonitor.android.surveys.SurveyInstance;
import com.quavatix.usagemonitor.android.surveys.SurveyManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

/**
 * A touchpoints diary panel from the server stand-in (survey-touchpoints.json, diary from today,
 * sleep mode 1) generating its half-hour and late-in-day surveys on the device.
 */
@RunWith(RobolectricTestRunner.class)
public class TouchpointsPanelTest {
    /**
     * Provides the panel configuration that registration syncs.
     */
    @Rule
    public final TestSupport.Server store = new TestSupport.Server();

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications =
            (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    private final TouchpointsManager touchpoints = TouchpointsManager.getInstance();
    private final SurveyManager surveys = SurveyManager.getInstance();
    private final TimeZone timeZone = TimeZone.getDefault();

    @Before
    public void registerForTheDiary() throws Exception {
        store.start();
        TestSupport.register(() -> UMSDK.registerWithEmail("anna@example.com", "anna-pass-1"));
        final SurveySettings settings = SurveySettings.getInstance();
        // Setup polls because the sync writes these settings in the background; both definition
        // ids must be present before surveys are generated from them.
        waitFor(() -> "hh1".equals(settings.getString("touchpointsLatestHalfHourSurveyDef"))
                && "lid1".equals(settings.getString("touchpointsLatestLateInDaySurveyDef"))
                // The sync's image downloads end too, so none outlives the test.
                && !surveys.surveyDownloadInProgress());
        assertTrue(touchpoints.isTouchpointsEnabled());
        assertTrue(touchpoints.isDiarySetupRequired());
    }

    @After
    public void restoreTimeZone() {
        TimeZone.setDefault(timeZone);
    }

    @Test
    public void diaryGeneratesHalfHourAndLateInDaySurveys() {
        Calendar wake = setUpDiaryAndWakeTwoHoursAgo();

        List<SurveyInstance> lateInDay = surveys.getPendingSurveys(SurveyDefinition.SurveyType.TOUCHPOINTS_LATE_IN_DAY);
        assertEquals(1, lateInDay.size());
        // The late-in-day survey id carries the panel start date in milliseconds.
        assertEquals("TP_LATE_IN_DAY_" + touchpoints.getPanelStartDate().getTimeInMillis(), lateInDay.get(0).getId());
        assertNotNull(shadowOf(notifications).getNotification(10));
        // Noon survey check, wake-up reminder, next late-in-day survey due, late-in-day reminder.
        for (int task = 3; task <= 6; task++) {
            assertTrue("task " + task, TaskScheduler.isScheduled(task));
        }

        // One survey per half hour from the wake time on, the first one partial.
        List<SurveyInstance> halfHour = surveys.getPendingSurveys(SurveyDefinition.SurveyType.TOUCHPOINTS_HALF_HOUR);
        // Two hours from the wake time give at least four half-hour surveys; the first is partial
        // unless the wake time falls exactly on a half hour.
        assertTrue(halfHour.size() >= 4);
        // Each survey starts where the previous one was created, and every creation time lies on
        // :00 or :30. For example, a wake time of 10:17 with the clock at 12:17 gives surveys
        // created at 10:30, 11:00, 11:30 and 12:00, the first covering 10:17 to 10:30.
        Calendar start = wake;
        for (SurveyInstance survey : halfHour) {
            assertEquals(start.getTimeInMillis(), survey.getTouchpointsSurveyStartDate().getTimeInMillis());
            assertEquals("TP_HALF_HOUR_" + start.getTimeInMillis(), survey.getId());
            assertEquals(0, survey.getCreatedDate().get(Calendar.MINUTE) % 30);
            start = survey.getCreatedDate();
        }
        // After the loop, start holds the last creation time, which must be under half an hour
        // ago, so no finished slot is missing at the end.
        assertTrue(Calendar.getInstance().getTimeInMillis() - start.getTimeInMillis() < 30 * 60 * 1000);
    }

    /** A wake time from before the panel: the half-hour surveys begin with the panel's first survey day. */
    @Test
    public void wakeTimeBeforeThePanelStartsNoHalfHourSurveyBeforeIt() {
        SettingsBatchEditor editor = SurveySettings.getInstance().getEditor();
        // Turning touchpointsHalfHourExpire off keeps expiry from hiding surveys generated for
        // earlier days, so the loop below sees every one.
        editor.setBoolean("touchpointsHalfHourExpire", false);
        editor.commitChanges();
        setUpDiary();
        Calendar wake = touchpoints.getPanelStartDate();
        // Moves the wake time three days before the panel start.
        wake.add(Calendar.DAY_OF_YEAR, -3);
        touchpoints.setWakeAndSleepTimes(wake, null);

        // Fetched again instead of reusing wake, which was already moved back three days.
        Calendar dayBefore = touchpoints.getPanelStartDate();
        dayBefore.add(Calendar.DAY_OF_YEAR, -1);
        List<SurveyInstance> halfHour = surveys.getPendingSurveys(SurveyDefinition.SurveyType.TOUCHPOINTS_HALF_HOUR);
        assertFalse(halfHour.isEmpty());
        for (SurveyInstance survey : halfHour) {
            // No half-hour survey may start before the day preceding the panel start.
            assertFalse(survey.getTouchpointsSurveyStartDate().before(dayBefore));
        }
    }

    /** SurveyManager.onSurveyExpired mend: the last half-hour survey expiring cancels its reminder. */
    @Test
    public void lastHalfHourSurveyExpiringCancelsItsReminder() {
        setUpDiaryAndWakeTwoHoursAgo();
        // This check posts reminder notification 12, which the expiry below must remove again.
        TouchpointsAlarmManager.checkPendingHalfHourSurvey();
        assertNotNull(shadowOf(notifications).getNotification(12));

        Calendar past = Calendar.getInstance();
        past.add(Calendar.MINUTE, -1);
        for (SurveyInstance survey : surveys.getPendingSurveys(SurveyDefinition.SurveyType.TOUCHPOINTS_HALF_HOUR)) {
            // Gives every pending half-hour survey an expiry one minute in the past; refresh is
            // what then processes the expiries.
            survey.setExpiryDate(past);
        }
        surveys.refresh();

        assertEquals(0, surveys.countPendingSurveys(SurveyDefinition.SurveyType.TOUCHPOINTS_HALF_HOUR));
        assertNull(shadowOf(notifications).getNotification(12));
    }

    /** LocalisedString.java:211/236 mend: in the afternoon the practice times are 12:00-12:30 of today. */
    @Test
    public void practiceHalfHourSurveyShowsNoonInTheAfternoon() {
        // Picks a zone in which local time is afternoon: GMT+0 if UTC is already 12:00 or later,
        // otherwise offset 14 minus the UTC hour, so UTC 09:00 gives GMT+5 and local 14:00.
        int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", utcHour >= 12 ? 0 : 14 - utcHour)));
        // The 24-hour setting makes the range print as 12:00 and 12:30, the form the expected
        // title uses.
        Settings.System.putString(app.getContentResolver(), Settings.System.TIME_12_24, "24");

        String id = touchpoints.generatePracticeHalfHourSurvey("Practice", "");
        SurveyInstance practice = surveys.getSurveyInstance(id);
        // Moves to the question whose title the assertion reads.
        practice.moveToNextQuestion();

        assertEquals("Between 12:00 and 12:30, did you see any advert?",
                practice.getCurrentQuestion().getTitle().getText(practice));
    }

    /**
     * Diary setup as the reminder screens store it (late-in-day reminder at 00:00, so today's is
     * due already), then the wake-up time entered on the sleep/wake screen.
     */
    private Calendar setUpDiaryAndWakeTwoHoursAgo() {
        setUpDiary();

        Calendar wake = Calendar.getInstance();
        wake.add(Calendar.HOUR_OF_DAY, -2);
        // Milliseconds are zeroed because start dates and ids are compared with this value to the
        // millisecond.
        wake.set(Calendar.MILLISECOND, 0);
        // Only the wake time is set; the sleep time is left null.
        touchpoints.setWakeAndSleepTimes(wake, null);
        return wake;
    }

    /** The reminder times as the diary setup screens store them; a wake or sleep time is then owed. */
    private void setUpDiary() {
        touchpoints.setTouchpointsWakeUpReminderTime(TouchpointsDateUtils.parseTime("07:00:00"));
        touchpoints.setTouchpointsLateInDayReminderTime(TouchpointsDateUtils.parseTime("00:00:00"));
        // The panel must already have started and the manager must be waiting for a wake or sleep
        // time before the callers supply one.
        assertTrue(touchpoints.getDayOfPanel() >= 1);
        assertTrue(touchpoints.isWakeOrSleepTimeRequired());
    }
}
