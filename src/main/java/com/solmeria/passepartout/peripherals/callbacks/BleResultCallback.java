/*
 * Generic completion callback that carries a success flag, a BluetoothResponseException and a
 * typed result.
 */
package com.solmeria.passepartout.peripherals.callbacks;

import com.solmeria.passepartout.peripherals.errors.BluetoothResponseException;

public interface BleResultCallback<T> {

    void callback(boolean finishedWithSuccess, BluetoothResponseException e, T result);

}
