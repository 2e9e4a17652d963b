/*
 * Receives a generated key string, a success flag and an exception.
 */
package com.solmeria.passepartout.peripherals.callbacks;

public interface KeyGenerationCallback {

    void keyGenerated(boolean finishedWithSuccess, String key, Exception e);

}
