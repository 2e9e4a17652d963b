/*
 * Parses a two-flag status reply; after a two-byte offset, bit 0 of each of the next two bytes
 * sets valueOut and then valueIn.
 */
package com.solmeria.passepartout.peripherals.solmeria;

import com.solmeria.passepartout.interfaces.BleResult;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class SolmeriaStatus extends BleResult {
    public boolean valueOut = false;
    public boolean valueIn = false;

    public SolmeriaStatus() {
    }

    public SolmeriaStatus(ByteBuffer data) {
        ((Buffer) data).position(2);
        // Only bit 0 counts, so 0x03 and 0x01 both read as true.
        this.valueOut = (data.get() & 1) != 0;
        this.valueIn = (data.get() & 1) != 0;
    }
}
