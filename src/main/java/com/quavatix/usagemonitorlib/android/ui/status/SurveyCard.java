/*
 * Wraps one survey instance as a card whose button opens that survey; the constructor picks its
 * text by survey type, with half-hour diaries shown as a stacked card, late-in-day surveys using
 * fixed resource text, and every other type using the survey's own title.
 */
package com.quavatix.usagemonitorlib.android.ui.status;

import com.quavatix.usagemonitor.android.surveys.SurveyDefinition;
import com.quavatix.usagemonitor.android.surveys.SurveyInstance;
import com.quavatix.usagemonitor.androidui.R;
import com.quavatix.usagemonitorlib.android.ui.ResourceStrings;

public class SurveyCard extends StatusCard {
    private final SurveyInstance surveyInstance;

    /**
     * The instance must not be null, since its type is read at once.
     */
    public SurveyCard(final SurveyInstance surveyInstance) {
        this.surveyInstance = surveyInstance;
        action = Action.OPEN_SURVEY;
        iconRes = R.drawable.survey;

        if (surveyInstance.getType() == SurveyDefinition.SurveyType.TOUCHPOINTS_HALF_HOUR) {

            // Only half-hour diaries change layout; the other types keep whatever layout
            // StatusCard already holds.
            setLayout(Layout.STACKED_CARD);
            title = ResourceStrings.getString(R.string.half_hour_survey_card_title, ResourceStrings.getString(R.string.app_name));
            subtitle = ResourceStrings.getString(R.string.half_hour_survey_card_subtitle);
            bodyText = ResourceStrings.getString(R.string.half_hour_survey_card_description);

            buttonLabel = ResourceStrings.getString(R.string.diary_card_button_label);
        }
        else if (surveyInstance.getType() == SurveyDefinition.SurveyType.TOUCHPOINTS_LATE_IN_DAY) {
            title = ResourceStrings.getString(R.string.lid_survey_card_title);
            subtitle = ResourceStrings.getString(R.string.lid_survey_card_subtitle);
            bodyText = ResourceStrings.getString(R.string.lid_survey_card_description);
            buttonLabel = ResourceStrings.getString(R.string.diary_card_button_label);
        }
        else {
            title = surveyInstance.getTitle();
            // A missing title becomes an empty string so the card never holds a null title; these
            // surveys always get an empty body.
            if (title == null)
                title = "";
            subtitle = ResourceStrings.getString(R.string.one_time_survey_subtitle);
            bodyText = "";
            buttonLabel = ResourceStrings.getString(R.string.survey_card_button_label);
        }
    }

    public SurveyInstance getSurveyInstance() {
        return surveyInstance;
    }
}
