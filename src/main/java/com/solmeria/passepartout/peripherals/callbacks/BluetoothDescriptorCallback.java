/*
 * Reports the outcome of a GATT descriptor operation as a success flag, the descriptor and an
 * exception.
 */
package com.solmeria.passepartout.peripherals.callbacks;

import android.bluetooth.BluetoothGattDescriptor;

public interface BluetoothDescriptorCallback {

    void callback(boolean finishedWithSuccess, BluetoothGattDescriptor descriptor, Exception e);
}
