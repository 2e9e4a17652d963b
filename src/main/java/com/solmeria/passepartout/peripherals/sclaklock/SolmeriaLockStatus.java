/*
 * Decodes a lock status reply into four flags, taken from byte 2 and the low bits of byte 3.
 */
package com.solmeria.passepartout.peripherals.sclaklock;

public class SolmeriaLockStatus{
    public boolean lockStatus;
    public boolean doorStatus;
    public boolean doorKnobStatus;
    public boolean electromagnetStatus;

    public SolmeriaLockStatus(byte[] data){
        // Replies shorter than four bytes leave every flag false.
        if( data.length < 4 ) return;
        lockStatus = 0x01 == data[2];
        doorStatus = (data[3]&0x01)==0x01;
        doorKnobStatus = (data[3]&0x02)!=0;
        electromagnetStatus = (data[3]&0x04)!=0;
    }
}
