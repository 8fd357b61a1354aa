package com.quavatix.usagemonitorlib.android.ui.baseactivities;

import android.app.Activity;

import com.quavatix.usagemonitor.android.UMSDK;

/**
 * Base of the app's plain screens. A screen that does not allow guest access closes itself
 * whenever it comes to the front while guest mode is active.
 */
public class BaseActivity extends Activity
{
    protected boolean allowsGuestAccess()
    {
        return false;
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        if (!allowsGuestAccess() && UMSDK.isGuestModeActive())
        {
            finish();
        }
    }
}
