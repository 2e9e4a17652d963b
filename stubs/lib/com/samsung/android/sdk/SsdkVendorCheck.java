/*
 * Stand-in for the Samsung SDK (com.samsung.android.sdk), which no registry serves: tells whether the
 * device is made by Samsung.
 */
package com.samsung.android.sdk;

import android.os.Build;

public class SsdkVendorCheck {

    public static boolean isSamsungDevice() {
        return "samsung".equalsIgnoreCase(Build.MANUFACTURER);
    }
}
