/*
 * Parses the lock's in/out status reply: byte 2 is the lock state code 0..5 and byte 3 is a sensor
 * bitfield, both read from fixed positions whatever the buffer's current position.
 */
package com.solmeria.passepartout.peripherals.givik;

import com.solmeria.passepartout.interfaces.BleResult;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class GivikStatus extends BleResult {

    public enum GivikLockStatus {
        GivikStatusUnknown,
        GivikStatusUnlocked,
        GivikStatusUnlocking,
        GivikStatusLocked,
        GivikStatusLocking,
        GivikStatusError
    }

    public GivikLockStatus lockStatus;
    public boolean sensorlockOpenStatus, sensorlockCloseStatus;

    private GivikStatus() {
        this.sensorlockOpenStatus = false;
        this.sensorlockCloseStatus = false;
    }

    public GivikStatus(ByteBuffer data) {
        ((Buffer) data).position(2);
        // A code outside 0..5 matches no case and leaves lockStatus null.
        switch (data.get()) {
            case 0:
                lockStatus = GivikLockStatus.GivikStatusUnknown;
                break;

            case 1:
                lockStatus = GivikLockStatus.GivikStatusUnlocked;
                break;

            case 2:
                lockStatus = GivikLockStatus.GivikStatusUnlocking;
                break;

            case 3:
                lockStatus = GivikLockStatus.GivikStatusLocked;
                break;

            case 4:
                lockStatus = GivikLockStatus.GivikStatusLocking;
                break;

            case 5:
                lockStatus = GivikLockStatus.GivikStatusError;
                break;
        }
        byte bitfield = data.get();
        // The sensor flags are active-low, so a clear bit means true: bitfield 0x02 gives open
        // true and close false.
        this.sensorlockOpenStatus = (bitfield & 1) == 0;
        this.sensorlockCloseStatus = (bitfield & 2) == 0;
    }
}
