/*
 * Wraps Android Base64. Encoding adds no line breaks, and decoding reports malformed text as a
 * checked IOException.
 */
package com.quavatix.usagemonitor.android.utils;

import android.util.Base64;

import java.io.IOException;

public class Base64Encoder {
    public static String encode(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    public static byte[] decode(String text) throws IOException {
        try {
            return Base64.decode(text, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            // Turns the unchecked error into an IOException, so callers handle bad input alongside
            // their other I/O failures.
            throw new IOException("Invalid base64 text", e);
        }
    }
}
