/*
 * Card shown once the touchpoints panel is complete, with the VIEW_DATA action and an icon value
 * of -1; it has a button label only when a dashboard URL is set.
 */
package com.quavatix.usagemonitorlib.android.ui.status;

import android.text.TextUtils;

import com.quavatix.usagemonitor.android.UMSDK;
import com.quavatix.usagemonitor.androidui.R;
import com.quavatix.usagemonitorlib.android.ui.ResourceStrings;

class TouchpointsCompleteStatus extends StatusCard {
    TouchpointsCompleteStatus() {
        action = Action.VIEW_DATA;
        iconRes = -1;

        title = ResourceStrings.getString(R.string.title_study_cards,  ResourceStrings.getString(R.string.app_name));
        subtitle = ResourceStrings.getString(R.string.status_touchpoints_complete_subtitle);
        bodyText = ResourceStrings.getString(R.string.status_touchpoints_complete_body);

        buttonLabel = createButtonLabel();
    }

    /**
     * TextUtils.isEmpty treats both null and "" as empty, so either one yields a null label.
     */
    private String createButtonLabel() {
        String dashboardUrl = UMSDK.getDashboardUrl();
        if (!TextUtils.isEmpty(dashboardUrl))
            return ResourceStrings.getString(R.string.view_my_data);
        return null;
    }
}
