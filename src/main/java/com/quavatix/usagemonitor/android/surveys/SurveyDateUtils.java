/*
 * Converts between Calendar values and the fixed text formats used for survey dates and times:
 * "yyyy/MM/dd", "HH:mm:ss", and the two joined by a space. Formatters are created per call with
 * Locale.US, so digits don't follow the device locale and no SimpleDateFormat instance, which is
 * not thread-safe, is shared. Each parse method logs and returns null when the text does not match
 * its pattern, so callers must check for null.
 */
package com.quavatix.usagemonitor.android.surveys;

import com.quavatix.usagemonitor.android.utils.RMLog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class SurveyDateUtils {
    public static String formatDate(Calendar date) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd", Locale.US);
        return dateFormat.format(date.getTime());
    }

    public static String formatTime(Calendar time) {
        // HH is the 24-hour clock, so half past three in the afternoon is written 15:30:00.
        SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss", Locale.US);
        return dateFormat.format(time.getTime());
    }

    public static Calendar parseDateAndTime(String dateStr) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US);
        Calendar calendar = Calendar.getInstance(Locale.US);
        Calendar result = null;

        try {
            // Parsing is lenient by default, so out-of-range fields such as month 13 roll over
            // into the next year instead of failing.
            calendar.setTime(dateFormat.parse(dateStr));
            result = calendar;
        } catch (ParseException e) {
            RMLog.logE("SurveyDateUtils parseDateAndTime exception " + e.getMessage());
        }
        return result;
    }

    public static Calendar parseDate(String dateStr) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd", Locale.US);
        Calendar calendar = Calendar.getInstance(Locale.US);
        Calendar result = null;

        try {
            calendar.setTime(dateFormat.parse(dateStr));
            result = calendar;
        } catch (ParseException e) {
            RMLog.logE("SurveyDateUtils parseDate exception " + e.getMessage());
        }
        return result;
    }

    public static Calendar parseTime(String timeStr) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss", Locale.US);
        Calendar calendar = Calendar.getInstance(Locale.US);
        Calendar result = null;

        try {
            // A time-only pattern leaves the date fields at the SimpleDateFormat epoch default, so
            // only the hour, minute and second of the result carry meaning.
            calendar.setTime(dateFormat.parse(timeStr));
            result = calendar;
        } catch (ParseException e) {
            RMLog.logE("SurveyDateUtils parseTime exception " + e.getMessage());
        }
        return result;
    }
}
