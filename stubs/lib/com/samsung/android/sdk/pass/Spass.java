/*
 * Stand-in for the Samsung Pass SDK (com.samsung.android.sdk.pass), which no registry serves. Its
 * fingerprint reader is a device that is not here: initialize reports the SDK unsupported, and no
 * feature is enabled, so the app takes its own fallback.
 */
package com.samsung.android.sdk.pass;

import android.content.Context;

import com.samsung.android.sdk.SsdkUnsupportedException;

public class Spass {

    public void initialize(Context context) throws SsdkUnsupportedException {
        throw new SsdkUnsupportedException("Samsung Pass is not supported on this device");
    }

    public boolean isFeatureEnabled(int type) {
        return false;
    }
}
