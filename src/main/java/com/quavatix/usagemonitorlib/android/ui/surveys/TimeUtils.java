package com.quavatix.usagemonitorlib.android.ui.surveys;

import android.content.Context;

import com.quavatix.usagemonitorlib.android.ui.UiUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class TimeUtils {

    public TimeUtils() {

    }

    /**
     * Format time determined by a Calendar according to the current locale
     */
    public static String formatTime(Calendar time, Context context) {
        java.text.DateFormat timeFormat = android.text.format.DateFormat
                .getTimeFormat(context);
        return timeFormat.format(time.getTime());
    }

    /**
     * Format day name determined by a Calendar according to the current locale
     */
    public static String formatDayName(Calendar date, Context context) {
        // Uses the default locale and gives the full weekday name, e.g. "Monday".
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("EEEE");
        return simpleDateFormat.format(date.getTime());
    }

    private static Calendar parseWithFormat(java.text.DateFormat formatWithUS, String time) {
        // The result keeps today's date; only hour and minute are taken from the parsed text.
        Calendar calendar = Calendar.getInstance(Locale.US);
        try {
            Calendar newCal = Calendar.getInstance(Locale.US);
            newCal.setTime(formatWithUS.parse(time));
            // Copy only hour and minute onto today's date
            calendar.set(Calendar.HOUR_OF_DAY, newCal.get(Calendar.HOUR_OF_DAY));
            calendar.set(Calendar.MINUTE, newCal.get((Calendar.MINUTE)));
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
        }
        catch (ParseException e) {
            // On a parse failure the returned calendar is the current date and time, with seconds
            // and milliseconds left as they are.
            UiUtils.logWarning("Failed to parse '"+time+"' using "+formatWithUS.toString());
            e.printStackTrace();
        }
        return calendar;
    }

    /**
     * Parse a 24-hour notation of the time and return a Calendar with the
     * parsed time
     */
    public static Calendar parseTime(String time_str, Context context) {
        // Always expects 24-hour "HH:mm" text in US digits, e.g. "19:30", whatever the device
        // setting; context is not used.
        java.text.DateFormat formatWithUS = new SimpleDateFormat("HH:mm", Locale.US);

        return parseWithFormat(formatWithUS, time_str);
    }

    /**
     * Parse a localised time format (12/24 dependend) and return a Calendar
     * with the parsed time
     */
    public static Calendar parseLocalTime(String time_str, Context context) {
        // Follows the device 12/24-hour setting, so "7:30 PM" parses only when the device uses
        // 12-hour time.
        java.text.DateFormat formatWithUS = android.text.format.DateFormat.getTimeFormat(context);
        return parseWithFormat(formatWithUS, time_str);
    }
}
