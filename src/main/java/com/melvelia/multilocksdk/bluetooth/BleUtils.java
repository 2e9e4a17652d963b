/*
 * Holds no fields or methods beyond a public no-argument constructor.
 */
package com.melvelia.multilocksdk.bluetooth;

public class BleUtils {

    public BleUtils() {
    }
}
