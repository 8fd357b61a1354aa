/*
 * Turns service events into notifications. Each listener callback either builds a notification
 * with buildNotification and posts it under a fixed ID through showNotification, or cancels the ID
 * that its paired callback posted. The pairs are start/stop (13), permission required/granted (8),
 * VPN started/stopped (12), data uploaded/settings updated (9), registration complete/user logged
 * in (10) and survey available/touchpoint shown (11). All these IDs lie outside the 1 to 7 used by
 * the base class, so none of them replaces one of its notifications. onDiaryRestarted is the
 * exception: it opens the user selection screen directly.
 */
package com.quavatix.usagemonitorlib.android.ui;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;

import com.quavatix.usagemonitor.android.UMSDK;
import com.quavatix.usagemonitor.android.ServiceEventListener;
import com.quavatix.usagemonitor.androidui.R;

public class ExtendedNotificationProvider extends UsageMonitorNotificationProvider implements ServiceEventListener
{
	@Override
	public void onServiceStarted(Context context)
	{
		// Title and text come from settings. A null or empty value falls back to the bundled
		// resource string, so a settings value of "" still gives a readable notification.
		String name = UMSDK.getBrowserLaunchNotificationTitleFromSettings();
		String msg = UMSDK.getBrowserLaunchNotificationTextFromSettings();
		// No content intent is passed, so tapping this notification opens nothing. It is posted on
		// the compliance channel, while the other posts in this class use the survey channel.
		Notification launchBrowserNotification = buildNotification(context,
			 (name == null || name.length() == 0) ? ResourceStrings.getString(R.string.browser_notification_title) : name,
			 (msg == null || msg.length() == 0) ? ResourceStrings.getString(R.string.browser_notification_text) : msg,
			R.drawable.ic_stat_info,
			null,
			"com.quavatix.compliance_channel",
			false,
			null);

		showNotification(context, 13, launchBrowserNotification);
	}

	@Override
	public void onServiceStopped(Context context)
	{
		// Cancels the ID posted by onServiceStarted; cancelling when it is not showing has no
		// effect.
		cancelNotification(context, 13);
	}

	@Override
	public void onPermissionRequired(Context context)
	{
		// The tap intent's action becomes "surveyExpiry8" and its "source" extra "surveyExpiry",
		// which keeps its pending intent distinct from those of the other reminders.
		Notification surveyExpiryNotification = buildNotification(context,
			ResourceStrings.getString(R.string.survey_expiry_notification_title, ResourceStrings.getString(R.string.app_name)),
			ResourceStrings.getString(R.string.survey_expiry_notification_subtitle),
			R.drawable.ic_stat_info,
			createPendingIntent(context, "surveyExpiry", 8),
			"com.quavatix.survey_channel",
			false,
			null);

		showNotification(context, 8, surveyExpiryNotification);
	}

	@Override
	public void onPermissionGranted(Context context)
	{
		cancelNotification(context, 8);
	}

	@Override
	public void onVpnStarted(Context context)
	{
		Notification touchpointsHalfHourReminderNotification = buildNotification(context,
			ResourceStrings.getString(R.string.touchpoints_reminder_notification_title, ResourceStrings.getString(R.string.app_name)),
			ResourceStrings.getString(R.string.touchpoints_reminder_notification_subtitle),
			R.drawable.ic_stat_info,
			createPendingIntent(context, "touchpointsHalfHourReminder", 12),
			"com.quavatix.survey_channel",
			false,
			null);

		showNotification(context, 12, touchpointsHalfHourReminderNotification);
	}

	@Override
	public void onVpnStopped(Context context)
	{
		cancelNotification(context, 12);
	}

	@Override
	public void onDataUploaded(Context context)
	{
		Notification touchpointsWakeReminderNotification = buildNotification(context,
			ResourceStrings.getString(R.string.touchpoints_wake_notification_title, ResourceStrings.getString(R.string.app_name)),
			ResourceStrings.getString(R.string.touchpoints_wake_notification_subtitle),
			R.drawable.ic_stat_info,
			createPendingIntent(context, "touchpointsWakeReminder", 9),
			"com.quavatix.survey_channel",
			false,
			null);

		showNotification(context, 9, touchpointsWakeReminderNotification);
	}

	@Override
	public void onSettingsUpdated(Context context)
	{
		cancelNotification(context, 9);
	}

	@Override
	public void onRegistrationComplete(Context context)
	{
		Notification registeredTouchpointsReminderNotification = buildNotification(context,
			ResourceStrings.getString(R.string.touchpoints_late_notification_title, ResourceStrings.getString(R.string.app_name)),
			ResourceStrings.getString(R.string.touchpoints_late_notification_subtitle),
			R.drawable.ic_stat_info,
			createPendingIntent(context, "touchpointsLidReminder", 10),
			"com.quavatix.survey_channel",
			false,
			null);

		showNotification(context, 10, registeredTouchpointsReminderNotification);
	}

	@Override
	public void onUserLoggedIn(Context context)
	{
		cancelNotification(context, 10);
	}

	@Override
	public void onSurveyAvailable(Context context)
	{
		Notification touchpointsUKReminderNotification = buildNotification(context,
			ResourceStrings.getString(R.string.touchpoints_uk_late_notification_title, ResourceStrings.getString(R.string.app_name)),
			ResourceStrings.getString(R.string.touchpoints_uk_late_notification_subtitle),
			R.drawable.ic_stat_info,
			createPendingIntent(context, "touchpointsUKLidReminder", 11),
			"com.quavatix.survey_channel",
			false,
			null);

		showNotification(context, 11, touchpointsUKReminderNotification);
	}

	@Override
	public void onTouchpointShown(Context context)
	{
		cancelNotification(context, 11);
	}

	@Override
	public void onDiaryRestarted(Context context)
	{
		Intent intent = new Intent(context, SelectUserActivity.class);
		// NEW_TASK is needed to start an activity from a context that is not an activity. Combined
		// with MULTIPLE_TASK it always starts a fresh task, and EXCLUDE_FROM_RECENTS keeps that
		// task out of the recent apps list.
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
			| Intent.FLAG_ACTIVITY_NEW_TASK
			| Intent.FLAG_ACTIVITY_MULTIPLE_TASK
			| Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		context.startActivity(intent);
	}
}
