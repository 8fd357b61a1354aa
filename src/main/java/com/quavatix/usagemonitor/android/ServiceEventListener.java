/*
 * Declares callbacks, each given an Android Context, for service start and stop, permission need
 * and grant, VPN start and stop, and data upload, settings update, registration, login, survey,
 * touchpoint and diary restart events.
 */
package com.quavatix.usagemonitor.android;

import android.content.Context;

public interface ServiceEventListener {
	void onServiceStarted(Context c);
	void onServiceStopped(Context c);

	void onPermissionRequired(Context context);
	void onPermissionGranted(Context context);

	void onVpnStarted(Context c);
	void onVpnStopped(Context c);

	void onDataUploaded(Context c);
	void onSettingsUpdated(Context c);
	void onRegistrationComplete(Context c);
	void onUserLoggedIn(Context c);
	void onSurveyAvailable(Context c);
	void onTouchpointShown(Context c);
	void onDiaryRestarted(Context c);
}
