package com.quavatix.usagemonitorlib.android.ui;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the terms ("EXTRA_TERMS_URL") and the privacy policy ("EXTRA_PRIVACY_URL"), whichever the
 * intent holds, with the same accept and decline buttons as the first licence screen.
 */
public class LicenceScreen2Activity extends LicenceScreen1Activity
{
	@Override
	protected List<String> getDocumentUrls()
	{
		final List<String> urls = new ArrayList<>();

		if (getIntent().hasExtra("EXTRA_TERMS_URL"))
		{
			urls.add(getIntent().getStringExtra("EXTRA_TERMS_URL"));
		}

		if (getIntent().hasExtra("EXTRA_PRIVACY_URL"))
		{
			urls.add(getIntent().getStringExtra("EXTRA_PRIVACY_URL"));
		}

		return urls;
	}
}
