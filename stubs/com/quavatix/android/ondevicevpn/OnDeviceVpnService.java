/*
 * Tunnel state is static, so it is shared by every instance of the service and can be read through
 * isRunning without binding to it. onDestroy reports STOPPED only while running is still set, so a
 * revoke, which clears the flag first, gives one report and not two.
 */
package com.quavatix.android.ondevicevpn;

import android.content.Intent;
import android.net.VpnService;

/**
 * STAND-IN for the on-device VPN library's tunnel service (the real engine is not in this tree).
 * It is a plain VpnService that lets the app's VPN code run: it builds no tunnel, so no traffic is
 * captured and no packet is read, and reports to one listener the tunnel as established on each
 * start, revoked on a revoke and stopped when the service stops. It does no filtering, inspection
 * or logging of traffic, and posts no notification of its own (EXTRA_PUBLIC_NOTIFICATION is
 * accepted and not used).
 */
public class OnDeviceVpnService extends VpnService {

    public static final String EXTRA_PUBLIC_NOTIFICATION = "publicNotification";

    public static final int STATE_ESTABLISHED = 1;
    public static final int STATE_FAILED = 2;
    public static final int STATE_STOPPED = 3;
    public static final int STATE_REVOKED = 4;

    public interface StateListener {
        void onTunnelStateChanged(int state);
    }

    private static volatile StateListener listener;
    private static volatile boolean running;

    public static void setStateListener(StateListener stateListener) {
        listener = stateListener;
    }

    public static boolean isRunning() {
        return running;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        running = true;
        report(STATE_ESTABLISHED);
        return START_NOT_STICKY;
    }

    @Override
    public void onRevoke() {
        running = false;
        report(STATE_REVOKED);
        stopSelf();
    }

    @Override
    public void onDestroy() {
        if (running) {
            running = false;
            report(STATE_STOPPED);
        }
        super.onDestroy();
    }

    private static void report(int state) {
        StateListener l = listener;
        if (l != null) {
            l.onTunnelStateChanged(state);
        }
    }
}
