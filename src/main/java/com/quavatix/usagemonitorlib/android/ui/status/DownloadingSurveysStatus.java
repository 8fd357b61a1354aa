/*
 * Builds an informational card shown while surveys are still downloading; it has the NO_ACTION
 * action and an empty button label, so the card offers nothing to tap.
 */
package com.quavatix.usagemonitorlib.android.ui.status;

import com.quavatix.usagemonitor.androidui.R;
import com.quavatix.usagemonitorlib.android.ui.ResourceStrings;

class DownloadingSurveysStatus extends StatusCard {
    DownloadingSurveysStatus() {
        action = Action.NO_ACTION;
        iconRes = R.drawable.status_warning;

        title = ResourceStrings.getString(R.string.title_study_cards, ResourceStrings.getString(R.string.app_name));
        subtitle = ResourceStrings.getString(R.string.status_downloading_surveys_subtitle);
        bodyText = createDownloadingBody();
        buttonLabel = "";

    }

    /**
     * Formats the body resource with the app name as its only argument.
     */
    private String createDownloadingBody() {
        String appName = ResourceStrings.getString(R.string.app_name);
        return ResourceStrings.getString(R.string.status_downloading_surveys_body, appName);
    }
}
