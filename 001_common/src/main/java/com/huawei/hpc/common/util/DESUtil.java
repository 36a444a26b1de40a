/*
 * Encrypts UTF-8 text with DES under a fixed built-in key and Base64-encodes the result, and
 * decode runs the same steps in reverse. Each call builds a fresh Cipher through getCipher, so no
 * cipher state is shared between calls or threads.
 */
package com.huawei.hpc.common.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * DES加解密工具类，密文为Base64文本
 */
public class DESUtil {
    private static final String ALGORITHM = "DES";

    private static final String KEY = "hpcMonit";

    public static String encrypt(String text) throws Exception {
        byte[] bytes = getCipher(Cipher.ENCRYPT_MODE).doFinal(text.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(bytes);
    }

    public static String decode(String text) throws Exception {
        byte[] bytes = getCipher(Cipher.DECRYPT_MODE).doFinal(Base64.getDecoder().decode(text));
        return new String(bytes, StandardCharsets.UTF_8);
    }

    private static Cipher getCipher(int mode) throws Exception {
        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(ALGORITHM);
        Cipher cipher = Cipher.getInstance(ALGORITHM);
        // DESKeySpec reads the first eight key bytes; the bare algorithm name leaves mode and
        // padding at the provider default, which both directions share. Bad Base64 or a corrupt
        // ciphertext makes decode throw.
        cipher.init(mode, keyFactory.generateSecret(new DESKeySpec(KEY.getBytes(StandardCharsets.UTF_8))));
        return cipher;
    }
}
