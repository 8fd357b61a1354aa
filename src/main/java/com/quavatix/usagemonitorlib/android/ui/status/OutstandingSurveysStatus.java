/*
 * Card for other pending surveys; it inherits the body and icon value from the TouchpointsStatus
 * constructor, which runs first, and adds title, subtitle, NO_ACTION and an empty button.
 */
package com.quavatix.usagemonitorlib.android.ui.status;

import com.quavatix.usagemonitor.androidui.R;
import com.quavatix.usagemonitorlib.android.ui.ResourceStrings;

class OutstandingSurveysStatus extends TouchpointsStatus {

    OutstandingSurveysStatus() {
        action = Action.NO_ACTION;

        title = ResourceStrings.getString(R.string.title_study_cards,  ResourceStrings.getString(R.string.app_name));
        subtitle = ResourceStrings.getString(R.string.status_outstanding_surveys_subtitle);
        buttonLabel = "";
    }
}
