/*
 * Card shown when touchpoints and surveys are set up and nothing is pending, offering practice
 * through the TUTORIALS action; an SDK flag chooses compliance text or panel-day text for its
 * body.
 */
package com.quavatix.usagemonitorlib.android.ui.status;

import com.quavatix.usagemonitor.android.UMSDK;
import com.quavatix.usagemonitor.androidui.R;
import com.quavatix.usagemonitorlib.android.ui.ResourceStrings;

class TutorialsStatus extends StatusCard {
    TutorialsStatus() {
        action = Action.TUTORIALS;
        iconRes = -1;

        title = ResourceStrings.getString(R.string.title_study_cards,  ResourceStrings.getString(R.string.app_name));
        subtitle = ResourceStrings.getString(R.string.status_touchpoints_configured_subtitle);

        bodyText = selectBodyText();

        buttonLabel = ResourceStrings.getString(R.string.status_practice_button);
    }

    /**
     * Unlike TouchpointsStatus, it never shows the next half-hour slot.
     */
    private String selectBodyText() {

        if (UMSDK.showCompliantDays()) {
            return complianceText();
        }
        else{
            return panelDayText();
        }
    }

 }
