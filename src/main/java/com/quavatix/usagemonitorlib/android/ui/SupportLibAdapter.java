/*
 * Adapts the static SupportLib calls to the ISupportLib interface. It holds the Application given
 * at construction so that the advertiser ID update has a context; the token update takes none.
 */
package com.quavatix.usagemonitorlib.android.ui;

import android.app.Application;

import com.quavatix.SupportLib;
import com.quavatix.usagemonitor.android.ISupportLib;

public class SupportLibAdapter implements ISupportLib {
    private final Application application;

    SupportLibAdapter(Application application) {
        this.application = application;
    }

    @Override
    public void updateAdvertiserIdAsync() {
        SupportLib.updateAdvertiserIdAsync(application);
    }

    @Override
    public void updateFirebaseTokenAsync() {
        SupportLib.updateFirebaseTokenAsync();
    }
}
