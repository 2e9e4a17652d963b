/*
 * Receives the knock-knock gesture, each reported accelerometer sample, and the sampling-test
 * result.
 */
package com.solmeria.passepartout.managers;

/** Accelerometer stuff listener */
public interface TocTocGestureCallback {

	void onKnockKnock();

	void onAccelerationChanged(float x, float y, float z);

    void onKnockKnockTestEnd(boolean knockKnockIsPossible);

}
