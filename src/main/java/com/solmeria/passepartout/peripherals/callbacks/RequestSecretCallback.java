/*
 * Requests a secret from the receiver and passes the current retryNumber as an int.
 */
package com.solmeria.passepartout.peripherals.callbacks;

public interface RequestSecretCallback {

    void requestSecret(int retryNumber);

}
