/*
 * Listener for scanner events: peripherals found, updated or lost, scan-time updates, missing
 * Bluetooth samples, scanner malfunction, and the adapter turning on or off.
 */
package com.solmeria.passepartout.services;

import com.solmeria.passepartout.peripherals.PPLDiscoveredPeripheral;

public interface BleScannerNotifier {
	public void bleScannerMalfunctioning();
	public void didUpdatePeripheral(PPLDiscoveredPeripheral pp);
	public void didFindPeripheral(PPLDiscoveredPeripheral pp);
	public void didLostPeripheral(PPLDiscoveredPeripheral pp);
	public void didUpdateScanTime(int time);
	public void noBTSamples();
	public void onBluetoothTurnedOn();
	public void onBluetoothTurnedOff();
 }
