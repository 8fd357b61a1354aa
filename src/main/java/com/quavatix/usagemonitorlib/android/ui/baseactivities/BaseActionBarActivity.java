package com.quavatix.usagemonitorlib.android.ui.baseactivities;

import android.support.v7.app.AppCompatActivity;

import com.quavatix.usagemonitor.android.UMSDK;

/**
 * Base of the app's action bar screens. A screen that does not allow guest access closes itself
 * whenever it comes to the front while guest mode is active.
 */
public class BaseActionBarActivity extends AppCompatActivity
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
