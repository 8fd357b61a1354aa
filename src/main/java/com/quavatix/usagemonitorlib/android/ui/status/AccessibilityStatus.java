/*
 * Builds the card shown when the accessibility permission is still required. It pairs an error
 * icon with the shared status title, which has the app name inserted, and uses
 * accessibility-specific subtitle, body and button text.
 */
package com.quavatix.usagemonitorlib.android.ui.status;

import com.quavatix.usagemonitor.androidui.R;
import com.quavatix.usagemonitorlib.android.ui.ResourceStrings;

public class AccessibilityStatus extends StatusCard {
    AccessibilityStatus() {
        action = Action.ACCESSIBILITY;
        iconRes = R.drawable.status_error;
        title = ResourceStrings.getString(R.string.title_app_status_cards, ResourceStrings.getString(R.string.app_name));
        subtitle = ResourceStrings.getString(R.string.app_status_accessibility_subtitle);
        bodyText = ResourceStrings.getString(R.string.app_status_accessibility_body_text, ResourceStrings.getString(R.string.app_name));
        buttonLabel = ResourceStrings.getString(R.string.app_status_accessibility_button_label);
        // Marked as an action card, unlike the INFO default it inherits.
        kind = CardKind.ACTION;
    }
}
