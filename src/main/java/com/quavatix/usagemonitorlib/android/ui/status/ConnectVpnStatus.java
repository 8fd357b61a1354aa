/*
 * Fills a card asking the user to grant the VPN permission, with an error icon and its own title,
 * subtitle, body and button text. Its kind is not set, so it keeps the inherited INFO value.
 */
package com.quavatix.usagemonitorlib.android.ui.status;

import com.quavatix.usagemonitor.androidui.R;
import com.quavatix.usagemonitorlib.android.ui.ResourceStrings;

class ConnectVpnStatus extends StatusCard {
    ConnectVpnStatus() {
        action = Action.CONNECT_VPN;
        iconRes = R.drawable.status_error;
        title = ResourceStrings.getString(R.string.status_vpn_permission_required_title);
        subtitle = ResourceStrings.getString(R.string.status_vpn_permission_required_subtitle);
        bodyText = ResourceStrings.getString(R.string.status_vpn_permission_required_body);
        buttonLabel = ResourceStrings.getString(R.string.status_vpn_permission_required_button);
    }
}
