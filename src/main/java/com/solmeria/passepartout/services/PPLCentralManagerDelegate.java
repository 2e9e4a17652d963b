/*
 * Delegate asked, with the manager and a discovered peripheral, whether that peripheral should be
 * connected automatically.
 */
package com.solmeria.passepartout.services;

import android.support.annotation.NonNull;

import com.solmeria.passepartout.peripherals.PPLDiscoveredPeripheral;

public interface PPLCentralManagerDelegate {
    public boolean shouldAutoConnectPeripheral(@NonNull PPLCentralManager manager, @NonNull PPLDiscoveredPeripheral result);

}
