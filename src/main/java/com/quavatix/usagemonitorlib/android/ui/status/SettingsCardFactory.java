/*
 * Picks the card prompting for a missing permission; a VPN prompt wins over a certificate prompt,
 * and null means neither permission needs attention.
 */
package com.quavatix.usagemonitorlib.android.ui.status;

import com.quavatix.usagemonitor.android.UMSDK;

public class SettingsCardFactory {

    public static StatusCard create() {

        // A rejected VPN request also leads here, not only a required one.
        if (UMSDK.getVPNPermissionStatus() == UMSDK.PermissionStatus.PERMISSION_REQUIRED || UMSDK.hasVPNPermissionBeenRejected())
            return new ConnectVpnStatus();


        if (UMSDK.getCertificatePermissionStatus() == UMSDK.PermissionStatus.PERMISSION_REQUIRED)
            return new InstallCertificateStatus();

        return null;
    }
}
