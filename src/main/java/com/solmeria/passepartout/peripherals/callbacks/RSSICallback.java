/*
 * Reports a signal strength reading as an int, with a success flag and no error object.
 */
package com.solmeria.passepartout.peripherals.callbacks;

public interface RSSICallback {

    void callback(boolean finishedWithSuccess, int rssi);
}
