/*
 * Holds the padlock's LED, installation and open-timeout settings and converts them to and from
 * the device byte layout; the defaults turn everything on with a timeout of 50.
 */
package com.solmeria.passepartout.peripherals.padlock;

import com.solmeria.passepartout.interfaces.IPeripheralUserConfiguration;

import java.nio.ByteBuffer;

public class SolmeriaPadlockUserConfiguration implements IPeripheralUserConfiguration {
    public boolean ledStandbyOn;
    public boolean ledUnlockedOn;
    public boolean installedOn;
    public int timeoutOpen;

    public SolmeriaPadlockUserConfiguration() {
        ledStandbyOn = true;
        ledUnlockedOn = true;
        installedOn = true;
        timeoutOpen = 50;
    }

    public SolmeriaPadlockUserConfiguration(ByteBuffer buffer) {
        initWithData(buffer);
    }

    @Override
    public ByteBuffer getConfigurationData() {
        byte ledStandbyByte = (byte) (ledStandbyOn ? 1 : 0);
        byte ledUnlockedByte = (byte) (ledUnlockedOn ? 2 : 0);
        // Bit 0 is the standby LED and bit 1 the unlocked LED, so both on gives 3; the payload is
        // flags, installed, timeout.
        byte flags = (byte) (ledStandbyByte + ledUnlockedByte);
        byte installed = (byte) (installedOn ? 1 : 0);
        byte time = (byte) timeoutOpen;

        return ByteBuffer.allocate(3)
                .put(flags)
                .put(installed)
                .put(time);
    }

    @Override
    public void initWithData(ByteBuffer buffer) {
        // Skips two bytes and needs three more: flags, installed in bit 0, and an unsigned
        // timeout, so 0xFF reads as 255. Unlike the handle, a missing timeout byte throws
        // BufferUnderflowException.
        buffer.position(2);
        byte flags = buffer.get();
        ledStandbyOn = (flags & 0x01) != 0;
        ledUnlockedOn = (flags & 0x02) != 0;
        installedOn = (buffer.get() & 0x01) != 0;
        timeoutOpen = buffer.get() & 0xFF;
    }
}
