/*
 * Receives Bluetooth updates for a peripheral identified by its btcode: signal strength changes
 * and discovery state changes.
 */
package com.solmeria.passepartout.interfaces;

import android.support.annotation.NonNull;

public interface BluetoothEventsListener {

	public void proximityChanged(@NonNull String btcode, Integer rssi);

	public void discoveryChanged(@NonNull String btcode, boolean discovered);
}
