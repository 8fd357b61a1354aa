package com.quavatix.usagemonitorlib.android.ui.baseactivities;

import android.support.v4.app.FragmentActivity;

/**
 * Base of the app's screens that need fragments but no action bar.
 */
public class BaseFragmentActivity extends FragmentActivity
{
}
