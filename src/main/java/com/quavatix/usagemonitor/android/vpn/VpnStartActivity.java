package com.quavatix.usagemonitor.android.vpn;

import android.app.Activity;
import android.os.Bundle;

/**
 * Shows no UI of its own: opened from the VPN permission notification, it starts the VPN as a
 * user request and closes.
 */
public class VpnStartActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        VpnLibraryFacade.getInstance().startVpn();
        finish();
    }
}
