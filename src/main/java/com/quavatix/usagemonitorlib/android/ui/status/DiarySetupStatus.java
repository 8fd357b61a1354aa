/*
 * Builds the warning card shown when diary setup must be done before anything else; the
 * constructor fills every display field from string resources and gives the button the DIARY_SETUP
 * action.
 */
package com.quavatix.usagemonitorlib.android.ui.status;

import com.quavatix.usagemonitor.androidui.R;
import com.quavatix.usagemonitorlib.android.ui.ResourceStrings;

class DiarySetupStatus extends StatusCard {

    DiarySetupStatus() {

        action = Action.DIARY_SETUP;
        iconRes = R.drawable.status_warning;

        title = ResourceStrings.getString(R.string.title_study_cards,  ResourceStrings.getString(R.string.app_name));
        subtitle = ResourceStrings.getString(R.string.status_diary_setup_subtitle);
        bodyText = ResourceStrings.getString(R.string.status_diary_setup_body);
        buttonLabel = ResourceStrings.getString(R.string.status_diary_setup_button);
    }
}
