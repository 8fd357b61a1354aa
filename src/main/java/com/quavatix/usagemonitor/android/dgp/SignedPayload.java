package com.quavatix.usagemonitor.android.dgp;

import com.quavatix.usagemonitor.android.utils.HashUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;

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
        signed.put("sha256", HashUtils.hash(json).toLowerCase(Locale.US));
        return signed.toString();
    }
}
