/*
 * Shows the first onboarding page, built by OnBoardingViews.build, with the app name as the window
 * title and inside the formatted body text. Its single button finishes the activity with
 * RESULT_FIRST_USER, so the caller can tell going on from leaving.
 */
package com.quavatix.usagemonitorlib.android.ui.onboarding;

import android.os.Bundle;
import android.view.View;

import com.quavatix.usagemonitor.androidui.R;
import com.quavatix.usagemonitorlib.android.ui.ResourceStrings;
import com.quavatix.usagemonitorlib.android.ui.UiUtils;
import com.quavatix.usagemonitorlib.android.ui.baseactivities.BaseActionBarActivity;

/**
 * First onboarding screen: says what setting up involves. Going on returns RESULT_FIRST_USER;
 * Back returns RESULT_CANCELED.
 */
public class OnBoardingWelcomeActivity extends BaseActionBarActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		UiUtils.logTrace("OnBoardingWelcomeActivity.onCreate");
		super.onCreate(savedInstanceState);

		final String appName = ResourceStrings.getString(R.string.app_name);
		setTitle(appName);
		setContentView(OnBoardingViews.build(this,
				ResourceStrings.getString(R.string.app_status_onboarding_subtitle),
				ResourceStrings.getFormattedString(R.string.app_status_onboarding_body_text, appName),
				ResourceStrings.getString(R.string.app_status_onboarding_button_label),
				new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// Set before finish() because the result is delivered as the activity
						// finishes; without it the caller would see RESULT_CANCELED, the same as
						// Back.
						setResult(RESULT_FIRST_USER);
						finish();
					}
				}));
	}
}
