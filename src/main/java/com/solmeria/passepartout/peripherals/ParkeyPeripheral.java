/*
 * Declares a SolmeriaPeripheral subtype whose constructor passes its arguments to the parent
 * unchanged and then changes only shouldCommandReplica.
 */
package com.solmeria.passepartout.peripherals;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.solmeria.passepartout.peripherals.solmeria.SolmeriaPeripheral;

public class ParkeyPeripheral extends SolmeriaPeripheral {

    public ParkeyPeripheral(BluetoothDevice bluetoothDevice, String secondaryAddress, Context context) {
        super(bluetoothDevice, secondaryAddress, context);
        // Turns off command replica; otherwise identical to SolmeriaPeripheral.
        this.shouldCommandReplica = false;
    }
}
