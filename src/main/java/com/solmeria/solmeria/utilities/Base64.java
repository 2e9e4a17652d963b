package com.solmeria.solmeria.utilities;

/**
 * Base64 text for AESUtilities' ciphertext: encoded on one line, as the platform codec writes it.
 */
public class Base64 {

    public static String encode(byte[] data) {
        return android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP);
    }

    public static byte[] decode(String data) {
        return android.util.Base64.decode(data, android.util.Base64.DEFAULT);
    }
}
