/*
 * Runs a multi-day survey diary: it creates half-hour and late-in-day surveys as time passes,
 * expires or deletes them when settings change, and keeps reminder alarms and notifications in
 * step. One lazily created instance registers itself with SurveyManager and SurveySettings in
 * initialise. After that, settings changes, refreshes, survey completions, expiries and new
 * definitions drive all of its work. Progress is kept only as date-time strings in settings (the
 * last half-hour marker, the last late-in-day marker and the last wake/sleep entry), which the
 * generators read and move forward. Panel day numbers are counted from an anchor taken from the
 * start date, and reminder times and wake/sleep entries are also queued as signed JSON payloads in
 * the environment's survey cache.
 */
package com.quavatix.usagemonitor.android.touchpoints;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.quavatix.usagemonitor.android.AppBroadcastSender;
import com.quavatix.usagemonitor.android.device.Environment;
import com.quavatix.usagemonitor.android.dgp.PayloadCache;
import com.quavatix.usagemonitor.android.dgp.SignedPayload;
import com.quavatix.usagemonitor.android.network.requests.ClientKeyRequest;
import com.quavatix.usagemonitor.android.network.requests.ClientKeyResponse;
import com.quavatix.usagemonitor.android.settings.PassiveSettings;
import com.quavatix.usagemonitor.android.settings.SettingsBatchEditor;
import com.quavatix.usagemonitor.android.settings.SurveySettings;
import com.quavatix.usagemonitor.android.settings.SurveySettingsObserver;
import com.quavatix.usagemonitor.android.surveys.SurveyDefinition;
import com.quavatix.usagemonitor.android.surveys.SurveyInstance;
import com.quavatix.usagemonitor.android.surveys.SurveyManager;
import com.quavatix.usagemonitor.android.utils.DateFormatter;
import com.quavatix.usagemonitor.android.utils.RMLog;
import com.quavatix.usagemonitor.android.utils.VirtualClock;
import com.quavatix.usagemonitor.android.utils.VirtualDate;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class TouchpointsManager implements SurveyManager.SurveyManagerObserver, SurveySettingsObserver{
    /**
     * Values of the touchpointsSleepMode setting. Every check in this class compares only against
     * SLEEP_MODE_2, so any other stored value takes the same path as mode 1.
     */
    public static final int SLEEP_MODE_1 = 1;
    /**
     * Mode 2 anchors days at midnight and allows only one pending half-hour survey at a time. It
     * also never asks for wake/sleep entries and forces onlyShowOldestHalfHourSurvey to true.
     */
    public static final int SLEEP_MODE_2 = 2;

    /**
     * The survey settings singleton, which holds all state for this class; every write goes
     * through a batch editor followed by commitChanges.
     */
    private final SurveySettings settings;

    /**
     * The single shared instance, created on first getInstance and also the object that initialise
     * and uninitialise register.
     */
    private static TouchpointsManager instance;
    private static final Object LOCK = new Object();

    /**
     * Creation is guarded by LOCK so concurrent first calls still produce one instance.
     */
    public static TouchpointsManager getInstance() {
        synchronized (LOCK) {
            if (instance == null) {
                instance = new TouchpointsManager();
            }
            return instance;
        }
    }

    private TouchpointsManager() {
        settings = SurveySettings.getInstance();
    }

    /**
     * Registers the static instance, which only getInstance sets, so call this on the object
     * returned by getInstance.
     */
    public void initialise(){
        RMLog.logV("TouchpointsManager initialise");
        SurveyManager.getInstance().addObserver(instance);
        settings.addObserver(instance);
    }

    /**
     * Only one instance exists, so this and instance are the same object and both registrations
     * made by initialise are undone.
     */
    public void uninitialise(){
        RMLog.logV("TouchpointsManager uninitialise");
        settings.removeObserver(this);
        SurveyManager.getInstance().removeObserver(instance);
    }

    @Override
    public void onSurveySettingsModified(Set<String> keysModified) {
        RMLog.logV("TouchpointsManager onSurveySettingsModified");

        if (keysModified.contains("touchpointsWakeUpReminderTime") ||
                keysModified.contains("touchpointsLateInDayReminderTime")) {
            sendSettingsDgpFile();
        }
        if (keysModified.contains("touchpointsSleepMode") ||  keysModified.contains("touchpointsStartDate")){
            // Expiry and notification cancellation come before the marker reset, so no survey
            // built under the old mode or start date stays answerable.
            expirePendingSurveys();

            TouchpointsNotifications.cancelLateInDayNotification();
            TouchpointsNotifications.cancelUKLateReminderNotification();
            TouchpointsNotifications.cancelHalfHourSurveyNotification();
            TouchpointsNotifications.cancelWakeOrSleepNotification();

            // In mode 2 the half-hour marker is seeded so that generation restarts at the
            // beginning of the start day; in other modes both markers are cleared and generation
            // waits for a new marker.
            if (settings.getInteger("touchpointsSleepMode") == SLEEP_MODE_2){

                String startDateStr = settings.getString("touchpointsStartDate");
                // An empty or unparsable start date leaves both markers untouched in mode 2.
                if (TextUtils.isEmpty(startDateStr) == false) {
                    Calendar startDate = TouchpointsDateUtils.parseDate(startDateStr);
                    if (startDate != null) {
                        // The mode 2 anchor is midnight after the start day, so stepping back one
                        // day lands on the midnight that begins the start day. The forced write
                        // replaces any existing marker, even a later one.
                        Calendar lastSurveyDate = (Calendar) getSurveyDayAnchor(startDate).clone();
                        lastSurveyDate.add(Calendar.DAY_OF_YEAR,-1);   //go back one day
                        setSurveyDateIfEarlier(lastSurveyDate, "touchpointsDateOfLastHalfHourSurvey", true);

                        SettingsBatchEditor editor = settings.getEditor();
                        editor.removeSetting("touchpointsDateOfLastLateInDaySurvey");
                        editor.commitChanges();
                    }
                }
            }else{
                SettingsBatchEditor editor = settings.getEditor();
                editor.removeSetting("touchpointsDateOfLastLateInDaySurvey");
                editor.removeSetting("touchpointsDateOfLastHalfHourSurvey");
                editor.commitChanges();
            }
        }
        if (keysModified.contains("touchpointsStartDate")){
            TouchpointsAlarmManager.scheduleWakeUpReminder();
        }
    }

    /**
     * Marks every pending late-in-day and half-hour survey as expired; surveys of other types are
     * left alone.
     */
    private void expirePendingSurveys() {
        List<SurveyDefinition.SurveyType> types = Arrays.asList(
                SurveyDefinition.SurveyType.TOUCHPOINTS_LATE_IN_DAY,
                SurveyDefinition.SurveyType.TOUCHPOINTS_HALF_HOUR);

        List<SurveyInstance> instances = SurveyManager.getInstance().getPendingSurveys(types);
        for(SurveyInstance instance : instances){
            instance.setExpired();
        }
    }

    /**
     * Writes newDate when force is true or when nothing is stored. Otherwise it writes only when
     * the stored date is not after newDate, so an equal or later newDate replaces the stored
     * value. Every call in this class passes true.
     */
    private void setSurveyDateIfEarlier(Calendar newDate, String settingKey, boolean force) {
        String dateStr = settings.getString(settingKey);
        boolean update = force;
        if (update == false) {
            if (TextUtils.isEmpty(dateStr)) {
                update = true;
            } else {
                Calendar date = TouchpointsDateUtils.parseDateAndTime(dateStr);
                if (date.after(newDate) == false) {
                    update = true;
                }
            }
        }
        if (update) {
            SettingsBatchEditor editor = settings.getEditor();
            editor.setString(settingKey, TouchpointsDateUtils.formatDateTime(newDate));
            editor.commitChanges();
        }
    }

    /**
     * Half-hour surveys are shown oldest-first either by explicit setting or whenever sleep mode 2
     * is active.
     */
    public final boolean onlyShowOldestHalfHourSurvey() {
        boolean oldestFlag = settings.getBoolean("touchpointsOnlyShowOldestHalfHourSurvey");
        int sleepMode = settings.getInteger("touchpointsSleepMode");

        return (oldestFlag || sleepMode == TouchpointsManager.SLEEP_MODE_2);
    }

    @Override
    public void onRefresh() {
        if (settings.getBoolean("touchpointsEnabled") &&
                getDayOfPanel() > 0) {
            RMLog.logV("TouchpointsManager onRefresh - getDayOfPanel == " + getDayOfPanel());
            RMLog.logV("TouchpointsManager onRefresh - numberOfDaysInPanel == " + numberOfDaysInPanel());

            // Half-hour surveys are not generated up to now while a wake/sleep entry is owed,
            // because setWakeAndSleepTimes will generate them once the sleep and wake times are
            // known. Late-in-day generation does not depend on this.
            if (isWakeOrSleepTimeRequired() == true) {
                RMLog.logV("TouchpointsManager onRefresh - isWakeOrSleepTimeRequired = true");
            }
            else {
                RMLog.logV("TouchpointsManager onRefresh - isWakeOrSleepTimeRequired = false");
                generateMissingHalfHourSurveys(Calendar.getInstance(Locale.US), false);
            }

            generateMissingLateInDaySurveys();

            // A two-hour reminder is started from now only if none is scheduled and at least one
            // half-hour survey is waiting.
            if (TouchpointsAlarmManager.isTwoHourReminderScheduled() == false &&
                    SurveyManager.getInstance().isPendingSurvey(SurveyDefinition.SurveyType.TOUCHPOINTS_HALF_HOUR)) {
                TouchpointsAlarmManager.scheduleTwoHourReminder(Calendar.getInstance(Locale.US));
            }

            // The late-in-day reminder is kept scheduled until isPanelComplete reports true.
            if (TouchpointsAlarmManager.isLateInDayReminderScheduled() == false && this.isPanelComplete() == false) {
                TouchpointsAlarmManager.scheduleLateInDayReminder();
            }
        }

        if (settings.getBoolean("touchpointsEnabled") &&
                TouchpointsAlarmManager.isWakeUpReminderScheduled() == false) {
            TouchpointsAlarmManager.scheduleWakeUpReminder();
        }
    }

    @Override
    public void onSurveyCompleted(SurveyInstance survey) {
        if (settings.getBoolean("touchpointsEnabled")) {
            if (settings.getInteger("touchpointsSleepMode") == SLEEP_MODE_2) {
                if (survey.getType() == SurveyDefinition.SurveyType.TOUCHPOINTS_HALF_HOUR ||
                        survey.getType() == SurveyDefinition.SurveyType.TOUCHPOINTS_LATE_IN_DAY) {
                    Calendar wakeTime = survey.getEnteredWakeTime();

                    if (wakeTime != null) {
                        String setting = (survey.getType() == SurveyDefinition.SurveyType.TOUCHPOINTS_HALF_HOUR) ?
                                "touchpointsDateOfLastHalfHourSurvey" :
                                "touchpointsDateOfLastLateInDaySurvey";
                        setSurveyDateIfEarlier(wakeTime, setting, true);
                    }
                }
            }

            if (survey.getType() == SurveyDefinition.SurveyType.TOUCHPOINTS_HALF_HOUR) {
                TouchpointsNotifications.cancelHalfHourSurveyNotification();
                // Completing a half-hour survey restarts the two-hour reminder window from now.
                TouchpointsAlarmManager.scheduleTwoHourReminder(Calendar.getInstance(Locale.US));
            }

            if (survey.getType() == SurveyDefinition.SurveyType.TOUCHPOINTS_LATE_IN_DAY) {
                TouchpointsNotifications.cancelLateInDayNotification();    //stop showing any reminders that are visible
            }

            TouchpointsNotifications.cancelUKLateReminderNotification();
        }
    }

    @Override
    public void onSurveyExpired(SurveyInstance survey) {
        if (settings.getBoolean("touchpointsEnabled")) {
            //if we're not left with any more of this surveyType to answer then cancel reminders
            if (SurveyManager.getInstance().isPendingSurvey(SurveyDefinition.SurveyType.TOUCHPOINTS_LATE_IN_DAY) == false) {
                TouchpointsNotifications.cancelLateInDayNotification();
            }

            //if we're not left with any more of this surveyType to answer then cancel reminders
            if (SurveyManager.getInstance().isPendingSurvey(SurveyDefinition.SurveyType.TOUCHPOINTS_HALF_HOUR) == false) {
                TouchpointsNotifications.cancelHalfHourSurveyNotification();
                TouchpointsNotifications.cancelUKLateReminderNotification();
            }
        }
    }

    @Override
    public void onNewSurveyDefinition(SurveyDefinition definition) {
        //remember the latest definition ids for creating new surveys
        if (definition.getType() == SurveyDefinition.SurveyType.TOUCHPOINTS_HALF_HOUR) {
            SettingsBatchEditor editor = settings.getEditor();
            editor.setString("touchpointsLatestHalfHourSurveyDef", definition.getId());
            editor.commitChanges();
        } else if (definition.getType() == SurveyDefinition.SurveyType.TOUCHPOINTS_LATE_IN_DAY) {
            SettingsBatchEditor editor = settings.getEditor();
            editor.setString("touchpointsLatestLateInDaySurveyDef", definition.getId());
            editor.commitChanges();
        }
    }

    /**
     * Never true in mode 2. Otherwise the panel must have started and have a known length. An
     * entry counts for today when its own panel day is at least today's, so one entry is enough
     * for each panel day. For example, a 7-day panel with no entry yet today gives true on days 1
     * to 8 and false from day 9.
     */
    public boolean isWakeOrSleepTimeRequired() {
        if (settings.getInteger("touchpointsSleepMode") == SLEEP_MODE_2) {
            return false;
        }
        int dayOfPanel = getDayOfPanel();
        int daysInPanel = numberOfDaysInPanel();

        if (dayOfPanel > 0 && daysInPanel > 0) {
            String wakeOrSleepDateTime = this.settings.getString("touchpointsDateOfLastWakeOrSleepTime");
            boolean enoughWakeOrSleepsReported = false;

            if (TextUtils.isEmpty(wakeOrSleepDateTime) == false) {
                Calendar wakeOrSleep = TouchpointsDateUtils.parseDateAndTime(wakeOrSleepDateTime);
                int dayDiff = getDayOfPanel(wakeOrSleep);

                if (dayDiff >= dayOfPanel) {
                    enoughWakeOrSleepsReported = true;
                }
            }

            //one more wake/sleep entry is still asked for on the day after the panel ends
            return enoughWakeOrSleepsReported == false ? dayOfPanel <= daysInPanel + 1 : false;
        }

        return false;
    }

    /**
     * The order matters. With a marker and a sleep time, half-hour surveys are first generated up
     * to the exact sleep time, and pending ones created between sleep and wake are then dropped. A
     * wake time then moves the marker forward to the wake time and fills up to now. Finally the
     * entry time is recorded and a survey-day payload is queued.
     */
    public void setWakeAndSleepTimes(Calendar wakeTime, Calendar sleepTime) {
        TouchpointsNotifications.cancelWakeOrSleepNotification();

        // Read once before any generation, so the later comparison with the wake time uses the
        // marker as it stood on entry, not as the sleep-time generation may have advanced it.
        String lastSurveyDgpDateTime = settings.getString("touchpointsDateOfLastHalfHourSurvey");

        if (TextUtils.isEmpty(lastSurveyDgpDateTime) == false && sleepTime != null) {
            RMLog.logV("setWakeAndSleepTimes: sleepTime = " + DateFormatter.format(sleepTime.getTime()));
            generateMissingHalfHourSurveys(sleepTime, true);
            // A null wake time leaves the upper bound open, so every pending half-hour survey
            // created after the sleep time is deleted.
            deletePendingHalfHourSurveysBetween(sleepTime, wakeTime);
        }

        if (wakeTime != null) {
            RMLog.logV("setWakeAndSleepTimes: wakeTime = " + DateFormatter.format(wakeTime.getTime()));

            // A copy is used so the caller's wake time is still intact when it is passed to the
            // survey-day payload.
            Calendar correctedWakeTime = (Calendar) wakeTime.clone();

            if (TextUtils.isEmpty(lastSurveyDgpDateTime) == false) {
                Calendar lastSurvey = TouchpointsDateUtils.parseDateAndTime(lastSurveyDgpDateTime);

                //never move the half hour marker back before the last half hour survey
                if (lastSurvey.after(wakeTime)) {
                    correctedWakeTime.setTime(lastSurvey.getTime());
                }
            }

            SettingsBatchEditor editor = settings.getEditor();
            editor.setString("touchpointsDateOfLastHalfHourSurvey", TouchpointsDateUtils.formatDateTime(correctedWakeTime));
            editor.commitChanges();

            // Fills slots from the new marker up to now. When the marker is already past now, the
            // loop creates nothing.
            generateMissingHalfHourSurveys(Calendar.getInstance(Locale.US), false);
        }

        // The time of entry, not the wake or sleep time, is stored; isWakeOrSleepTimeRequired
        // compares its panel day with today's.
        Calendar wakeOrSleepEntryTime = Calendar.getInstance(Locale.US);
        SettingsBatchEditor editor = settings.getEditor();
        editor.setString("touchpointsDateOfLastWakeOrSleepTime", TouchpointsDateUtils.formatDateTime(wakeOrSleepEntryTime));
        editor.commitChanges();
        sendSurveyDayDgpFile(wakeTime, sleepTime);
    }


    /**
     * These are the same two keys whose change makes onSurveySettingsModified queue a settings
     * payload.
     */
    public boolean isDiarySetupRequired() { //required while either reminder time is unset
        String wakeUpReminderTime = this.settings.getString("touchpointsWakeUpReminderTime");
        String lateInDayReminderTime = this.settings.getString("touchpointsLateInDayReminderTime");
        return TextUtils.isEmpty(wakeUpReminderTime) || TextUtils.isEmpty(lateInDayReminderTime);
    }

    /**
     * Only the time of day is stored. The visible wake/sleep notification is cancelled before the
     * reminder is rescheduled from the new time.
     */
    public final void setTouchpointsWakeUpReminderTime(Calendar time) {
        String timeStr = TouchpointsDateUtils.formatTime(time);
        SettingsBatchEditor editor = settings.getEditor();
        editor.setString("touchpointsWakeUpReminderTime", timeStr);
        editor.commitChanges();

        TouchpointsNotifications.cancelWakeOrSleepNotification();
        TouchpointsAlarmManager.scheduleWakeUpReminder();
    }

    public Calendar getTouchpointsWakeUpReminderTime() {
        return getTimeSetting("touchpointsWakeUpReminderTime");
    }

    /**
     * The refresh runs after the commit, so anything it triggers sees the new reminder time before
     * the UK late reminder is cleared and the late-in-day reminder is rescheduled.
     */
    public final void setTouchpointsLateInDayReminderTime(Calendar time) {
        String timeStr = TouchpointsDateUtils.formatTime(time);
        SettingsBatchEditor editor = settings.getEditor();
        editor.setString("touchpointsLateInDayReminderTime", timeStr);
        editor.commitChanges();

        SurveyManager.getInstance().refresh();
        TouchpointsNotifications.cancelUKLateReminderNotification();
        TouchpointsAlarmManager.scheduleLateInDayReminder();
    }

    public Calendar getTouchpointsLateInDayReminderTime(){
        return getTimeSetting("touchpointsLateInDayReminderTime");
    }

    /**
     * Returns null when the key is unset; otherwise returns whatever parseTime gives for the
     * stored string.
     */
    private Calendar getTimeSetting(String key) {
        String timeStr = this.settings.getString(key);
        return TextUtils.isEmpty(timeStr) == false ? TouchpointsDateUtils.parseTime(timeStr) : null;
    }

    /**
     * Returns the earliest stored start among pending half-hour surveys, or null when none are
     * pending. When two are equal, the first one listed is kept.
     */
    public Calendar getNextHalfHourSurveyTime() {
        Calendar nextTime = null;

        List<SurveyInstance> surveys = SurveyManager.getInstance().getPendingSurveys(SurveyDefinition.SurveyType.TOUCHPOINTS_HALF_HOUR);

        for(SurveyInstance survey : surveys) {
            Calendar time = survey.getTouchpointsSurveyStartDate();

            if (nextTime == null || time.before(nextTime)) {
                nextTime = time;
            }
        }

        return nextTime;
    }

    /**
     * Gives the point from which panel days are counted. In mode 2 it is midnight after
     * surveyStart's day. In other modes it is the late-in-day reminder time on surveyStart's date
     * plus seven hours. For example, the default 21:00 gives 04:00 on the next day, and a 22:30
     * reminder gives 05:30 on the next day.
     */
    private Calendar getSurveyDayAnchor(Calendar surveyStart) {
        Calendar dayAnchor;

        if (settings.getInteger("touchpointsSleepMode") == SLEEP_MODE_2) {
            dayAnchor = (Calendar) surveyStart.clone();
            dayAnchor.set(Calendar.HOUR_OF_DAY, 0);
            dayAnchor.set(Calendar.MINUTE, 0);
            dayAnchor.set(Calendar.SECOND, 0);

            dayAnchor.add(Calendar.DAY_OF_YEAR, 1); //anchor at midnight after the start day

        } else {
            //if no late-in-day reminder time is set, then we assume 21:00:00
            Calendar lateInDayTime = getTouchpointsLateInDayReminderTime();
            if (lateInDayTime == null) {
                lateInDayTime = TouchpointsDateUtils.parseTime("21:00:00");
            }

            //anchor 7 hours after the late-in-day reminder time
            dayAnchor = (Calendar) surveyStart.clone();
            dayAnchor.set(Calendar.HOUR_OF_DAY, lateInDayTime.get(Calendar.HOUR_OF_DAY));
            dayAnchor.set(Calendar.MINUTE, lateInDayTime.get(Calendar.MINUTE));
            dayAnchor.set(Calendar.SECOND, lateInDayTime.get(Calendar.SECOND));
            dayAnchor.add(Calendar.HOUR_OF_DAY, 7);
        }
        return dayAnchor;
    }

    /**
     * Returns 0 when no start date is stored. The count starts from the start date's anchor, so
     * the sleep mode and the late-in-day reminder time affect every day number this class uses.
     */
    public int getDayOfPanel(Calendar when) {
        Calendar start = getPanelStartDate();

        if (start != null) {
            start = getSurveyDayAnchor(start);

            //+2 so that the start day is day 1
            return TouchpointsDateUtils.daysBetween(start, when) + 2;
        } else {
            return 0;
        }
    }

    /**
     * Returns null when the key is empty, and otherwise whatever parseDate gives.
     */
    public Calendar getPanelStartDate() {
        String startDateStr = this.settings.getString("touchpointsStartDate");
        return TextUtils.isEmpty(startDateStr) == false ? TouchpointsDateUtils.parseDate(startDateStr) : null;
    }

    public Calendar getPanelEndDate() {
        String endDateStr = this.settings.getString("touchpointsEndDate");
        return TextUtils.isEmpty(endDateStr) == false ? TouchpointsDateUtils.parseDate(endDateStr) : null;
    }

    public int getDayOfPanel() {
        return getDayOfPanel(Calendar.getInstance(Locale.US));
    }

    /**
     * Returns 0 when either date is missing. For example, a daysBetween of 6 between start and end
     * gives a 7-day panel.
     */
    public int numberOfDaysInPanel() {
        Calendar start = getPanelStartDate();
        Calendar end = getPanelEndDate();

        if (start != null && end != null) {
            //+1 to include the end day
            return TouchpointsDateUtils.daysBetween(start, end) + 1;
        } else {
            return 0;
        }
    }

    public boolean isFirstDayOfPanel() {
        return getDayOfPanel() == 1;
    }

    /**
     * Both checks return false while the panel length is unknown (0), whatever today's day number
     * is.
     */
    public boolean isLastDayOfPanel() {
        int panelLength = numberOfDaysInPanel();
        return panelLength > 0 ? getDayOfPanel() == panelLength : false;
    }

    public boolean isDayAfterLastDayOfPanel() {
        int panelLength = numberOfDaysInPanel();
        return panelLength > 0 ? getDayOfPanel() == panelLength + 1 : false;
    }

    /**
     * Complete only when all of these hold: the panel length is known, today is past the last day,
     * no wake/sleep entry is owed, no survey of any type is pending, and the survey cache holds no
     * unsent payloads. Queued settings and survey-day payloads therefore delay completion until
     * they are gone.
     */
    public boolean isPanelComplete() {
        int panelLength = numberOfDaysInPanel();

        if (panelLength <= 0) {
            return false;
        }

        if (getDayOfPanel() <= panelLength) {
            return false;
        }

        if (isWakeOrSleepTimeRequired()) {
            return false;
        }

        if (SurveyManager.getInstance().isPendingSurvey()) {
            return false;
        }

        int surveysToSend = Environment.getInstance().getSurveyCache().count();

        if (surveysToSend > 0) {
            return false;
        }

        return true;
    }

    /**
     * Both practice generators build from the latest stored definition id of their type, so they
     * need onNewSurveyDefinition to have run first.
     */
    public String generatePracticeHalfHourSurvey(String dateStr, String timeStr) {
        String latestSurveyDefId = settings.getString("touchpointsLatestHalfHourSurveyDef");
        return generatePracticeSurvey(latestSurveyDefId, "PracticeHalfHour", dateStr, timeStr);
    }

    public String generatePracticeLateInTheDaySurvey(String dateStr, String timeStr) {
        String latestSurveyDefId = settings.getString("touchpointsLatestLateInDaySurveyDef");
        return generatePracticeSurvey(latestSurveyDefId, "PracticeLateInDay", dateStr, timeStr);
    }

    /**
     * The instance id is the fixed prefix, so every practice survey of one kind gets the same id.
     * Title and subtitle are the caller's strings as given. Returns the prefix on success and null
     * when makeSurveyInstance returns null.
     */
    private String generatePracticeSurvey(String surveyDefId, String surveyInstancePrefix, String dateStr, String timeStr) {
        String id = null;
        Calendar start = Calendar.getInstance(Locale.US);

        SurveyInstance instance = SurveyManager.getInstance().makeSurveyInstance(
                surveyInstancePrefix, surveyDefId, start, true);

        if (instance != null) {
            instance.setTitle(dateStr);
            instance.setSubtitle(timeStr);
            SurveyManager.getInstance().addSurveyInstance(instance);
            id = surveyInstancePrefix;
        }
        return id;
    }

    /**
     * Creates one survey per half-hour slot from the stored marker up to upTo, then moves the
     * marker to the end of the last survey created. Nothing is done without a marker. A marker
     * already past the last panel day also stops the run.
     */
    private void generateMissingHalfHourSurveys(Calendar upTo, boolean forceIfLess) {
        String lastSurveyTimeStr = settings.getString("touchpointsDateOfLastHalfHourSurvey");

        if (TextUtils.isEmpty(lastSurveyTimeStr)) {
            RMLog.logV("generateMissingHalfHourSurveys - doing nothing as last survey time is null");
            return;
        }

        Calendar lastSurveyTime = TouchpointsDateUtils.parseDateAndTime(lastSurveyTimeStr);
        Calendar nextHalfHourTime = TouchpointsDateUtils.getNextHalfHourSlot(lastSurveyTime);

        boolean expire = settings.getBoolean("touchpointsHalfHourExpire");

        // The marker's own panel day decides the branch, not today's.
        int dayOfPanel = getDayOfPanel(lastSurveyTime);

        // A marker from before the panel makes the stored marker be rewritten to one day before
        // the start day's anchor, and this run goes on from the rewritten marker.
        if (dayOfPanel <= 0) {
            Calendar start = getPanelStartDate();

            if (start != null) {
                Calendar dayAnchor = (Calendar) getSurveyDayAnchor(start).clone();
                dayAnchor.add(Calendar.DAY_OF_YEAR, -1);

                setSurveyDateIfEarlier(dayAnchor, "touchpointsDateOfLastHalfHourSurvey", true);
                lastSurveyTime = dayAnchor;
                nextHalfHourTime = TouchpointsDateUtils.getNextHalfHourSlot(lastSurveyTime);
            } else {
                return;
            }
        } else {
            // numberOfDaysInPanel is 0 without an end date, so any positive day stops here.
            if (dayOfPanel > numberOfDaysInPanel()) { //after panel end
                return;
            }
        }

        int maxAgeMinutes = settings.getInteger("touchpointsHalfHourMaxAge");

        // With expiry on, slots older than the maximum age are skipped instead of created. For
        // example, with upTo at 14:10 and a maximum age of 60, the start moves to 13:10 and rounds
        // up to 13:30, and the previous slot becomes 13:00. That yields 13:00–13:30 and
        // 13:30–14:00, and the loop stops at 14:30.
        if (settings.getBoolean("touchpointsHalfHourExpire")) {
            int ageInMinutes = TouchpointsDateUtils.minutesBetween(nextHalfHourTime, upTo);

            if (ageInMinutes > maxAgeMinutes) {
                //restart from the oldest slot that is still within the max age
                nextHalfHourTime.setTime(upTo.getTime());
                nextHalfHourTime.add(Calendar.MINUTE, -maxAgeMinutes);
                nextHalfHourTime = TouchpointsDateUtils.getNextHalfHourSlot(nextHalfHourTime);  //round up to half hour

                lastSurveyTime.setTime(nextHalfHourTime.getTime());
                lastSurveyTime.add(Calendar.MINUTE, -30);
            }
        }

        Calendar newMarker = null;

        RMLog.logV("generateMissingHalfHourSurveys - start time    " + DateFormatter.format(lastSurveyTime.getTime()));
        RMLog.logV("generateMissingHalfHourSurveys - required time " + DateFormatter.format(upTo.getTime()));
        // The skip check is made on each pass, so in mode 2 the first survey created here stops
        // the loop.
        while (nextHalfHourTime.after(upTo) == false && shouldSkipHalfHourGeneration() == false) {
            // A failed creation (panel over or no definition) ends the loop with the marker left
            // at the last success.
            if (createHalfHourSurvey(lastSurveyTime, nextHalfHourTime, expire) == false) {
                break;
            } else {
                RMLog.logV("generateMissingHalfHourSurveys - created half hour survey to " + DateFormatter.format(nextHalfHourTime.getTime()));
                Calendar followingHalfHourTime = TouchpointsDateUtils.getNextHalfHourSlot(nextHalfHourTime);
                newMarker = nextHalfHourTime;

                lastSurveyTime = nextHalfHourTime;
                nextHalfHourTime = followingHalfHourTime;
            }
        }

        //if I'm asked to force partial creating, then do it for time between the last generated time and the desired time
        if (forceIfLess) {
            if (upTo.after(lastSurveyTime)) {
                if (createHalfHourSurvey(lastSurveyTime, upTo, expire)) {
                    RMLog.logV("generateMissingHalfHourSurveys - created partial half hour survey to " + DateFormatter.format(upTo.getTime()));
                    newMarker = upTo;
                }
            }
        }

        // The marker is written only when at least one survey was created. A skip for age alone,
        // with nothing created, leaves the stored marker unchanged.
        if (newMarker != null) {
            SettingsBatchEditor editor = settings.getEditor();
            editor.setString("touchpointsDateOfLastHalfHourSurvey", TouchpointsDateUtils.formatDateTime(newMarker));
            editor.commitChanges();
        }
    }

    private boolean shouldSkipHalfHourGeneration() {
        int sleepMode = settings.getInteger("touchpointsSleepMode");
        // The pending count is read fresh on each call, so it includes surveys the current loop
        // has just added.
        int count = SurveyManager.getInstance().countPendingSurveys(SurveyDefinition.SurveyType.TOUCHPOINTS_HALF_HOUR);

        //if mode 2 sleep mode is in use, then we only generate 1 half-hour survey at a time
        return (sleepMode == SLEEP_MODE_2 && count > 0);
    }

    /**
     * Creates one late-in-day survey per panel day whose reminder time has passed, moving the
     * marker one day at a time. The loop stops when the next due time is still in the future, at
     * which point a sleep alarm is set for it, or when creation fails. For example, with a 21:00
     * reminder, a marker at 21:00 on day D and now at 22:00 on day D+2, surveys for D+1 and D+2
     * are created and the alarm is set for 21:00 on D+3.
     */
    private void generateMissingLateInDaySurveys() {
        Calendar reminderTime = getTouchpointsLateInDayReminderTime();
        int dayOfPanel = getDayOfPanel();
        boolean expire = settings.getBoolean("touchpointsLIDExpire");
        if (reminderTime != null && dayOfPanel > 0) {

            boolean shouldReturn = false;
            while (!shouldReturn) {
                Calendar now = Calendar.getInstance(Locale.US);

                Calendar nextRequiredTime = Calendar.getInstance(Locale.US);

                // The marker is read again on every pass because the previous pass may have
                // advanced it.
                String lastSurveyTimeStr = settings.getString("touchpointsDateOfLastLateInDaySurvey");
                RMLog.logV("generateMissingLateInTheDaySurvey - lastSurveyTimeString = "+lastSurveyTimeStr);
                RMLog.logV("generateMissingLateInTheDaySurvey - timenow " + DateFormatter.format(now.getTime()));

                if (TextUtils.isEmpty(lastSurveyTimeStr) == false) {
                    RMLog.logV("generateMissingLateInTheDaySurvey - Next survey is the day after the last one");
                    Calendar lastSurveyTime = TouchpointsDateUtils.parseDateAndTime(lastSurveyTimeStr);

                    // Only the calendar date comes from the marker; the time of day always comes
                    // from the current reminder setting.
                    nextRequiredTime.set(Calendar.DATE, lastSurveyTime.get(Calendar.DATE));
                    nextRequiredTime.set(Calendar.MONTH, lastSurveyTime.get(Calendar.MONTH));
                    nextRequiredTime.set(Calendar.YEAR, lastSurveyTime.get(Calendar.YEAR));
                    nextRequiredTime.set(Calendar.HOUR_OF_DAY, reminderTime.get(Calendar.HOUR_OF_DAY));
                    nextRequiredTime.set(Calendar.MINUTE, reminderTime.get(Calendar.MINUTE));
                    nextRequiredTime.set(Calendar.SECOND, reminderTime.get(Calendar.SECOND));

                    //it is the same survey day as the last time, so add a day
                    nextRequiredTime.add(Calendar.DAY_OF_MONTH, 1);

                }

                boolean isEmpty = TextUtils.isEmpty(lastSurveyTimeStr);
                boolean isInPanel = false;
                if (isEmpty == false) {
                    isInPanel = getDayOfPanel(nextRequiredTime) > 0;
                }

                // With no marker, or a computed day that falls before the panel, counting restarts
                // at the reminder time on the start date. The method returns without scheduling
                // anything when the start date is missing or unparsable.
                if (isEmpty || isInPanel == false) {    //start from the reminder time on the first day of the panel
                    RMLog.logV("generateMissingLateInTheDaySurvey - First survey is first day at the reminder time");

                    String panelStartDateStr = settings.getString("touchpointsStartDate");

                    if (TextUtils.isEmpty(panelStartDateStr)) {
                        return;
                    }

                    nextRequiredTime = TouchpointsDateUtils.parseDate(panelStartDateStr);
                    if (nextRequiredTime != null) {
                        nextRequiredTime.set(Calendar.HOUR_OF_DAY, reminderTime.get(Calendar.HOUR_OF_DAY));
                        nextRequiredTime.set(Calendar.MINUTE, reminderTime.get(Calendar.MINUTE));
                        nextRequiredTime.set(Calendar.SECOND, reminderTime.get(Calendar.SECOND));
                    } else {
                        return;
                    }
                }
                RMLog.logV("generateMissingLateInTheDaySurvey - next survey due at " + DateFormatter.format(nextRequiredTime.getTime()));
                if (now.before(nextRequiredTime)) {
                    RMLog.logV("generateMissingLateInTheDaySurvey - No more to generate");
                    shouldReturn = true;
                    TouchpointsAlarmManager.scheduleSleepAlarm(nextRequiredTime);
                } else {

                    int maxAgeMinutes = settings.getInteger("touchpointsLIDMaxAge");

                    // create the survey unless expiry is on and it is already older than the max age
                    if (settings.getBoolean("touchpointsLIDExpire") == false || TouchpointsDateUtils.minutesBetween(
                            nextRequiredTime, now) <= maxAgeMinutes) {
                        if (createLateInDaySurvey(nextRequiredTime, expire)) {
                            RMLog.logV("generateMissingLateInTheDaySurvey - created survey for " + DateFormatter.format(nextRequiredTime.getTime()));
                            TouchpointsNotifications.showLateInDayNotification();
                            saveLastLateInDaySurveyDate(nextRequiredTime);
                        } else {
                            // Creation fails past the panel's last day or when makeSurveyInstance
                            // returns null, and either ends the loop.
                            shouldReturn = true;
                        }
                    } else {
                        RMLog.logV("generateMissingLateInTheDaySurvey - skipped expired survey for " + DateFormatter.format(nextRequiredTime.getTime()));
                        saveLastLateInDaySurveyDate(nextRequiredTime);
                    }
                }
            }
        }
    }

    /**
     * Returns false when start's panel day exceeds the panel length, which includes every case
     * with no end date, or when no instance could be made; the generation loops stop on false. The
     * id comes from the start instant, and the end time is passed to makeSurveyInstance. The start
     * is stored separately so getNextHalfHourSurveyTime can read it.
     */
    private boolean createHalfHourSurvey(Calendar start, Calendar end, boolean expire) {
        if (getDayOfPanel(start) > numberOfDaysInPanel()) { //after panel end
            RMLog.logV("createHalfHourSurvey - doing nothing as panel is over");
            return false;
        }

        String id = "TP_HALF_HOUR_" + start.getTimeInMillis();
        String title = TouchpointsDateUtils.formatDate(start);
        String subtitle = TouchpointsDateUtils.formatTimeRange(start, end);
        String latestSurveyDefId = settings.getString("touchpointsLatestHalfHourSurveyDef");
        SurveyInstance survey = SurveyManager.getInstance().makeSurveyInstance(id, latestSurveyDefId, end, false);
        int maxAgeMinutes = settings.getInteger("touchpointsHalfHourMaxAge");

        if (survey != null) {
            survey.setTitle(title);
            survey.setSubtitle(subtitle);

            survey.setTouchpointsSurveyStartDate(start);
            if (expire) {
                setExpiryFromMaxAge(survey, maxAgeMinutes);
            }
            SurveyManager.getInstance().addSurveyInstance(survey);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Follows the same panel-end and definition rules as createHalfHourSurvey. The id comes from
     * the due instant, and the title is the local date with an empty subtitle.
     */
    private boolean createLateInDaySurvey(Calendar when, boolean expire) {
        if (getDayOfPanel(when) > numberOfDaysInPanel()) { //after panel end
            RMLog.logV("createLateInTheDaySurvey - doing nothing as panel is over");
            return false;
        }

        String id = "TP_LATE_IN_DAY_" + when.getTimeInMillis();
        String title = TouchpointsDateUtils.formatLocalDate(when);
        String latestSurveyDefId = settings.getString("touchpointsLatestLateInDaySurveyDef");

        SurveyInstance survey = SurveyManager.getInstance().makeSurveyInstance(id, latestSurveyDefId, when, false);
        int maxAgeMinutes = settings.getInteger("touchpointsLIDMaxAge");

        if (survey != null) {
            survey.setTitle(title);
            survey.setSubtitle("");

            if (expire) {
                setExpiryFromMaxAge(survey, maxAgeMinutes);
            }

            SurveyManager.getInstance().addSurveyInstance(survey);
            return true;
        } else {
            return false;
        }
    }

    /**
     * A null bound is open on that side, and both comparisons are strict, so a survey created
     * exactly at either bound is kept.
     */
    private void deletePendingHalfHourSurveysBetween(Calendar after, Calendar before) {
        List<SurveyDefinition.SurveyType> types = Arrays.asList(SurveyDefinition.SurveyType.TOUCHPOINTS_HALF_HOUR);

        List<SurveyInstance> instances = SurveyManager.getInstance().getPendingSurveys(types);

        for(SurveyInstance instance : instances) {
            boolean after_ok = after == null || instance.getCreatedDate().after(after);
            boolean before_ok = before == null || instance.getCreatedDate().before(before);

            if (after_ok && before_ok) {
                SurveyManager.getInstance().deleteSurveyInstance(instance);
            }
        }
    }

    /**
     * Deletes every pending half-hour survey regardless of dates; the diary restart uses this.
     */
    public void deleteHalfHourSurveys() {
        List<SurveyDefinition.SurveyType> types = Arrays.asList(SurveyDefinition.SurveyType.TOUCHPOINTS_HALF_HOUR);

        List<SurveyInstance> instances = SurveyManager.getInstance().getPendingSurveys(types);

        for(SurveyInstance instance : instances){
            SurveyManager.getInstance().deleteSurveyInstance(instance);
        }
    }

    /**
     * Same as deleteHalfHourSurveys for pending late-in-day surveys.
     */
    public void deleteLIDSurveys() {
        List<SurveyDefinition.SurveyType> types = Arrays.asList(SurveyDefinition.SurveyType.TOUCHPOINTS_LATE_IN_DAY);

        List<SurveyInstance> instances = SurveyManager.getInstance().getPendingSurveys(types);

        for(SurveyInstance instance : instances){
            SurveyManager.getInstance().deleteSurveyInstance(instance);
        }
    }

    /**
     * The expiry is counted from the survey's created date, not its start. For example, a maximum
     * age of 120 expires it two hours after creation.
     */
    private void setExpiryFromMaxAge(SurveyInstance survey, int maxAgeMinutes) {
        Calendar expiry = (Calendar) survey.getCreatedDate().clone();
        expiry.add(Calendar.MINUTE, maxAgeMinutes);
        survey.setExpiryDate(expiry);
    }

    /**
     * Writes only the late-in-day marker; callers use it to advance generation by one day.
     */
    private void saveLastLateInDaySurveyDate(Calendar date) {
        SettingsBatchEditor editor = settings.getEditor();
        editor.setString("touchpointsDateOfLastLateInDaySurvey", TouchpointsDateUtils.formatDateTime(date));
        editor.commitChanges();
    }

    /**
     * Runs the restart request off the main thread and reports the outcome from onPostExecute. It
     * reads and writes the outer instance's settings.
     */
    private class RestartDiaryTask extends AsyncTask {
        @Override
        protected Object doInBackground(Object[] params) {
            return performRestartRequest(params);
        }

        @Override
        protected void onPostExecute(Object result) {
            handleRestartResult((ClientKeyResponse)result);
        }

        /**
         * Both client ids are read before the request and reapplied to their settings after a
         * successful one. Only on success are the panel dates cleared and all pending diary
         * surveys deleted; on failure nothing local changes.
         */
        protected ClientKeyResponse performRestartRequest(Object... params) {
            SurveySettings surveySettings = SurveySettings.getInstance();
            PassiveSettings passiveSettings = PassiveSettings.getInstance();

            String remoteRequestBaseUrl = surveySettings.getString("remoteDiaryRestartUrl");
            String surveyClientId = surveySettings.getString("surveyClientId");
            String clientId = passiveSettings.getString("clientId");
            ClientKeyResponse response = new ClientKeyRequest(remoteRequestBaseUrl, surveyClientId).run();

            if (response != null && response.getSuccess()) {

                SettingsBatchEditor editor = settings.getEditor();
                editor.removeSetting("touchpointsStartDate");
                editor.removeSetting("touchpointsEndDate");
                editor.commitChanges();

                deleteHalfHourSurveys();
                deleteLIDSurveys();

                PassiveSettings.getInstance().update(clientId);
                SurveySettings.getInstance().update(surveyClientId);
            }

            return response;
        }

        /**
         * A null response counts as a failure.
         */
        protected void handleRestartResult(ClientKeyResponse response) {
            if(response!= null && response.getSuccess()) {
                AppBroadcastSender.getInstance().sendRestartDiarySucceeded();
            }else{
                AppBroadcastSender.getInstance().sendRestartDiaryFailed();
            }
        }
    }


    /**
     * Each call starts a new task; no check prevents two restarts from overlapping.
     */
    public void restartDiary(){
        new RestartDiaryTask().execute("");
    }

    /**
     * Builds a JSON payload of both reminder times (either may be null) under a cache timestamp
     * id. The payload is signed and saved in the survey cache under that same id. A JSON failure
     * is only logged, and nothing is queued.
     */
    private void sendSettingsDgpFile(){
        VirtualDate time = VirtualClock.getInstance().createRealtimeTimestamp(204);
        Calendar wakeUpTime = getTouchpointsWakeUpReminderTime();
        Calendar lateInDayTime = getTouchpointsLateInDayReminderTime();

        try{
            String id = PayloadCache.timestamp();
            JSONObject json = TouchpointsJsonBuilder.buildSurveySettingsJson(time, wakeUpTime, lateInDayTime, id);

            Environment.getInstance().getSurveyCache().save(new SignedPayload(json.toString()).build(), id);

        }catch(JSONException e){
            RMLog.logE("TouchpointsManager createSettingsDgpFile exception" + e.getMessage());
        }
    }

    /**
     * The payload's survey day is the wake time's panel day when a wake time is given. With only a
     * sleep time it is the day after the sleep time's day, and with neither it is today's day. For
     * example, a sleep time on day 3 alone reports day 4.
     */
    private void sendSurveyDayDgpFile(Calendar wakeTime, Calendar sleepTime) {
        VirtualDate time = VirtualClock.getInstance().createRealtimeTimestamp(205);

        try{
            int surveyDay;

            if (wakeTime != null) {
                surveyDay = getDayOfPanel(wakeTime);
            } else if (sleepTime != null) {
                surveyDay = getDayOfPanel(sleepTime) + 1;
            } else {
                surveyDay = getDayOfPanel();
            }

            String id = PayloadCache.timestamp();
            JSONObject json = TouchpointsJsonBuilder.buildSurveyDayJson(time, wakeTime, sleepTime, surveyDay, id);
            Environment.getInstance().getSurveyCache().save(new SignedPayload(json.toString()).build(), id);

        }catch(JSONException e){
            RMLog.logE("TouchpointsManager createSurveyDayDgpFile exception" + e.getMessage());
        }
    }


    public final String getTouchPointsTutorialVideoUrl() {
        return settings.getString("touchpointsTutorialVideoUrl");
    }

    public final String getTouchPointsShippingVideoUrl(){
        return settings.getString("touchpointsShippingInstructionsUrl");
    }

    public final boolean isTouchpointsEnabled(){
        return settings.getBoolean("touchpointsEnabled");
    }

    public final boolean isTouchpointsLoanDevice(){
        return settings.getBoolean("touchpointsLoanDevice");
    }

    /**
     * The compliance values are read as stored in settings; this class only reads them and never
     * calculates or writes them.
     */
    public int getCompliantDays() {
        return settings.getInteger("compliantDays");
    }

    public int getTotalCompliantDaysNeeded() {
        return settings.getInteger("daysTotal");
    }

    public String getComplianceLastUpdated() {
        return settings.getString("complianceLastUpdated");
    }
}
