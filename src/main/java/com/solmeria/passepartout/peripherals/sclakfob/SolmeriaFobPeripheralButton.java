package com.solmeria.passepartout.peripherals.sclakfob;

import com.solmeria.passepartout.peripherals.solmeria.pin.SolmeriaPeripheralPin;
import com.solmeria.passepartout.peripherals.solmeria.pin.SolmeriaPeripheralPin1;
import com.solmeria.passepartout.utils.HexStringUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * One fob button: key id, 3-byte pin, mask, time, then a group number or a 7-byte BT code.
 */
public class SolmeriaFobPeripheralButton {
    public int maskOut;
    public int keyID;
    public int time;
    public int groupName;

    public String pin;
    public String btCode;

    public SolmeriaFobPeripheralButton() {
        super();
    }

    /**
     * Layout: key id at 2, pin at 3 to 5, mask at 6, time at 7, tail from 8. Non-group data needs
     * 15 bytes, group data 10.
     */
    public SolmeriaFobPeripheralButton(byte[] data) {
        this();

        keyID = data[2] & 0xFF;

        byte[] pinData = new byte[3];

        System.arraycopy(data, 3, pinData, 0, pinData.length);
        pin = SolmeriaPeripheralPin.pinCodeFromData(pinData);

        // NON utilizzato
        maskOut = data[6];

        time = data[7];

        // The key id's top bit flags group mode and is cleared here, e.g. 0x85 becomes key 5 in
        // group mode.
        boolean groupSetup = (keyID & 0x80) == 0x80;
        if (groupSetup) {
            keyID = keyID - 0x80;// remove mask

            byte[] groupNameData = new byte[2];
            System.arraycopy(data, 8, groupNameData, 0, groupNameData.length);

            // Per indicare un gruppo si fornisce il numero di gruppo nei 2 byte del campo BT_MAC setting (in altre parole quando il bit msb è settato)
            ByteBuffer buf = ByteBuffer.wrap(groupNameData);
            // Signed short in ByteBuffer's default big-endian order.
            groupName = buf.getShort();

        } else {
            byte[] btCodeData = new byte[7];
            System.arraycopy(data, 8, btCodeData, 0, btCodeData.length);
            btCode = HexStringUtils.printHexBinary(btCodeData);
        }
    }

    /**
     * Builds the command that writes this button
     * @param group group mode
     * @param commandToSend command byte
     * @return command bytes
     */
    public byte[] toByteArray(boolean group,
                              byte commandToSend) {
        int keyByte = keyID;
        if (group) {
            keyByte += 128;// set groups mask bit
        }

        ByteBuffer pinData = SolmeriaPeripheralPin1.pinCodeWithString(pin);

        int dimension = group ? 10 : 15;

        ByteBuffer data = ByteBuffer.allocate(dimension);
        data.order(ByteOrder.BIG_ENDIAN);
        data.put(commandToSend);
        data.put(commandToSend);
        data.put((byte) keyByte);
        data.put(pinData);
        // The mask is always sent as 1, whatever maskOut holds.
        data.put((byte) 1); // maskout;
        data.put((byte) time);

        if (group) {
            data.putShort((short) groupName);

        } else {
            data.put(HexStringUtils.hexStringToByteArray(btCode));
        }

        return data.array();
    }
}
