/*
 * Delivers a PPLDiscoveredPeripheral result together with a success flag and an exception.
 */
package com.solmeria.passepartout.peripherals.callbacks;

import com.solmeria.passepartout.peripherals.PPLDiscoveredPeripheral;

public interface GetPeripheralCallback {

    void callback(boolean finishedWithSuccess, PPLDiscoveredPeripheral peripheral, Exception e);
}
