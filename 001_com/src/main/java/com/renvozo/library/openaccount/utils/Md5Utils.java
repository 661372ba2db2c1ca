/*
 * Returns the MD5 digest of a string as 32 lowercase hex characters, or an empty string if the
 * platform has no MD5.
 */
package com.renvozo.library.openaccount.utils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Utils {

    private static final char[] HEX_CHARS = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};

    private static String toHex(byte[] v) {
        StringBuilder buffer = new StringBuilder(v.length * 2);

        for(int i = 0; i < v.length; ++i) {
            // Each byte becomes two hex digits, high nibble first; masking removes sign extension,
            // so byte 0xAF (-81) yields "A" then "F".
            buffer.append(HEX_CHARS[(v[i] & 0xF0) >>> 4]);
            buffer.append(HEX_CHARS[v[i] & 15]);
        }

        return buffer.toString();
    }

    public static String md5(String data) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset, so the digest depends on it for
            // non-ASCII text.
            md.update(data.getBytes());
            return toHex(md.digest()).toLowerCase();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return "";
        }
    }
}
