package com.solmeria.passepartout.utils;

import android.support.annotation.NonNull;
import android.text.TextUtils;

public class BtcodeUtils {


    /**
     * @param btcode in format: "CABFBA091176"
     * @return true if "btcode" is valid (not null, 12 characters, no lowercase letters)
     */
    public static boolean isBtcodeValid(String btcode) {
        return btcode != null && btcode.length() == 12 && hasNoLowerCase(btcode);

    }

    /*****
     * Convert a btcode in the format: "CABFBA091176" to the format "CA:BF:BA:09:11:76"
     * (used to describe the bluetooth device address).
     *
     * @param btcode: the bluetooth device code
     * @return the bluetooth device address, or null if the btcode is not valid
     *****/
    public static String toBtAddress(String btcode) {
        if (btcode != null && isBtcodeValid(btcode)) {
            StringBuilder builder = new StringBuilder(btcode.length() + ":".length() * (btcode.length() / 2) + 1);
            String separator = "";
            // insert a ':' between each pair of characters
            for (int i = 0; i < btcode.length(); i += 2) {
                builder.append(separator);
                builder.append(btcode.substring(i, Math.min(i + 2, btcode.length())));
                separator = ":";
            }
            return builder.toString();
        }
        return null;
    }

    public static String fromBtAddress(@NonNull String btAddress) {
        return btAddress.replace(":", "");
    }

    /*****
     * Convert a bluetooth address (e.g. "CA:BF:BA:09:11:76") to the format "CABFBA091176"
     * (used to encode a device code).
     *
     * @param btAddress: the bluetooth device address
     * @return the bluetooth device code
     *****/
    public static String toBtcode(@NonNull String btAddress) {
        return TextUtils.isEmpty(btAddress) ? null : btAddress.replace(":", "").toUpperCase();
    }

    /**
     * Constructs a half "btcode" from major and minor values:
     * major * 10000 + minor written in uppercase hex, left padded with zeros to six characters.
     *
     * @param major major value
     * @param minor minor value
     * @return the half "btcode"
     */
    public static String halfBtcodeFromMajorMinor(short major, short minor) {
        final String padWithZeros = "%1$" + (6) + "s";
        return String.format(padWithZeros, String.format("%x", major * 10000 + minor).toUpperCase()).replace(" ", "0");
    }

    /*****
     * Returns the last 6 characters of a 12 character btcode;
     * a btcode of any other length is returned unchanged.
     *
     * @param btcode: the bluetooth device code
     * @return the half btcode
     *****/
    public static String toHalfBtcode(@NonNull String btcode) {
        return TextUtils.isEmpty(btcode) ? "" :
                (btcode.length() != 12 ?
                        btcode :
                        btcode.substring(6, 12));
    }

    private static boolean hasNoLowerCase(String btcode) {
        for (char c : btcode.toCharArray()) {
            if (Character.isLetterOrDigit(c) && Character.isLowerCase(c))
                return false;
        }
        return true;
    }

}
