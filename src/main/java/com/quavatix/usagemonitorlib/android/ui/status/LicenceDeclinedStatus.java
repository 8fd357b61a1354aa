/*
 * Builds the error card shown when the legal documents have not been accepted. Its action is
 * LICENCES, and it uses the shared status title plus licence-specific subtitle, body and button
 * label. It is marked as an action card, so the row invites the user to act.
 */
package com.quavatix.usagemonitorlib.android.ui.status;

import com.quavatix.usagemonitor.androidui.R;
import com.quavatix.usagemonitorlib.android.ui.ResourceStrings;

class LicenceDeclinedStatus extends StatusCard {
    LicenceDeclinedStatus() {
        action = Action.LICENCES;
        iconRes = R.drawable.status_error;
        title = ResourceStrings.getString(R.string.title_app_status_cards, ResourceStrings.getString(R.string.app_name));
        subtitle = ResourceStrings.getString(R.string.app_status_licence_declined_subtitle);
        bodyText = ResourceStrings.getString(R.string.app_status_licence_declined_body_text);
        buttonLabel = ResourceStrings.getString(R.string.app_status_licence_declined_button_label);
        kind = CardKind.ACTION;
    }
}
