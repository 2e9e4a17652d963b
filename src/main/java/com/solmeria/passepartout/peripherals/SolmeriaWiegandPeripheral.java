/*
 * Packs a site code and card number into a 34-bit H10306 Wiegand frame and sends it to the
 * peripheral as authenticated command 0xB1, expecting reply 0x31. wiegandH10306_34bit builds the
 * five frame bytes. sendSiteCodeCallback puts the doubled command byte and the bit count in front
 * of them and hands the result to the base class's secure channel.
 */
package com.solmeria.passepartout.peripherals;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.support.annotation.NonNull;

import com.solmeria.passepartout.peripherals.callbacks.BluetoothResponseCallback;
import com.solmeria.passepartout.peripherals.solmeria.SolmeriaPeripheral;
import com.solmeria.passepartout.utils.HexStringUtils;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Solmeria Wiegand
 */
public class SolmeriaWiegandPeripheral extends SolmeriaPeripheral {

    public SolmeriaWiegandPeripheral(BluetoothDevice device, String instanceId, Context context) {
        super(device, instanceId, context);
    }

    /**
     * True when the 16-bit value has an even number of set bits. A negative short is sign-extended
     * to int first, but that adds 16 high ones, which leaves the parity unchanged.
     */
    private static boolean hasEvenParity(short s) {
        return Integer.bitCount(s) % 2 == 0;
    }

    /**
     * Encodes in wiegand format
     *
     * @param siteCode   - max 4 hexadecimal digits
     * @param cardNumber - max 4 hexadecimal digits
     */
    public static ByteBuffer wiegandH10306_34bit(@NonNull String siteCode, @NonNull String cardNumber) {

        byte[] siteCodeArray = HexStringUtils.hexStringToByteArray(siteCode);
        byte[] cardNumberArray = HexStringUtils.hexStringToByteArray(cardNumber);

        // BigInteger reads the bytes as a big-endian two's-complement number, and shortValue keeps
        // only its low 16 bits, so a longer code is cut down to those bits.
        short sc = new BigInteger(siteCodeArray).shortValue();
        short cn = new BigInteger(cardNumberArray).shortValue();

        long encoding = 0;

        // H10306: the leading bit makes the site code's 16 bits even, the trailing bit makes the
        // card number's 16 bits odd.
        int byteOnePer = hasEvenParity(sc) ? 0 : 1;

        encoding += byteOnePer;
        encoding <<= 16;
        encoding += sc & 0xFFFF;
        encoding <<= 16;
        encoding += cn & 0xFFFF;
        encoding <<= 1;

        int byteEightPer = hasEvenParity(cn) ? 1 : 0;
        encoding += byteEightPer;

        // The 34 bits sit right-aligned in the long, and big-endian putLong places them in bytes 3
        // to 7. Example: site 0x0001 has an odd bit count, so the leading bit is 1. Card 0x0003
        // has an even count, so the trailing bit is 1. Together they give 0x200020007, sent as 02
        // 00 02 00 07.
        ByteBuffer buf = ByteBuffer.allocate(Long.BYTES);

        buf.putLong(encoding);

        return ByteBuffer.wrap(Arrays.copyOfRange(buf.array(), 3, 8));
    }

    /**
     * The callback, expected reply and authentication flag are stored on the base class before
     * sending, so a second call made before the reply arrives replaces them.
     */
    public void sendSiteCodeCallback(String siteCode, String cardNumber, BluetoothResponseCallback responseCommandCallback) {
        commandToSend = (byte) 0xB1;
        setExpectedCommandResponse((byte) 0x31);
        this.responseCommandCallback = responseCommandCallback;

        commandToSendRequiresAuthentication = true;

        ByteBuffer encoding = wiegandH10306_34bit(siteCode, cardNumber);

        // Exactly eight bytes: the command byte twice, the bit count 34, then the five frame
        // bytes, so the array sent is completely filled.
        ByteBuffer commandBuf = ByteBuffer.allocate(Long.BYTES);
        commandBuf.put(commandToSend);
        commandBuf.put(commandToSend);
        commandBuf.put((byte) 34);
        commandBuf.put(encoding);

        authProtocol.sendSecureCommand("sendSiteCode", commandBuf.array());
    }
}
