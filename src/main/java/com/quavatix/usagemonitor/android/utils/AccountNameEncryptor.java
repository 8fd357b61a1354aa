package com.quavatix.usagemonitor.android.utils;

import android.support.v4.util.Pair;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AccountNameEncryptor {

    private static byte[] zeroIv = new byte[]{0,0,0,0, 0,0,0,0, 0,0,0,0, 0,0,0,0,};

    public static byte[] randomIv() {
        return randomBytes(16);
    }

    public static byte[] randomKey() {
        return randomBytes(32);
    }

    public static byte[] aesEncrypt(byte[] data, byte[] key, byte[] iv) {
        try {
            Cipher aesCipher = Cipher.getInstance("AES/CBC/PKCS7PADDING");
            IvParameterSpec ivParams = new IvParameterSpec(iv);
            SecretKeySpec aesKey = new SecretKeySpec(key, "AES");
            aesCipher.init(Cipher.ENCRYPT_MODE, aesKey, ivParams);
            return aesCipher.doFinal(data);
        } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException
                | IllegalBlockSizeException | BadPaddingException
                | InvalidAlgorithmParameterException e) {
            throw new RuntimeException(e);
        }
    }

    public static byte[] rsaEncrypt(byte[] data, byte[] modulus, byte[] exponent) {
        BigInteger mod = new BigInteger(modulus);
        BigInteger exp = new BigInteger(exponent);
        RSAPublicKeySpec keySpec = new RSAPublicKeySpec(mod, exp);
        try {
            PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(keySpec);
            Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1PADDING");
            rsa.init(Cipher.ENCRYPT_MODE, publicKey);
            return rsa.doFinal(data);

        } catch (NoSuchAlgorithmException | InvalidKeySpecException | NoSuchPaddingException |
                InvalidKeyException | IllegalBlockSizeException | BadPaddingException e) {
            throw new RuntimeException(e);
        }
    }

    public static Pair<byte[], byte[]> parsePublicKey(String publicKey) {
        String pubKeyPEM = publicKey
                .replace("-----BEGIN PUBLIC KEY-----", "")
                .replace("-----END PUBLIC KEY-----", "")
                .replace(" ", "")
                .replace("\n", "")
                .replace("\r", "");
        try {
            byte[] encoded = Base64Encoder.decode(pubKeyPEM);
            X509EncodedKeySpec keySpec = new X509EncodedKeySpec(encoded);
            KeyFactory factory = KeyFactory.getInstance("RSA");
            PublicKey pk = factory.generatePublic(keySpec);
            RSAPublicKeySpec rsaPublicKeySpec = factory.getKeySpec(pk, RSAPublicKeySpec.class);
            BigInteger modulus = rsaPublicKeySpec.getModulus();
            BigInteger exponent = rsaPublicKeySpec.getPublicExponent();

            return new Pair<>(modulus.toByteArray(), exponent.toByteArray());
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e); // very unlikely
        } catch (IOException e) {
            return null;
        } catch (InvalidKeySpecException e) {
            return null;
        }
    }

    private static byte[] randomBytes(int n) {
        SecureRandom random = new SecureRandom();
        byte[] result = new byte[n];
        random.nextBytes(result);
        return result;
    }

    public static String toHex(byte[] bytes)
    {
        if(bytes == null) return null;

        String hexChars = "0123456789ABCDEF";
        StringBuilder result = new StringBuilder(2*bytes.length);

        for (byte b : bytes) {
            result.append(hexChars.charAt((b & 0xF0) >> 4));
            result.append(hexChars.charAt(b & 0xF));
        }
        return result.toString();
    }

    public static String encryptText(String text, byte[] key) {
        return Base64Encoder.encode(aesEncrypt(text.getBytes(), key, zeroIv));
    }

    public static String encryptBytes(byte[] data, byte[] key) {
        return Base64Encoder.encode(aesEncrypt(data, key, zeroIv));
    }
}
