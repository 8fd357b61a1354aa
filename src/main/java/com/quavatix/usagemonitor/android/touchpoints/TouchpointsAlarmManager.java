/*
 * Schedules the touchpoint reminder alarms through TaskScheduler, using integer alarm types 4 to 7
 * and times of day stored in SurveySettings as HH:mm:ss strings. The wake-up and late-in-day
 * reminders read their time setting, roll it to the next future occurrence no earlier than the
 * touchpointsStartDate day, and pass it to setAlarm; the sleep alarm and the two-hour reminder
 * take a Calendar from the caller. setAlarm either schedules by delay from now or, once
 * TouchpointsManager reports the panel complete, cancels that alarm type instead.
 * handleLateInDayReminder schedules the next late reminder itself, so that reminder keeps
 * repeating until the panel completes.
 */
package com.quavatix.usagemonitor.android.touchpoints;

import android.text.TextUtils;

import com.quavatix.usagemonitor.android.scheduler.TaskScheduler;
import com.quavatix.usagemonitor.android.settings.SurveySettings;
import com.quavatix.usagemonitor.android.surveys.SurveyDefinition;
import com.quavatix.usagemonitor.android.surveys.SurveyManager;
import com.quavatix.usagemonitor.android.utils.DateFormatter;
import com.quavatix.usagemonitor.android.utils.RMLog;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class TouchpointsAlarmManager {

    /**
     * Does nothing when the wake-up time setting is empty, so in that case no wake-up alarm is
     * either set or cancelled.
     */
    static void scheduleWakeUpReminder() {
        String settingKey = "touchpointsWakeUpReminderTime";
        if (isTimeSet(settingKey)) {
            Calendar when = getNextAlarmTime(settingKey);
            setAlarm(4, when);
        }
    }

    /**
     * Checks the same alarm type 4 that scheduleWakeUpReminder passes to setAlarm.
     */
    static boolean isWakeUpReminderScheduled() {
        return TaskScheduler.isScheduled(4);
    }

    public static void updateWakeUpAlarms() {
        int sleepMode = SurveySettings.getInstance().getInteger("touchpointsSleepMode");

        // show the wake/sleep prompt unless sleep mode is 1 and no wake or sleep time is required
        if (sleepMode != 1 ||
                TouchpointsManager.getInstance().isWakeOrSleepTimeRequired()) {
            TouchpointsNotifications.showWakeOrSleepNotification();
        }

        // The wake-up reminder is rescheduled whether or not the prompt was shown.
        scheduleWakeUpReminder();
    }

    /**
     * Unlike the daily reminders, the time comes from the caller and is neither rolled forward nor
     * moved to the start date.
     */
    static void scheduleSleepAlarm(Calendar when) {
        setAlarm(5, when);
    }

    public static void refreshSurveys() {
        SurveyManager.getInstance().refresh();
    }

    static void scheduleLateInDayReminder() {
        String settingKey = "touchpointsLateInDayReminderTime";
        if (isTimeSet(settingKey)) {
            Calendar when = getNextAlarmTime(settingKey);
            setAlarm(6, when);
        }
    }

    static boolean isLateInDayReminderScheduled() {
        return TaskScheduler.isScheduled(6);
    }

    /**
     * While the panel is incomplete, it optionally shows the notification and then schedules the
     * next occurrence; when this runs after the configured time, getNextAlarmTime moves it to
     * tomorrow. Once the panel is complete, nothing is shown and nothing is rescheduled.
     */
    public static void handleLateInDayReminder() {
        if (!TouchpointsManager.getInstance().isPanelComplete()) {
            if (SurveySettings.getInstance().getBoolean("touchpointsShowUKLateReminder")) {
                TouchpointsNotifications.showUKLateReminderNotification();
            }
            scheduleLateInDayReminder();
        }
    }

    static void scheduleTwoHourReminder(Calendar sleepTime) {
        // Schedule a reminder 2 hours after the given time, unless both the wake up and the late in the day
        // reminder times are set and the current time is either between (late in the day reminder - 1 hour)
        // and (wake up reminder - 2 hours), or after the next (late in the day reminder - 1 hour).

        boolean shouldScheduleAlarm = true;

        // is wake up time set?
        String settingKey = "touchpointsWakeUpReminderTime";
        if (isTimeSet(settingKey)) {

            // Worked example with wake-up 07:00:00 and late-in-day 21:00:00: wakeUpTimeToday is
            // 05:00 today, lateTimeToday is 20:00 today and lateTimeYesterday is 20:00 yesterday.
            // At 03:00 the first branch skips, at 22:00 the second branch skips, and at 12:00 the
            // alarm is set.
            Calendar now = Calendar.getInstance(Locale.US);

            // 2 hours before the wake up reminder time
            Calendar wakeUpTimeToday = getTodayTime(settingKey);
            wakeUpTimeToday.add(Calendar.HOUR_OF_DAY, -2);
            // If subtracting two hours crossed midnight, for example a 01:00 wake-up giving 23:00
            // yesterday, the date moves forward so the morning boundary falls on today.
            if (now.get(Calendar.DAY_OF_YEAR) != wakeUpTimeToday.get(Calendar.DAY_OF_YEAR)) {
                wakeUpTimeToday.add(Calendar.DAY_OF_YEAR, 1);
            }

            // check late in the day reminder time
            settingKey = "touchpointsLateInDayReminderTime";
            if (isTimeSet(settingKey)) {

                Calendar lateTimeToday = getTodayTime(settingKey);
                lateTimeToday.add(Calendar.HOUR_OF_DAY, -1);
                // Keeps the evening boundary on or after the morning boundary by moving it to
                // tomorrow when the late time minus one hour is earlier in the day.
                if (lateTimeToday.before(wakeUpTimeToday)) {
                    lateTimeToday.add(Calendar.DAY_OF_YEAR, 1);
                }

                Calendar lateTimeYesterday = getTodayTime(settingKey);
                lateTimeYesterday.add(Calendar.HOUR_OF_DAY, -1);
                // Builds the previous evening's boundary by moving the same time back a day when
                // it falls after the morning boundary, so the early-morning window runs from it to
                // wakeUpTimeToday.
                if (lateTimeYesterday.after(wakeUpTimeToday)) {
                    lateTimeYesterday.add(Calendar.DAY_OF_YEAR, -1);
                }

                if (now.after(lateTimeYesterday) && now.before(wakeUpTimeToday)) {
                    RMLog.logV("TouchpointsAlarmManager - skipping 2 hr reminder alarm, as it's too early in the morning");
                    shouldScheduleAlarm = false;
                }
                else if (now.after(lateTimeToday)) {
                    RMLog.logV("TouchpointsAlarmManager - skipping 2 hr reminder alarm, as it's too late at night");
                    shouldScheduleAlarm = false;
                }
            }
        }

        if (shouldScheduleAlarm) {
            Calendar alarmTime = Calendar.getInstance(Locale.US);
            // Copies the caller's Calendar before adding two hours, so sleepTime itself is not
            // modified.
            alarmTime.setTime(sleepTime.getTime());
            alarmTime.add(Calendar.HOUR_OF_DAY, 2);

            setAlarm(7, alarmTime);

            RMLog.logV("TouchpointsAlarmManager - set 2 hr reminder alarm for " + DateFormatter.format(alarmTime.getTime()));
        }
    }

    static boolean isTwoHourReminderScheduled() {
        return TaskScheduler.isScheduled(7);
    }

    /**
     * Refreshes survey state before asking whether a half-hour survey is pending, so the
     * notification is based on the refreshed list.
     */
    public static void checkPendingHalfHourSurvey() {
        SurveyManager.getInstance().refresh();
        List<SurveyDefinition.SurveyType> surveyTypes = Arrays.asList(SurveyDefinition.SurveyType.TOUCHPOINTS_HALF_HOUR);
        if (SurveyManager.getInstance().isPendingSurvey(surveyTypes)) {
            TouchpointsNotifications.showHalfHourSurveyNotification();
        }
    }

    /**
     * An empty or missing setting means the reminder is not configured, and callers skip
     * scheduling rather than parse it.
     */
    private static boolean isTimeSet(String settingKey) {
        String alarmTimeStr = SurveySettings.getInstance().getString(settingKey);
        return !TextUtils.isEmpty(alarmTimeStr);
    }

    /**
     * parseTime yields a Calendar on the epoch date, so the current day, month and year are copied
     * in while the parsed hour, minute and second are kept.
     */
    private static Calendar getTodayTime(String settingKey) {
        String alarmTimeStr = SurveySettings.getInstance().getString(settingKey);
        Calendar todayTime = TouchpointsDateUtils.parseTime(alarmTimeStr);
        Calendar today = Calendar.getInstance(Locale.US);
        todayTime.set(Calendar.DAY_OF_MONTH, today.get(Calendar.DAY_OF_MONTH));
        todayTime.set(Calendar.MONTH, today.get(Calendar.MONTH));
        todayTime.set(Calendar.YEAR, today.get(Calendar.YEAR));

        return todayTime;
    }

    /**
     * Example with setting 07:00:00: at 06:00 the result is 07:00 today, and at 08:15 it is 07:00
     * tomorrow. If the start date is later still, only the date is replaced and 07:00 is kept.
     */
    private static Calendar getNextAlarmTime(String settingKey) {
        Calendar nextAlarmTime = getTodayTime(settingKey);
        Calendar now = Calendar.getInstance(Locale.US);

        if (nextAlarmTime.compareTo(now) < 0) {
            // time has elapsed today, schedule for same time tomorrow
            nextAlarmTime.add(Calendar.DAY_OF_YEAR, 1);
        }

        // adjust date, not time, to be at least equal to the start date
        String startDateStr = SurveySettings.getInstance().getString("touchpointsStartDate");
        if (!TextUtils.isEmpty(startDateStr)) {
            Calendar startDate = TouchpointsDateUtils.parseDate(startDateStr);

            // parseDate gives midnight of the start date, so only a time on an earlier day
            // compares as earlier and gets moved onto the start date.
            if ((startDate != null) && (nextAlarmTime.compareTo(startDate) < 0)) {
                // time is before start date, set to start date
                nextAlarmTime.set(Calendar.DAY_OF_MONTH, startDate.get(Calendar.DAY_OF_MONTH));
                nextAlarmTime.set(Calendar.MONTH, startDate.get(Calendar.MONTH));
                nextAlarmTime.set(Calendar.YEAR, startDate.get(Calendar.YEAR));
            }
        }

        return nextAlarmTime;
    }

    /**
     * The delay handed to TaskScheduler is the target time minus the current clock in
     * milliseconds. When the panel is complete, the same type is cancelled instead, so any
     * scheduling call that reaches here stops its alarm after completion.
     */
    private static void setAlarm(int type, Calendar when) {
        if (TouchpointsManager.getInstance().isPanelComplete()) {
            // panel is complete, cancel this alarm
            TaskScheduler.cancel(type);
            RMLog.logV("TouchpointsAlarmManager - cancelled alarm " + type + " (panel complete)");
        }
        else {
            TaskScheduler.schedule(type, when.getTimeInMillis() - System.currentTimeMillis(), false);
            RMLog.logV("TouchpointsAlarmManager - set alarm " + type + " for " + DateFormatter.format(when.getTime()));
        }
    }
}
