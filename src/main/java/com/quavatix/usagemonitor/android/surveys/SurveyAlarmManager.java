package com.quavatix.usagemonitor.android.surveys;

import com.quavatix.usagemonitor.android.scheduler.TaskScheduler;
import com.quavatix.usagemonitor.android.utils.DateFormatter;
import com.quavatix.usagemonitor.android.utils.RMLog;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * This class implements alarms to trigger other tasks which need to be performed
 * at a certain time of day. It sets an alarm for a fixed time (12 noon) to check
 * for surveys that have now expired.
 */
public class SurveyAlarmManager {

    /**
     * Targets noon today in the default time zone, or noon tomorrow if that has passed. At exactly
     * noon the alarm is not moved, so the delay is at or just below zero.
     */
    static void scheduleSurveyAlarm() {
        // set alarm for noon
        Calendar now = Calendar.getInstance(Locale.US);
        Calendar surveyAlarm = Calendar.getInstance(Locale.US);
        surveyAlarm.set(Calendar.HOUR_OF_DAY, 12);
        surveyAlarm.set(Calendar.MINUTE, 0);
        surveyAlarm.set(Calendar.SECOND, 0);
        surveyAlarm.set(Calendar.MILLISECOND, 0);

        if (surveyAlarm.before(now)) {
            // we have passed the alarm time for today so schedule the next alarm
            // for tomorrow
            surveyAlarm.add(Calendar.DAY_OF_YEAR, 1);
        }

        // Calculate number of millis until the surveyAlarm and schedule the expiry task
        long mSecsFromNow = surveyAlarm.getTimeInMillis() - System.currentTimeMillis();
        TaskScheduler.schedule(3, mSecsFromNow, false);
        RMLog.logV("SurveyAlarmManager - set alarm for " + DateFormatter.formatTimestamp(surveyAlarm.getTime()));
    }

    /**
     * Rescheduling happens last, so an exception earlier in this method leaves no next alarm.
     */
    public static void onSurveyExpiryAlarm() {
        SurveyManager.getInstance().refresh();

        // Look for registration/oneTimeSurvey instances relative to a date five days from now
        Calendar surveysExpiryDateTime = Calendar.getInstance(Locale.US);
        // The cutoff passed on is five days ahead of now, not the current time.
        surveysExpiryDateTime.add(Calendar.DAY_OF_YEAR, 5);

        List<SurveyDefinition.SurveyType> surveyTypes = Arrays.asList(SurveyDefinition.SurveyType.REGISTRATION,
                SurveyDefinition.SurveyType.ONE_TIME_SURVEY);
        List<SurveyInstance> missedSurveyInstances = SurveyManager.getInstance().findExpiredInstances(surveyTypes, surveysExpiryDateTime);

        // Notifications are shown or hidden on every run, so they always track the result of this
        // check.
        if (missedSurveyInstances.size() > 0) {
            SurveyNotifications.showSurveyNotifications();
        } else {
            SurveyNotifications.hideSurveyNotifications();
        }

        // Schedule the next survey expiry alarm
        scheduleSurveyAlarm();
    }
}
