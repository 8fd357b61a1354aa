/*
 * Chooses one study status card from the current SDK, survey and touchpoints state, then adjusts
 * it for the screen it will appear on. selectCard checks conditions in a fixed order and returns
 * the first match, so an earlier state such as diary setup or a failed or running survey download
 * hides every later one. createCard then replaces the action, button and poster for the home
 * screen, or sets the icon and extends the tutorial text for the study screen. A null result means
 * no card applies.
 */
package com.quavatix.usagemonitorlib.android.ui.status;

import com.quavatix.usagemonitor.android.UMSDK;
import com.quavatix.usagemonitor.android.surveys.SurveyDefinition;
import com.quavatix.usagemonitor.android.surveys.SurveyManager;
import com.quavatix.usagemonitor.android.touchpoints.TouchpointsManager;
import com.quavatix.usagemonitor.androidui.R;
import com.quavatix.usagemonitorlib.android.ui.ResourceStrings;

import java.util.Arrays;
import java.util.List;

public class StudyCardFactory {

    public enum Screen {
        HOME_SCREEN,
        STUDY_SCREEN,
    }

    /**
     * Returns null unchanged when no card applies; on the home screen every card, whatever its own
     * action, becomes an OPEN_STUDY link.
     */
    public static StatusCard createCard(String studyId, Screen screen) {

        StatusCard card = selectCard(studyId);

        if (card != null)
        {
            switch (screen) {
                case HOME_SCREEN:
                    card.setAction(StatusCard.Action.OPEN_STUDY);
                    card.setButtonLabel(ResourceStrings.getString(R.string.home_screen_study_card_button_label));
                    card.setPosterRes(R.drawable.study_poster);
                    break;
                case STUDY_SCREEN:
                    card.setIconRes(R.drawable.study_thumb);
                    // Only the tutorials card carries the TUTORIALS action, so only it gets the
                    // extra practice paragraph, separated by a blank line.
                    if (card.action == StatusCard.Action.TUTORIALS)
                    {
                        String additionalPractice = "\n\n" + ResourceStrings.getString(R.string.additional_practice_text);
                        card.bodyText = card.bodyText + additionalPractice;
                    }
                    break;
            }
        }
        return card;
    }

    private static StatusCard selectCard(String studyId) {

        TouchpointsManager touchpointsManager = TouchpointsManager.getInstance();

        if (touchpointsManager.isTouchpointsEnabled() && touchpointsManager.isDiarySetupRequired())
        {
            return new DiarySetupStatus();
        }

        if (SurveyManager.getInstance().surveyDownloadFailed())
        {
            return new SurveyDownloadFailedStatus();
        }

        if (SurveyManager.getInstance().surveyDownloadInProgress())
        {
            return new DownloadingSurveysStatus();
        }

        // This branch needs both surveys and touchpoints enabled; a finished panel returns the
        // complete card even if surveys are still pending, because that check comes first.
        if (UMSDK.isSurveysEnabled() && touchpointsManager.isTouchpointsEnabled()){

            if (touchpointsManager.isPanelComplete())
                return new TouchpointsCompleteStatus();

            if (touchpointsManager.isWakeOrSleepTimeRequired())
            {
                return new SleepWakeStatus();
            }

            if (hasPendingSurvey())
            {
                if (hasPendingHalfHourSurvey())
                    return new OutstandingDiariesStatus();
                else
                    return new OutstandingSurveysStatus();
            }
            else
                return new TutorialsStatus();
        }
        else if (UMSDK.isSurveysEnabled() && hasPendingSurvey())
            return new OutstandingSurveysStatus();

        return null;
    }

    /**
     * True when a survey of any defined type is pending.
     */
    private static boolean hasPendingSurvey() {
        List<SurveyDefinition.SurveyType> surveyTypes = Arrays.asList(SurveyDefinition.SurveyType.values());
        SurveyManager manager = SurveyManager.getInstance();
        return manager.isPendingSurvey(surveyTypes);
    }

    private static boolean hasPendingHalfHourSurvey() {
        List<SurveyDefinition.SurveyType> surveyTypes = Arrays.asList(SurveyDefinition.SurveyType.TOUCHPOINTS_HALF_HOUR);
        SurveyManager manager = SurveyManager.getInstance();
        return manager.isPendingSurvey(surveyTypes);
    }

}
