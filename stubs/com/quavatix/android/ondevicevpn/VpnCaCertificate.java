/*
 * The certificate is read from ca.pem among this class's resources on the first call, and that
 * same object is returned on every later call; the context argument is not used.
 */
package com.quavatix.android.ondevicevpn;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

/**
 * STAND-IN for the on-device VPN library's CA certificate (the real engine is not in this tree):
 * a fixed self-signed CA certificate, ca.pem beside this file, made for this stand-in. The
 * stand-in tunnel inspects no traffic, so its private key was not kept.
 */
public class VpnCaCertificate {

    private static X509Certificate certificate;

    public static synchronized X509Certificate get(Context context) throws GeneralSecurityException, IOException {
        if (certificate == null) {
            try (InputStream in = VpnCaCertificate.class.getResourceAsStream("ca.pem")) {
                certificate = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
            }
        }
        return certificate;
    }
}
