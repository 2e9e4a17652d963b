/*
 * Checked exception for failed Bluetooth exchanges, with an optional numeric error code.
 */
package com.solmeria.passepartout.peripherals.errors;

public class BluetoothResponseException extends Exception {
    /**
     * Stays 0 unless the two-argument constructor sets it.
     */
    public int errorCode=0;

    public BluetoothResponseException(int errorCode,String detailMessage) {
        super(detailMessage);
        this.errorCode= errorCode;
    }

    public BluetoothResponseException(Exception e) {
        super(e);
    }

    public BluetoothResponseException(String detailMessage) {
        super(detailMessage);
    }
}
