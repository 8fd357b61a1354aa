/*
 * Builds the error card shown when one or more Android permissions needed for monitoring are
 * missing. It carries the PERMISSIONS action, the shared title, and permission-specific subtitle
 * and button text, with the app name inserted into the body.
 */
package com.quavatix.usagemonitorlib.android.ui.status;

import com.quavatix.usagemonitor.androidui.R;
import com.quavatix.usagemonitorlib.android.ui.ResourceStrings;

class PermissionsStatus extends StatusCard {
    PermissionsStatus() {
        action = Action.PERMISSIONS;
        iconRes = R.drawable.status_error;
        title = ResourceStrings.getString(R.string.title_app_status_cards, ResourceStrings.getString(R.string.app_name));
        subtitle = ResourceStrings.getString(R.string.app_status_permissions_subtitle);
        bodyText = ResourceStrings.getString(R.string.app_status_permissions_body_text, ResourceStrings.getString(R.string.app_name));
        buttonLabel = ResourceStrings.getString(R.string.app_status_permissions_button_label);
        kind = CardKind.ACTION;
    }
}
