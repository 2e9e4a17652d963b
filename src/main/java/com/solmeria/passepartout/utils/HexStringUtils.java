/*
 * Converts between hex strings and byte arrays.
 */
package com.solmeria.passepartout.utils;

public class HexStringUtils {
    private static final char[] hexDigits = "0123456789ABCDEF".toCharArray();

    public static byte[] hexStringToByteArray(String hexString) {
        int len = hexString.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            // Each pair of digits becomes one byte, high nibble first; an odd length throws
            // StringIndexOutOfBoundsException at the last charAt.
            data[i / 2] = (byte) ((Character.digit(hexString.charAt(i), 16) << 4)
                    + Character.digit(hexString.charAt(i + 1), 16));
        }
        return data;
    }


    public static String printHexBinary(byte[] data) {
        if (data == null) {
            return null;
        }

        final StringBuilder builder = new StringBuilder(data.length * 2);
        for (byte b : data) {
            builder.append(hexDigits[(b >> 4) & 0xf]);
            builder.append(hexDigits[b & 0xf]);
        }

        // The output is lowercase, so {0x0A, (byte)0xFF} gives "0aff"; null input returns null.
        return builder.toString().toLowerCase();
    }

}
