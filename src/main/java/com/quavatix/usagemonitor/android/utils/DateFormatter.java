package com.quavatix.usagemonitor.android.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateFormatter {
    static synchronized public String formatTimestamp(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS", Locale.US);
        TimeZone timeZone = Calendar.getInstance().getTimeZone();
        int zoneOffset = timeZone.getOffset(date.getTime());

        String plusOrMinus = zoneOffset >= 0 ? "+" : "-";
        int offsetHours = Math.abs(zoneOffset) / 3600000;
        int offsetMinutes = Math.abs(zoneOffset) / 60000 % 60;

        String suffix = String.format(Locale.US, " %s%02d:%02d", plusOrMinus, offsetHours, offsetMinutes);

        format.setTimeZone(timeZone);
        String dateStr = format.format(date);
        return dateStr + suffix;
    }

    public static String format(Date date) {
        return formatTimestamp(date);
    }

}
