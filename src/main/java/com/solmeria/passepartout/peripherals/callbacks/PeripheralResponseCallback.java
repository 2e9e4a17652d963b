/*
 * Abstract completion callback like BluetoothResponseCallback, but it also passes the
 * PPLDiscoveredPeripheral the result belongs to, ahead of the success flag and error.
 */
package com.solmeria.passepartout.peripherals.callbacks;

import com.solmeria.passepartout.peripherals.PPLDiscoveredPeripheral;
import com.solmeria.passepartout.peripherals.errors.BluetoothResponseException;

public abstract class PeripheralResponseCallback {

    public abstract void callback(PPLDiscoveredPeripheral peripheral, boolean finishedWithSuccess, BluetoothResponseException e);

}
