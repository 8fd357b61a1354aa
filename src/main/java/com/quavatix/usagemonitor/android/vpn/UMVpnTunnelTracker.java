package com.quavatix.usagemonitor.android.vpn;

import android.content.Context;

import com.quavatix.android.ondevicevpn.OnDeviceVpnService;
import com.quavatix.usagemonitor.android.UMNotificationProvider;
import com.quavatix.usagemonitor.android.UMSDK;
import com.quavatix.usagemonitor.android.settings.BaseSettings;
import com.quavatix.usagemonitor.android.settings.PassiveSettings;
import com.quavatix.usagemonitor.android.settings.PassiveSettingsObserver;
import com.quavatix.usagemonitor.android.utils.RMLog;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Runs the VPN while the local service runs: starts it as the settings allow, follows the
 * settings that allow it and the screen (VpnPowerManager), and handles the tunnel's state
 * (fatal-error notification, consent revoked).
 */
public class UMVpnTunnelTracker implements OnDeviceVpnService.StateListener, PassiveSettingsObserver {

    private static final Set<String> VPN_SETTING_KEYS = new HashSet<>(Arrays.asList(
            "vpnEnabled",
            "eulaVersionAccepted",
            "deactivateDevice",
            "clientId"
    ));

    private VpnPowerManager powerManager;

    private UMVpnTunnelTracker() {
        // A private constructor prevents instantiation other than by the static start() method
    }

    public static UMVpnTunnelTracker start(Context context) {
        RMLog.logV("UMVpnTunnelTracker.start");
        UMVpnTunnelTracker tracker = new UMVpnTunnelTracker();
        OnDeviceVpnService.setStateListener(tracker);
        PassiveSettings.getInstance().addObserver(tracker);
        tracker.powerManager = VpnPowerManager.start(context);
        VpnConfigurationManager.applyVpnState(false, false);
        return tracker;
    }

    public void stop(Context context) {
        RMLog.logV("UMVpnTunnelTracker.stop");
        powerManager.stop(context);
        PassiveSettings.getInstance().removeObserver(this);
        OnDeviceVpnService.setStateListener(null);
        VpnConfigurationManager.stopVpn();
    }

    @Override
    public void onTunnelStateChanged(int state) {
        final Context context = UMSDK.getApplicationContext();
        final UMNotificationProvider notificationProvider = UMSDK.getNotificationProvider();
        switch (state) {
            case OnDeviceVpnService.STATE_ESTABLISHED:
                RMLog.logV("UMVpnTunnelTracker: tunnel established");
                if (notificationProvider != null) {
                    notificationProvider.cancelVpnFatalErrorNotification(context);
                }
                break;
            case OnDeviceVpnService.STATE_FAILED:
                RMLog.logE("UMVpnTunnelTracker: tunnel failed");
                if (notificationProvider != null) {
                    notificationProvider.showVpnFatalErrorNotification(context);
                }
                break;
            case OnDeviceVpnService.STATE_REVOKED:
                RMLog.logV("UMVpnTunnelTracker: VPN revoked");
                VpnPermissionManager.getInstance().onVpnRevoked();
                break;
        }
    }

    @Override
    public void onPassiveSettingsModified(Set<String> changedKeys) {
        if (BaseSettings.setsIntersect(changedKeys, VPN_SETTING_KEYS)) {
            VpnConfigurationManager.applyVpnState(false, false);
        }
    }
}
