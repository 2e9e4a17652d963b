/*
 * Stand-in for the Samsung SDK (com.samsung.android.sdk), which no registry serves: thrown when the
 * device does not support an SDK package.
 */
package com.samsung.android.sdk;

public class SsdkUnsupportedException extends Exception {

    public SsdkUnsupportedException(String message) {
        super(message);
    }
}
