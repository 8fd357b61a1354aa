/*
 * Builds, posts and cancels the SDK's notifications. Every notification goes through
 * buildNotification, which on Android 8 and later creates the three channels once per process
 * before assigning a channel. It then goes through showNotification or cancelNotification, which
 * use a fixed integer ID per kind, so posting again replaces a notification and cancelling removes
 * it. getServiceRunningNotification builds the ongoing status notification and returns it to its
 * caller instead of posting it. The static helpers and createPendingIntent are shared with the
 * subclass, which posts under its own IDs.
 */
package com.quavatix.usagemonitorlib.android.ui;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.quavatix.usagemonitor.android.UMNotificationProvider;
import com.quavatix.usagemonitor.android.UMSDK;
import com.quavatix.usagemonitor.android.monitors.person.User;
import com.quavatix.usagemonitor.android.utils.ErrorLogger;
import com.quavatix.usagemonitor.android.utils.RMLog;
import com.quavatix.usagemonitor.androidui.R;

import java.util.ArrayList;
import java.util.List;

public class UsageMonitorNotificationProvider implements UMNotificationProvider
{
	/**
	 * Static, so the channels are created once per process. It is set only after
	 * createNotificationChannels runs, so a missing NotificationManager leads to another attempt
	 * on the next build.
	 */
	private static boolean channelsCreated = false;

	public Notification getServiceRunningNotification(Context context)
	{
		try
		{
			// Get the single user for which the app is running.
			User user = UMSDK.getSingleActiveUser();

			String name;
			PendingIntent contentIntent;
			if (user != null)
			{
				name = user.getUsername();

				// While the lock screen is showing, use an empty intent; otherwise
				// ask for the select user activity by broadcast.
				boolean showlockscreen = false;
				// inKeyguardRestrictedInputMode is true while the lock screen is up; a null
				// manager leaves the flag false.
				KeyguardManager myKM = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
				if (myKM != null)
					showlockscreen = myKM.inKeyguardRestrictedInputMode();

				// While the keyguard is up, tapping uses an empty intent, immutable so that no other
				// app can fill it in. Otherwise it sends a broadcast with the action
				// "showSelectUserActivity".
				if (showlockscreen)
					contentIntent = PendingIntent.getActivity(context, 0, new Intent(), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
				else
					contentIntent = PendingIntent.getBroadcast(context, 0, new Intent("showSelectUserActivity"), 0);
			}
			else
			{
				name = ResourceStrings.getString(R.string.app_name);
				Intent contentIntentData = new Intent(context, MainActivity.class);
				// Request code 0 with no update flag, so an existing matching PendingIntent is
				// reused as it is.
				contentIntent = PendingIntent.getActivity(context, 0, contentIntentData, 0);
			}

			String msg = ResourceStrings.getString(R.string.service_running, ResourceStrings.getString(R.string.app_name));
			
			// Ongoing, so it cannot be swiped away, and posted on the main channel. Its priority
			// comes from the SDK setting, mapped by getNotificationAdjustedPriority.
			return buildNotification(context,
				name,
				msg,
				R.drawable.ic_stat,
				contentIntent,
				"com.quavatix.main_channel",
				true,
				getNotificationAdjustedPriority(UMSDK.getAppRunningNotificationPriority()));
		}
		catch (Exception e)
		{
			// Any failure yields null instead of an exception, so the caller must handle a missing
			// notification.
			UiUtils.logWarning("Exception in UsageMonitorNotificationProvider.getServiceRunningNotification: " + e.getMessage());
			return null;
		}
	}

	@Override
	public int getServiceRunningNotificationId()
	{
		// ID 1 is used by no other notification in this code, which keeps the status notification
		// separate.
		return 1;
	}

	public void showVPNPermissionNotification(Context context, PendingIntent contentIntent)
	{
		Notification notification = buildNotification(context,
			ResourceStrings.getString(R.string.vpn_permission_notification_title),
			ResourceStrings.getString(R.string.vpn_permission_notification_subtitle),
			R.drawable.ic_activate_vpn_stat,
			contentIntent,
			"com.quavatix.compliance_channel",
			false,
			null);

		// ID 3: a later post replaces this notification, and cancelVPNPermissionNotification
		// removes it.
		showNotification(context, 3, notification);
	}

	public void cancelVPNPermissionNotification(Context context)
	{
		cancelNotification(context, 3);
	}

	public void showVpnFatalErrorNotification(Context context)
	{
		Notification notification = buildNotification(context,
			ResourceStrings.getString(R.string.vpn_fatal_error_notification_title),
			ResourceStrings.getString(R.string.vpn_fatal_error_notification_subtitle),
			R.drawable.ic_stat_info,
			null,
			"com.quavatix.compliance_channel",
			false,
			null);

		showNotification(context, 4, notification);
	}

	public void cancelVpnFatalErrorNotification(Context context)
	{
		cancelNotification(context, 4);
	}
	
	public void showInstallCertificateNotification(Context context, PendingIntent contentIntent)
	{
		Notification notification = buildNotification(context,
                ResourceStrings.getString(R.string.certificate_notification_title),
                ResourceStrings.getString(R.string.certificate_notification_subtitle, ResourceStrings.getString(R.string.app_name)),
                R.drawable.ic_stat_info,
                contentIntent,
                "com.quavatix.compliance_channel",
                false,
                null);

		showNotification(context, 2, notification);
	}

	public void cancelInstallCertificateNotification(Context context)
	{
		cancelNotification(context, 2);
	}

	public void showAccessibilityPermissionNotification(Context context)
	{
		Notification notification = buildNotification(context,
                ResourceStrings.getString(R.string.accessibility_notification_title),
                ResourceStrings.getString(R.string.accessibility_notification_subtitle, ResourceStrings.getString(R.string.app_name)),
                R.drawable.ic_stat_info,
                createPendingIntent(context, "accessibility", 6),
                "com.quavatix.compliance_channel",
                false,
                null);

		showNotification(context, 6, notification);
	}

	public void cancelAccessibilityPermissionNotification(Context context)
	{
		cancelNotification(context, 6);
	}

	public void showUsageStatsPermissionNotification(Context context)
	{
		Notification notification = buildNotification(context,
				ResourceStrings.getString(R.string.usagestats_notification_title),
				ResourceStrings.getString(R.string.usagestats_notification_subtitle, ResourceStrings.getString(R.string.app_name)),
				R.drawable.ic_stat_info,
				createPendingIntent(context, "usagestats", 6),
				"com.quavatix.compliance_channel",
				false,
				null);

		showNotification(context, 5, notification);
	}

	public void cancelUsageStatsPermissionNotification(Context context)
	{
		cancelNotification(context, 5);
	}

	public void showAndroidPermissionsNotification(Context context)
	{
		Notification notification = buildNotification(context,
				ResourceStrings.getString(R.string.android_permissions_notification_title),
				ResourceStrings.getString(R.string.android_permissions_notification_subtitle, ResourceStrings.getString(R.string.app_name)),
				R.drawable.ic_stat_info,
				createPendingIntent(context, "androidPermissions", 7),
				"com.quavatix.compliance_channel",
				false,
				null);

		showNotification(context, 7, notification);
	}

	public void cancelAndroidPermissionsNotification(Context context)
	{
		cancelNotification(context, 7);
	}

	private static void ensureNotificationChannels(Context context)
	{
		// Creates the app's notification channels once.
		if (!channelsCreated)
		{
			NotificationManager mNotificationManager =
					(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			if (mNotificationManager != null)
			{
				// All three channels use default importance. These IDs must match the channelId
				// strings passed to buildNotification; otherwise those notifications are not shown
				// on Android 8 and later.
				List<NotificationChannel> listOfNotificationChannels = new ArrayList<>();

				String notificationRunningChannelName = ResourceStrings.getString(R.string.status_notification_channel_name);
				String complianceChannelName = ResourceStrings.getString(R.string.compliance_notification_channel_name);
				String surveysChannelName = ResourceStrings.getString(R.string.survey_notification_channel_name);

				// Status notification channel covers the "App is running" notification.
				listOfNotificationChannels.add(new NotificationChannel("com.quavatix.main_channel",
						notificationRunningChannelName,
						NotificationManager.IMPORTANCE_DEFAULT));

				// Compliance channel
				listOfNotificationChannels.add(new NotificationChannel("com.quavatix.compliance_channel",
						complianceChannelName,
						NotificationManager.IMPORTANCE_DEFAULT));

				// Surveys channel
				listOfNotificationChannels.add(new NotificationChannel("com.quavatix.survey_channel",
						surveysChannelName,
						NotificationManager.IMPORTANCE_DEFAULT));

				mNotificationManager.createNotificationChannels(listOfNotificationChannels);
				channelsCreated = true;
			}
		}
	}

	static Notification buildNotification(Context context, String contentTitle, String contentText, int iconId, PendingIntent contentIntent, String channelId, boolean ongoing, Integer priority)
	{
		// The context-only Builder constructor sets no channel; on O and later the channel is set
		// further down.
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

		builder.setContentTitle(contentTitle);
		builder.setContentText(contentText);
		builder.setSmallIcon(iconId);
		builder.setColor(context.getResources().getColor(R.color.notification_icon_colour));
		// Reposting under the same ID then updates the notification without sounding or vibrating
		// again.
		builder.setOnlyAlertOnce(true);

		// Priority is applied only on API 16 and later and only when one is given; null keeps the
		// builder default.
		if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) && (priority != null))
			builder.setPriority(priority.intValue());
		// Non-ongoing notifications are dismissed automatically when tapped.
		if (ongoing == true)
			builder.setOngoing(true);
		else
		{
			builder.setOngoing(false);
			builder.setAutoCancel(true);
		}
		if (contentIntent != null)
			builder.setContentIntent(contentIntent);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			// The channels must exist before setChannelId takes effect, hence the ensure call
			// first. Below O no channel is set.
			ensureNotificationChannels(context);
			// need to create the channel before setting ID to be the channel defined.
			builder.setChannelId(channelId);
		}

		return builder.build();
	}

	static void showNotification(Context context, int id, Notification notification)
	{
		try
		{
			NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			if (notificationManager != null)
			{
				RMLog.logV("UsageMonitorNotificationProvider showing notification " + id);
				// notify replaces any notification already shown under the same ID.
				notificationManager.notify(id, notification);
			}
		}
		catch (Exception e)
		{
			// Failures are reported, not thrown, so a notification error does not propagate to the
			// caller.
			ErrorLogger.Instance().reportError("Exception in UsageMonitorNotificationProvider.showNotification()", e);
		}
	}

	static void cancelNotification(Context context, int id)
	{
		try
		{
			// Cancelling an ID that is not showing has no effect.
			NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			if (notificationManager != null)
				notificationManager.cancel(id);
		}
		catch (Exception e)
		{
			ErrorLogger.Instance().reportError("Exception in UsageMonitorNotificationProvider.cancelNotification()", e);
		}
	}

	PendingIntent createPendingIntent(Context context, String action, int requestCode)
	{
		// Opens MainActivity, clearing activities above it, with the "source" extra naming which
		// notification was tapped.
		Intent intent = new Intent(context, MainActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("source", action);
		// Every PendingIntent here uses request code 0, so they are told apart by the intent's
		// action, and the tag makes each kind distinct: "accessibility" with 6 gives
		// "accessibility6". FLAG_CANCEL_CURRENT replaces an earlier PendingIntent with the same
		// tag.
		String uniqueActionTag = action + requestCode;
		intent.setAction(uniqueActionTag);
		return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
	}

	/**
	 * Maps the 1 to 5 setting onto NotificationCompat priorities -2 to 2: 1 gives -2 (minimum), 3
	 * gives 0 (default) and 5 gives 2 (maximum). 0 or 6 give null, which leaves the priority
	 * unset.
	 */
	private Integer getNotificationAdjustedPriority(Integer priority)
	{
		if (priority < 1 || priority > 5)
			return null;
		else
			return priority - 3;
	}
}
