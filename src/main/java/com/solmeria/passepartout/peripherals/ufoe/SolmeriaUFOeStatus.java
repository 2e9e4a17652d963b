package com.solmeria.passepartout.peripherals.ufoe;

import com.solmeria.passepartout.interfaces.BleResult;

import java.nio.ByteBuffer;

public class SolmeriaUFOeStatus extends BleResult {

    //region members
    public boolean doorStatus;
    public boolean cartStatus;
    public boolean cartLockStatus;
    public boolean lockStatus;
    //endregion

    public SolmeriaUFOeStatus(){

    }

    /**
     * Needs at least 4 bytes or get() throws BufferUnderflowException. Only bit 0 of the third
     * byte is read.
     */
    public SolmeriaUFOeStatus(ByteBuffer asBuffer){

        // conversion from the raw response in a more human readable form
        // the first two bytes are skipped

        asBuffer.position(2);

        byte thirdByte = asBuffer.get();

        this.lockStatus = (thirdByte & 0x01) != 0;

        byte forthByte = asBuffer.get();

        // fourth byte flags:
        // bit 0: cart status
        // bit 1: cart lock status
        // bit 2: door status

        this.cartStatus = (forthByte & 0x01) != 0;
        this.cartLockStatus = (forthByte & 0x02) != 0;
        this.doorStatus = (forthByte & 0x04) != 0;
    }
}
