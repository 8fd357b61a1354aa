/*
 * Warning card shown when the survey download has failed; its button carries the SERVER_SYNC
 * action, and the title, subtitle, body and button text all come from string resources.
 */
package com.quavatix.usagemonitorlib.android.ui.status;

import com.quavatix.usagemonitor.androidui.R;
import com.quavatix.usagemonitorlib.android.ui.ResourceStrings;

class SurveyDownloadFailedStatus extends StatusCard {
    SurveyDownloadFailedStatus() {
        action = Action.SERVER_SYNC;
        iconRes = R.drawable.status_warning;

        title = ResourceStrings.getString(R.string.title_study_cards, ResourceStrings.getString(R.string.app_name));
        subtitle = ResourceStrings.getString(R.string.status_survey_download_failed_subtitle);
        bodyText = ResourceStrings.getString(R.string.status_survey_download_failed_body);
        buttonLabel = ResourceStrings.getString(R.string.status_survey_download_failed_button);

    }
}
