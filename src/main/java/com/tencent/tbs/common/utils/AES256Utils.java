/*
 * Encrypts and decrypts byte arrays with AES-256 in CBC mode under a key derived on the device.
 * encrypt returns the 16-byte IV followed by the cipher text, and decrypt splits them apart again,
 * so the two must be used as a pair. Input that does not come from encrypt usually fails in
 * decrypt with an exception at the padding check.
 */
package com.tencent.tbs.common.utils;

import android.os.Build;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-256 in CBC mode; the random IV stands before the cipher text.
 */
public class AES256Utils {
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final int IV_LENGTH = 16;

    /**
     * The same key on every call on this device: the SHA-256 of its build fingerprint.
     */
    public static byte[] generateKey() throws Exception {
        // The 32-byte digest is exactly an AES-256 key length.
        return MessageDigest.getInstance("SHA-256").digest(Build.FINGERPRINT.getBytes("UTF-8"));
    }

    public static byte[] encrypt(byte[] bytes, byte[] key) throws Exception {
        byte[] iv = new byte[IV_LENGTH];
        // A fresh random IV on every call means encrypting the same bytes twice gives different
        // output.
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        byte[] encrypted = cipher.doFinal(bytes);
        // copyOf extends the IV to the full length with zeros, and arraycopy fills in the cipher
        // text after it; for example, 10 plain bytes pad to one 16-byte block, so the result is 32
        // bytes.
        byte[] result = Arrays.copyOf(iv, IV_LENGTH + encrypted.length);
        System.arraycopy(encrypted, 0, result, IV_LENGTH, encrypted.length);
        return result;
    }

    public static byte[] decrypt(byte[] bytes, byte[] key) throws Exception {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        // The input must hold the 16-byte IV followed by a whole number of 16-byte blocks, or this
        // throws.
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(bytes, 0, IV_LENGTH));
        return cipher.doFinal(bytes, IV_LENGTH, bytes.length - IV_LENGTH);
    }
}
