/*
 * Stand-in for the Samsung Pass SDK (com.samsung.android.sdk.pass), which no registry serves. There is
 * no fingerprint reader here: identification starts and finishes at once without a match.
 */
package com.samsung.android.sdk.pass;

import android.content.Context;

public class SpassFingerprint {

    /** Result code of an identification that found no fingerprint hardware. */
    public static final int STATUS_SENSOR_FAILED = 7;

    public SpassFingerprint(Context context) {
    }

    public void startIdentify(IdentifyListener listener) {
        listener.onStarted();
        listener.onFinished(STATUS_SENSOR_FAILED);
        listener.onCompleted();
    }

    /** Identification finishes as soon as it starts, so there is nothing left to cancel. */
    public void cancelIdentify() {
    }

    /** Told of the steps and the result code of an identification. */
    public interface IdentifyListener {

        void onFinished(int eventStatus);

        void onReady();

        void onStarted();

        void onCompleted();
    }
}
