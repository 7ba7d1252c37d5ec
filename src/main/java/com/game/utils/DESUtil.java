/*
 * DES in CBC mode and triple DES in ECB mode, both with PKCS5 padding, through the platform JCE
 * providers. Each call builds a new Cipher. Any exception, such as a bad key length or bad
 * padding, yields null instead of being thrown.
 */
package com.game.utils;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/*
 * DES helpers; every method returns null on failure.
 */
public class DESUtil {

    public static byte[] CBCEncrypt(byte[] data, byte[] key, byte[] iv) {
        return cbc(Cipher.ENCRYPT_MODE, data, key, iv);
    }

    public static byte[] CBCDecrypt(byte[] data, byte[] key, byte[] iv) {
        return cbc(Cipher.DECRYPT_MODE, data, key, iv);
    }

    // triple DES, ECB; a 16-byte key K1K2 is used as K1K2K1 (an 8-byte key as K1K1K1)
    public static byte[] DEC3decrypt(byte[] data, byte[] key) {
        try {
            // Repeats the key bytes cyclically up to 24 bytes; e.g. with a 16-byte key, bytes 16
            // to 23 copy bytes 0 to 7.
            byte[] k = new byte[24];
            for (int i = 0; i < k.length; i++) {
                k[i] = key[i % key.length];
            }
            Cipher cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(k, "DESede"));
            return cipher.doFinal(data);
        } catch (Exception e) {
            return null;
        }
    }

    private static byte[] cbc(int mode, byte[] data, byte[] key, byte[] iv) {
        try {
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            // Only the first 8 key bytes are used; a shorter key or an IV that isn't 8 bytes makes
            // init throw, which returns null.
            cipher.init(mode, new SecretKeySpec(key, 0, 8, "DES"), new IvParameterSpec(iv));
            return cipher.doFinal(data);
        } catch (Exception e) {
            return null;
        }
    }
}
