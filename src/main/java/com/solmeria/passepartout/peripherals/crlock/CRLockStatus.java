/*
 * Parses a lock status reply into an output byte and two flag-derived booleans.
 */
package com.solmeria.passepartout.peripherals.crlock;

import com.solmeria.passepartout.interfaces.BleResult;

import java.nio.ByteBuffer;

public class CRLockStatus extends BleResult {
    public byte valueOut;
    public boolean doorStatus;
    public boolean lockStatus;

    private CRLockStatus () {
        doorStatus = true;
        lockStatus = true;
    }

    public CRLockStatus (ByteBuffer bb) {
        bb.position(2);
        this.valueOut = bb.get();
        byte flags = bb.get();
        // A cleared bit maps to true: flags 0x02 gives doorStatus true and lockStatus false.
        this.doorStatus = (flags & 0x01) == 0;
        this.lockStatus = (flags & 0x02) == 0;

    }

}
