/*
 * Builds a SolmeriaPeripheral that differs from its parent only by setting slowBluetoothAnnounce
 * to true once the parent constructor has run.
 */
package com.solmeria.passepartout.peripherals;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.solmeria.passepartout.peripherals.solmeria.SolmeriaPeripheral;

public class SolmeriaCylinderPeripheral extends SolmeriaPeripheral {
    public SolmeriaCylinderPeripheral(BluetoothDevice bluetoothDevice, String advertisedName, Context context) {
        super(bluetoothDevice, advertisedName, context);
        slowBluetoothAnnounce = true;
    }
}
