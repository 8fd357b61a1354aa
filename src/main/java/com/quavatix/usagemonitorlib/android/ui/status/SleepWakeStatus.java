/*
 * Card asking the user to set sleep and wake times, with the SET_SLEEP_WAKE action and a warning
 * icon that replaces the -1 icon value set by TouchpointsStatus.
 */
package com.quavatix.usagemonitorlib.android.ui.status;

import com.quavatix.usagemonitor.androidui.R;
import com.quavatix.usagemonitorlib.android.ui.ResourceStrings;

class SleepWakeStatus extends TouchpointsStatus {

    SleepWakeStatus() {
        action = Action.SET_SLEEP_WAKE;

        title = ResourceStrings.getString(R.string.title_study_cards,  ResourceStrings.getString(R.string.app_name));
        subtitle = ResourceStrings.getString(R.string.status_sleep_wake_subtitle);
        buttonLabel = ResourceStrings.getString(R.string.status_sleep_wake_button);
        iconRes = R.drawable.status_warning;
    }

    /**
     * Runs from the superclass constructor and appends the sleep/wake text to the standard
     * touchpoints body.
     */
    @Override
    protected String createBody() {
        return super.createBody() + ResourceStrings.getString(R.string.status_sleep_wake_body);
    }
}
