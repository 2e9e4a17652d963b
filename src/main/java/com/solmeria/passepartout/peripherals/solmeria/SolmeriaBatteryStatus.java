/*
 * Holds a battery status report made of one percentage byte followed by four big-endian 16-bit
 * counters and voltages. It writes them into nine bytes and parses them back from a device reply.
 */
package com.solmeria.passepartout.peripherals.solmeria;

import com.solmeria.passepartout.interfaces.BleResult;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class SolmeriaBatteryStatus extends BleResult {
    public int batteryPercentage;
    public int countOpen;
    public int residualCapacity;
    public int standbyVoltage;
    public int lowVoltage;

    public ByteBuffer getData() {
        return ByteBuffer.allocate(9)
                .put((byte)this.batteryPercentage)
                .putShort((short)this.countOpen)
                .putShort((short)this.residualCapacity)
                .putShort((short)this.standbyVoltage)
                .putShort((short)this.lowVoltage);
    }

    /**
     * Skips two leading bytes, then reads the fields in the same order getData writes them, so the
     * buffer needs at least 11 bytes or a BufferUnderflowException is thrown.
     */
    public void initWithData(ByteBuffer data) {
        ((Buffer) data).position(2);
        this.batteryPercentage = data.get();
        this.countOpen = data.getShort();
        this.residualCapacity = data.getShort();
        this.standbyVoltage = data.getShort();
        this.lowVoltage = data.getShort();
    }
}
