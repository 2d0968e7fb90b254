/*
 * Encrypts text with AES under a fixed key and returns the ciphertext as Base64 text: the string
 * overload takes the UTF-8 bytes of both text and key, calls the byte overload, then encodes the
 * result without line breaks.
 */
package com.galtenor.yungame.weiduan.utils;

import java.io.UnsupportedEncodingException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class AesUtils {
    private static String KEY = "YOUR_AES_KEY_16B";

    public static String encrypt(String str) {
        try {
            byte[] encrypt = encrypt(str.getBytes("UTF-8"), KEY.getBytes("UTF-8"));
            return new String(Base64Utils.encode(encrypt));
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("encrypt fail!", e);
        }
    }

    public static byte[] encrypt(byte[] content, byte[] keyBytes) {
        if (keyBytes.length != 16)
            throw new RuntimeException("Invalid AES key length (must be 16 bytes)");
        try {
            SecretKeySpec rawKey = new SecretKeySpec(new SecretKeySpec(keyBytes, "AES").getEncoded(), "AES");
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, rawKey);
            // PKCS5 padding adds 1 to 16 bytes, so 5 input bytes give 16 output bytes and 16 input
            // bytes give 32; any failure is rethrown as a RuntimeException.
            return cipher.doFinal(content);
        } catch (Exception e) {
            throw new RuntimeException("encrypt fail!", e);
        }
    }

}
