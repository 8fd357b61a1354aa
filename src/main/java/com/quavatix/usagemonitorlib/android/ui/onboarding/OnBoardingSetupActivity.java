package com.quavatix.usagemonitorlib.android.ui.onboarding;

import android.os.Bundle;
import android.view.View;

import com.quavatix.usagemonitor.android.UMSDK;
import com.quavatix.usagemonitor.androidui.R;
import com.quavatix.usagemonitorlib.android.ui.PermissionUtils;
import com.quavatix.usagemonitorlib.android.ui.ResourceStrings;
import com.quavatix.usagemonitorlib.android.ui.UiUtils;
import com.quavatix.usagemonitorlib.android.ui.baseactivities.BaseActionBarActivity;

/**
 * Last onboarding screen: asks for the permissions monitoring needs. Once the user has answered
 * (or nothing was missing) setup is complete and the screen returns RESULT_FIRST_USER; permissions
 * refused here are asked for again from the home screen's permissions card. Back returns
 * RESULT_CANCELED.
 */
public class OnBoardingSetupActivity extends BaseActionBarActivity
{
	private static final int REQUEST_CODE_MONITORING_PERMISSIONS = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		UiUtils.logTrace("OnBoardingSetupActivity.onCreate");
		super.onCreate(savedInstanceState);

		final String appName = ResourceStrings.getString(R.string.app_name);
		setTitle(appName);
		setContentView(OnBoardingViews.build(this,
				ResourceStrings.getString(R.string.app_status_permissions_subtitle),
				ResourceStrings.getFormattedString(R.string.app_status_permissions_body_text, appName),
				ResourceStrings.getString(R.string.app_status_permissions_button_label),
				new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						if (PermissionUtils.INSTANCE.requestMissingPermissions(OnBoardingSetupActivity.this,
								UMSDK.getAndroidPermissionsForMonitoring(), REQUEST_CODE_MONITORING_PERMISSIONS))
						{
							finishSetup();
						}
					}
				}));
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		if (requestCode == REQUEST_CODE_MONITORING_PERMISSIONS)
		{
			finishSetup();
		}
	}

	private void finishSetup()
	{
		UiUtils.logTrace("OnBoardingSetupActivity.finishSetup");
		setResult(RESULT_FIRST_USER);
		finish();
	}
}
