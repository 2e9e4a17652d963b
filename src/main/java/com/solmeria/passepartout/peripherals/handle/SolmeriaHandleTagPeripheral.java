package com.solmeria.passepartout.peripherals.handle;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

/**
 * For the tag reader side of a handle
 */
public class SolmeriaHandleTagPeripheral extends SolmeriaHandlePeripheral {

    /**
     * Behaves exactly like SolmeriaHandlePeripheral; only the type marks the tag-reader side.
     */
    public SolmeriaHandleTagPeripheral(BluetoothDevice device, String address, Context context) {
        super(device, address, context);
    }
}
