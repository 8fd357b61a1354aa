package com.quavatix.usagemonitor.android.vpn;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.quavatix.usagemonitor.android.utils.ErrorLogger;
import com.quavatix.usagemonitor.android.utils.RMLog;

/**
 * Restarts a running VPN when the device moves to another kind of network, so the tunnel is set
 * up again over the new one.
 */
public class UMVpnNetworkMonitor {

    private BroadcastReceiver connectivityReceiver;
    private int lastNetworkType = -1;

    private UMVpnNetworkMonitor() {
        // A private constructor prevents instantiation other than by the static start() method
    }

    public static UMVpnNetworkMonitor start(Context context) {
        RMLog.logV("UMVpnNetworkMonitor.start");
        UMVpnNetworkMonitor monitor = new UMVpnNetworkMonitor();
        monitor.connectivityReceiver = monitor.new ConnectivityReceiver();
        context.registerReceiver(monitor.connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        return monitor;
    }

    public void stop(Context context) {
        RMLog.logV("UMVpnNetworkMonitor.stop");
        context.unregisterReceiver(connectivityReceiver);
    }

    private class ConnectivityReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                final ConnectivityManager conn = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                final NetworkInfo networkInfo = (conn != null) ? conn.getActiveNetworkInfo() : null;
                if (networkInfo != null && networkInfo.isConnected() && networkInfo.getType() != ConnectivityManager.TYPE_VPN) {
                    final int networkType = networkInfo.getType();
                    if (lastNetworkType != -1 && networkType != lastNetworkType && VpnLibraryFacade.getInstance().isVpnRunning()) {
                        RMLog.logV("UMVpnNetworkMonitor: network changed; restart VPN");
                        VpnLibraryFacade.getInstance().restartVpn(false);
                    }
                    lastNetworkType = networkType;
                }
            } catch (Exception e) {
                ErrorLogger.Instance().reportError("Exception in UMVpnNetworkMonitor.ConnectivityReceiver.onReceive()", e);
            }
        }
    }
}
