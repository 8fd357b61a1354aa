package com.quavatix.usagemonitor.android.vpn;

import android.content.Context;
import android.content.Intent;

import com.quavatix.android.ondevicevpn.OnDeviceVpnService;
import com.quavatix.usagemonitor.android.UMSDK;
import com.quavatix.usagemonitor.android.utils.RMLog;

/**
 * Process-wide singleton through which the SDK drives the on-device VPN library's tunnel service.
 */
public class VpnLibraryFacade {
    private static VpnLibraryFacade instance;
    public static synchronized VpnLibraryFacade getInstance() {
        if (instance == null)
            instance = new VpnLibraryFacade();
        return instance;
    }

    private VpnLibraryFacade() {
    }

    /**
     * Started by the user (settings card or notification): consent is asked for even when it was
     * refused too often before.
     */
    public void startVpn() {
        VpnConfigurationManager.applyVpnState(true, true);
    }

    /**
     * (Re)starts the tunnel; consent must already be held.
     */
    void restartVpn(boolean publicNotification) {
        RMLog.logV("VpnLibraryFacade.restartVpn");
        Context context = UMSDK.getApplicationContext();
        Intent intent = new Intent(context, OnDeviceVpnService.class);
        intent.putExtra(OnDeviceVpnService.EXTRA_PUBLIC_NOTIFICATION, publicNotification);
        context.startService(intent);
    }

    void stopVpn() {
        RMLog.logV("VpnLibraryFacade.stopVpn");
        Context context = UMSDK.getApplicationContext();
        context.stopService(new Intent(context, OnDeviceVpnService.class));
    }

    boolean isVpnRunning() {
        return OnDeviceVpnService.isRunning();
    }
}
