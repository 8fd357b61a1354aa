/*
 * Builds the error card shown when the usage-stats permission is required. It carries the
 * USAGE_STATS action, the shared title, and its own subtitle and button text, with the app name
 * inserted into the body.
 */
package com.quavatix.usagemonitorlib.android.ui.status;

import com.quavatix.usagemonitor.androidui.R;
import com.quavatix.usagemonitorlib.android.ui.ResourceStrings;

class UsageStatsStatus extends StatusCard {
    UsageStatsStatus() {
        action = Action.USAGE_STATS;
        iconRes = R.drawable.status_error;
        title = ResourceStrings.getString(R.string.title_app_status_cards, ResourceStrings.getString(R.string.app_name));
        subtitle = ResourceStrings.getString(R.string.app_status_usage_stats_subtitle);
        bodyText = ResourceStrings.getString(R.string.app_status_usage_stats_body_text, ResourceStrings.getString(R.string.app_name));
        buttonLabel = ResourceStrings.getString(R.string.app_status_usage_stats_button_label);
        kind = CardKind.ACTION;
    }
}
