/*
 * Builds the warning card shown while privacy mode has time left. The body reports the remaining
 * time in whole minutes, read from the SDK when the card is constructed, so the text does not
 * update while the card stays on screen.
 */
package com.quavatix.usagemonitorlib.android.ui.status;

import com.quavatix.usagemonitor.android.UMSDK;
import com.quavatix.usagemonitor.androidui.R;
import com.quavatix.usagemonitorlib.android.ui.ResourceStrings;

class PrivacyModeStatus extends StatusCard {
    PrivacyModeStatus() {
        action = Action.PRIVACY_MODE;
        iconRes = R.drawable.status_warning;
        title = ResourceStrings.getString(R.string.title_app_status_cards, ResourceStrings.getString(R.string.app_name));
        subtitle = ResourceStrings.getString(R.string.main_screen_privacy_mode_subtitle);
        bodyText = privacyModeBody();
        buttonLabel = ResourceStrings.getString(R.string.main_screen_privacy_mode_button_label);
        kind = CardKind.ACTION;
    }

    private String privacyModeBody() {
        long duration = UMSDK.getRemainingDurationInPrivacyMode();
        // The duration is treated as milliseconds, and integer division truncates. For example,
        // 150000 gives 2 minutes, and anything under 60000 gives 0, which is passed to the plural
        // lookup as is.
        long minutes = duration / 60000L;

        String durationString = ResourceStrings.getPluralString((int)minutes, R.string.minutes_singular, R.string.minutes_plural);
        String body = ResourceStrings.getString(R.string.main_screen_privacy_mode_body_text, durationString);
        return body;
    }
}
