/*
 * A Solmeria peripheral for batteries that differs from its parent only by turning on
 * slowBluetoothAnnounce in its constructor.
 */
package com.solmeria.passepartout.peripherals.solmeria;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

public class SolmeriaBatteryPeripheral extends SolmeriaPeripheral {

    public SolmeriaBatteryPeripheral(BluetoothDevice device, String name, Context context) {
        super(device, name, context);
        this.slowBluetoothAnnounce = true;
    }
}
