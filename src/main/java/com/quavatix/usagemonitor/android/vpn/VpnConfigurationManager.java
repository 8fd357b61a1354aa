package com.quavatix.usagemonitor.android.vpn;

import com.quavatix.usagemonitor.android.UMSDK;
import com.quavatix.usagemonitor.android.settings.PassiveSettings;
import com.quavatix.usagemonitor.android.utils.RMLog;

/**
 * Starts or stops the VPN according to the passive settings and the stored consent refusals.
 */
public class VpnConfigurationManager {

    private VpnConfigurationManager() {
    }

    /**
     * Stops the VPN when the settings do not allow it. Otherwise consent is checked and the VPN is
     * restarted, or the consent screen or notification is shown. Once consent has been refused
     * vpnMaxPermissionRejectedCount times, only a start by the user opens the consent screen; other
     * starts post the notification.
     *
     * @param userRequested      True when the user asked for the VPN.
     * @param publicNotification Passed on when restarting the VPN.
     */
    static void applyVpnState(boolean userRequested, boolean publicNotification) {
        final PassiveSettings passiveSettings = PassiveSettings.getInstance();
        final boolean vpnAllowed = passiveSettings.getBoolean("vpnEnabled") &&
                passiveSettings.getBoolean("eulaVersionAccepted") &&
                passiveSettings.isRegistered() &&
                !passiveSettings.getBoolean("deactivateDevice");
        if (!vpnAllowed) {
            RMLog.logV("VpnConfigurationManager: VPN not enabled; stop VPN");
            stopVpn();
            return;
        }

        final boolean rejected = UMSDK.hasVPNPermissionBeenRejected();
        final boolean showDialogAllowed = userRequested || !rejected;
        RMLog.logV("VpnConfigurationManager: apply VPN state; permission rejected too often " + rejected);
        VpnPermissionManager.getInstance().ensureVpnPermission(showDialogAllowed, publicNotification);
    }

    static void stopVpn() {
        VpnLibraryFacade.getInstance().stopVpn();
    }
}
