/*
 * Resolves which SolmeriaPeripheral subclass should represent a stored Peripheral model, then gets
 * the live instance from the application-wide PPLCentralManager. The only method tests the model's
 * type predicates in a fixed order and keeps the class of the first one that matches. It then
 * passes that class and the model's btcode to getOrRestorePeripheralWithBtcode, which returns an
 * existing peripheral for the btcode or restores one of that class.
 */
package com.solmeria.passepartout.services;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.solmeria.passepartout.peripherals.EntrematicPeripheral;
import com.solmeria.passepartout.peripherals.SolmeriaCylinderPeripheral;
import com.solmeria.passepartout.peripherals.SolmeriaFleetPeripheral;
import com.solmeria.passepartout.peripherals.SolmeriaLockerPeripheral;
import com.solmeria.passepartout.peripherals.UlockPeripheral;
import com.solmeria.passepartout.peripherals.crlock.CRLockPeripheral;
import com.solmeria.passepartout.peripherals.givik.GivikPeripheral;
import com.solmeria.passepartout.peripherals.handle.SolmeriaHandleKeypadPeripheral;
import com.solmeria.passepartout.peripherals.handle.SolmeriaHandlePeripheral;
import com.solmeria.passepartout.peripherals.solmeria.SolmeriaPeripheral;
import com.solmeria.passepartout.peripherals.sclakdriver.SolmeriaDriverPeripheral;
import com.solmeria.passepartout.peripherals.sclakgear.SolmeriaGearAPeripheral;
import com.solmeria.passepartout.peripherals.sclakgear.SolmeriaGearPeripheral;
import com.solmeria.passepartout.peripherals.sclakgear.SolmeriaGearRPeripheral;
import com.solmeria.passepartout.peripherals.sclaklock.SolmeriaLockPeripheral;
import com.solmeria.passepartout.peripherals.tagpresence.SolmeriaTagPresencePeripheral;
import com.solmeria.passepartout.peripherals.ufoe.SolmeriaUFOePeripheral;
import com.solmeria.solmeria.facade.models.Peripheral;

public class SCKCentralManager {

	/**
	 * gets a peripheral instance from the central manager or creates a new one if not present
	 * @param context current context
	 * @param peripheral peripheral model
	 * @return a peripheral
	 */
	@NonNull
	public static SolmeriaPeripheral getOrRestorePeripheral(@NonNull Context context, @NonNull Peripheral peripheral)
	{
		// These are the defaults when the model is null or has no btcode: the base class and the
		// empty btcode go to the central manager as they are, and no type predicate is consulted.
		String btcode = "";
		Class<? extends SolmeriaPeripheral> peripheralClass = SolmeriaPeripheral.class;
		// The @NonNull annotation is not enforced at runtime, so a null model is still checked
		// here before its btcode or predicates are read.
		if( peripheral != null && ! TextUtils.isEmpty(peripheral.btcode))
		{
			btcode = peripheral.btcode;
			// The chain stops at the first predicate that returns true, so the order decides the
			// class when a model answers true to several; for example, a model for which both
			// isSolmeriaGear and isSolmeriaGearA hold becomes a SolmeriaGearPeripheral.
			if (peripheral.isSolmeria()) {
				peripheralClass = SolmeriaPeripheral.class;
			} else if (peripheral.isUlock()) {
				peripheralClass = UlockPeripheral.class;
			} else if (peripheral.isSolmeriaHandle()) {
				peripheralClass = SolmeriaHandlePeripheral.class;
			} else if (peripheral.isSolmeriaEntrematic()) {
				peripheralClass = EntrematicPeripheral.class;
			} else if (peripheral.isSolmeriaHandleKeypad()) {
				peripheralClass = SolmeriaHandleKeypadPeripheral.class;
			} else if (peripheral.isSolmeriaLock()) {
				peripheralClass = SolmeriaLockPeripheral.class;
			} else if (peripheral.isSolmeriaCRLock()) {
				peripheralClass = CRLockPeripheral.class;
			} else if (peripheral.isSolmeriaCylinder()) {
				peripheralClass = SolmeriaCylinderPeripheral.class;
			}  else if (peripheral.isSolmeriaFleet()) {
				peripheralClass = SolmeriaFleetPeripheral.class;
			} else if (peripheral.isSolmeriaLocker()) {
				peripheralClass = SolmeriaLockerPeripheral.class;
			} else if (peripheral.isSolmeriaGear()) {
				peripheralClass = SolmeriaGearPeripheral.class;
			} else if (peripheral.isSolmeriaGearA()) {
				peripheralClass = SolmeriaGearAPeripheral.class;
			} else if (peripheral.isSolmeriaGearR()) {
				peripheralClass = SolmeriaGearRPeripheral.class;
			} else if (peripheral.isSolmeriaUFOe()) {
				peripheralClass = SolmeriaUFOePeripheral.class;
			} else if (peripheral.isGivik()) {
				peripheralClass = GivikPeripheral.class;
			} else if (peripheral.isSolmeriaTagPresence()) {
				peripheralClass = SolmeriaTagPresencePeripheral.class;
			} else if (peripheral.isSolmeriaDriver()) {
				peripheralClass = SolmeriaDriverPeripheral.class;
			}else
			{
				// Any type not matched above falls back to the base class, the same value that was
				// set before the chain.
				peripheralClass = SolmeriaPeripheral.class;
			}
		}
		return PPLCentralManager.getInstanceForApplication(context).getOrRestorePeripheralWithBtcode(peripheralClass, btcode);
	}
}
