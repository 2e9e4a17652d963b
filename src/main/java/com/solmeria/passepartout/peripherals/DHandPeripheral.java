package com.solmeria.passepartout.peripherals;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.solmeria.passepartout.peripherals.solmeria.SolmeriaPeripheral;

/**
 * Adds no behaviour of its own; it differs from SolmeriaPeripheral only by type.
 */
public class DHandPeripheral extends SolmeriaPeripheral {
    public DHandPeripheral(BluetoothDevice bluetoothDevice, String secondaryAddress, Context context) {
        super(bluetoothDevice, secondaryAddress, context);
    }
}
