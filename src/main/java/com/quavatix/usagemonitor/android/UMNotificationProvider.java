package com.quavatix.usagemonitor.android;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

/**
 * Implemented by the host application to provide the notifications shown while the local service
 * is running and when additional actions are required from the user.
 */
public interface UMNotificationProvider {
	/**
	 * Returns the notification to display when the local service is running in the background.
	 *
	 * @param c The Android context under which the notification will be displayed
	 * @return The Notification instance.
	 */
	Notification getServiceRunningNotification(Context c);

	/**
	 * Returns the integer ID to use for the service running notification.
	 *
	 * @return The ID to use for the service running notification.
	 */
	int getServiceRunningNotificationId();

	/**
	 * Called when the SDK requires the host app to display a notification to prompt the user to enable
	 * VPN permissions.
	 * @param c   The current Android context
	 * @param intent The intent to launch when the notification is clicked.
	 */
	void showVPNPermissionNotification(Context c, PendingIntent intent);

	/**
	 * Called when the VPN permission notification should be dismissed.
	 * @param c The current Android context
	 */
	void cancelVPNPermissionNotification(Context c);

	/**
	 * Called when the SDK requires the host app to display a notification to prompt the user to enable
	 * additional Android permissions.
	 * @param c   The current Android context
	 */
	void showAndroidPermissionsNotification(Context c);

	/**
	 * Called when the Android Permissions notification should be dismissed.
	 * @param c The current Android context
	 */
	void cancelAndroidPermissionsNotification(Context c);

	/**
	 * Called when the SDK requires the host app to display a notification to prompt the user to enable
	 * the Usage Stats permission.
	 * @param c   The current Android context
	 */
	void showUsageStatsPermissionNotification(Context c);
	/**
	 * Called when the Usage Stats Permission notification should be dismissed.
	 * @param c The current Android context
	 */
	void cancelUsageStatsPermissionNotification(Context c);

	/**
	 * Called when the SDK requires the host app to display a notification to prompt the user to enable
	 * the Accessibility permission.
	 * @param c   The current Android context
	 */
	void showAccessibilityPermissionNotification(Context c);
	/**
	 * Called when the Accessibility Permission notification should be dismissed.
	 * @param c The current Android context
	 */
	void cancelAccessibilityPermissionNotification(Context c);

	/**
	 * Called when the SDK requires the host app to display a notification to prompt the user to install
	 * a certificate.
	 * @param c   The current Android context
	 * @param notificationIntent The intent to launch when the notification is clicked.
	 */
	void showInstallCertificateNotification(Context c, PendingIntent notificationIntent);
	/**
	 * Called when the Install Certificate notification should be dismissed.
	 * @param c The current Android context
	 */
	void cancelInstallCertificateNotification(Context c);

	/**
	 * Called to inform the user that the VPN is not running.
	 * @param c The current Android context
	 */
	void showVpnFatalErrorNotification(Context c);

	/**
	 * Called when the VPN fatal error notification should be dismissed.
	 * @param c The current Android context
	 */
	void cancelVpnFatalErrorNotification(Context c);


}
