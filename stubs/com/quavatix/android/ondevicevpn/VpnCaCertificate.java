package com.quavatix.android.ondevicevpn;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * STAND-IN for the on-device VPN library's CA certificate (the real engine is not in this tree).
 * The first call creates an EC P-256 key pair and a self-signed CA certificate (basicConstraints
 * CA:true, ten years) and keeps the certificate in the app's files directory; later calls load it.
 * The stand-in tunnel inspects no traffic, so the private key is not kept.
 */
public class VpnCaCertificate {

    private static X509Certificate certificate;

    public static synchronized X509Certificate get(Context context) throws GeneralSecurityException, IOException {
        if (certificate == null) {
            File file = new File(context.getFilesDir(), "ondevicevpn/ca.der");
            byte[] der;
            if (file.exists()) {
                der = readFile(file);
            } else {
                der = create(context.getPackageName() + " VPN CA");
                file.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(file)) {
                    out.write(der);
                }
            }
            certificate = (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(der));
        }
        return certificate;
    }

    private static byte[] create(String commonName) throws GeneralSecurityException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        KeyPair keyPair = generator.generateKeyPair();

        byte[] serial = new byte[8];
        new SecureRandom().nextBytes(serial);
        serial[0] = (byte) ((serial[0] & 0x7f) | 0x01);

        byte[] ecdsaWithSha256 = tlv(0x30, tlv(0x06, new byte[]{0x2a, (byte) 0x86, 0x48, (byte) 0xce, 0x3d, 0x04, 0x03, 0x02}));
        byte[] name = tlv(0x30, tlv(0x31, tlv(0x30,
                tlv(0x06, new byte[]{0x55, 0x04, 0x03}),
                tlv(0x0c, commonName.getBytes(StandardCharsets.UTF_8)))));
        long now = System.currentTimeMillis();
        byte[] validity = tlv(0x30, utcTime(new Date(now - 24L * 3600 * 1000)),
                utcTime(new Date(now + 10L * 365 * 24 * 3600 * 1000)));
        byte[] basicConstraints = tlv(0x30,
                tlv(0x06, new byte[]{0x55, 0x1d, 0x13}),
                tlv(0x01, new byte[]{(byte) 0xff}),
                tlv(0x04, tlv(0x30, tlv(0x01, new byte[]{(byte) 0xff}))));

        byte[] tbs = tlv(0x30,
                tlv(0xa0, tlv(0x02, new byte[]{0x02})),
                tlv(0x02, serial),
                ecdsaWithSha256,
                name,
                validity,
                name,
                keyPair.getPublic().getEncoded(),
                tlv(0xa3, tlv(0x30, basicConstraints)));

        Signature signer = Signature.getInstance("SHA256withECDSA");
        signer.initSign(keyPair.getPrivate());
        signer.update(tbs);
        byte[] signature = signer.sign();
        byte[] bitString = new byte[signature.length + 1];
        System.arraycopy(signature, 0, bitString, 1, signature.length);

        return tlv(0x30, tbs, ecdsaWithSha256, tlv(0x03, bitString));
    }

    private static byte[] utcTime(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyMMddHHmmss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return tlv(0x17, format.format(date).getBytes(StandardCharsets.US_ASCII));
    }

    /**
     * One DER element: the tag, the definite length, then the given parts one after another.
     */
    private static byte[] tlv(int tag, byte[]... parts) {
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            content.write(part, 0, part.length);
        }
        int length = content.size();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(tag);
        if (length < 0x80) {
            out.write(length);
        } else if (length < 0x100) {
            out.write(0x81);
            out.write(length);
        } else {
            out.write(0x82);
            out.write(length >> 8);
            out.write(length & 0xff);
        }
        byte[] bytes = content.toByteArray();
        out.write(bytes, 0, bytes.length);
        return out.toByteArray();
    }

    private static byte[] readFile(File file) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        }
        return out.toByteArray();
    }
}
