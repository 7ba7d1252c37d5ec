package com.game.utils;

/*
 * Bridge to the game's native library, which holds the request-signature hash and the DES key.
 */
public class SNSJNIHelper {
    private static SNSJNIHelper helper = null;

    public static SNSJNIHelper getHelper() {
        if (helper == null) {
            helper = new SNSJNIHelper();
        }
        return helper;
    }

    public native String getHashOfString(String s);

    public native byte[] getDESKeyString();
}
