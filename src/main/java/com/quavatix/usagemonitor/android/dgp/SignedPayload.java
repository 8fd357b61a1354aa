package com.quavatix.usagemonitor.android.dgp;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Wraps a payload's JSON text with its SHA-256 digest, so the server can check that it arrived
 * whole: {"payload": "<json text>", "sha256": "<64 lowercase hex digits of the UTF-8 text>"}.
 */
public class SignedPayload {
    private final String json;

    public SignedPayload(String json) {
        this.json = json;
    }

    public String build() throws JSONException {
        JSONObject signed = new JSONObject();
        signed.put("payload", json);
        signed.put("sha256", sha256Hex(json));
        return signed.toString();
    }

    private static String sha256Hex(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            throw new RuntimeException(e); // both are always present
        }
    }
}
