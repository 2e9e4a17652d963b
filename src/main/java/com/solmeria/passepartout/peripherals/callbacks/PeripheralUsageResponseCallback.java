/*
 * Abstract callback that carries the PPLDiscoveredPeripheral and its SCKPeripheralUsage along with
 * the success flag and error; the flag is the third argument, not the first.
 */
package com.solmeria.passepartout.peripherals.callbacks;

import com.solmeria.passepartout.models.SCKPeripheralUsage;
import com.solmeria.passepartout.peripherals.PPLDiscoveredPeripheral;
import com.solmeria.passepartout.peripherals.errors.BluetoothResponseException;

public abstract class PeripheralUsageResponseCallback {

    public abstract void callback(PPLDiscoveredPeripheral peripheral, SCKPeripheralUsage usage, boolean finishedWithSuccess, BluetoothResponseException e);

}
