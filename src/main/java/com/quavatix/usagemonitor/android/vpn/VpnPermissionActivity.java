package com.quavatix.usagemonitor.android.vpn;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Shows no UI of its own: it launches the system VPN consent intent passed in the "vpnProfile"
 * extra and reports the user's answer to VpnPermissionManager.
 */
public class VpnPermissionActivity extends Activity {
    private static final int REQUEST_VPN_PERMISSION = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // The consent screen was already launched before this activity was recreated.
            return;
        }
        Intent vpnIntent = getIntent().getParcelableExtra("vpnProfile");
        startActivityForResult(vpnIntent, REQUEST_VPN_PERMISSION);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_VPN_PERMISSION) {
            if (resultCode == RESULT_OK) {
                VpnPermissionManager.getInstance().onVpnPermissionAccepted();
            } else {
                VpnPermissionManager.getInstance().onVpnPermissionDenied();
            }
            finish();
        }
    }
}
