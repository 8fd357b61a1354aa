/*
 * Builds the fallback card shown when every check in CardFactory passes. It has an OK icon, the
 * shared title and the configured subtitle, with no body. It offers a dashboard button only when
 * the SDK has a dashboard URL.
 */
package com.quavatix.usagemonitorlib.android.ui.status;

import android.text.TextUtils;

import com.quavatix.usagemonitor.android.UMSDK;
import com.quavatix.usagemonitor.androidui.R;
import com.quavatix.usagemonitorlib.android.ui.ResourceStrings;

class ViewDataStatus extends StatusCard {

    ViewDataStatus() {
        action = Action.VIEW_DATA;
        iconRes = R.drawable.status_ok;
        title = ResourceStrings.getString(R.string.title_app_status_cards, ResourceStrings.getString(R.string.app_name));
        subtitle = ResourceStrings.getString(R.string.app_status_configured_subtitle);
        bodyText = "";
        buttonLabel = dashboardButtonLabel();
        kind = CardKind.INFO;
    }

    private String dashboardButtonLabel() {

        // Stays null when no dashboard URL is set, which makes the adapter hide the button and
        // disable the row.
        String dashboardButtonLabel = null;

        String text = UMSDK.getDashboardUrl();
        if (!TextUtils.isEmpty(text)) {

            text = UMSDK.getDashboardLabel();
            // A non-empty SDK label is used as is. An empty label falls back to the default
            // view-my-data string.
            if (text.length() > 0)
                dashboardButtonLabel = text;
            else
                dashboardButtonLabel = ResourceStrings.getString(R.string.view_my_data);
        }

        return dashboardButtonLabel;
    }

}
