package com.solmeria.passepartout.peripherals;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.solmeria.passepartout.peripherals.solmeria.SolmeriaPeripheral;

/**
 * Adds no behaviour of its own; all protocol handling is inherited from SolmeriaPeripheral.
 */
public class SolmeriaLockerPeripheral extends SolmeriaPeripheral {
    public SolmeriaLockerPeripheral(BluetoothDevice bluetoothDevice, String advertisedName, Context context) {
        super(bluetoothDevice, advertisedName, context);
    }
}
