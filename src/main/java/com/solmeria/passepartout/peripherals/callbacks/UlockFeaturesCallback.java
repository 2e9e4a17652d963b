/*
 * Reports success plus the manualDeploy, manualRetract and selectiveAbort flags and the
 * cmWaitToRetract value.
 */
package com.solmeria.passepartout.peripherals.callbacks;

public interface UlockFeaturesCallback {

    void callback(boolean finishedWithSuccess, boolean manualDeploy, boolean manualRetract, boolean selectiveAbort,
             int cmWaitToRetract);
}
