package com.quavatix.usagemonitorlib.android.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.quavatix.usagemonitor.androidui.R;
import com.quavatix.usagemonitorlib.android.ui.baseactivities.BaseActionBarActivity;

import java.util.Collections;
import java.util.List;

/**
 * Shows the licence of the "EXTRA_LICENCE_URL" extra with accept and decline buttons. Accepting
 * returns RESULT_FIRST_USER; declining, like Back, returns RESULT_CANCELED.
 */
public class LicenceScreen1Activity extends BaseActionBarActivity
{
	// One fixed container id per document, so a recreated activity finds its fragments' views.
	private static final int[] DOCUMENT_CONTAINER_IDS = { android.R.id.primary, android.R.id.custom };

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		UiUtils.logTrace("LicenceScreen1Activity.onCreate");
		super.onCreate(savedInstanceState);

		setTitle(ResourceStrings.getString(R.string.app_name));

		final LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);

		final List<String> urls = getDocumentUrls();
		for (int i = 0; i < urls.size(); i++)
		{
			final FrameLayout container = new FrameLayout(this);
			container.setId(DOCUMENT_CONTAINER_IDS[i]);
			layout.addView(container, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

			if (savedInstanceState == null)
			{
				final BrowserFragment fragment = new BrowserFragment();
				final Bundle args = new Bundle();
				args.putString(BrowserFragment.ARG_URL, urls.get(i));
				fragment.setArguments(args);
				getSupportFragmentManager().beginTransaction().add(container.getId(), fragment).commit();
			}
		}

		final LinearLayout buttons = new LinearLayout(this);
		buttons.addView(createButton(R.string.dialog_cancel, RESULT_CANCELED), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		buttons.addView(createButton(R.string.dialog_okay, RESULT_FIRST_USER), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		layout.addView(buttons);

		setContentView(layout);
	}

	/**
	 * The documents this screen asks the user to accept.
	 */
	protected List<String> getDocumentUrls()
	{
		return Collections.singletonList(getIntent().getStringExtra("EXTRA_LICENCE_URL"));
	}

	private Button createButton(int labelId, final int resultCode)
	{
		final Button button = new Button(this);
		button.setText(ResourceStrings.getString(labelId));
		button.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				setResult(resultCode);
				finish();
			}
		});
		return button;
	}
}
