package com.quavatix.usagemonitor.android.vpn;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.quavatix.android.ondevicevpn.VpnCaCertificate;
import com.quavatix.usagemonitor.android.UMNotificationProvider;
import com.quavatix.usagemonitor.android.UMSDK;
import com.quavatix.usagemonitor.android.settings.PassiveSettings;
import com.quavatix.usagemonitor.android.utils.RMLog;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

/**
 * Keeps the install-certificate notification in step with whether the VPN library's CA certificate
 * is in the user's trust store, checking again whenever the trust store changes.
 */
public class UMCACertController {

    private BroadcastReceiver trustStoreReceiver;

    private UMCACertController() {
        // A private constructor prevents instantiation other than by the static start() method
    }

    public static UMCACertController start() {
        RMLog.logV("UMCACertController.start");
        UMCACertController controller = new UMCACertController();
        controller.registerTrustStoreReceiver(UMSDK.getApplicationContext());
        updateNotification();
        return controller;
    }

    public void stop() {
        RMLog.logV("UMCACertController.stop");
        UMSDK.getApplicationContext().unregisterReceiver(trustStoreReceiver);
    }

    /**
     * True when the CA certificate is in the Android CA store. Any failure to read the store or the
     * certificate counts as not installed.
     */
    public static boolean isCertificateInstalled() {
        try {
            KeyStore caStore = KeyStore.getInstance("AndroidCAStore");
            caStore.load(null, null);
            return caStore.getCertificateAlias(getCaCertificate()) != null;
        } catch (Exception e) {
            RMLog.logE("UMCACertController.isCertificateInstalled: " + e.toString());
            return false;
        }
    }

    static X509Certificate getCaCertificate() throws GeneralSecurityException, IOException {
        return VpnCaCertificate.get(UMSDK.getApplicationContext());
    }

    /**
     * Posts the install-certificate notification while the VPN is enabled and the certificate is
     * missing, and cancels it otherwise.
     */
    static void updateNotification() {
        UMNotificationProvider notificationProvider = UMSDK.getNotificationProvider();
        if (notificationProvider == null) {
            return;
        }
        Context context = UMSDK.getApplicationContext();
        if (PassiveSettings.getInstance().getBoolean("vpnEnabled") && !isCertificateInstalled()) {
            Intent installIntent = new Intent(context, CertificateInstallationActivity.class);
            PendingIntent action = PendingIntent.getActivity(context, 0, installIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            notificationProvider.showInstallCertificateNotification(context, action);
        } else {
            notificationProvider.cancelInstallCertificateNotification(context);
        }
    }

    private void registerTrustStoreReceiver(Context context) {
        // ACTION_TRUST_STORE_CHANGED exists from API 26; older versions send STORAGE_CHANGED.
        IntentFilter filter = new IntentFilter("android.security.action.TRUST_STORE_CHANGED");
        filter.addAction("android.security.STORAGE_CHANGED");
        trustStoreReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updateNotification();
            }
        };
        context.registerReceiver(trustStoreReceiver, filter);
    }
}
