/*
 * Delivers a SolmeriaPeripheralPin result together with a success flag and an exception.
 */
package com.solmeria.passepartout.peripherals.callbacks;

import com.solmeria.passepartout.peripherals.solmeria.pin.SolmeriaPeripheralPin;

public interface GetPinCallback {
    void callback(boolean finishedWithSuccess, SolmeriaPeripheralPin pin, Exception e);
}
