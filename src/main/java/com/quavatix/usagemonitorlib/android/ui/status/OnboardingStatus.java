/*
 * Builds the error card shown when the user is registered and has accepted the legal documents but
 * has not yet agreed to the terms. It uses the shared title, onboarding subtitle and button label,
 * and inserts the app name into the body text.
 */
package com.quavatix.usagemonitorlib.android.ui.status;

import com.quavatix.usagemonitor.androidui.R;
import com.quavatix.usagemonitorlib.android.ui.ResourceStrings;

class OnboardingStatus extends StatusCard {
    OnboardingStatus() {
        action = Action.ONBOARDING;
        iconRes = R.drawable.status_error;
        title = ResourceStrings.getString(R.string.title_app_status_cards, ResourceStrings.getString(R.string.app_name));
        subtitle = ResourceStrings.getString(R.string.app_status_onboarding_subtitle);
        bodyText = ResourceStrings.getString(R.string.app_status_onboarding_body_text, ResourceStrings.getString(R.string.app_name));
        buttonLabel = ResourceStrings.getString(R.string.app_status_onboarding_button_label);
        kind = CardKind.ACTION;
    }
}
