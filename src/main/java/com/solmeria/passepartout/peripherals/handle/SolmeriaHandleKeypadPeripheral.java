package com.solmeria.passepartout.peripherals.handle;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

/**
 * For the keypad side of a handle
 */
public class SolmeriaHandleKeypadPeripheral extends SolmeriaHandlePeripheral {

    /**
     * Behaves exactly like SolmeriaHandlePeripheral; only the type marks the keypad side.
     */
    public SolmeriaHandleKeypadPeripheral(BluetoothDevice device, String address, Context context) {
        super(device, address, context);
    }
}
