/*
 * Stand-in for the fingerprint-auth library (com.multidots.fingerprintauth), which no registry serves.
 * A fingerprint reader is a device that is not here: authentication reports that no fingerprint
 * hardware is found, so the app takes its own fallback.
 */
package com.multidots.fingerprintauth;

import android.content.Context;

public class FingerPrintAuthHelper {

    private final FingerPrintAuthCallback callback;

    private FingerPrintAuthHelper(FingerPrintAuthCallback callback) {
        this.callback = callback;
    }

    public static FingerPrintAuthHelper getHelper(Context context, FingerPrintAuthCallback callback) {
        return new FingerPrintAuthHelper(callback);
    }

    public void startAuth() {
        callback.onNoFingerPrintHardwareFound();
    }

    /** Authentication ends as soon as it starts, so there is nothing left to stop. */
    public void stopAuth() {
    }
}
