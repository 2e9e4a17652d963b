/*
 * Holds a battery's capacity and low-voltage values as two big-endian 16-bit fields, packing them
 * into four bytes and reading them back from a reply.
 */
package com.solmeria.passepartout.peripherals.solmeria;

import com.solmeria.passepartout.interfaces.BleResult;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class SolmeriaBatteryFeature extends BleResult {
    public int capacity;
    public int lowVoltage;

    public ByteBuffer getData() {
        return ByteBuffer.allocate(4).putShort((short)this.capacity).putShort((short)this.lowVoltage);
    }

    /**
     * Skips two leading bytes before the two shorts, so the source needs at least six bytes.
     */
    public void initWithData(ByteBuffer data) {
        ((Buffer) data).position(2);
        this.capacity = data.getShort();
        this.lowVoltage = data.getShort();
    }
}
