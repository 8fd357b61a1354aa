/*
 * Ties the VPN to screen state by listening for screen-off, screen-on and unlock broadcasts. start
 * builds an instance and registers its receiver, and stop on that same instance unregisters it, so
 * the returned object must be kept until shutdown. Screen-off stops the VPN when power management
 * and the VPN are both enabled. Screen-on and unlock split restarts by consent: screen-on starts
 * the VPN only when no consent is needed, and unlock only when it is needed, so any consent dialog
 * appears after the user unlocks.
 */
package com.quavatix.usagemonitor.android.vpn;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.VpnService;

import com.quavatix.usagemonitor.android.settings.PassiveSettings;
import com.quavatix.usagemonitor.android.utils.ErrorLogger;
import com.quavatix.usagemonitor.android.utils.RMLog;

public class VpnPowerManager {

    /**
     * Assigned by registerScreenReceiver during start; stop checks it before unregistering.
     */
    private BroadcastReceiver screenReceiver;

    private VpnPowerManager() {
        // A private constructor prevents instantiation other than by the static start() method
    }

    public static VpnPowerManager start(Context context) {
        RMLog.logV("VpnPowerManager.start");
        VpnPowerManager vpnPowerManager = new VpnPowerManager();
        vpnPowerManager.registerScreenReceiver(context);
        return vpnPowerManager;
    }

    public void stop(Context context) {
        RMLog.logV("VpnPowerManager.stop");
        if (screenReceiver != null) {
            context.unregisterReceiver(screenReceiver);
        }
    }

    private void registerScreenReceiver(Context context) {
        IntentFilter filter = new IntentFilter(Intent.ACTION_USER_PRESENT);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);

        screenReceiver = new ScreenReceiver();
        context.registerReceiver(screenReceiver, filter);
    }

    private boolean isPowerManagementEnabled() {
        final PassiveSettings passiveSettings = PassiveSettings.getInstance();
        return (passiveSettings.getBoolean("vpnPowerManagerEnabled") &&
                passiveSettings.getBoolean("vpnEnabled"));
    }

    private boolean canStartVpnOnScreenOn() {
        final PassiveSettings passiveSettings = PassiveSettings.getInstance();
        return (
                passiveSettings.getBoolean("vpnPowerManagerEnabled") &&
                passiveSettings.getBoolean("vpnEnabled") &&
                passiveSettings.getBoolean("eulaVersionAccepted") &&
                passiveSettings.isRegistered() &&
                !passiveSettings.getBoolean("deactivateDevice")
        );
    }

    /**
     * Unlike the screen-on check, this one does not require vpnPowerManagerEnabled, so an unlock
     * with consent needed starts the VPN even when power management is off.
     */
    private boolean canStartVpnOnUnlock() {
        final PassiveSettings passiveSettings = PassiveSettings.getInstance();
        return (
                passiveSettings.getBoolean("vpnEnabled") &&
                passiveSettings.getBoolean("eulaVersionAccepted") &&
                passiveSettings.isRegistered() &&
                !passiveSettings.getBoolean("deactivateDevice")
        );
    }

    private void stopVpnOnScreenOff() {
        if (isPowerManagementEnabled()) {
            RMLog.logV("VpnPowerManager: screen off; stop VPN");
            VpnConfigurationManager.stopVpn();
        }
    }

    private void startVpnOnScreenOn(Context context) {
        // Only start the VPN if it does not require permission,
        // as we must not show a dialog while the phone is locked.
        if (canStartVpnOnScreenOn() && (VpnService.prepare(context) == null)) {
            RMLog.logV("VpnPowerManager: screen on and VPN permission not required; start VPN");
            VpnConfigurationManager.applyVpnState(false, false);
        }
    }

    private void startVpnOnUnlock(Context context) {
        // If the screen has just been unlocked and the VPN needs permission,
        // we now expect a permission dialog to appear
        if (canStartVpnOnUnlock() && (VpnService.prepare(context) != null)) {
            RMLog.logV("VpnPowerManager: screen unlocked and VPN permission required; start VPN");
            VpnConfigurationManager.applyVpnState(false, false);
        }
    }

    private class ScreenReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // The catch also covers VpnService.prepare throwing inside the start helpers; that
                // failure is reported here instead of being taken as no consent needed.
                if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                    stopVpnOnScreenOff();
                } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                    startVpnOnScreenOn(context);
                } else if (intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {
                    startVpnOnUnlock(context);
                }
            } catch (Exception e) {
                ErrorLogger.Instance().reportError("Exception in VpnPowerManager.ScreenReceiver.onReceive()", e);
            }
        }
    }

}
