/*
 * Abstract completion callback; CemoPeripheral calls it with false and a wrapped
 * BluetoothResponseException when building or sending a command throws.
 */
package com.solmeria.passepartout.peripherals.callbacks;

import com.solmeria.passepartout.peripherals.errors.BluetoothResponseException;

public abstract class BluetoothResponseCallback {

    public abstract void callback(boolean finishedWithSuccess, BluetoothResponseException e);
}
