/*
 * Completion callback that delivers a success flag, the response payload as a ByteBuffer and a
 * BluetoothResponseException.
 */
package com.solmeria.passepartout.peripherals.callbacks;

import com.solmeria.passepartout.peripherals.errors.BluetoothResponseException;

import java.nio.ByteBuffer;

public interface BluetoothResponseDataCallback {

    void callback(boolean finishedWithSuccess, ByteBuffer ret, BluetoothResponseException e);
}
