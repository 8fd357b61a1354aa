/*
 * Shows one explanatory page about the permissions that automatic registration is about to
 * request. It is built through OnBoardingViews.build, with the app name in the title and in the
 * body, and its okay button only finishes the activity.
 */
package com.quavatix.usagemonitorlib.android.ui.onboarding;

import android.os.Bundle;
import android.view.View;

import com.quavatix.usagemonitor.androidui.R;
import com.quavatix.usagemonitorlib.android.ui.ResourceStrings;
import com.quavatix.usagemonitorlib.android.ui.UiUtils;
import com.quavatix.usagemonitorlib.android.ui.baseactivities.BaseActionBarActivity;

/**
 * Explains why permissions are about to be asked for during automatic registration. It only
 * closes: the registration screen that started it asks for the permissions once it is back.
 */
public class ZeroConfigGuidanceActivity extends BaseActionBarActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		UiUtils.logTrace("ZeroConfigGuidanceActivity.onCreate");
		super.onCreate(savedInstanceState);

		final String appName = ResourceStrings.getString(R.string.app_name);
		setTitle(appName);
		setContentView(OnBoardingViews.build(this,
				ResourceStrings.getString(R.string.app_status_permissions_subtitle),
				ResourceStrings.getFormattedString(R.string.app_status_permissions_body_text, appName),
				ResourceStrings.getString(R.string.dialog_okay),
				new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// No result is ever set here, so the caller always receives
						// RESULT_CANCELED; what happens next must not depend on the result code.
						finish();
					}
				}));
	}
}
