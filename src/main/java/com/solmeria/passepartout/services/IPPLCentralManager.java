/*
 * Contract for the peripheral manager: its context, its options, and three ways to get a cached or
 * new peripheral by btcode. The overloads optionally take a class that types the result and a
 * device address. PPLCentralManager implements it.
 */
package com.solmeria.passepartout.services;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.solmeria.passepartout.peripherals.solmeria.SolmeriaPeripheral;
import com.solmeria.passepartout.services.utils.PPLCentralManagerOptions;

public interface IPPLCentralManager {

	public Context getContext();
	public PPLCentralManagerOptions getOptions();

	public <T extends SolmeriaPeripheral> T getOrRestorePeripheralWithBtcode(@NonNull Class<T> peripheralClass, @NonNull String btcode);
	public <T extends SolmeriaPeripheral> T getOrRestorePeripheralWithBtcode(@NonNull String btcode);
	public <T extends SolmeriaPeripheral> T getOrRestorePeripheralWithBtcode(@NonNull Class<T> peripheralClass, @NonNull String btcode, @Nullable String deviceAddress);

}
