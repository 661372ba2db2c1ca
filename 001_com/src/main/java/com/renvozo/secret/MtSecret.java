/*
 * Loads the native mtcrypt library, then has encrypt and decrypt pass strings to the native
 * mtDesEncode, which they call with opposite direction flags.
 */
package com.renvozo.secret;

import android.util.Log;

public class MtSecret {

    static {
        // This must run before any native method is called; if the library cannot be loaded, class
        // initialization fails.
        System.loadLibrary("mtcrypt");
    }

    /**
     * @param val    需要加密的字符串
     * @param secret 密钥
     */
    public static String encrypt(String val, String secret) {
        // Passes false for both flags; a null val is logged and returns null without reaching
        // native code.
        if (null != val)
            return MtSecret.mtDesEncode(val, secret, false, false);
        else
            Log.e("lier", "val is null");
        return null;
    }

    /**
     * Runs the native DES routine with the direction flag set; returns null when val is null.
     */
    public static String decrypt(String val, String secret) {
        if (null != val)
            return MtSecret.mtDesEncode(val, secret, true, false);
        else
            Log.e("lier", "val is null");
        return null;
    }

    private static native String nMtRsaEncrypt(String val, String pemFile);

    private static native String nMtRsaDecrypt(String val, String pemFile);

    private static native String desVsEncode(String val, boolean doEncode);

    /**
     * Both encrypt and decrypt pass isZipArray as false.
     */
    private static native String mtDesEncode(String val, String secret, boolean doEncode, boolean isZipArray);

    private static native String mtDesEncodeWithSecondKey(String val, String secret, boolean doEncode, boolean isZipArray, boolean iFrom);

    private static native String DesEncodeWithKeyIndex(String val, int keyIdx);

}
