package com.solmeria.passepartout.utils;

public class HexStringUtils {
    private static final char[] hexDigits = "0123456789ABCDEF".toCharArray();

    public static byte[] hexStringToByteArray(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i + 1), 16));
        }
        return data;
    }


    public static String printHexBinary(byte[] data) {
        if (data == null) {
            return null;
        }

        final StringBuilder r = new StringBuilder(data.length * 2);
        for (byte b : data) {
            r.append(hexDigits[(b >> 4) & 0xf]);
            r.append(hexDigits[b & 0xf]);
        }

        return r.toString().toLowerCase();
    }

}
