/*
 * Encrypts a string with RSA under one public key built into the code and returns the ciphertext
 * as Base64 text. The public encrypt(String) builds the key through parsePublicKey, runs the
 * private byte encrypt with RSA/ECB/PKCS1Padding, then Base64-encodes the result. Any failure
 * along this path ends in a null token rather than an exception.
 */
package com.renvozo.library.openaccount.utils;

import android.text.TextUtils;
import android.util.Base64;

import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

import lombok.SneakyThrows;

/**
 * RSA 工具类。
 */
public final class RsaUtils {

    private static String TAG = "OpenAccountRSAUtils";

    /**
     * 用公钥对数据进行加密
     *
     * @param data 原文
     */
    private static byte[] encrypt(byte[] data, PublicKey publicKey) {
        // 得到Cipher对象来实现对源数据的RSA加密
        Cipher cipher = null;
        try {
            cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);
            // Returns null on any cipher error, including input longer than the key size in bytes
            // minus 11, which PKCS#1 padding cannot hold.
            return cipher.doFinal(data);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private static String ALGORITHM = "RSA";

    /**
     * 由 Base64 编码的 X509 数据生成RSA公钥
     */
    @SneakyThrows
    private static PublicKey parsePublicKey(String modStr) {
        // @SneakyThrows lets the checked Exception from the catch blocks leave without a throws
        // clause; each known failure is rethrown with a message naming it.
        try {
            byte[] buffer = Base64.decode(modStr, Base64.DEFAULT);
            RSAPublicKey publicKey = (RSAPublicKey) KeyFactory.getInstance(ALGORITHM).generatePublic(new
                    X509EncodedKeySpec(buffer));
            return publicKey;
        } catch (NoSuchAlgorithmException e) {
            throw new Exception("无此算法");
        } catch (InvalidKeySpecException e) {
            throw new Exception("公钥非法");
        } catch (NullPointerException e) {
            throw new Exception("公钥数据为空");
        }
    }

    /**
     * 用内置公钥加密字符串
     *
     * @param plainTextPhone 明文
     * @return 加密后的 token, 若异常返回 null
     */
    public static String encrypt(String plainTextPhone) {
        String token = null;
        // Null or empty input returns null without building the key.
        if (TextUtils.isEmpty(plainTextPhone)) {
            return token;
        }
        try {
            System.currentTimeMillis();
            // The key text is parsed on every call, so each encryption repeats the Base64 decode
            // and KeyFactory work.
            PublicKey publicKey = parsePublicKey("MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAOtkyc2ydRtjSGHD7vMyFhQZ/CdrqUG9\nnovCmjL9wVQWGDOhCOWtjgJq0R9z1knwDsUcF6Y5SzS8X3l5goB4A0kCAwEAAQ==\n");
            byte[] encryptBytes = encrypt(plainTextPhone.getBytes(), publicKey);
            // If the byte encrypt returned null, encodeToString throws and the catch below leaves
            // the token null; the DEFAULT flag wraps long output lines and ends it with a newline,
            // which the caller receives as part of the token.
            token = Base64.encodeToString(encryptBytes, Base64.DEFAULT);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return token;
    }
}
