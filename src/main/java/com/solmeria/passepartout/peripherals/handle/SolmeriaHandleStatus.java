/*
 * Decodes the handle's in/out status reply into three flags; the no-argument form leaves all of
 * them false.
 */
package com.solmeria.passepartout.peripherals.handle;

import android.support.annotation.NonNull;

import com.solmeria.passepartout.interfaces.BleResult;

import java.nio.ByteBuffer;

public class SolmeriaHandleStatus extends BleResult {

    public boolean handleStatus;
    public boolean internalSecurityLockStatus;
    public boolean handleLowered;

    public SolmeriaHandleStatus() {
        super();
    }

    public SolmeriaHandleStatus(@NonNull ByteBuffer buffer) {
        super();
        // Skips the first two bytes. Bit 0 at index 2 gives handleStatus, and index 3 carries the
        // lock in bit 0 and lowered in bit 1, so 0x03 sets both.
        buffer.position(2);
        byte handleStatusByte = buffer.get();
        handleStatus = (handleStatusByte & 0x01) != 0;
        byte status = buffer.get();
        internalSecurityLockStatus = (status & 0x01) != 0;
        handleLowered = (status & 0x02) != 0;
    }
}
