package com.quavatix.android.ondevicevpn;

import android.content.Intent;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.IOException;

/**
 * STAND-IN for the on-device VPN library's tunnel service (the real engine is not in this tree).
 * It is a plain VpnService that lets the app's VPN code run: on each start it (re)establishes a
 * tunnel with one address and no routes, so no traffic is captured and no packet is read, and it
 * reports the tunnel state to one listener. It does no filtering, inspection or logging of traffic,
 * and posts no notification of its own (EXTRA_PUBLIC_NOTIFICATION is accepted and not used).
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

    private ParcelFileDescriptor tunnel;

    public static void setStateListener(StateListener stateListener) {
        listener = stateListener;
    }

    public static boolean isRunning() {
        return running;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        closeTunnel();
        try {
            tunnel = new Builder()
                    .setSession("OnDeviceVpn")
                    .addAddress("10.111.0.2", 32)
                    .establish();
        } catch (Exception e) {
            VpnLogger.exception("OnDeviceVpnService: establish failed", e);
            tunnel = null;
        }
        running = tunnel != null;
        report(running ? STATE_ESTABLISHED : STATE_FAILED);
        if (!running) {
            stopSelf();
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onRevoke() {
        closeTunnel();
        report(STATE_REVOKED);
        stopSelf();
    }

    @Override
    public void onDestroy() {
        if (tunnel != null) {
            closeTunnel();
            report(STATE_STOPPED);
        }
        super.onDestroy();
    }

    private void closeTunnel() {
        running = false;
        if (tunnel != null) {
            try {
                tunnel.close();
            } catch (IOException e) {
                VpnLogger.exception("OnDeviceVpnService: close failed", e);
            }
            tunnel = null;
        }
    }

    private static void report(int state) {
        StateListener l = listener;
        if (l != null) {
            l.onTunnelStateChanged(state);
        }
    }
}
