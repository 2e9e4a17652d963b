/*
 * Converts a PIN between text and three packed bytes that hold one digit per nibble, with 0xF
 * nibbles padding codes shorter than six digits. pinCodeWithString builds the bytes that
 * pinCodeFromData reads back, and SolmeriaPeripheralPin1 overrides the two export methods.
 */
package com.solmeria.passepartout.peripherals.solmeria.pin;

import com.solmeria.passepartout.utils.LogHelperLib;

import java.nio.ByteBuffer;

public class SolmeriaPeripheralPin {
    private static final String logTag = SolmeriaPeripheralPin.class.getSimpleName();
    public String code;

    /**
     * Each byte prints as two hex digits. A third byte of FF gives four digits, so 12 34 FF gives
     * "1234". A low nibble of F drops that digit, so 12 34 5F gives "12345". Otherwise all six
     * digits are kept, and any length other than 3 gives an empty string.
     */
    public static String pinCodeFromData(byte[] data)  {
        if (data.length != 3) {
            LogHelperLib.e(logTag, "pinCodeFromData ERROR: ILLEGAL byte array length");
            return "";
        }

        ByteBuffer buf=  ByteBuffer.wrap(data);
        short f0 = (short)(buf.get() & 0xFF);
        short f1 = (short)(buf.get() & 0xFF);
        short f2 = (short)(buf.get() & 0xFF);

        String code;
        if(data[2] == (byte) 0xff)
            code = String.format("%02x%02x", f0, f1);
        else
        {
            if((f2&0x0f) == 0x0f)
                code = String.format("%02x%02x%x", f0, f1, (f2>>4));
            else
                code = String.format("%02x%02x%02x", f0, f1, f2);
        }
        return code;
    }

    /**
     * Each pair of characters fills the high and low nibble of one byte. A character past the end
     * of the string throws, and the catch puts 0x0F there, so "1234" becomes 12 34 FF.
     */
    public static ByteBuffer pinCodeWithString(String pinCode) {

        ByteBuffer buf = ByteBuffer.allocate(3);

        byte c0;
        byte c1;

        for(int i = 0; i < 3; i++)
        {
            try {
                c0 = (byte) Character.getNumericValue(pinCode.charAt(i * 2 + 0));
            }
            catch (Exception e)
            {
                c0 = (byte) 0x0F;
                LogHelperLib.d(logTag, "pinCodeWithString exception: " + e.getMessage() + " - char at index: " + i + " pin string: " + pinCode);
            }
            try {
                c1 = (byte) Character.getNumericValue(pinCode.charAt(i * 2 + 1));
            }
            catch (Exception e) {
                c1 = (byte) 0x0F;
                LogHelperLib.d(logTag, "pinCodeWithString exception: " + e.getMessage() + " - char at index: " + i + " pin string: " + pinCode);
            }

            buf.put((byte) ((c0 << 4) | (c1 & 0x0F)));
        }

        // The position is reset so a caller's put or get sees all three bytes.
        buf.position(0);
        return buf;
    }


    public String toJSON() {
        return null;
    }

    public ByteBuffer toData() {

        return null;
    }

}
