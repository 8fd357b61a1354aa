/*
 * Static helpers for formatting dates and for handing a phone number or an email off to another
 * app. When no app can handle the request, the exception is caught and only traced.
 */
package com.quavatix.usagemonitorlib.android.ui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.quavatix.usagemonitor.androidui.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class UiUtils
{
	public static synchronized String formatTimestamp(Date date)
	{
		// Format without timezone
		SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS", Locale.US);

		// Format timezone separately, including daylight savings (dst)
		Calendar calendar = Calendar.getInstance();
		TimeZone tz = calendar.getTimeZone();
		// getOffset at the date's own instant includes any daylight saving in force then. Example:
		// +19,800,000 ms gives hours 5 and minutes 330 % 60 = 30, so " +05:30"; -3,600,000 gives "
		// -01:00".
		int tzDiff = tz.getOffset(date.getTime());
		String sign = (tzDiff >= 0 ? "+" : "-");
		int hours = Math.abs(tzDiff) / (60 * 60 * 1000);
		int minutes = (Math.abs(tzDiff) / (60 * 1000)) % 60;
		String timezone = String.format(Locale.US, " %s%02d:%02d", sign, hours, minutes);

		// The formatter uses the same zone as the suffix, so the time and the offset agree.
		dateFormatter.setTimeZone(tz);
		String timestamp = dateFormatter.format(date) + timezone;
		return timestamp;
	}

	public static synchronized String formatDateTime(Date date)
	{
		// Short styles follow the device's default locale, unlike formatTimestamp's fixed US
		// pattern.
		DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT);
		DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
		String dateString = dateFormat.format(date.getTime()) + " " + timeFormat.format(date.getTime());
		return dateString;
	}

	public static void makePhoneCall(Context context, String phoneNumber)
	{
		// ACTION_DIAL only opens the dialler with the number filled in; the user still has to
		// place the call.
		Intent intent = new Intent(Intent.ACTION_DIAL);
		intent.setData(Uri.parse("tel:" + phoneNumber));
		try
		{
			context.startActivity(intent);
		}
		catch (ActivityNotFoundException e)
		{
			UiUtils.logTrace("Utils.makePhoneCall - ActivityNotFoundException");
		}
	}
	
	public static void sendEmail(Context context, String address, String subject, String body)
	{
		// Subject and body are URI-encoded so that spaces, & and ? don't break the query. The
		// address is inserted as given.
		String mailto = "mailto:" + address +
				"?subject=" + Uri.encode(subject) + "&body=" + Uri.encode(body);

		Intent intent = new Intent(Intent.ACTION_SENDTO);
		intent.setData(Uri.parse(mailto));

		try
		{
			context.startActivity(Intent.createChooser(intent, ResourceStrings.getString(R.string.email_chooser_title)));
		}
		catch (ActivityNotFoundException e)
		{
			UiUtils.logTrace("Utils.sendEmail - ActivityNotFoundException");
		}
	}
	public static void logTrace(String s)
	{
	}

	public static void logInfo(String s)
	{
	}

	public static void logWarning(String s)
	{
	}
}
