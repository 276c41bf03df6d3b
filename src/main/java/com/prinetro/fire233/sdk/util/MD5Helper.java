/*
 * Computes MD5 hex digests, either of a string or as a signature over sorted parameters and a key.
 */
package com.prinetro.fire233.sdk.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.TreeMap;

/**
 * 签名
 */
public class MD5Helper {

    public static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // Two lowercase hex digits per byte, so the result is always 32 characters.
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException | java.io.UnsupportedEncodingException e) {
            // MD5 and UTF-8 are required on every Java platform, so this is not expected to throw.
            throw new IllegalStateException(e);
        }
    }

    /**
     * md5 of "k1=v1&k2=v2..." (keys sorted, null as "") followed by the key
     */
    public static String md5(Map<String, String> params, String key) {
        StringBuilder text = new StringBuilder();
        // Copying into a TreeMap sorts by key, and a null key makes the copy throw.
        for (Map.Entry<String, String> entry : new TreeMap<String, String>(params).entrySet()) {
            if (text.length() > 0) {
                text.append('&');
            }
            text.append(entry.getKey()).append('=').append(entry.getValue() == null ? "" : entry.getValue());
        }
        // The key follows the last pair with no separator: {b=2, a=1} with key k hashes
        // "a=1&b=2k". Empty params hash the key alone.
        return md5(text.append(key).toString());
    }
}
