package com.quavatix.usagemonitorlib.android.ui;

import android.os.Bundle;
import android.view.MenuItem;

import com.quavatix.usagemonitor.androidui.R;
import com.quavatix.usagemonitorlib.android.ui.baseactivities.BaseActionBarActivity;

/**
 * Hosts the AboutFragment. The Up button closes it.
 */
public class AboutActivity extends BaseActionBarActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		UiUtils.logTrace("AboutActivity.onCreate");
		super.onCreate(savedInstanceState);

		setTitle(ResourceStrings.getString(R.string.title_about));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);

		// A recreated activity gets its fragment back from the saved state.
		if (savedInstanceState == null)
		{
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, new AboutFragment()).commit();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == android.R.id.home)
		{
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
