package com.quavatix.usagemonitorlib.android.ui.onboarding;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * The content of the onboarding screens: a heading, an explanation and one button.
 */
class OnBoardingViews
{
	static View build(Activity activity, String heading, String body, String buttonLabel, View.OnClickListener onClick)
	{
		final int padding = (int) (16 * activity.getResources().getDisplayMetrics().density);

		final LinearLayout layout = new LinearLayout(activity);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(padding, padding, padding, padding);

		final TextView headingView = new TextView(activity);
		headingView.setTextAppearance(activity, android.R.style.TextAppearance_Large);
		headingView.setText(heading);
		layout.addView(headingView);

		final TextView bodyView = new TextView(activity);
		bodyView.setPadding(0, padding, 0, padding);
		bodyView.setText(body);
		layout.addView(bodyView);

		final Button button = new Button(activity);
		button.setText(buttonLabel);
		button.setOnClickListener(onClick);
		layout.addView(button);

		final ScrollView scrollView = new ScrollView(activity);
		scrollView.addView(layout);
		return scrollView;
	}
}
