/*
 * Builds the error card shown when the user is not registered, which is the highest-priority case
 * after guest mode. It uses the shared title and unconfigured subtitle, body and button text, and
 * carries the REGISTRATION action.
 */
package com.quavatix.usagemonitorlib.android.ui.status;

import com.quavatix.usagemonitor.androidui.R;
import com.quavatix.usagemonitorlib.android.ui.ResourceStrings;

class RegistrationStatus extends StatusCard {
    RegistrationStatus() {
        action = Action.REGISTRATION;
        iconRes = R.drawable.status_error;
        title = ResourceStrings.getString(R.string.title_app_status_cards, ResourceStrings.getString(R.string.app_name));
        subtitle = ResourceStrings.getString(R.string.app_status_unconfigured_subtitle);
        bodyText = ResourceStrings.getString(R.string.app_status_unconfigured_body_text);
        buttonLabel = ResourceStrings.getString(R.string.app_status_unconfigured_button_label);
        kind = CardKind.ACTION;
    }
}
