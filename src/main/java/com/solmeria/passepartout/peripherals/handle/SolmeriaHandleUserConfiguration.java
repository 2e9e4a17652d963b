/*
 * Holds the handle's user settings and converts them to and from the byte layout exchanged with
 * the device: getConfigurationData builds the three-byte outgoing payload, and initWithData parses
 * a reply whose first two bytes it skips.
 */
package com.solmeria.passepartout.peripherals.handle;

import com.solmeria.passepartout.interfaces.IPeripheralUserConfiguration;

import java.nio.ByteBuffer;

public class SolmeriaHandleUserConfiguration implements IPeripheralUserConfiguration {
    public boolean buzzerLockHandleOn;
    public boolean buzzerUnlockHandleOn;
    public boolean wrongPinFeedbackOn;
    public boolean wrongTagFeedbackOn;
    public boolean installedOn;
    public int autoCloseTime;

    public SolmeriaHandleUserConfiguration() {
        autoCloseTime = SolmeriaHandlePeripheral.handleAutoCloseTime;
    }

    public SolmeriaHandleUserConfiguration(ByteBuffer buffer) {

        initWithData(buffer);
    }

    @Override
    public ByteBuffer getConfigurationData() {
        byte buzzerLockHandleByte = (byte) (buzzerLockHandleOn ? 1 : 0);
        byte buzzerUnlockHandleByte = (byte) (buzzerUnlockHandleOn ? 2 : 0);
        byte wrongPinByte = (byte) (wrongPinFeedbackOn ? 4 : 0);
        byte wrongTagByte = (byte) (wrongTagFeedbackOn ? 8 : 0);

        // Bits 0 to 3 are lock buzzer, unlock buzzer, wrong-PIN and wrong-tag feedback, so lock
        // buzzer plus wrong-tag gives 1 + 8 = 9.
        byte flags = (byte) (buzzerLockHandleByte + buzzerUnlockHandleByte + wrongPinByte + wrongTagByte);
        byte installed = (byte) (installedOn ? 1 : 0);
        // Keeps only the low eight bits, so 300 would be sent as 44.
        byte time = (byte) autoCloseTime;

        return ByteBuffer.allocate(3)
                .put(flags)
                .put(installed)
                .put(time);
    }

    @Override
    public void initWithData(ByteBuffer buffer) {
        buffer.position(2);
        byte flags = buffer.get();
        buzzerLockHandleOn = (flags & 0x01) != 0;
        buzzerUnlockHandleOn = (flags & 0x02) != 0;
        wrongPinFeedbackOn = (flags & 0x04) != 0;
        wrongTagFeedbackOn = (flags & 0x08) != 0;
        installedOn = (buffer.get() & 0x01) != 0;
        // The time byte is optional: when present it is read unsigned, so 0xC8 gives 200;
        // otherwise handleAutoCloseTime applies.
        if (buffer.remaining() > 0) {
            autoCloseTime = buffer.get() & 0xFF;
        } else {
            autoCloseTime = SolmeriaHandlePeripheral.handleAutoCloseTime;
        }
    }
}
