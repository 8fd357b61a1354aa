/*
 * Builds the error card shown when data is waiting and an upload is overdue. The body combines the
 * network-issue text with the last-upload line, and the button carries the UPLOAD action.
 */
package com.quavatix.usagemonitorlib.android.ui.status;

import com.quavatix.usagemonitor.androidui.R;
import com.quavatix.usagemonitorlib.android.ui.ResourceStrings;

class UploadStatus extends StatusCard {
    UploadStatus() {
        action = Action.UPLOAD;
        iconRes = R.drawable.status_error;
        title = ResourceStrings.getString(R.string.title_app_status_cards, ResourceStrings.getString(R.string.app_name));
        subtitle = ResourceStrings.getString(R.string.status_network_issue_subtitle);
        // uploadStatusText starts with its own newline, so a blank line separates the two parts.
        // When it returns empty, only a trailing newline is added.
        bodyText = ResourceStrings.getString(R.string.status_network_issue_body) + "\n" + uploadStatusText();
        buttonLabel = ResourceStrings.getString(R.string.status_network_issue_button);
        kind = CardKind.ACTION;
    }
}
