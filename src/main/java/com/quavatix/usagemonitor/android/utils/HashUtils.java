/*
 * Single hashing helper. The checked exceptions are rethrown unchecked, so callers need no try
 * block.
 */
package com.quavatix.usagemonitor.android.utils;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HashUtils {
    /**
     * SHA-256 of the UTF-8 text, as hex. Used to record which text of a document was accepted.
     */
    public static String hash(String text) {
        try {
            // The same text always hashes to the same value, so comparing a stored hash with the
            // current one shows whether a document's text changed.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes("UTF-8"));
            return AccountNameEncryptor.toHex(digest);
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            throw new RuntimeException(e); // both are always available
        }
    }
}
