/*
 * Hashes text with MD5 and renders the 16-byte digest as lowercase hex.
 */
package com.dh.framework.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class DHSecurityUtils {
    private DHSecurityUtils() {
    }

    /**
     * MD5 of the UTF-8 bytes, as 32 lowercase hex digits; null is taken as "".
     */
    public static String getMd5(String text) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] digest = md.digest((text == null ? "" : text).getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(32);
            for (byte b : digest) {
                // b & 0xff maps the signed byte to 0..255, so -1 prints as ff, and %02x pads
                // values below 16, so 10 prints as 0a.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform is required to support MD5, so this branch means a broken
            // runtime rather than bad input.
            throw new IllegalStateException(e);
        }
    }
}
