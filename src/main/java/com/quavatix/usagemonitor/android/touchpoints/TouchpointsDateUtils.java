/*
 * Converts between Calendar values and the fixed US-locale strings used in touchpoint settings,
 * formats dates and time ranges for display, and does floor-rounded calendar arithmetic. Each
 * parse method logs and returns null when its text does not match its pattern. The format and
 * parse methods share patterns, so formatTime output reads back through parseTime and
 * formatDateTime output through parseDateAndTime.
 */
package com.quavatix.usagemonitor.android.touchpoints;

import com.quavatix.usagemonitor.android.UMSDK;
import com.quavatix.usagemonitor.android.utils.RMLog;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class TouchpointsDateUtils {

    public static String formatTime(Calendar dateTime) {
        DateFormat dateFormat = new SimpleDateFormat("HH:mm:ss", Locale.US);
        return dateFormat.format(dateTime.getTime());
    }

    public static String formatDateTime(Calendar dateTime) {
        // dates and times are always in US format
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US);
        return dateFormat.format(dateTime.getTime());
    }

    public static String formatDate(Calendar dateTime) {
        // Uses the device's default locale and full date style rather than a fixed pattern.
        DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.FULL);
        return dateFormat.format(dateTime.getTime());
    }

    public static String formatTimeRange(Calendar startTime, Calendar endTime) {
        // Follows the device's 12- or 24-hour setting through Android's time format, and joins
        // both ends with a hyphen.
        DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(UMSDK.getApplicationContext());
        return timeFormat.format(startTime.getTime()) + "-" + timeFormat.format(endTime.getTime());
    }

    public static String formatLocalDate(Calendar dateTime) {
        DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.FULL);
        return dateFormat.format(dateTime.getTime());
    }

    public static Calendar parseDate(String dateStr) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd", Locale.US);
        Calendar date = Calendar.getInstance(Locale.US);
        try {
            date.setTime(dateFormat.parse(dateStr));
            return date;
        }
        catch (ParseException e) {
            RMLog.logE("TouchpointsDateUtils parseDate exception " + e.getMessage());
            return null;
        }
    }

    /**
     * A time-only pattern parses onto the epoch date, so callers must supply the date themselves,
     * as getTodayTime does.
     */
    public static Calendar parseTime(String timeStr) {
        SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss", Locale.US);
        Calendar time = Calendar.getInstance(Locale.US);
        try {
            time.setTime(timeFormat.parse(timeStr));
            return time;
        }
        catch (ParseException e) {
            RMLog.logE("TouchpointsDateUtils parseTime exception " + e.getMessage());
            return null;
        }
    }

    public static Calendar parseDateAndTime(String dateTimeStr) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US);
        Calendar dateTime = Calendar.getInstance(Locale.US);
        try {
            dateTime.setTime(dateFormat.parse(dateTimeStr));
            return dateTime;
        }
        catch (ParseException e) {
            RMLog.logE("TouchpointsDateUtils parseDateAndTime exception " + e.getMessage());
            return null;
        }
    }

    /**
     * Example: across a spring-forward change, midnight to midnight is 23 hours; the end's
     * DST_OFFSET adds the missing hour back, giving 24 hours and 1 day.
     */
    public static int daysBetween(Calendar start, Calendar end) {
        // 86400000 ms in a day; DST offsets are included so whole days are counted across DST changes
        long timeDiff = end.getTimeInMillis() - start.getTimeInMillis() + (end.get(Calendar.DST_OFFSET) - start.get(Calendar.DST_OFFSET));
        // Rounds toward negative infinity. Java division truncates, so a non-exact negative result
        // is lowered by one: -1.5 days gives -1 and then -2, while a positive 2.5 days simply
        // truncates to 2.
        if (timeDiff < 0) {
            if (timeDiff % 86400000L == 0) {
                return (int) (timeDiff / 86400000L);
            }
            else {
                return (int) (timeDiff / 86400000L) - 1;
            }
        }
        return (int) (timeDiff / 86400000L);
    }

    /**
     * Uses the same floor rounding as daysBetween but without any DST adjustment: -90 seconds
     * gives -2, and 90 seconds gives 1.
     */
    public static int minutesBetween(Calendar start, Calendar end) {
        // 60000 ms in a minute
        long timeDiff = end.getTimeInMillis() - start.getTimeInMillis();
        if (timeDiff < 0) {
            if (timeDiff % 60000L == 0) {
                return (int) (timeDiff / 60000L);
            }
            else {
                return (int) (timeDiff / 60000L) - 1;
            }
        }
        else {
            return (int) (timeDiff / 60000L);
        }
    }

    /**
     * Rounds down to the current half hour and adds 30 minutes, so 10:17:45 gives 10:30:00, 10:45
     * gives 11:00, and exactly 10:30:00 also gives 11:00. The input is cloned and left unchanged.
     */
    public static Calendar getNextHalfHourSlot(Calendar now) {
        Calendar startTime = (Calendar) now.clone();
        if (startTime.get(Calendar.MINUTE) < 30) {
            startTime.set(Calendar.MINUTE, 0);
        }
        else {
            startTime.set(Calendar.MINUTE, 30);
        }
        startTime.set(Calendar.SECOND, 0);
        startTime.set(Calendar.MILLISECOND, 0);

        Calendar nextSlot = Calendar.getInstance(Locale.US);
        nextSlot.setTime(startTime.getTime());
        nextSlot.add(Calendar.MINUTE, 30);
        return nextSlot;
    }
}
