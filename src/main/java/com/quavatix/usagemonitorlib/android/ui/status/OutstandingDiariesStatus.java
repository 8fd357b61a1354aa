/*
 * Card for pending half-hour diaries; the TouchpointsStatus constructor runs first and sets the
 * icon value and body, so only title, subtitle, action and an empty button are set here.
 */
package com.quavatix.usagemonitorlib.android.ui.status;

import com.quavatix.usagemonitor.androidui.R;
import com.quavatix.usagemonitorlib.android.ui.ResourceStrings;

class OutstandingDiariesStatus extends TouchpointsStatus {

    OutstandingDiariesStatus() {
        action = Action.NO_ACTION;
        subtitle = ResourceStrings.getString(R.string.status_outstanding_diaries_subtitle);

        title = ResourceStrings.getString(R.string.title_study_cards,  ResourceStrings.getString(R.string.app_name));
        buttonLabel = "";
    }
}
