package com.solmeria.passepartout.peripherals;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.solmeria.passepartout.peripherals.sclakfob.SolmeriaFobPeripheral;

/**
 * Adds no behaviour of its own; it differs from SolmeriaFobPeripheral only by type.
 */
public class MifarePeripheral extends SolmeriaFobPeripheral {
    public MifarePeripheral(BluetoothDevice bluetoothDevice, String secondaryAddress, Context context) {
        super(bluetoothDevice, secondaryAddress, context);
    }
}
