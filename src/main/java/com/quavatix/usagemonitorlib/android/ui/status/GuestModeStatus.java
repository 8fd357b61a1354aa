/*
 * Builds the warning card shown while guest mode is active, with the shared title and guest-mode
 * subtitle and description.
 */
package com.quavatix.usagemonitorlib.android.ui.status;

import com.quavatix.usagemonitor.androidui.R;
import com.quavatix.usagemonitorlib.android.ui.ResourceStrings;

class GuestModeStatus extends StatusCard {
    GuestModeStatus() {
        action = Action.NO_ACTION;
        iconRes = R.drawable.status_warning;
        title = ResourceStrings.getString(R.string.title_app_status_cards, ResourceStrings.getString(R.string.app_name));
        subtitle = ResourceStrings.getString(R.string.main_screen_guest_mode_subtitle);
        bodyText = ResourceStrings.getString(R.string.main_screen_guest_mode_description);
        // An empty label together with NO_ACTION makes the adapter hide the button and disable the
        // row.
        buttonLabel = "";
        kind = CardKind.ACTION;
    }
}
